/*
 * Draws a centred two-line chevron whose apex rises by offset pixels above the vertical centre.
 * BounceLayout calls reDraw with its scrollY on each nested pre-scroll, so the arrow lifts once
 * the footer is pulled far enough.
 */
package com.lanterix.todo.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.lanterix.todo.util.MTheme

class FooterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0):
        View(context, attrs, defStyle) {

    private var offset = 0f

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        val path = Path()

        val paint = Paint().also {
            it.style = Paint.Style.STROKE
            it.color = MTheme.textColor
            it.strokeWidth = 5f
            it.strokeCap = Paint.Cap.ROUND
        }

        val arc = 45f
        // Each arm spans 45px on either side of centre, and an offset of 0 draws a flat line.
        path.moveTo(width / 2f - arc, height/2f)
        path.lineTo(width/ 2f, height/2f - offset)
        path.lineTo(width/ 2f + arc, height/2f)
        canvas?.drawPath(path, paint)
    }

    fun reDraw(offset : Float) {
        // Below 225 the arrow stays flat. Above it the apex lifts by a third of the excess, so
        // scrollY 300 gives (300 - 225) / 3 = 25px.
        this.offset = if (offset < 225) 0f else (offset - 150 - 75) / 3
        invalidate()
    }

    fun reDraw2(offset : Float) {
        // Offsets up to 75 give a negative lift that lowers the apex below centre, so 0 gives -25.
        // Above 75 the arrow is flat.
        this.offset = if (offset > 75) 0f else (offset - 75) / 3
        invalidate()
    }
}
