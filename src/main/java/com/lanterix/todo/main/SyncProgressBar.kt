/*
 * View that draws half a circle outline in the theme text colour and, once start is called, spins
 * it endlessly. onDraw sizes the arc from the view width alone, and start rotates the whole view
 * about its centre once per second.
 */
package com.lanterix.todo.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import com.lanterix.todo.util.MTheme

class SyncProgressBar : View {

  constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)

    val center = (width / 2).toFloat()
    // Only width is used: width 48 gives centre 24 and radius 23.
    val radius = center - 1
    val paint = Paint()
    paint.strokeWidth = 3f
    paint.color = MTheme.textColor
    paint.isAntiAlias = true
    paint.style = Paint.Style.STROKE
    val oval = RectF(center - radius, center - radius, center + radius, center + radius)
    // Starts at the top (-90°) and sweeps 180° clockwise, drawing the right half.
    canvas?.drawArc(oval, -90f, 180f, false, paint)
    println("on draw arc")

  }

  fun start() {
    // The pivot is at half of the view's own size on each axis, its centre, turning 0 to 359°
    // linearly every 1000 ms.
    RotateAnimation(.0f, 359f,
      Animation.RELATIVE_TO_SELF, .5f,
      Animation.RELATIVE_TO_SELF, .5f)
      .apply {
        duration = 1000
        repeatCount = Animation.INFINITE
        interpolator = LinearInterpolator()
      }
      .also { startAnimation(it) }
  }
}
