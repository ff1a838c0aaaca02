/*
 * A toggle view whose GradientDrawable background is tinted MTheme.textColor when on and
 * MTheme.lineColor2 when off. Each finger lift flips the state, recolours the background and
 * passes the new value to onChangeListener.
 */
package com.lanterix.todo.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.lanterix.todo.R

class MySwitch : View {
    @get:JvmName("isOn")
    var on: Boolean = true
        set(value) {
            field = value
            // The cast requires the background to be a GradientDrawable, which the constructor
            // sets before it first assigns on.
            var background = background as GradientDrawable
            background.setColor(if (value) MTheme.textColor else MTheme.lineColor2)
            // Fires on every assignment, even when the value does not change.
            onChangeListener?.invoke(on)
        }

    var onChangeListener : ((Boolean)->Unit)? = null;

    constructor(context: Context, attr: AttributeSet) : this(context, attr,0);
    constructor(context: Context, attr: AttributeSet, style : Int) : super(context, attr,style) {
        // Mutated, so that each switch keeps its own colour.
        setBackground(ContextCompat.getDrawable(context, R.drawable.my_switch_bg)?.mutate())
        // Goes through the setter so the first colour is applied; no listener can be attached yet
        // at this point.
        on = true
    };

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        val layoutParam = layoutParams
        // Writes a fixed 30 × 13 dp size into the layout params; the measured size set by super is
        // left as it is.
        layoutParam.width =
            Util.dpTopx(30f, context).toInt();
        layoutParam.height = Util.dpTopx(13f, context).toInt();
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The state flips only on ACTION_UP; returning true for every event keeps the DOWN so the
        // UP follows.
        if (event!!.action == MotionEvent.ACTION_UP) {
            on = !on
        }

        return true
    }


}
