/*
 * Draws a series of values as one stroked line and lays out its x-axis labels as TextViews in a
 * separate RelativeLayout. reset() stores the points, container and YAxis and requests a redraw.
 * onDraw() scales the values against a rounded maximum, which it also hands to the YAxis, then
 * traces the path and rebuilds the labels only after the point count changes.
 */
package com.lanterix.todo.history

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanterix.todo.util.MTheme
import kotlin.math.ceil
import kotlin.math.max

class LineGraphView : SwipeView {
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    )

    private var datas = listOf<Pair<String, Double>>()
    private var container: RelativeLayout? = null
    private var refreshX = true
    private var yAxis: YAxis? = null
    fun reset(datas: List<Pair<String, Double>>, view: RelativeLayout, yAxis: YAxis) {
        // Only the size is compared, so new values with the same number of points keep the
        // existing labels.
        refreshX = datas.size != this.datas.size
        this.datas = datas
        this.container = view
        this.yAxis = yAxis
        if (refreshX) {
            view.removeAllViews()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = MTheme.textColor
        if (datas.isEmpty()) {
            return
        }
        // This is the horizontal step between points, with a 25px margin at each end: a width of
        // 1050 with 11 points gives 100, so the points sit at x = 25, 125, ..., 1025.
        val w = (measuredWidth - 50.toDouble()) / (datas.size - 1)
        val width = measuredWidth.toDouble() / datas.size
        // Round the top of the scale up to the next multiple of 300
        val y = (datas.map { it.second }.maxOrNull())?.let {
            (ceil(max(300.toDouble(), it) / 300) * 300.toDouble()).also {
                yAxis?.setMax2(it)
            }
        }
        // This is pixels per value unit, so the rounded maximum maps to the full view height.
        val p = y?.let {
            measuredHeight.toDouble() / it
        } ?: kotlin.run {
            yAxis?.setMax2(0.toDouble())
            measuredHeight.toDouble()
        }
        val path = Path()
        // The path starts and ends on the bottom edge, which closes the outline at the baseline on
        // both sides.
        path.moveTo(0f, measuredHeight.toFloat())
        datas.forEachIndexed { index, pair ->
            val y1 = measuredHeight - pair.second * p
            val x = index * w + 25.toDouble()
            path.lineTo(x.toFloat(), y1.toFloat())
            // Labels are only rebuilt when the point count changed; long series get every fifth label
            if ((datas.size > 12 && index % 5 != 0) || !refreshX) return@forEachIndexed
            // For example, 30 points get labels at indices 0, 5, 10, 15, 20 and 25.
            val tv = TextView(context).apply {
                text = if (datas.size == 7) weekStr[index] else (index + 1).toString()
                textAlignment = if (index == 0) View.TEXT_ALIGNMENT_VIEW_START
                else if (index == datas.size - 1) View.TEXT_ALIGNMENT_VIEW_END
                else View.TEXT_ALIGNMENT_CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                setTextColor(MTheme.textColor)
            }
            // Each label is 1.5 slots wide. Shifting it left by 0.75 slot
            // centres it on its point.
            val params = RelativeLayout.LayoutParams((width * 1.5).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            // A slot width of 1050/11 ≈ 95 puts the label for x = 125 at a margin of 125 − 71 ≈
            // 53; the first label stays flush left.
            params.leftMargin = if (index == 0) 0 else (x - width * 0.75).toInt()
            container?.addView(tv, params)
        }
        path.lineTo(measuredWidth.toFloat(), measuredHeight.toFloat())
        canvas?.drawPath(path, paint)
        // The labels are in place, so later redraws with the same points add no more of them.
        refreshX = false
    }

}
