/*
 * Three buttons pick week, month or year. A click colours the chosen button with the text colour
 * and the other two with lineColor2, then passes the matching DataType to choose.
 */
package com.lanterix.todo.history

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.RelativeLayout

import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme

class ChartChooseView: RelativeLayout {
    /**
     * 选择数据类型时的回调
     */
    var choose: ((DataType) -> Unit)? = null
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int): super(context, attributeSet, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.chart_choose, this)

        val wb = findViewById<Button>(R.id.week)
        val mb = findViewById<Button>(R.id.month)
        val yb = findViewById<Button>(R.id.year)
        val bs = listOf(wb, mb, yb)

        // Highlight rule shared by all three buttons; exactly one of them ends up in the text
        // colour.
        val reset = {b: Button ->
            bs.forEach {
                it.setTextColor(if (it == b) MTheme.textColor else MTheme.lineColor2)
            }
        }

        // Week starts highlighted without firing choose, because the screen first loads weekly
        // data.
        reset(wb)
        wb.setOnClickListener {
            reset(wb)
            choose?.invoke(DataType.WEEK)
        }

        mb.setOnClickListener {
            reset(mb)
            choose?.invoke(DataType.MONTH)
        }

        yb.setOnClickListener {
            reset(yb)
            choose?.invoke(DataType.YEAR)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet?): this(context, attributeSet, 0)
}
