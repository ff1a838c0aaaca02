/*
 * Builds an hour-and-minute wheel picker that is shown inside a MyDialogView and starts at the
 * saved daily time, or at the current time when none is saved. The two wheel listeners write into
 * the local variables hh and mm. The ChooseView callback reads those same variables when an option
 * is picked. That callback first dismisses the dialog, then calls onOff for option 0 and
 * onTime(hh, mm) for any other option. Nothing appears until show() is called after construction.
 */
package com.lanterix.todo.setting

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.lanterix.todo.R
import com.lanterix.todo.create.ChooseView
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimePicker : LinearLayout {

    /**
     * onTime receives the hour (0..23) and minute (0..59) on the wheels when a non-zero option
     * is chosen; onOff runs for option 0.
     */
    constructor(context: Context, onTime: (Int, Int) -> Unit, onOff: () -> Unit) : this(context, null) {
        val view = LayoutInflater.from(context).inflate(R.layout.time_picker, this)
        val timeView : LinearLayout = view.findViewById(R.id.timeView)
        timeView.setBackgroundColor(MTheme.bgColor)
        // The item at position i holds the value i, so each indexOf lookup below returns the value
        // itself.
        val hourArrs = ArrayList<Int>()
        for (i in 0..23) {
            hourArrs.add(i)
        }
        val minuteArrs = ArrayList<Int>()
        for (j in 0..59) {
            minuteArrs.add(j)
        }

        val wv_hour = view.findViewById<WheelView>(R.id.hour)
        val wv_minute = view.findViewById<WheelView>(R.id.minute)
        wv_hour.setTextColorCenter(MTheme.textColor)
        wv_hour.setTextColorOut(MTheme.lineColor2)
        wv_minute.setTextColorCenter(MTheme.textColor)
        wv_minute.setTextColorOut(MTheme.lineColor2)
        // These locals are captured by the wheel listeners and the choose callback, so onTime gets
        // the latest wheel positions.
        var hh : Int
        var mm : Int

        // Uses the saved daily time in milliseconds when it is non-zero, otherwise the current
        // time. For example, 9:05 formats as "09,05" and splits into hh 9 and mm 5.
        val timeFormatter = SimpleDateFormat("HH,mm", Locale.getDefault())
        var timeStr = ""
        if(Prefs.getInstance().daily != 0L) {
            timeStr = timeFormatter.format(Prefs.getInstance().daily)
        } else {
            timeStr = timeFormatter.format(Date())
        }
        hh = timeStr.split(",")[0].toInt()
        mm = timeStr.split(",")[1].toInt()


        //设置选项
        wv_hour.adapter = ArrayWheelAdapter(hourArrs)
        wv_hour.textSize = 18f //设置字体大小
        wv_hour.currentItem = hourArrs.indexOf(hh)
        wv_hour.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index : Int) {
                hh = hourArrs[index]
            }
        })
        wv_minute.adapter = ArrayWheelAdapter(minuteArrs)
        wv_minute.textSize = 18f //设置字体大小
        wv_minute.currentItem = minuteArrs.indexOf(mm)
        wv_minute.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index : Int) {
                mm = minuteArrs[index]
            }
        })

        val chooseView = view.findViewById<ChooseView>(R.id.chooseView)
        chooseView.listener = object : ChooseView.ChooseListener {
            override fun choose(index: Int) {
                // Dismisses before running either callback; the safe call does nothing if show()
                // was never called.
                dialog?.dismiss()
                if(index == 0) {
                    onOff()
                }else {
                    onTime(hh, mm)
                }
            }
        }

    }

    /**
     * Stays null until show() assigns it.
     */
    private var dialog : MyDialogView? = null
    fun show() {
        // Each call creates a new dialog that hosts this same view.
        dialog = MyDialogView(context, this)
        dialog?.show()
    }

    /**
     * The layout-inflation constructors only chain to LinearLayout; only the callback constructor
     * builds the wheels.
     */
    constructor(context: Context, attributeSet: AttributeSet?): this(context, attributeSet, 0)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle : Int) : super(context, attributeSet, defStyle) {

    }
}
