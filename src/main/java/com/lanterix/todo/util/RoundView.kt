/*
 * A plain View that fills its whole measured area with MTheme.textColor as a rounded rect, drawn
 * over whatever super.draw produced. Corner radii are the width and the height.
 */
package com.lanterix.todo.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class RoundView: View {
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int): super(context,attributeSet,defStyle) {
    }
    constructor(context: Context, attributeSet: AttributeSet?): this(context,attributeSet,0) {
    }
    override fun draw(canvas: Canvas?) {
        super.draw(canvas);
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        paint.setColor(MTheme.textColor)
        println("on draw: ${measuredHeight}, ${measuredWidth}")
        // Not inset, unlike the stroked button, since a fill has no stroke to clip.
        val rect = RectF(0f,0f,measuredWidth.toFloat(),measuredHeight.toFloat())
        canvas?.run {
            drawRoundRect(rect, measuredWidth.toFloat(),measuredHeight.toFloat(), paint)
        }

    }
}
