/*
 * Clips everything it draws, its children included, to a rounded rectangle the size of its
 * measured bounds. The corner radius is 30 pixels by default. The clip path is rebuilt from the
 * measured size on every draw.
 */
package com.lanterix.todo.focus

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout

class RoundLayout : RelativeLayout {
    private var radius = 30f

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    private fun setRadius(value: Float) {
        postInvalidate()
        radius = value
    }

    private fun getRoundPath(): Path {
        val path = Path()
        path.addRoundRect(getRectF(), radius, radius, Path.Direction.CW)
        return path
    }

    private fun getRectF() = RectF().apply { set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat()) }

    /**
     * Clipping happens before super.draw, so both the background and the children stay inside the
     * rounded corners. A radius of 0 skips the clip.
     */
    override fun draw(canvas: Canvas?) {
        if(radius > 0 && canvas != null) {
            val path = getRoundPath()
            canvas.clipPath(path)
        }
        super.draw(canvas)
    }
}
