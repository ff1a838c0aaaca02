/*
 * A settings row that inflates setting_item into itself and paints its title and description from
 * MTheme. It then reads the SettingItem styled attributes for the title text and for whether the
 * switch and the colour card are shown. The setters look up their child view by id on each call,
 * so they only work after the constructor has inflated the layout.
 */
package com.lanterix.todo.setting

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.MySwitch

class SettingItem : RelativeLayout {
    /**
     * There is no one-argument constructor, so the view can only be built with an AttributeSet,
     * such as when inflated from XML; the default style is 0.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.setting_item, this)
        val textView: TextView  = findViewById(R.id.text)
        val  mySwitch: MySwitch = findViewById(R.id.mySwitch)
        textView.setTextColor(MTheme.textColor)
        val describe: TextView = findViewById(R.id.describe)
        describe.setTextColor(MTheme.textColor)
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.SettingItem, defStyle, 0)
        // styleable indices: 0 = title text, 1 = show colour card, 2 = show switch
        textView.text = typedArray.getString(R.styleable.SettingItem_android_text)
        mySwitch.visibility = if(typedArray.getBoolean(R.styleable.SettingItem_show_switch, false)) View.VISIBLE else View.GONE
        val cardView: View = findViewById(R.id.colorView)
        // Visibility is toggled on the CardView that holds colorView, not on colorView itself, so
        // the whole card frame appears or disappears.
        cardView.parent.let {
            (it as CardView).visibility = if(typedArray.getBoolean(R.styleable.SettingItem_show_card, false)) View.VISIBLE else View.GONE
        }
        // Every attribute read happens before the TypedArray is recycled, because it must not be
        // used afterwards.
        typedArray.recycle()
        // Set after the attribute read, this colour replaces the textColor given earlier, so
        // descriptions end up in lineColor2.
        describe.setTextColor(MTheme.lineColor2)
    }
    /**
     * This paints the inner colour view; it is only visible when show_card was true in the
     * attributes.
     */
    fun setCardColor(color: Int) {
        val cardView: View = findViewById(R.id.colorView)
        cardView.setBackgroundColor(color)
    }
    fun setDescribe(text: String) {
        val describe: TextView = findViewById(R.id.describe)
        describe.text = text
    }
    fun setContent(text: String) {
        val title: TextView = findViewById(R.id.text)
        title.text = text
    }
}
