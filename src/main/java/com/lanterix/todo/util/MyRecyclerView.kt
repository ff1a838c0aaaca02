/*
 * Extends RecyclerView to sort each touch sequence into a pinch, an edge pan or a row swipe before
 * normal scrolling. dispatchTouchEvent sees every event first. It sets isPinch on a second
 * pointer-down, isEdgePan on a down near either edge, and isSwipe on the first quick horizontal
 * move. While any flag is set, onInterceptTouchEvent takes the stream away from children.
 * onTouchEvent then routes moves and ups to the ScaleGestureDetector, the EdgePanListener or the
 * current SwipeRelativeLayout, and clears the flag on up. Only one row is kept swiped:
 * previousSwipe is reset when another row starts swiping or a later gesture first moves here.
 */
package com.lanterix.todo.util

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.main.SwipeRelativeLayout

class MyRecyclerView : RecyclerView {

    enum class SwipeDirection {
        toLeft,
        toRight
    }

    interface EdgePanListener {
        fun onEdgePanBegin(e: MotionEvent?, isLeft: Boolean)
        fun onEdgePanMove(e: MotionEvent?)
        fun onEdgePanEnd(e: MotionEvent?)
    }

    /**
     * Assigned from outside; when it is null, pinch events are still consumed but do nothing.
     */
    var detector: ScaleGestureDetector? = null
    var isPinch = false
    var isSwipe = false
    /**
     * Time of the last ACTION_DOWN. A pinch or swipe can only start within 300 ms of it.
     */
    var downTime = System.currentTimeMillis()
    var edgePanListener: EdgePanListener? = null
    private var isEdgePan = false

    private var startX = 0f
    private var startY = 0f
    /**
     * Screen width from Util.size, used for the right edge zone and to scale swipe progress.
     */
    private var width = 0
    var pointerDown = false

    /**
     * Whether previousSwipe has already been reset during the current touch sequence;
     * dispatchTouchEvent clears it on every ACTION_UP.
     */
    private var hasClear = false

    private var previousSwipe: SwipeRelativeLayout? = null
    private var currentSwipe: SwipeRelativeLayout? = null
    private var position = -1
    private var direction = SwipeDirection.toLeft

    /**
     * This body runs after the three-argument constructor it delegates to.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0) {
        width = Util.size(context).width
        setBackgroundColor(Color.WHITE)
    }


    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // e is asserted non-null; ACTION_MASK strips the pointer index, so multi-touch actions
        // compare equal to the plain constants.
        val maskedAction = e!!.action and MotionEvent.ACTION_MASK
        when (maskedAction) {


            MotionEvent.ACTION_MOVE -> {

                // The first move handled here resets the previously swiped row once per gesture.
                if (!hasClear) {
                    previousSwipe?.reset(true)
                    hasClear = true
                }
                if (isPinch) {
                    detector?.onTouchEvent(e)
                    return true
                } else if (isEdgePan) {
                    edgePanListener?.onEdgePanMove(e)
                    return true
                } else if (isSwipe) {
                    // Progress is the distance divided by a third of the width, clamped to 0..1.
                    // For example, with width 1080 and deltaX -180, fraction = 180/360 = 0.5; any
                    // distance past 360 px stays at 1.
                    val deltaX = e.x - startX
                    val fraction = Math.abs(deltaX) / (width.toFloat() / 3)
                    currentSwipe?.swipe(deltaX, Math.max(0f, Math.min(1f, fraction)), direction)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                // Zeroing downTime blocks a late second finger or move from starting a pinch or
                // swipe until the next ACTION_DOWN sets it again.
                downTime = 0L
                if (isPinch) {
                    detector?.onTouchEvent(e)
                    isPinch = false
                    return true
                } else if (isEdgePan) {
                    edgePanListener?.onEdgePanEnd(e)
                    isEdgePan = false
                    return true
                } else if (isSwipe) {
                    val deltaX = e.x - startX
                    val fraction = Math.abs(deltaX) / (width.toFloat() / 3)
                    currentSwipe?.swipeEnd(deltaX, Math.max(0f, Math.min(1f, fraction)), direction)

                    // Remembered so a later gesture or clear() can reset this row.
                    previousSwipe = currentSwipe
                    isSwipe = false

                    return true
                }
            }

        }
        // Moves and ups with no gesture flag set, and every other action, fall through to normal
        // RecyclerView handling.
        return super.onTouchEvent(e)
    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        return when {
            // Claiming the stream here stops child rows from handling events while a custom
            // gesture is active.
            isPinch || isEdgePan || isSwipe -> {
                true
            }
            else -> super.onInterceptTouchEvent(e)
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        val maskedAction = ev!!.action and MotionEvent.ACTION_MASK
        when (maskedAction) {
            MotionEvent.ACTION_DOWN -> {
                // a touch starting near either edge begins an edge pan
                if (!isEdgePan && (ev.x < 80 || ev.x > width - 80)) {
                    isEdgePan = true
                    // Example: with width 1080, a down at x 1050 is past 1000, so an edge pan
                    // starts with isLeft false.
                    edgePanListener?.onEdgePanBegin(ev, ev.x < 80)
                }
                // The start point and time are recorded for every down, edge pan or not; swipe
                // deltas are measured from here.
                startX = ev.x
                startY = ev.y
                downTime = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP -> {
                // Clearing hasClear lets the next gesture reset the previous row again on its
                // first move.
                hasClear = false
                pointerDown = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                pointerDown = true
                // A second finger within 300 ms of the first, with no other gesture active, starts
                // a pinch; a later second finger is left to RecyclerView.
                if (!isPinch && !isEdgePan && !isSwipe &&
                        System.currentTimeMillis() - downTime < 300) {
                    isPinch = true
                }
            }

            MotionEvent.ACTION_MOVE -> {


                // Deltas are measured for the primary pointer from the down point. A swipe needs
                // more than 30 px horizontally and under 5 px vertically within 300 ms: for
                // example, deltaX 40 with deltaY 3 starts one, while deltaY 6 does not.
                val deltaX = ev.x - startX
                val deltaY = ev.y - startY

                // a quick horizontal move starts swiping the row under the finger
                if (!isPinch && !isEdgePan && !isSwipe && Math.abs(deltaY) < 5 &&
                        System.currentTimeMillis() - downTime < 300 &&
                        Math.abs(deltaX) > 30 && Math.abs(deltaY) < 15) {

                    isSwipe = true
                    // isSwipe is set before the row lookup, so the gesture is claimed even if no
                    // SwipeRelativeLayout is found under the finger.
                    val child = findChildViewUnder(ev.x, ev.y)
                    if (child != null) {
                        position = getChildAdapterPosition(child)
                        if (position != RecyclerView.NO_POSITION) {
                            val viewHolder = findViewHolderForAdapterPosition(position)
                            val view = viewHolder?.itemView
                            if (view is SwipeRelativeLayout) {
                                currentSwipe = view

                                if (currentSwipe != previousSwipe) {
                                    previousSwipe?.reset(true)
                                }
                                hasClear = true
                                // swipeStart returns the SwipeDirection that is passed to every
                                // later swipe and swipeEnd call in this gesture.
                                direction = currentSwipe!!.swipeStart(deltaX)
                            }
                        }
                    } else {
                        currentSwipe = null
                        position = RecyclerView.NO_POSITION
                    }
                }
            }

        }


        // Always forwards the event, so normal dispatch continues; the flags set above take effect
        // through onInterceptTouchEvent.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Posts the reset to the main looper, so it can be called from any thread; it resets only the
     * last row whose swipe ended.
     */
    fun clear() {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                previousSwipe?.reset(true)
            }
        })
    }


}
