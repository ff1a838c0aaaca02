/*
 * Draws each entry's slots as rounded bars in a horizontal lane, placed by local time of day.
 * reset() stores a list of label and slot-list pairs and requests a redraw. onDraw splits the
 * height into seven rows and spreads the 24 hours of a day across the full width.
 */
package com.lanterix.todo.history

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.lanterix.todo.focus.SlotValue
import com.lanterix.todo.util.MTheme

import java.util.ArrayList
import java.util.Calendar

import kotlin.Pair

class FocusGraphView : View {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var datas: List<Pair<String, List<SlotValue>>> = ArrayList()

    fun reset(datas: List<Pair<String, List<SlotValue>>>) {
        this.datas = datas
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.color = MTheme.textColor

        val width = measuredWidth
        val height = measuredHeight
        // Uses integer division into seven rows, so a height of 700 pixels gives rows 100 pixels
        // tall.
        val barHeight = height / 7
        // Maps the 86400 seconds of a day across the width, so a 1080-pixel view gets 0.0125 px
        // per second and a one-hour slot is 45 pixels wide.
        val pxPerSecond = width.toDouble() / (24 * 60 * 60)

        datas.forEachIndexed { i, data ->
            val top = i * barHeight + barHeight / 2 - 10
            // Together with top, this centres a bar 20 pixels tall in its row: with 100-pixel
            // rows, row 2 spans 240 to 260.
            val bottom = top + 20
            data.second.forEach {
                val c = Calendar.getInstance()
                // begin is in seconds and is converted to milliseconds here; the Calendar uses the
                // default time zone, so positions follow local clock time.
                c.timeInMillis = (it.begin * 1000).toLong()
                // Seconds since local midnight times the scale: 09:30:00 is 34200 s, which at
                // 0.0125 px/s starts at 427.5 px.
                val start = ((c[Calendar.HOUR_OF_DAY] * 60 * 60 + c[Calendar.MINUTE] * 60 + c[Calendar.SECOND]) * pxPerSecond)
                val end = start + it.length * pxPerSecond
                val r = RectF(start.toFloat(), top.toFloat(), end.toFloat(), bottom.toFloat())
                canvas?.drawRoundRect(r, 10f, 10f, paint)
                println("p1:${start},$top p1:${end},$bottom $height")
            }
        }

    }
}
