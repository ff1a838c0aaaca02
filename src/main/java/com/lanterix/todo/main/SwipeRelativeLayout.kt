/*
 * Row layout that reacts to horizontal swipes, which MyRecyclerView drives by calling swipeStart,
 * swipe and swipeEnd in that order. Child 0 is the options panel behind and child 1 is the content
 * on top. A left swipe slides the content to reveal the options, and reset then snaps it open or
 * closed. A right swipe strikes through the text and date labels as progress grows and tells the
 * SwipeListener whether progress passed half. The direction property limits which gestures do
 * anything.
 */
package com.lanterix.todo.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.MyRecyclerView
import kotlin.math.abs
import kotlin.math.min

class SwipeRelativeLayout : RelativeLayout {

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  var swipeListener: SwipeListener? = null
  /**
   * Set from the listener's begin() at each swipe start, and false without a listener; it picks
   * which end the strikethrough grows from.
   */
  private var finished = false
  /**
   * Content offset when a left swipe starts, so dragging an already open row continues from where
   * it rests.
   */
  private var ox = 0f
  var direction = Direction.RightLeft

  /**
   * Returns toLeft for a leftward dx or whenever the content is already shifted, so a rightward
   * drag on an open row closes it instead of striking the text.
   */
  fun swipeStart(dx: Float): MyRecyclerView.SwipeDirection {
    finished = swipeListener?.begin() ?: false
    val contentLayout = getChildAt(1)
    if (dx < 0 || contentLayout.translationX != 0f) {
      ox = contentLayout.translationX
      return MyRecyclerView.SwipeDirection.toLeft
    }
    return MyRecyclerView.SwipeDirection.toRight
  }

  fun swipe(dx: Float, progress: Float, direction: MyRecyclerView.SwipeDirection) {
    val contentLayout = getChildAt(1)
    val swipe_options = getChildAt(0)
    when (direction) {
      MyRecyclerView.SwipeDirection.toLeft -> {
        if (this.direction == Direction.None) return
        swipe_options.visibility = View.VISIBLE
        // min stops the content at its rest position: with ox -120, dx 50 gives -70, while dx 200
        // gives 0, not 80.
        contentLayout.translationX = min(ox + dx, 0f)
      }
      MyRecyclerView.SwipeDirection.toRight -> {
        if (this.direction != Direction.RightLeft) return
        // The span is rebuilt from plain text each frame, so the previous frame's spans are
        // dropped.
        findViewById<TextView>(R.id.text_lab)?.apply { this.text = this.text.toString().spannable(progress, finished) }
        findViewById<TextView>(R.id.date_lab)?.apply { this.text = this.text.toString().spannable(progress, finished) }
      }
      else -> {}
    }
  }

  fun swipeEnd(dx: Float, progress: Float, direction: MyRecyclerView.SwipeDirection) {
    when (direction) {
      MyRecyclerView.SwipeDirection.toLeft -> {
        // On release reset decides whether the options stay open, whatever the direction setting.
        reset()
      }
      MyRecyclerView.SwipeDirection.toRight -> {
        if (this.direction != Direction.RightLeft) return
        // Progress above 0.5 counts as completing.
        swipeListener?.apply { this.end(progress > 0.5) }
      }
      else -> {}
    }
  }

  /**
   * Passing zero = true always closes.
   */
  fun reset(zero: Boolean = false) {
    val contentLayout = getChildAt(1)
    val swipeOptions = getChildAt(0) as RelativeLayout
    val width = swipeOptions.measuredWidth.toFloat()
    // The button area runs from the options panel's second child to its right edge: width 300 with
    // the child at x 180 gives 120, and a translation of -70 gives ratio 0.58, so it snaps to
    // -120.
    val buttonWidth = width - swipeOptions.getChildAt(1).x
    val ratio = abs(contentLayout.translationX) / buttonWidth
    // Snap open when swiped past half of the buttons, otherwise close
    val right = if (ratio > 0.5 && zero.not()) -buttonWidth else 0f
    ValueAnimator.ofFloat(contentLayout.translationX, right).apply {
      duration = 250
      start()
      addUpdateListener {
        contentLayout.translationX = it.animatedValue as? Float ?: 0f
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
          contentLayout.translationX = right
          // The options are hidden only once the row is fully closed.
          swipeOptions.visibility = if (right == 0f) View.INVISIBLE else View.VISIBLE
        }
      })
    }
  }

  private fun String.spannable(progress: Float, complete: Boolean): SpannableString {
    return SpannableString(this).apply {
      val span = StrikethroughSpan()
      // With length 10 and progress 0.3, an unfinished item gets the span over 3 until 10 and a
      // finished one over 0 until 3; toInt truncates.
      val start = if (complete) 0f else progress * this.length
      val end = if (complete) progress * this.length else this.length.toFloat()
      setSpan(span, start.toInt(), end.toInt(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
      setSpan(ForegroundColorSpan(MTheme.lineColor), start.toInt(), end.toInt(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
    }
  }

  interface SwipeListener {
    fun begin(): Boolean
    fun end(complete: Boolean)
  }

  enum class Direction {
    /**
     * Left swipes are blocked only by None, and right swipes work only with RightLeft, so Right
     * and Left behave alike.
     */
    Right, Left, RightLeft, None
  }
}
