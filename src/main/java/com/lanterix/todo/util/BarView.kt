/*
 * Builds a title bar by inflating R.layout.bar_view into this RelativeLayout, then reading the
 * BarView styleable attributes for the title, the icon and which right-side control to show. Exit
 * clicks go to listener.exit(). The setting icon and the text button both go to
 * listener.setting(), so the host handles the right-side action the same way whichever control is
 * shown. Colours are read from MTheme only during construction, so an existing bar does not pick
 * up later theme changes.
 */
package com.lanterix.todo.util

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanterix.todo.R

/**
 * Top bar with an exit button, a title and either a setting icon or a text button.
 */
class BarView : RelativeLayout {

    lateinit var exitB: ImageButton
    lateinit var settingB: ImageButton
    lateinit var titleLab: TextView
    lateinit var textBut: Button

    /**
     * Null until the host sets it, and every click handler uses a safe call, so clicks before then
     * do nothing.
     */
    var listener: BarViewListener? = null


    interface BarViewListener {
        fun exit()

        fun setting()
    }

    /**
     * This is the XML inflation constructor; it passes defStyle 0, so only attrs and the theme
     * supply styled values.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)


    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.bar_view, this)
        exitB = findViewById<ImageButton>(R.id.bv_exit)
        settingB = findViewById<ImageButton>(R.id.bv_setting)
        titleLab = findViewById<TextView>(R.id.bv_title)
        textBut = findViewById(R.id.button)

        exitB.setColorFilter(MTheme.textColor)
        titleLab.setTextColor(MTheme.textColor)

        // The bv_button_text, bv_title and bv_icon attributes may be absent: getString then
        // returns null, and the icon falls back to icon_setting.
        val a = context.theme.obtainStyledAttributes(
                attrs, R.styleable.BarView, defStyle, 0
        )
        val buttonText = a.getString(R.styleable.BarView_bv_button_text)

        textBut.setText(buttonText)
        textBut.setTextColor(MTheme.textColor)
        val shouldShowSetting = a.getBoolean(R.styleable.BarView_bv_setting, true)
        val isButton = a.getBoolean(R.styleable.BarView_is_button, false)

        // is_button takes precedence over bv_setting: when is_button is true, the icon is hidden
        // even if bv_setting is true. bv_setting defaults to true, so a bar that sets neither
        // attribute shows the icon.
        if (isButton) {
            settingB.visibility = View.GONE
            textBut.visibility = View.VISIBLE
        } else {
            settingB.visibility = if (shouldShowSetting) View.VISIBLE else View.GONE
            textBut.visibility = View.GONE
        }


        val icon = a.getResourceId(R.styleable.BarView_bv_icon, R.mipmap.icon_setting)
        // the youtube icon keeps its own colours
        if (icon != R.mipmap.youtube) {
            settingB.setColorFilter(MTheme.textColor)
        }
        settingB.setImageResource(icon)

        val title = a.getString(R.styleable.BarView_bv_title)

        titleLab.text = title
        exitB.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.exit()
            }

        })
        settingB.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.setting()
            }
        })
        // The text button also calls setting(); only one of the two right-side controls is visible
        // at a time.
        textBut.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.setting()
            }
        })

    }
    /**
     * Looks up bv_title again instead of using titleLab; both refer to the same inflated TextView,
     * so this replaces the text taken from bv_title.
     */
    fun setTitle(title: String) {
        val titleL = findViewById<TextView>(R.id.bv_title)
        titleL.text = title
    }
}
