/*
 * Hosts a content view at the bottom of a full-screen, transparent dialog and animates it in and
 * out. The content constructor adds the view and makes clicks on this layout dismiss it. show
 * builds the dialog, adds this layout and sizes the window. dismiss only plays the exit animation;
 * the overridden startAnimation closes the dialog when that animation ends, so show must run first
 * for dismiss to close anything.
 */
package com.lanterix.todo.setting

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import com.lanterix.todo.R
import com.lanterix.todo.util.Util

class MyDialogView : RelativeLayout {
    private var dialog :Dialog?=null
    private var enterAnimation : Animation?=null
    private var exitAnimation : Animation?=null
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle){
}
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
    constructor(context: Context, contentView: View) : this(context, attributeSet = null) {
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        addView(contentView, layoutParams)
        // Touches the content doesn't consume fall through to this layout, so tapping the area
        // above the content dismisses it.
        setOnClickListener {
            dismiss()
        }
    }

    fun show() {

        dialog=Dialog(context!!)
        val size = Util.size(context)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // A fully transparent window background leaves only the 0.2 dim visible behind the
        // content.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        dialog?.window?.setDimAmount(0.2f)
        dialog?.window?.addContentView(this, layoutParams)
        dialog?.show()
        enterAnimation = AnimationUtils.loadAnimation(context, R.anim.cview_anim)
        startAnimation(enterAnimation)

        // These attributes are changed after show and then assigned back, so the new size and
        // centered gravity reach the window.
        val attributes = dialog?.window?.attributes
        // The window takes the size from Util.size.
        attributes?.width = size.width
        attributes?.height = size.height
        attributes?.gravity = Gravity.CENTER
        dialog?.window?.attributes = attributes
        dialog?.window?.setWindowAnimations(R.style.AppTheme_NoTitle_FullScreen)
    }

    fun dismiss() {
        exitAnimation = AnimationUtils.loadAnimation(context, R.anim.cview_anim2)
        startAnimation(exitAnimation)
    }


    override fun startAnimation(animation: Animation?) {
        animation?.setAnimationListener(object :Animation.AnimationListener{
            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                // Each dismiss loads a fresh exit animation, so this identity check matches only
                // the latest one. The enter animation ending leaves the dialog open.
                if (animation==exitAnimation){
                    dialog?.dismiss()
                }
            }

            override fun onAnimationStart(p0: Animation?) {
            }
        })
        super.startAnimation(animation)
    }

}
