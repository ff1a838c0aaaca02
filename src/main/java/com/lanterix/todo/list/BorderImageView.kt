/*
 * Shows an image with a rectangle in the theme's line colour drawn around its clip bounds, and
 * reports long presses to biListener. The press time is stamped on finger down and only checked as
 * move events arrive, so a long press is noticed only when the finger moves after 500 ms.
 */
package com.lanterix.todo.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

import com.lanterix.todo.util.MTheme

class BorderImageView : ImageView {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        if (canvas != null) {
            val paint = Paint()

            val rect = canvas.clipBounds

            paint.color = MTheme.lineColor
            paint.style = Paint.Style.STROKE
            paint.setStrokeWidth(2f)

            canvas.drawRect(rect, paint)

        }
    }

    /**
     * Time of the latest ACTION_DOWN in milliseconds, compared against on each move event.
     */
    private var stime = System.currentTimeMillis()
    private var isLongPress: Boolean = false
    var biListener: BorderImgListener? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                isLongPress = false
                stime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_UP -> {
                // Consuming the up event after a long press keeps it from super.onTouchEvent, so
                // the usual click handling does not also run.
                if (isLongPress){
                    return true
                }

            }

            MotionEvent.ACTION_MOVE -> {
                if (System.currentTimeMillis() - stime > 500) {
                    // The flag makes the listener fire once per gesture; e.g. down at 0 ms with
                    // moves at 300 and 600 ms fires only at 600 ms.
                    if(!isLongPress) {
                        isLongPress = true
                        biListener?.longPress()
                    }
                }
            }
        }

        return super.onTouchEvent(event)
    }

    interface BorderImgListener {
        fun longPress()
    }
}
