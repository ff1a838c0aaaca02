/*
 * Builds one focus-settings row, chosen by the view's own id: either a switch bound to a boolean
 * preference or a spinner bound to a numeric one. Title and style come from XML attributes. Switch
 * changes write to Prefs at once and, for fsi3, call changeStatus so the host can update other
 * rows. Spinner selections go through onItemSelected, which maps a position to milliseconds in
 * 5-minute steps, or to a plain count for any other id.
 */
package com.lanterix.todo.focus

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.MySwitch
import com.lanterix.todo.util.interpolate

class FocusSettingItem(context: Context, attributeSet: AttributeSet?,
                       defStyle: Int): RelativeLayout(context, attributeSet, defStyle),
        AdapterView.OnItemSelectedListener {
    constructor(context: Context, attributeSet: AttributeSet?): this(context, attributeSet, 0)
    
    init {
        LayoutInflater.from(context).inflate(R.layout.focus_setting_item, this)
        val typedArray = context.theme.obtainStyledAttributes(
                attributeSet,
                R.styleable.FocusSettingItem, defStyle, 0)
        val title = typedArray.getString(R.styleable.FocusSettingItem_title)
        // Defaults to true, so a row without the attribute shows a switch.
        val style = typedArray.getBoolean(R.styleable.FocusSettingItem_style, true)
        val defaultOpen = typedArray.getBoolean(R.styleable.FocusSettingItem_defaultOpen, false)
        typedArray.recycle()
        
        findViewById<TextView>(R.id.title).run {
            text = title
            setTextColor(MTheme.textColor)
        }
        val num = findViewById<Spinner>(R.id.num)
        val open = findViewById<MySwitch>(R.id.open)
        println("style: $style")
        
        // style true shows a switch, otherwise a number spinner
        open.visibility = if (style) View.VISIBLE else View.GONE
        num.visibility = if (style) View.GONE else View.VISIBLE
        // Whenever style is true this is overwritten just below, so defaultOpen only reaches the
        // hidden switch of spinner rows.
        open.on = defaultOpen
        val prefs = Prefs.instance
        if (style) {
            open.on =
                    when(id) {
                        R.id.fsi3 -> prefs.open_long_rest
                        R.id.fsi6 -> prefs.auto_mode
                        else -> prefs.strict_mode
                    }
            open.onChangeListener = {
                when(id) {
                    R.id.fsi3 -> {
                        prefs.open_long_rest = it
                        // changeStatus is read at toggle time, so the host may assign it after
                        // construction.
                        changeStatus?.invoke()
                    }
                    R.id.fsi6 -> {
                        prefs.auto_mode = it
                    }
                    else -> {
                        prefs.strict_mode = it
                    }
                }
            }
        } else {
            // fsi5 offers plain counts, the others durations in 5-minute steps
            val data = ArrayList<String>()
            // Builds 100 entries, counts 1 to 100 for fsi5 and 5 to 500 minutes otherwise, where
            // position p stands for p + 1 units.
            for (i in 0..99) {
                if (id == R.id.fsi5) {
                    data.add((i + 1).toString())
                } else {
                    data.add(((i + 1) * 5).toString() + resources.getString(R.string.abbMinute))
                }
            }
            
            val adapter = SpinnerAdapter(context, R.layout.spinner_item1, data)
            adapter.setDropDownViewResource(R.layout.spinner_item1)
            num.adapter = adapter
            num.onItemSelectedListener = this
            // Turns the stored value back into a position, e.g. work 1500000 ms gives
            // 1500000/60/1000/5 = 5, minus 1 = position 4; the integer division rounds values down
            // to whole 5-minute steps.
            num.setSelection(
                    when(id) {
                        R.id.fsi1 -> prefs.work.toInt() / 60 / 1000 / 5
                        R.id.fsi2 -> prefs.rest.toInt() / 60 / 1000 / 5
                        R.id.fsi4 -> prefs.long_rest.toInt() / 60 / 1000 / 5
                        else -> prefs.long_fre
                    } - 1
            )
        }
        println("the id: $id ${R.id.fsi6}")
    }
    
    override fun onNothingSelected(parent: AdapterView<*>?) {}
    
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val prefs = Prefs.instance
        when(this.id) {
            // Reverses the setSelection mapping, e.g. position 4 gives 5 * 5 minutes = 1500000 ms;
            // toLong comes before the multiplications, so the product is computed as a Long.
            R.id.fsi1 -> prefs.work = (position + 1).toLong() * 60 * 1000 * 5
            R.id.fsi2 -> prefs.rest = (position + 1).toLong() * 60 * 1000 * 5
            R.id.fsi4 -> prefs.long_rest = (position + 1).toLong() * 60 * 1000 * 5
            else -> prefs.long_fre = position + 1
        }
    }
    
    /**
     * Set by the host and invoked only from fsi3's switch listener.
     */
    var changeStatus: (() -> Unit)? = null
    
    /**
     * The closed spinner shows spinner_item1 and the drop-down rows spinner_item2; both casts need
     * the layout's root to be a TextView.
     */
    inner class SpinnerAdapter(
            context: Context,
            id: Int,
            var arr: List<String>): ArrayAdapter<String>(context, id, arr) {
        override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
        ): View {
            val cv = convertView ?: LayoutInflater.from(context)
                    .inflate(R.layout.spinner_item2, parent, false)
            val tv = cv as TextView
            tv.text = arr[position]
            tv.setTextColor(MTheme.textColor)
            // Shifts bgColor 3% toward textColor, which gives the drop-down rows a slight tint in
            // either theme.
            tv.setBackgroundColor(
                    interpolate(
                            Color.valueOf(MTheme.bgColor),
                            Color.valueOf(MTheme.textColor),
                            0.03f
                    )
            )
            return cv
            
        }
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cv = convertView ?: LayoutInflater.from(context)
                    .inflate(R.layout.spinner_item1, parent, false)
            val tv = cv as TextView
            tv.text = arr[position]
            tv.setTextColor(MTheme.textColor)
            return cv
        }
    }
}
