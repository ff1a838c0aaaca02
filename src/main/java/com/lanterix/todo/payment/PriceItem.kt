/*
 * A price tile that inflates its own layout and exposes its description and price text views so
 * the payment screen can fill them.
 */
package com.lanterix.todo.payment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanterix.todo.R

class PriceItem: RelativeLayout {
    lateinit var desLab: TextView
    lateinit var priceLab: TextView
    constructor(context: Context,attributeSet: AttributeSet,defStyle:Int):super(context,attributeSet,defStyle)
    {
        LayoutInflater.from(context).inflate(R.layout.price_item,this)
        desLab = findViewById<TextView>(R.id.des)
        priceLab = findViewById<TextView>(R.id.price)
    }
    /**
     * The two-argument form is the one used when the view is created from XML; it passes a default
     * style of 0.
     */
    constructor(context: Context,attributeSet: AttributeSet):this(context,attributeSet,0)
}
