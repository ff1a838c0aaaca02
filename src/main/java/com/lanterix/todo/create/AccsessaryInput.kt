/*
 * A row of accessory buttons for creating an item: the calendar and location buttons report fixed
 * option numbers, and the priority button steps through four levels, recoloring and relabeling
 * itself. Results reach the owner only through listener, so clicks before it is set are ignored.
 */
package com.lanterix.todo.create

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util

class AccsessaryInput(
    context: Context,attrs:AttributeSet?,defStyle:Int
):RelativeLayout(context,attrs,defStyle){

    interface AccessartListener{
        fun priorityChange(priority:Int)
        fun selected(option:Int)
    }
    /**
     * Index into the colors and strs arrays below, kept in 0..3; 0 matches the gray Normal look
     * set up at construction.
     */
    private var priority = 0
    public var listener: AccessartListener? = null
    /**
     * Only this two-argument constructor inflates the layout and wires the buttons; the
     * three-argument one leaves the view empty.
     */
    constructor(context: Context,attrs:AttributeSet?) : this(context,attrs,0) {
        LayoutInflater.from(context).inflate(R.layout.accessary_input,this)
        val calendarButton = findViewById<ImageButton>(R.id.a_b_2)
        val locationButton = findViewById<ImageButton>(R.id.a_b_3)
        val priorityButton = findViewById<Button>(R.id.a_b_4)
        val roundDrawableNormal = Util.roundDrawable(Util.dpTopx(10f, context),Color.GRAY,true,1)
        priorityButton.background = roundDrawableNormal
        calendarButton.setOnClickListener {
            listener?.selected(2)
        }
        locationButton.setOnClickListener {
            listener?.selected(3)
        }
        // cycles through the four priority levels
        priorityButton.setOnClickListener {
            priority++
            if (priority > 3) {
                priority = 0
            }
            // The listener hears the new level before the button's color and text change.
            listener?.priorityChange(priority)
            val colors = arrayOf(
                Color.GRAY,
                Color.parseColor("#EEDF30"),
                Color.parseColor("#F48D10"),
                Color.RED)
            val roundDrawable = Util.roundDrawable(Util.dpTopx(10f, context),colors[priority],true,1);
            priorityButton.background = roundDrawable
            val strs = arrayOf<Int>(R.string.Normal,R.string.Midium,R.string.High,R.string.Urgent);
            priorityButton.text = context.resources.getString(strs[priority])
        }
        calendarButton.setColorFilter(MTheme.textColor)
        locationButton.setColorFilter(MTheme.textColor)
    }
}
