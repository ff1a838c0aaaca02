/*
 * A Button that, after its normal drawing, strokes a 1 px outline in MTheme.textColor over its
 * bounds, with a corner radius equal to its width. A new Paint is built on every draw.
 */
package com.lanterix.todo.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.Button

class RoundButton: Button {
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int): super(context,attributeSet,defStyle) {
    }
    constructor(context: Context, attributeSet: AttributeSet?): this(context,attributeSet,0) {
    }
    override fun draw(canvas: Canvas?) {
        super.draw(canvas);
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.setColor(MTheme.textColor)
        println("on draw: ${measuredHeight}, ${measuredWidth}")
        // Inset by 1 px on each side so the 1 px stroke stays inside the view.
        val rect = RectF(1f,1f,(measuredWidth-1).toFloat(),(measuredHeight-1).toFloat())
        canvas?.run {
            // Both radii are the width, so the corners take the largest rounding the rect allows.
            drawRoundRect(rect, measuredWidth.toFloat(),measuredWidth.toFloat(), paint)
        }

    }
}
