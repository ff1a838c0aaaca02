/*
 * Shows five y-axis labels stacked in rows from top to bottom and fills them from a maximum value,
 * either as plain integers or as minutes and hours.
 */
package com.lanterix.todo.history

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanterix.todo.util.MTheme

class YAxis : LinearLayout {
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        repeat(5) {
            val container = RelativeLayout(context)
            val tv = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                setTextColor(MTheme.textColor)
                text = "${it + 1}"
            }

            // A height of zero with weight 1 gives each of the five rows an equal share of the
            // axis height.
            val plp = LayoutParams(LayoutParams.MATCH_PARENT, 0).apply {
                weight = 1f
            }
            tv.includeFontPadding = false
            container.addView(tv, RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(container, plp)
            textViews.add(tv)
        }
    }

    var textViews = mutableListOf<TextView>()
    /**
     * Labels step down by an integer fifth of max: 100 gives 100, 80, 60, 40 and 20, so zero is
     * never shown, and a max of zero clears every label.
     */
    fun setMax1(max: Int) {
        if (max == 0) {
            textViews.forEach { it.text = "" }
            return
        }
        val value = max / 5
        textViews.forEachIndexed { index: Int, it: TextView ->
            it.text = "${max - value * index}"
        }
    }

    /**
     * Values are treated as seconds: a max of 7200 steps by 1440 and gives 2.0h, 1.6h, 1.2h, then
     * 48m and 24m once a value falls below 3600.
     */
    fun setMax2(max: Double) {
        if (max == 0.toDouble()) {
            textViews.forEach { it.text = "" }
            return
        }
        val value = max / 5
        textViews.forEachIndexed { index: Int, it: TextView ->
            val d = max - value * index
            if (d < 3600) {
                it.text = "%.0fm".format(d / 60)
            } else {
                it.text = "%.1fh".format(d / 60 / 60)
            }
        }
    }
}
