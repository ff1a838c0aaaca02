/*
 * Shows two summary figures above a chart, a count and a duration, and lets the user switch
 * between a total view and a today view with two buttons. The figures come from the caller through
 * the refresh callback, which receives 0 for the total button and 1 for the today button and
 * returns a ShowData. The view writes the count into lab1 and the duration, formatted by
 * Util.dtext, into lab3. format() fetches the index-0 figures directly, so refresh must be
 * assigned before it is called.
 */
package com.lanterix.todo.history

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util

/**
 * 图表上面的汇总信息
 */
class ChartTopView : RelativeLayout {
    class ShowData(val nums:Int,val duration:Double)

    /**
     * Supplies the figures for a button index, 0 for total and 1 for today; while it is null,
     * tapping a button only changes the button colours and leaves the labels as they are.
     */
    var refresh: ((Int) -> ShowData)? = null

    fun format() {
        val lab1=findViewById<TextView>(R.id.lab1)
        val lab3=findViewById<TextView>(R.id.lab3)
        // The non-null assertion makes format() throw if refresh is still null, and it always
        // requests index 0, the total figures.
        val data=refresh!!(0)
        lab1.text=data.nums.toString()
        lab3.text=Util.dtext(data.duration)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        val view = LayoutInflater.from(context).inflate(R.layout.chart_top_view, this)
        val total = view.findViewById<Button>(R.id.total)
        val today = view.findViewById<Button>(R.id.today)
        val lab1 = view.findViewById<TextView>(R.id.lab1)
        val lab2 = view.findViewById<TextView>(R.id.lab2)
        lab2.setTextColor( MTheme.lineColor2)
        val lab3 = view.findViewById<TextView>(R.id.lab3)
        val lab4 = view.findViewById<TextView>(R.id.lab4)
        lab4.setTextColor( MTheme.lineColor2)
        view.findViewById<View>(R.id.line).setBackgroundColor( MTheme.lineColor)
        lab1.setTextColor(MTheme.textColor)
        lab3.setTextColor(MTheme.textColor)

        // Gives the chosen button the text colour and the other lineColor2, so exactly one of the
        // two reads as selected.
        val reset: (Button) -> Unit = {
            total.setTextColor(if (it == total) MTheme.textColor else MTheme.lineColor2)
            today.setTextColor(if (it == today) MTheme.textColor else MTheme.lineColor2)
        }
        // Total starts selected, which matches the index-0 figures that format() loads.
        reset(total)
        total.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                reset(total)
                refresh?.let {
                    val data=it(0)
                    lab1.text=data.nums.toString()
                    lab3.text=Util.dtext(data.duration)
                }
            }

        })
        today.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                reset(today)
                refresh?.let {
                    val data=it(1)
                    lab1.text=data.nums.toString()
                    lab3.text=Util.dtext(data.duration)
                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
}
