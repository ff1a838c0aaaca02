/*
 * Draws a ring track in the theme line colour and, over it, a clockwise arc in the theme text
 * colour that starts at twelve o'clock. The arc's sweep in degrees is the stored progress.
 * setProgress clamps the value and schedules a redraw, and onDraw reads it on the next frame.
 */
package com.lanterix.todo.focus

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util

/**
 * 一个简单的圆形进度条!!!
 */
class SimpleRoundProgress : View {
    private var strokeWidth: Float
    private var progress: Float = 0.0f
    private var paint: Paint?

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    /**
     * Only constructors with a non-null AttributeSet exist, so the view is created from a layout.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        strokeWidth = Util.dpTopx(3f, context)
        paint = Paint()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val roundColor = MTheme.lineColor

        // The same value serves as both x and y of the centre, so the ring is sized by width
        // alone.
        val centre = width / 2 //获取圆心的x坐标
        // Pulling the radius in by half the stroke keeps the ring inside the view: width 100 and
        // stroke 6 give centre 50, radius 47 and an outer edge at 50.
        val radius = centre - strokeWidth / 2 //圆环的半径
        paint?.strokeWidth = strokeWidth //设置圆环的宽度
        paint?.color = roundColor //设置圆环的颜色
        paint?.isAntiAlias = true  //消除锯齿
        paint?.style = Paint.Style.STROKE //设置空心
        canvas?.drawCircle(centre.toFloat(), centre.toFloat(), radius, paint!!) //画出圆环

        // 进度条
        val progressColor = MTheme.textColor
        paint?.strokeWidth = strokeWidth
        paint?.color = progressColor

        val oval = RectF(centre - radius, centre - radius, centre + radius, centre + radius) //用于定义的圆弧的形状和大小的界限
        // Progress is already in degrees, so 90 sweeps a quarter turn from the top to three
        // o'clock.
        val sweepAngle = 360f * (progress / 360f)
        canvas?.drawArc(oval, -90f, sweepAngle, false, paint!!) //根据进度画圆弧
    }

    @Synchronized
    fun setProgress(progress: Float) {
        if (progress < 0f)
            this.progress = 0f
        else if (progress > 360f)
            this.progress = 360f
        else
            this.progress = progress
        postInvalidate()
    }
}
