/*
 * Three image buttons inflated from tomato_selector act as a single-choice picker for TomatoMode.
 * The chosen button is tinted MTheme.textColor and the other two MTheme.lineColor2, and then
 * listener is told the mode. Only the two-argument constructor inflates and wires the buttons; the
 * three-argument one just calls super.
 */
package com.lanterix.todo.util

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout

import com.lanterix.todo.R

class TomatoSelector: LinearLayout {
    /**
     * Runs after the three-argument constructor, so the view is already built when the layout is
     * inflated into it.
     */
    constructor(context: Context, attrs: AttributeSet): this(context, attrs, 0){
        LayoutInflater.from(context).inflate(R.layout.tomato_selector,this)
        val t1 = findViewById<ImageButton>(R.id.toma_s_1)
        val t2 = findViewById<ImageButton>(R.id.toma_s_2)
        val t3 = findViewById<ImageButton>(R.id.toma_s_3)
        // Starts with the first button shown as selected (tomato), but listener is not called for
        // this initial state.
        t1.setColorFilter(MTheme.textColor)
        t2.setColorFilter(MTheme.lineColor2)
        t3.setColorFilter(MTheme.lineColor2)
        t1.setOnClickListener {
            t1.setColorFilter(MTheme.textColor)
            t2.setColorFilter(MTheme.lineColor2)
            t3.setColorFilter(MTheme.lineColor2)
            // Called on every click, including a click on the button that is already selected.
            listener?.change(TomatoMode.tomato)
        }
        t2.setOnClickListener {
            t1.setColorFilter(MTheme.lineColor2)
            t2.setColorFilter(MTheme.textColor)
            t3.setColorFilter(MTheme.lineColor2)
            listener?.change(TomatoMode.timer)
        }
        t3.setOnClickListener {
            t1.setColorFilter(MTheme.lineColor2)
            t2.setColorFilter(MTheme.lineColor2)
            t3.setColorFilter(MTheme.textColor)
            listener?.change(TomatoMode.countdown)
        }
    }
    /**
     * Used alone, this constructor gives an empty layout with no buttons and no listeners.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int):  super(context, attrs, defStyle)

    enum class TomatoMode{
        tomato,timer,countdown
    }
    /**
     * Set by the owner after construction; while it is null, clicks only change the tints.
     */
    var listener : TomatoSelectorListener? = null
    interface TomatoSelectorListener{
        fun change(mode: TomatoMode)
    }
}
