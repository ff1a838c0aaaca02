/*
 * Fills its whole area with a left-to-right gradient through three fixed colors. The paint and
 * shader are rebuilt on every draw, so the gradient always spans the current width.
 */
package com.lanterix.todo.setting

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class GradientView constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int
) : View(context, attrs, defStyle) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)


        val paint = Paint()
        val colors = arrayListOf<String>(
            "FFDD12",
            "0EDB60",
            "43B2EF"
        ).map {
            Color.parseColor("#$it")
        }.toIntArray()
        // With null positions the three colors are spaced evenly, so the middle one sits at
        // width/2. Both end points lie on y=0, so the gradient runs only horizontally, and CLAMP
        // holds the edge colors beyond them.
        val shader = LinearGradient(
            0f, 0f, width.toFloat(), 0f, colors,
            null, Shader.TileMode.CLAMP
        )

        paint.setShader(shader)
        canvas?.drawRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(), paint
        )

    }
}
