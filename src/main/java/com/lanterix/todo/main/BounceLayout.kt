/*
 * Wraps a single RecyclerView between an injected header and footer, each topHeight tall, so
 * pulling past either end of the list scrolls this layout itself. Resting at scrollY == topHeight
 * shows only the list, scrollY 0 shows the whole header, and 2*topHeight shows the whole footer.
 * onNestedPreScroll moves the layout while the list is at an edge, fades the header and redraws
 * the footer arrow. On release, onStopNestedScroll either fires a DragListener callback at an end
 * position or animates back to rest. The end checks use the literals 0, 150 and 300, which match
 * only the default topHeight.
 */
package com.lanterix.todo.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.create.NewInputView

/**
 * attrs is non-nullable, so this view can only be built with an attribute set, such as from layout
 * inflation.
 */
class BounceLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    var topHeight = 150
    lateinit var headerView : NewInputView
    lateinit var footerView : FooterView
    var childView : RecyclerView? = null
    var dragListener : DragListener? = null

    init {
        orientation = VERTICAL
        headerView = NewInputView(context, null)
        footerView = FooterView(context)
    }

    override fun onNestedPreScroll(target: View?, dx: Int, dy: Int, consumed: IntArray?) {
        // Header alpha is |scrollY - 150| / 150, so it is 0 at rest and 1 at scrollY 0 or 300.
        println("on start pre scroll")
        (Math.abs(scrollY - 150) / 150f).let { headerView.alpha = it }

        // The out cases start pulling the header or footer into view, and the in cases push it
        // back out; all four require the list to be unable to scroll further in that direction.
        val outTop = dy>0 && scrollY < topHeight && !target!!.canScrollVertically(-1)
        val inTop = dy<0 && scrollY <= topHeight && !target!!.canScrollVertically(-1)

        val outBottom = dy<0 && scrollY > topHeight && !target!!.canScrollVertically(1)
        val inBottom = dy>0 && scrollY >= topHeight && !target!!.canScrollVertically(1)

        if (outTop||inTop||inBottom||outBottom) {
            scrollBy(0, dy)
            consumed!![0]=dx
            // At the ends (scrollY ≥ 300 moving down, or ≤ 0 moving up) the vertical delta is not
            // reported as consumed, so the list receives it as well.
            if (!(scrollY >= 300 && dy>0) && !(scrollY <=0 && dy<0))
                consumed[1] = dy
        }

        // scrollTo lets scrollY reach -topHeight..2*topHeight, and these two checks pull it back
        // into 0..2*topHeight at the edges.
        if (dy>0 && scrollY > topHeight*2 && !target!!.canScrollVertically(1)) {
            scrollTo(0,topHeight*2)
        }

        if (dy<0 && scrollY < 0 && !target!!.canScrollVertically(-1)) {
            scrollTo(0,0)
        }

        footerView.reDraw(scrollY*1f)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The first inflated child must be a RecyclerView. It is read before the header is
        // inserted at index 0.
        childView = getChildAt(0) as RecyclerView

        val params = LayoutParams(LayoutParams.MATCH_PARENT, topHeight)
        addView(headerView, 0, params)
        addView(footerView, childCount, params)

        // The layout starts scrolled by topHeight so the header sits just above the visible area.
        scrollTo(0, topHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Sizing the list to this layout's full height keeps the header and footer off screen
        // until the layout is scrolled.
        childView!!.layoutParams.height = measuredHeight
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        println("on start nested scroll")
        return true
    }

    override fun onStopNestedScroll(child: View) {
        println(scrollY)
        when (scrollY) {
            // Full header pull (0) or full footer pull (300) fires the listener and snaps back to
            // rest; any other non-rest position animates back.
            0 -> {dragListener?.headerListener(); scrollTo(0, 150)}
            300 -> {dragListener?.footerListener(); scrollTo(0, 150)}
            150 -> super.onStopNestedScroll(child)
            else -> {
                this.startAnimation(ProgressAnimation())
            }
        }
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        // Flings are left to the list only at rest; while the header or footer is showing, the
        // fling is claimed so the list does not move.
        if (scrollY == topHeight) return false
        return true
    }

    override fun scrollTo(x: Int, y: Int) {
        var clampedY = y
        // Example with topHeight 150: scrollTo(0, 400) becomes 300, and scrollTo(0, -200) becomes
        // -150. Equal positions skip the super call.
        if (y < -topHeight) clampedY = -topHeight
        else if (y > 2*topHeight) clampedY = 2*topHeight

        if (clampedY != scrollY) {
            super.scrollTo(x, clampedY)
        }
    }

    private inner class ProgressAnimation : Animation() {
        var sprogress = 0f
        var eprogress = 1f

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Each frame moves a growing fraction of the remaining distance to rest. For example,
            // scrollY 220 with pre 0.5 moves by -35, and the final frame (pre 1) closes the gap
            // exactly.
            val last = topHeight - scrollY
            val pre = ((eprogress-sprogress)*interpolatedTime+sprogress)
            scrollBy(0, (last*pre).toInt())
        }

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            duration = 200
            interpolator = AccelerateInterpolator()
        }
    }
}
