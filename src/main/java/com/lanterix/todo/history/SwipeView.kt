package com.lanterix.todo.history

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

open class SwipeView : View {
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
    }

    private var isSwipe = false
    private var toRight = false
    private var sx = 0f
    private var sy = 0f
    private var dtime = System.currentTimeMillis()

    var date = Date()
    var type = DataType.WEEK
    var refresh: ((SwipeView) -> Unit)? = null

    /**
     * Once a swipe is detected, later moves are consumed here so View's own handling skips them.
     * ACTION_UP ends the swipe.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // event!! throws if a null event is passed.
        when (event!!.action) {
            MotionEvent.ACTION_UP -> {
                isSwipe = false
            }
            MotionEvent.ACTION_MOVE -> if (isSwipe) return true
        }
        return super.onTouchEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        when (event!!.action) {
            // This records the start point and time of the gesture, which every later move is
            // measured against.
            MotionEvent.ACTION_DOWN -> {
                println("ACTION_DOWN")
                sx = event.x
                sy = event.y
                dtime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - sx
                val dy = event.y - sy
                println("$isSwipe ${(System.currentTimeMillis() - dtime)} ${dx} ${dy}")
                // A swipe is a fast, mostly horizontal move shortly after the touch went down
                if (isSwipe || (System.currentTimeMillis() - dtime) >= 300 || abs(dx) <= 30 || abs(
                        dy
                    ) >= 15
                ) {
                } else {
                    // Reached only for a move within 300 ms of the press, over 30 px sideways and
                    // under 15 px vertically. isSwipe keeps this to once per gesture.
                    toRight = dx > 0
                    isSwipe = true
                    onSwipeStart(toRight)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }


    open fun onSwipeStart(toRight: Boolean) {

    }

    /**
     * Swiping right steps one period back, left one forward. Weeks and months step with add(),
     * which carries into the year: month 11 + 1 becomes January of the next year, the last days of
     * December that count as week 1 step on into January, and January 31 + 1 month is the last
     * day of February.
     */
    open fun onSwipeEnd(toRight: Boolean) {
        val c = Calendar.getInstance().apply { time = date }
        val value = if (toRight) -1 else 1
        when (type) {
            DataType.WEEK -> c.add(Calendar.WEEK_OF_YEAR, value)
            DataType.MONTH -> c.add(Calendar.MONTH, value)
            DataType.YEAR -> c.set(Calendar.YEAR, c.get(Calendar.YEAR) + value)
            else -> {
            }
        }
        date = c.time
        refresh?.invoke(this)
    }


}
