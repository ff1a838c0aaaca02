/*
 * Inflates the input header layout into this LinearLayout and styles its text field and underline
 * with MTheme colors and the saved font size.
 */
package com.lanterix.todo.create

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme

class NewInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) :
        LinearLayout(context, attrs, defStyle) {
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.input_header, this)
        val inputText = view.findViewById<EditText>(R.id.input_text)

        inputText.setTextColor(MTheme.textColor)
        inputText.setHintTextColor(MTheme.textColor)
        // The size is applied in dip units, so the stored font size scales with screen density
        // rather than with the system text scale.
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Prefs.getInstance().fontSize)
        view.findViewById<View>(R.id.underLine).setBackgroundColor(MTheme.lineColor2)
    }
}
