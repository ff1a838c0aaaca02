package com.lanterix.todo

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import org.robolectric.Shadows.shadowOf

/** A finger's gestures on the app's views, as the touch screen sends them. */
internal object Gestures {
    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long, idle: Boolean = true) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
        if (idle) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pulls the todo list down (NewActivity) or up (HistoryActivity) past its edge, as a finger does. */
    fun pullDown(list: View, up: Boolean) {
        val down = SystemClock.uptimeMillis()
        val x = list.width / 2f
        val y0 = if (up) 400f else 50f
        val dir = if (up) -1 else 1
        touch(list, MotionEvent.ACTION_DOWN, x, y0, down)
        for (i in 1..20) touch(list, MotionEvent.ACTION_MOVE, x, y0 + dir * i * 15, down)
        touch(list, MotionEvent.ACTION_UP, x, y0 + dir * 300, down)
    }

    /** A quick horizontal swipe over the row (right = complete, left = open its buttons). */
    fun swipe(list: View, row: View, right: Boolean) {
        val down = SystemClock.uptimeMillis()
        val y = row.top + row.height / 2f
        val x0 = list.width / 2f
        val dir = if (right) 1 else -1
        // A first touch is slow (classes load) and would outlast the 300 ms window: warm up.
        touch(list, MotionEvent.ACTION_DOWN, x0, y, down)
        touch(list, MotionEvent.ACTION_CANCEL, x0, y, down)
        touch(list, MotionEvent.ACTION_DOWN, x0, y, down, idle = false)
        touch(list, MotionEvent.ACTION_MOVE, x0 + dir * 40, y, down)
        touch(list, MotionEvent.ACTION_MOVE, x0 + dir * list.width / 3f, y, down)
        touch(list, MotionEvent.ACTION_UP, x0 + dir * list.width / 3f, y, down)
    }

    /** Two fingers pinching the todo list together: the list grid opens. */
    fun pinch(list: View) {
        val down = SystemClock.uptimeMillis()
        val cx = list.width / 2f
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, count: Int, gap: Float, idle: Boolean = true) {
            val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = cx; y = 250f + (if (i == 0) -gap else gap); pressure = 1f; size = 1f } }
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props.copyOf(count).requireNoNulls(),
                coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            list.dispatchTouchEvent(e)
            e.recycle()
            if (idle) shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, 1, 200f)
        send(MotionEvent.ACTION_CANCEL, 1, 200f)
        send(MotionEvent.ACTION_DOWN, 1, 200f, idle = false)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200f)
        for (gap in listOf(190f, 170f, 150f, 120f, 100f)) send(MotionEvent.ACTION_MOVE, 2, gap)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f)
        send(MotionEvent.ACTION_UP, 1, 100f)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
    }

    /** A finger held on v over half a second, then moved a little (how BorderImageView sees it). */
    fun longPress(v: View) {
        val down = SystemClock.uptimeMillis()
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f, down)
        Thread.sleep(550)
        touch(v, MotionEvent.ACTION_MOVE, 12f, 10f, down)
        touch(v, MotionEvent.ACTION_UP, 12f, 10f, down)
    }
}
