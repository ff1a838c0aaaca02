/*
 * A two-button choice strip whose buttons report 0 and 1 through listener. Through @JvmOverloads
 * every constructor runs init, so the layout is inflated, themed and wired however the view is
 * created, from XML or from code.
 */
package com.lanterix.todo.create

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import com.lanterix.todo.R
import com.lanterix.todo.util.MTheme

class ChooseView @JvmOverloads constructor(
    context: Context,attrs:AttributeSet? = null,defStyle: Int = 0):RelativeLayout(context,attrs,defStyle){

    interface ChooseListener{
         fun choose(index:Int)
    }

    /**
     * While null, button clicks have no effect.
     */
    public var listener:ChooseListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.choose_view,this)
        setBackgroundColor(MTheme.bgColor)
        findViewById<View>(R.id.lineView).setBackgroundColor(MTheme.lineColor)
        val b1 = findViewById<Button>(R.id.choose_b1)
        val b2 = findViewById<Button>(R.id.choose_b2)
        b1.setTextColor(MTheme.textColor)
        b2.setTextColor(MTheme.textColor)
        b1.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.choose(0)
            }
        })
        b2.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                listener?.choose(1)
            }
        })
    }
}
