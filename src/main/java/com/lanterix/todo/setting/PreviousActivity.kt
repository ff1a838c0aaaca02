/*
 * Previews theme changes on a sample list before they are kept. The fields snapshot the preference
 * values when the screen opens. Colour picks and font choices write straight into Prefs, then
 * refresh the list or recreate the screen so the preview shows them. The snapshot survives
 * recreate() through the saved-state bundle. Back, Quit or cancelling the unsaved-changes dialog
 * write the snapshot back into Prefs, while the save path keeps the new values only when
 * PaymentActivity.checkHasPay returns true.
 */
package com.lanterix.todo.setting

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.interpolate
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.toColorHex
import com.dbflow5.config.FlowManager
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder

class PreviousActivity : HAppCompatActivity(), ThemePreviousView.SelectListener {

    /**
     * Snapshot of the values on entry, used to undo the preview. Prefs changes while previewing,
     * so these initialisers alone would pick up edited values after recreate(); onCreate restores
     * the snapshot from the bundle instead.
     */
    var bgColor = Prefs.instance.bgColor
    var themeColor = Prefs.instance.themeColor
    var fontStyle = Prefs.instance.fontStyle
    var fontSize = Prefs.instance.fontSize
    /**
     * Indexed by fontStyle, so a stored style outside 0..3 throws here.
     */
    val typefaces = arrayOf(Typeface.SANS_SERIF, Typeface.DEFAULT_BOLD, Typeface.MONOSPACE, Typeface.SERIF)
    /**
     * Read from Prefs rather than from the fontStyle field, so after a recreate it follows the
     * previewed style, not the snapshot.
     */
    var typeface = typefaces[Prefs.instance.fontStyle]

    /**
     * Saves the entry snapshot, not the live Prefs, so the original values carry through each
     * recreate() that a colour change triggers.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        println("on save instance state")

        outState.run {
            putString("color1", bgColor)
            putString("color2", themeColor)
            putInt("fontStyle", fontStyle)
            putFloat("fontSize", fontSize)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.previous)
        findViewById<View>(R.id.lineView).setBackgroundColor(MTheme.lineColor)
        // Non-null only when the activity is rebuilt; on a fresh launch the field initialisers
        // already hold the snapshot.
        savedInstanceState?.run {
            bgColor = getString("color1", Prefs.instance.bgColor)
            themeColor = getString("color2", Prefs.instance.themeColor)
            fontStyle = getInt("fontStyle", Prefs.instance.fontStyle)
            fontSize = getFloat("fontSize", Prefs.instance.fontSize)
            println("c1: $bgColor, c2: $themeColor, f: $fontStyle")
        }

        findViewById<BarView>(R.id.barview).listener = object : BarView.BarViewListener {
            override fun setting() {
                // The bar's setting action keeps the previewed values: after a successful payment
                // check it sets code 5 and closes, otherwise the screen stays open.
                if (PaymentActivity.checkHasPay(this@PreviousActivity)) {
                    Prefs.instance.code = 5
                    finish()
                }
            }

            override fun exit() {
                // Writes the snapshot back into Prefs and closes, discarding the preview.
                val giveup = {
                    Prefs.instance.bgColor = bgColor
                    Prefs.instance.themeColor = themeColor
                    Prefs.instance.fontStyle = fontStyle
                    Prefs.instance.fontSize = fontSize
                    finish()
                }
                // Nothing differs from the snapshot, so the screen closes at once without asking.
                if (
                        Prefs.instance.bgColor == bgColor &&
                        Prefs.instance.themeColor == themeColor &&
                        Prefs.instance.fontStyle == fontStyle &&
                        Prefs.instance.fontSize == fontSize
                ) {
                    giveup()
                } else {
                    // Save keeps the preview only if the payment check passes, and otherwise
                    // leaves the screen open; Quit and dismissing the dialog both restore the
                    // snapshot.
                    AlertDialog.Builder(this@PreviousActivity)
                            .setTitle(R.string.ThemeNotSaved.locale())
                            .setPositiveButton(R.string.Save.locale()) { _, _ ->
                                if (PaymentActivity.checkHasPay(this@PreviousActivity)) {
                                    Prefs.instance.code = 5
                                    finish()
                                }
                            }.setNegativeButton(R.string.Quit.locale()) { _, _ ->
                                giveup()
                            }.setOnCancelListener {
                                giveup()
                            }.show()
                }
            }
        }

        findViewById<RelativeLayout>(R.id.root).setBackgroundColor(MTheme.bgColor)
        findViewById<SettingItem>(R.id.v1).run {
            // Cards show the live Prefs colours, which are the previewed ones after a recreate.
            // Prefs holds hex without the leading #, hence the prefix for parseColor.
            setCardColor(Color.parseColor("#${Prefs.instance.bgColor}"))
            setOnClickListener {
                selectColor(0)
            }
        }
        findViewById<SettingItem>(R.id.v2).run {
            setCardColor(Color.parseColor("#${Prefs.instance.themeColor}"))
            setOnClickListener {
                selectColor(1)
            }
        }
        findViewById<RelativeLayout>(R.id.v3).setOnClickListener {
            // Font changes go to Prefs and only refresh the list, so they need no recreate and no
            // bundle round trip. The first callback gets a style index into typefaces, the second
            // a size.
            FontView(this@PreviousActivity,
                    {
                        Prefs.instance.fontStyle = it
                        typeface = typefaces[it]
                        (findViewById<ListView>(R.id.listView).adapter as PreviousAdapter)
                                .notifyDataSetChanged()
                    },
                    {
                        Prefs.instance.fontSize = it.toFloat()
                        (findViewById<ListView>(R.id.listView).adapter as PreviousAdapter)
                                .notifyDataSetChanged()
                    }
            ).show()
        }
        findViewById<ListView>(R.id.listView).adapter = PreviousAdapter()
    }

    /**
     * type 0 picks the background colour and 1 the theme colour. The overlay fills root and
     * reports back through selected or moreColors.
     */
    private fun selectColor(type: Int) {
        ThemePreviousView(this, type, this).let {
            findViewById<RelativeLayout>(R.id.root).addView(it,
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            )
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cview_anim))
        }
    }

    /**
     * For a background pick, a non-null relation also sets the theme colour. recreate() re-runs
     * onCreate so every view reads the new Prefs.
     */
    override fun selected(color: String, type: Int, relation: String?) {
        when (type) {
            0 -> {
                Prefs.instance.bgColor = color
                relation?.let {
                    Prefs.instance.themeColor = relation
                }
            }
            1 -> {
                Prefs.instance.themeColor = color
            }
        }
        recreate()
    }

    /**
     * Starts from the current colour for the type. Intermediate picks are only printed; Prefs
     * changes only on ok, followed by recreate().
     */
    override fun moreColors(type: Int) {
        ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(Color.parseColor("#${
                if (type == 0) Prefs.instance.bgColor else Prefs.instance.themeColor}"))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener { selectedColor ->
                    println("color: ${selectedColor.toColorHex()}")
                }
                .setPositiveButton("ok") { dialog, selectedColor, allColors ->
                    when (type) {
                        0 -> {
                            Prefs.instance.bgColor = selectedColor.toColorHex()
                        }
                        1 -> {
                            Prefs.instance.themeColor = selectedColor.toColorHex()
                        }
                    }
                    recreate()
                }
                .setNegativeButton("cancel") { _, _ -> }
                .build().show()
    }

    /**
     * System back discards the preview by restoring the snapshot, without a prompt.
     */
    override fun onBackPressed() {
        Prefs.instance.bgColor = bgColor
        Prefs.instance.themeColor = themeColor
        Prefs.instance.fontStyle = fontStyle
        Prefs.instance.fontSize = fontSize
        super.onBackPressed()
    }

    /**
     * Fixed four-row sample list styled from the live Prefs and the typeface field, so
     * notifyDataSetChanged shows font changes at once.
     */
    inner class PreviousAdapter : BaseAdapter() {

        private val messages = arrayOf(R.string.previous1, R.string.previous2, R.string.previous3, R.string.previous3)
        private val dates = arrayOf(
                "${R.string.Today.locale()} 9:30 AM",
                "${R.string.Today.locale()}  12:00 PM",
                "${R.string.WhenLeave.locale()} Central Park Gym",
                "${R.string.WhenArrive.locale()} Central Park Gym"
        )

        override fun getCount(): Int {
            return 4
        }

        override fun getItem(position: Int): Any {
            return ""
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a fresh row on each call, using FlowManager's context.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val layoutInflater = LayoutInflater.from(FlowManager.context)
            val view = layoutInflater.inflate(R.layout.todo_item, parent, false)
            view.findViewById<TextView>(R.id.text_lab).apply {
                text = messages[position].locale()
            }
            view.findViewById<TextView>(R.id.date_lab).apply {
                text = dates[position]
            }
            view.findViewById<ImageView>(R.id.the_star).visibility = View.VISIBLE

            view.findViewById<TextView>(R.id.text_lab).let {
                it.typeface = typeface
                it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Prefs.instance.fontSize)
                val color = Color.parseColor("#${Prefs.instance.themeColor}")
                it.setTextColor(color)
            }
            view.findViewById<TextView>(R.id.date_lab).let {
                it.typeface = typeface
                // Date text is two thirds of the main size, so 18 dip gives 12 dip. Its colour is
                // the theme colour blended toward white with factor 0.7.
                it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Prefs.instance.fontSize * 2 / 3)
                val color = Color.parseColor("#${Prefs.instance.themeColor}")
                it.setTextColor(interpolate(Color.valueOf(color), Color.valueOf(Color.WHITE), 0.7f))
            }
            view.findViewById<RelativeLayout>(R.id.td_bottom).run {
                setBackgroundColor(Color.parseColor("#${Prefs.instance.bgColor}"))
            }
            view.findViewById<ImageView>(R.id.the_star).let {
                // Star colour depends on the row, and the last row hides its star.
                it.setColorFilter(when(position) {
                    0 -> Color.RED
                    1 -> Color.parseColor("#F48D10")
                    2 -> Color.parseColor("#EEDF30")
                    else -> Color.RED
                })
                it.visibility = if (position == 3) View.INVISIBLE else View.VISIBLE
            }
            return view
        }
    }
}
