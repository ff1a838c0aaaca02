/*
 * Feeds the payment screen's list with a fixed set of premium features, each row pairing a
 * localized text with an icon taken from two parallel arrays.
 */
package com.lanterix.todo.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.util.locale

class PaymentAdapter(private val context:Context): BaseAdapter() {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * datas and imgs are matched by position, so both must keep the same length and order;
     * getCount uses the size of datas.
     */
    private val datas = arrayOf(
        R.string.PayLocation,R.string.PayShare,R.string.PayMutList,
        R.string.PayTheme,R.string.PayMutAlert,R.string.PayPriority
    )
    private val imgs = arrayOf(R.mipmap.pay_location,R.mipmap.pay_shared,
        R.mipmap.pay_mutlist,R.mipmap.pay_theme,R.mipmap.pay_sound,R.mipmap.pay_priority)
    override fun getCount(): Int {
        return datas.size
    }

    override fun getItem(position: Int): Any? {
        return datas[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * A new row is inflated on every call, and convertView is not reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v = inflater.inflate(R.layout.payment_item,parent,false)
        (v.findViewById<TextView>(R.id.textView)).text = datas[position].locale()
        (v.findViewById<ImageView>(R.id.imgView)).setImageResource(imgs[position])
        return v
    }

}
