/*
 * Draws a bar chart of integer counts with rounded bars and places labels into a RelativeLayout
 * supplied by the caller. reset() takes the data, the label container and a YAxis. onDraw scales
 * the bars to a rounded maximum and reports that maximum through setMax1. It rebuilds the labels
 * only when the number of bars has changed.
 */
package com.lanterix.todo.history

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanterix.todo.util.MTheme

import java.util.ArrayList

import kotlin.Pair

class HistogramView : SwipeView {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        println("histogram view")
    }

    private var datas: List<Pair<String, Int>> = ArrayList()
    private var container: RelativeLayout? = null

    private var yAxis: YAxis? = null
    fun reset(datas: List<Pair<String, Int>>, view: RelativeLayout, yAxis: YAxis) {
        // Labels are rebuilt only when the bar count changes, for example from 7 to 31 bars; new
        // data of the same size keeps the existing labels.
        refreshX = datas.size != this.datas.size
        this.datas = datas
        this.container = view
        this.yAxis = yAxis
        if (refreshX) {
            view.removeAllViews()
        }
        invalidate()
    }


    /**
     * Starts true so that the first draw creates labels.
     */
    private var refreshX = true
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)


        val width = measuredWidth
        val height = measuredHeight

        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 1f
        paint.color = MTheme.textColor


        // Splits the width into gaps and bars that alternate, with a gap at each end: 7 bars on
        // 1050 px give 15 slots of 70 px.
        val slotWidth = width.toDouble() / (2 * datas.size + 1)

        val maxCount = datas.map { it.second }.maxOrNull()
        val scale = if (maxCount != null && maxCount != 0) {
            // Rounds the larger of the maximum and 10 up to a multiple of 5: a maximum of 23 gives
            // 25, and a maximum of 4 gives 10.
            val max = Math.ceil((Math.max(maxCount, 10) / 5.0)).toInt() * 5
            yAxis?.setMax1(max)
            height.toDouble() / max
        } else {
            // With no data, or with every count at zero, the axis gets 0 and any bars have zero
            // height.
            yAxis?.setMax1(0)
            height.toDouble()
        }
        datas.forEachIndexed { i, (date, count) ->
            val top = (height - count * scale)
            // Bar i takes slot 2i+1, so bars fill the odd slots with a gap on each side.
            val left = i * 2 * slotWidth + slotWidth
            val right = left + slotWidth

            val r = RectF(left.toFloat(), top.toFloat(), right.toFloat(), height.toFloat())
            canvas?.drawRoundRect(r, slotWidth.toFloat(), slotWidth.toFloat(), paint)
            // Up to 12 bars, every bar gets a label; with more bars, only every fifth gets one,
            // starting with the first.
            if (datas.size <= 12 || (i) % 5 == 0) {
                if (refreshX) {
                    val tv = TextView(context)
                    tv.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    // Seven bars are read as a week and labelled from weekStr; any other count is
                    // numbered from 1.
                    tv.text = if (datas.size == 7) weekStr[i] else (i + 1).toString()
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                    tv.setTextColor(MTheme.textColor)
                    // Sparse labels span three slots, and every label is widened by half again, so
                    // a 70 px slot gives a 105 px label.
                    val textWidth=((if (datas.size > 12) slotWidth * 3 else slotWidth) * 1.5).toInt()
                    val p = RelativeLayout.LayoutParams(textWidth,ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Centres the label under its bar by moving it left of the bar centre by half
                    // its own width.
                    p.leftMargin = (left + slotWidth / 2-textWidth/2).toInt()
                    container?.addView(tv, p)
                }
            }
        }
        // The labels are in place, so later redraws with the same bars add no more of them.
        refreshX = false
    }


}
