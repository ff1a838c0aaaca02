/*
 * Stacks a pull-down header above a RecyclerView and moves it through nested scrolling. At
 * inflation it inserts the header at index 0 with height topHeight and scrolls by topHeight, so
 * the header starts hidden. onNestedPreScroll moves the layout only while the list is at its top,
 * which hides or reveals the header, and it passes the remaining offset to header.reDraw2. When
 * the gesture ends, onStopNestedScroll either notifies the listener, leaves a fully hidden header
 * alone, or animates back to the hidden position.
 */
package com.lanterix.todo.history

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.lanterix.todo.main.FooterView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util

import kotlin.math.max

class HBounceLayout : LinearLayout {
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setBackgroundColor(MTheme.bgColor)
        header = FooterView(context)
        header.setBackgroundColor( MTheme.bgColor)
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    lateinit var header: FooterView
    private var listener: Listenter? = null
    fun setLsistener(listener: Listenter) {
        this.listener = listener
    }

    /**
     * Header height in pixels and also the scrollY at which the header is fully hidden; values
     * from 0 to 150 show part of it, and values below 0 open space above it.
     */
    val topHeight = 150

    var recyclerView: RecyclerView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Child 1 is read before the header is inserted, so the RecyclerView must be the second
        // child declared in the layout XML.
        recyclerView = getChildAt(1) as RecyclerView
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topHeight)
        addView(header, 0, params)
        // Scrolling by topHeight at the start keeps the header above the visible area until the
        // user pulls down.
        scrollTo(0, topHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        recyclerView?.layoutParams?.let {
            // The children were already measured in super.onMeasure, so this height, 90 dp less
            // than this layout's, takes effect on the next layout pass.
            it.height = measuredHeight - Util.dpTopx(90f, context).toInt()
        }
    }

    override fun onNestedPreScroll(target: View?, dx: Int, dy: Int, consumed: IntArray?) {
        // Hiding applies to an upward drag (dy > 0) while part of the header shows and the list
        // cannot scroll further up.
        val hiddenTop = dy > 0 && scrollY < topHeight && !target!!.canScrollVertically(-1)
        // Revealing applies to a downward drag while the list is at its top; scrollY may drop
        // below 0 here, down to the -topHeight limit set in scrollTo.
        val showTop = dy < 0 && scrollY <= topHeight && !target!!.canScrollVertically(-1)
        if (hiddenTop || showTop) {
            scrollBy(0, dy)
            consumed!![0] = dx
            // The vertical distance counts as consumed except on a downward drag once scrollY is
            // at or below 0, so in that case the child still receives it.
            if (scrollY > 0 || dy >= 0) {
                consumed[1] = dy
            }
        }
        //滑到顶部
        if (dy < 0 && scrollY < -10) {
            // Once the pull goes more than 10 pixels past the header, a further downward drag on a
            // list at its top snaps back to -10.
            if (!target!!.canScrollVertically(-1)) {
                scrollTo(0, -10)
            }

        }
        // Passes how much of the header is still hidden, clamped so reDraw2 never gets a negative
        // value.
        header.reDraw2(max(scrollY.toFloat(), 0f))
    }

    override fun scrollTo(x: Int, y: Int) {
        var yy = y
        // Clamps at -topHeight; skipping equal values avoids a scroll call when the position would
        // not change.
        if (yy < -topHeight) {
            yy = -topHeight
        }
        if (yy != scrollY) {
            super.scrollTo(x, yy)
        }
    }

    override fun onStopNestedScroll(child: View?) {
        // When the pull went past the header, the listener is told and the position stays where it
        // is.
        if (scrollY < 0) {
            listener?.let {
                if (it != null) {
                    it.finished()
                }
            }
        } else if (scrollY == topHeight) {
            //滑到正常版面
            super.onStopNestedScroll(child)
        } else {
            //出现刷新试图
            startAnimation(ProgressAnimation()) //播放回弹的动画
        }
    }

    // 接受嵌套滑动回调
    override fun onStartNestedScroll(child: View?, target: View?, nestedScrollAxes: Int): Boolean {
        // Accepting every nested scroll makes onNestedPreScroll fire for any descendant on any
        // axis.
        return true
    }

    interface Listenter {
        fun finished()
    }

    /**
     * 下拉刷新布局回弹动画
     */
    private inner class ProgressAnimation : Animation() {
        private var sprogress = 0f
        private var eprogress = 1f

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            val curProgress = sprogress + (eprogress - sprogress) * interpolatedTime
            // Each frame moves a fraction of the remaining gap to topHeight: at scrollY 50 with
            // progress 0.5 it scrolls by 50, reaching 100.
            val dy = (curProgress * (topHeight - scrollY)).toInt()
            scrollBy(0, dy)
        }

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            // Runs for 200 ms with acceleration, so the header starts slowly and finishes faster.
            duration = 200
            interpolator = AccelerateInterpolator()
        }
    }
}
