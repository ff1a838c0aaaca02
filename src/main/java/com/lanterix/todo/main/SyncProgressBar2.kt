/*
 * A RelativeLayout that shows a "Syncing" label with a thin bar sliding endlessly along its bottom
 * edge. The label, the bar and the bar's animation are built on the first measure pass, because
 * the bar's width and travel depend on the measured width. A start() call made before that pass
 * only sets a flag, and the measure pass honours the flag once the animation exists. stop() clears
 * the bar's motion, plays a resource animation on the whole layout and hides the view when that
 * animation ends.
 */
package com.lanterix.todo.main

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util
import com.lanterix.todo.util.locale

class SyncProgressBar2(context: Context, attributeSet: AttributeSet, defStyle: Int) : RelativeLayout(context, attributeSet, defStyle) {
    private var hasMeasure = false
    private var anim: Animation? = null
    private var line: View? = null
    private var begin = false //动画创建前是否已请求开始
    /**
     * Only this two-argument constructor sets the theme background; the three-argument one leaves
     * it unchanged.
     */
    constructor(context: Context, attributeSet: AttributeSet) : this(context, attributeSet, 0){
        setBackgroundColor(MTheme.bgColor)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The children are added only once, so later measure passes reuse the same bar and
        // animation instead of stacking new views.
        if (!hasMeasure) {
            println("on measure ...")
            val tv = TextView(context)
            tv.setTextColor(MTheme.textColor)
            tv.text = locale(R.string.Syncing)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)

            line = View(context)
            line?.setBackgroundColor(MTheme.textColor)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.addRule(CENTER_IN_PARENT)
            addView(tv, params)

            // With a measured width of 900 px, the bar is 300 px wide and sits at x = -300. It is
            // shifted from -300 to +1200 px every 1.8 s, so it enters from off-screen left and
            // leaves fully past the right edge.
            val lineW = measuredWidth/3
            val lineH = Util.dpTopx(2.0f, context).toInt()
            val lp = LayoutParams(lineW, lineH)
            lp.marginStart = -lineW
            lp.addRule(ALIGN_PARENT_BOTTOM)
            addView(line, lp)

            val target = (measuredWidth+lineW).toFloat()
            val anim = TranslateAnimation(-lineW.toFloat(), target, 0.0f, 0.0f)
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.RESTART
            anim.duration = 1800
            anim.interpolator = LinearInterpolator()
            // This covers a start() call that arrived before the animation was built.
            if (begin){
                line?.startAnimation(anim)
            }
            this.anim = anim
            hasMeasure = true
        }
    }

    /**
     * If the animation already exists, it starts at once; otherwise the request is stored for
     * onMeasure to act on.
     */
    fun start(){
        val a = anim
        if (a!=null) {
            line?.startAnimation(a)
        }else{
            begin = true
        }
    }

    fun stop(){
        // An already hidden bar is left alone, so the closing animation is not replayed.
        if (visibility == GONE)
            return
        line?.clearAnimation()
        val anim = AnimationUtils.loadAnimation(context, R.anim.cview_anim2)
        anim.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {}
            // The view is hidden only after the layout-wide animation finishes, so that animation
            // stays visible until it ends.
            override fun onAnimationEnd(animation: Animation?) {visibility = GONE }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        startAnimation(anim)
    }




}
