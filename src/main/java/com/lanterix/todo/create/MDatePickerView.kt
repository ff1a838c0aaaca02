/*
 * Shows five wheel pickers for year, month, day, hour and minute, together with a ChooseView and a
 * ReminderCenter, and turns the selection into a Remind for a DateListener. The init block
 * inflates the layout and wires the ChooseView callback. Then format() seeds the fields y, MM, d,
 * h and m from the current time and binds every wheel to them. Each wheel's selection callback
 * writes back into those fields, and a year or month change rebuilds the day wheel. When
 * ChooseView reports a choice, the fields are parsed into a Date, combined with ReminderCenter's
 * settings, and handed to listener.
 */
package com.lanterix.todo.create

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.listener.OnItemSelectedListener
import com.contrarywind.view.WheelView
import com.lanterix.todo.R
import com.lanterix.todo.notification.CustomMode
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.notification.Struct
import com.lanterix.todo.notification.Weeks
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.ttime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MDatePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        RelativeLayout(context, attrs, defStyle) {
    /**
     * Holds the current selection: it starts at zero and is set to the present moment by format().
     * The wheel callbacks keep it in step with the wheels, and the choose callback reads it at
     * click time.
     */
    private var y = 0
    private var MM = 0
    private var d = 0
    private var h = 0
    private var m = 0
    /**
     * Receives the built Remind each time ChooseView reports a choice; nothing is sent while it is
     * null.
     */
    var listener: DateListener? = null
    /**
     * Must run after the layout is inflated because it looks up the wheels by id. It reads the
     * clock once, and each wheel's currentItem is the index of that value in its list, e.g. hour 9
     * is index 9 of 0..23 and year 2024 is index 24 of 2000..2100.
     */
    private fun format() {
        val current = System.currentTimeMillis()
        // The comma-separated pattern lets the next lines split the present time into five
        // numbers, e.g. "2024,03,07,09,05" gives 2024, 3, 7, 9 and 5.
        val simpleD = SimpleDateFormat("yyyy,MM,dd,HH,mm", Locale.getDefault())
        val formattedDate = simpleD.format(current)
        val array = formattedDate.split(",")
        y = array[0].toInt()
        MM = array[1].toInt()
        d = array[2].toInt()
        h = array[3].toInt()
        m = array[4].toInt()
        val year = findViewById<WheelView>(R.id.year)
        val month = findViewById<WheelView>(R.id.month)
        val day = findViewById<WheelView>(R.id.day)
        val hour = findViewById<WheelView>(R.id.hour)
        val min = findViewById<WheelView>(R.id.min)

        year.setTextColorCenter(MTheme.textColor)
        year.setTextColorOut(MTheme.lineColor2)
        month.setTextColorCenter(MTheme.textColor)
        month.setTextColorOut(MTheme.lineColor2)
        day.setTextColorCenter(MTheme.textColor)
        day.setTextColorOut(MTheme.lineColor2)
        hour.setTextColorCenter(MTheme.textColor)
        hour.setTextColorOut(MTheme.lineColor2)
        min.setTextColorCenter(MTheme.textColor)
        min.setTextColorOut(MTheme.lineColor2)

        val yearList: MutableList<Int> = ArrayList()
        for (i in 2000..2100) {
            yearList.add(i)
        }
        val monthList: MutableList<Int> = ArrayList()
        for (i in 1..12) {
            monthList.add(i)
        }
        // Rebuilds 1..n from the current y and MM on every call, so after a year or month callback
        // it reflects the new month. The inner call resolves to the two-argument member below.
        fun daysOfMonth(): List<Int> {
            val monthListF: MutableList<Int> = ArrayList()
            val days = this.daysOfMonth(y, MM)
            println("days: $days")
            for (i in 1..days) {
                monthListF.add(i)
            }
            return monthListF
        }

        val hourList: MutableList<Int> = ArrayList()
        for (i in 0..23) {
            hourList.add(i)
        }
        val minList: MutableList<Int> = ArrayList()
        for (i in 0..59) {
            minList.add(i)
        }
        year.adapter = ArrayWheelAdapter<Int>(yearList)
        year.currentItem = yearList.indexOf(y)
        year.setTextSize(18f)
        year.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                y = yearList[index]
                val dayList = daysOfMonth()
                // keep the selected day inside the new month
                if (d > dayList.size) d = dayList.size
                // Swapping the adapter is how the day wheel changes length. For example, with d =
                // 31 and the month switched to April, the list has 30 items, d clamps to 30, and
                // currentItem becomes index 29.
                day.adapter = ArrayWheelAdapter<Int>(dayList)
                day.currentItem = dayList.indexOf(d)
            }
        })
        month.adapter = ArrayWheelAdapter<Int>(monthList)
        month.setTextSize(18f)
        month.currentItem = monthList.indexOf(MM)
        month.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                MM = monthList[index]
                val dayList = daysOfMonth()
                // keep the selected day inside the new month
                if (d > dayList.size) d = dayList.size
                day.adapter = ArrayWheelAdapter<Int>(dayList)
                day.currentItem = dayList.indexOf(d)
            }
        })
        val dayList = daysOfMonth()
        day.adapter = ArrayWheelAdapter<Int>(dayList)
        day.setTextSize(18f)
        day.currentItem = dayList.indexOf(d)
        day.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                // Indexes a freshly built list from the current y and MM, which matches the
                // adapter that the year or month callback last set.
                d = daysOfMonth()[index]
            }
        })
        hour.adapter = ArrayWheelAdapter(hourList)
        hour.setTextSize(18f)
        hour.currentItem = hourList.indexOf(h)
        hour.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                h = hourList[index]
            }
        })
        min.adapter = ArrayWheelAdapter(minList)
        min.setTextSize(18f)
        min.currentItem = minList.indexOf(m)
        min.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                m = minList[index]
            }
        })
    }

    /**
     * Uses the Gregorian leap-year rule: February of 2024 and 2000 gives 29, while February 2100
     * gives 28 because 2100 divides by 100 but not by 400.
     */
    private fun daysOfMonth(year: Int, month: Int): Int {
        return when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            else -> if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) 29 else 28
        }
    }

    interface DateListener {
        /**
         * option is passed through unchanged from ChooseView. remind is the reminder built from the
         * current selection.
         */
        fun selected(option: Int, remind: Remind)
    }

    /**
     * Inflation and the lookup of the three child views come first; format() runs last so the
     * wheels exist when it binds them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.date_picker, this)
        val dateTop = findViewById<ChooseView>(R.id.date_top)
        val dateCenter = findViewById<ReminderCenter>(R.id.date_center)
        val dateBottom = findViewById<LinearLayout>(R.id.date_bottom)
        dateBottom.setBackgroundColor(MTheme.bgColor)
        dateTop.listener = object : ChooseView.ChooseListener {
            override fun choose(index: Int) {
                val simpleDate = SimpleDateFormat("yyyyMMdd HH:mm", Locale.getDefault())
                fun format(t: Int) = String.format("%02d", t)
                // Zero-padding makes the string match the yyyyMMdd HH:mm pattern, e.g. y 2024, MM
                // 3, d 7, h 9, m 5 becomes "20240307 09:05".
                val date: Date = simpleDate.parse(y.toString() + format(MM) + format(d) + " " + format(h) + ":" + format(m))
                // Divides the millisecond gap between the chosen moment and ttime() by 1000. A
                // moment ten minutes ahead gives about 600, and a moment in the past gives a
                // negative value.
                val second = (date.time - ttime()) / 1000 // 结束时刻-现在
                // Every branch passes the same mutReminder, hasReminder and second from
                // ReminderCenter and differs only in the Struct.Mode built from selectedIndex; any
                // index above 4 falls to the else branch.
                val remind: Remind = when (dateCenter.selectedIndex) {
                    0 -> { // 平日
                        Remind(
                            Struct(
                                dateCenter.mutReminder,
                                dateCenter.hasReminder,
                                second,
                                Struct.Mode(CustomMode(Weeks(intArrayOf(2, 3, 4, 5, 6), 1)))
                            )
                        )
                    }
                    1 -> {
                        Remind(
                            Struct(
                                dateCenter.mutReminder,
                                dateCenter.hasReminder,
                                second,
                                Struct.Mode(3)
                            )
                        )
                    }
                    2 -> {
                        Remind(
                            Struct(
                                dateCenter.mutReminder,
                                dateCenter.hasReminder,
                                second,
                                Struct.Mode(2)
                            )
                        )
                    }
                    3 -> {
                        Remind(
                            Struct(
                                dateCenter.mutReminder,
                                dateCenter.hasReminder,
                                second,
                                Struct.Mode(1)
                            )
                        )
                    }
                    4 -> { // 自定义
                        // customMode may be null.
                        val mode = dateCenter.customMode
                        // When customMode is null the elvis yields Struct.Mode(0); otherwise the
                        // Mode wraps that CustomMode.
                        Remind(
                            Struct(
                                dateCenter.mutReminder,
                                dateCenter.hasReminder,
                                second,
                                mode?.let {
                                    Struct.Mode(mode)
                                } ?: Struct.Mode(0)
                            ))

                    }
                    else -> {
                        Remind(
                            Struct(
                                dateCenter.mutReminder,
                                dateCenter.hasReminder,
                                second,
                                Struct.Mode(4)
                            )
                        )
                    }
                }
                // 下次提醒日期
                remind.date!!.date = (remind.date!!.next() - ttime()) / 1000
                // Forwards the ChooseView index unchanged, after date has been overwritten with
                // the gap from ttime() to next() divided by 1000.
                listener?.selected(index, remind)
            }
        }
        format()
    }
}
