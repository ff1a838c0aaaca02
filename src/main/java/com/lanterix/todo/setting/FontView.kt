package com.lanterix.todo.setting

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.locale

class FontView : LinearLayout {
    /**
     * Order must match the stored fontStyle values: 0 Default, 1 DefaultBold, 2 Monospace, 3
     * Serif. A stored value outside 0..3 makes messages[...] throw.
     */
    val messages: Array<String> =
        intArrayOf(R.string.Default, R.string.DefaultBold, R.string.Monospace, R.string.Serif).map {
            locale(it)
        }.toTypedArray()

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
    }

    constructor(context: Context, attributeSet: AttributeSet?) : this(
        context,
        attributeSet,
        0
    ) {
    }

    /**
     * Only this constructor inflates font_view, so the XML constructors build an empty view.
     * onStyle gets the chosen style index and onSize gets the slider progress.
     */
    constructor(
        context: Context,
        onStyle: (Int) -> Unit,
        onSize: (Int) -> Unit
    ) : this(context, null) {
        LayoutInflater.from(context).inflate(R.layout.font_view, this)
        setBackgroundColor(MTheme.bgColor)
        val item = findViewById<SettingItem>(R.id.v3)
        item.setDescribe(messages[Prefs.getInstance().fontStyle])
        item.setOnClickListener {
            AlertDialog.Builder(context).apply {
                setSingleChoiceItems(
                    messages,
                    Prefs.getInstance().fontStyle
                ) { dialog, which ->
                    onStyle(which)
                    // The dialog stays open after a choice, so the row text is updated here rather
                    // than re-read from Prefs.
                    item.setDescribe(messages[which])
                }
                setPositiveButton("OK") { dialog, which ->
                    dialog.dismiss()
                }
                show()
            }
        }
        val bar = findViewById<SeekBar>(R.id.v4)
        // The Float size is truncated, e.g. 14.7 becomes progress 14.
        bar.progress = Prefs.getInstance().fontSize.toInt()
        // The listener is attached after the initial progress is set, so that value does not fire
        // onSize. User drags and programmatic changes both reach onSize because fromUser is
        // ignored.
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                println("current progress: ${progress}")
                onSize(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // Consume clicks on the slider row so they don't reach the surrounding dialog view
        (bar.parent as RelativeLayout).apply {
            setOnClickListener {
            }
        }
        (findViewById<TextView>(R.id.v1)).setTextColor(MTheme.textColor)
        (findViewById<TextView>(R.id.v2)).setTextColor(MTheme.textColor)
    }

    fun show() {
        // The view is wrapped in a bottom-aligned dialog that closes when the space around it is
        // tapped.
        MyDialogView(context, this).show()
    }
}
