package com.lanterix.todo.notification

import android.text.format.DateUtils
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.util.display
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.ttime
import java.util.Calendar

/**
 * weekdays are Calendar DAY_OF_WEEK values, so 2 to 6 means Monday to Friday. frequency is the
 * number of weeks between active weeks.
 */
class Weeks(private val weekdays: IntArray, private val frequency: Int) {
    fun display(): String {
        return if (frequency == 1 && weekdays.contentEquals(intArrayOf(2, 3, 4, 5, 6))) {
            APP.instance!!.resources.getString(R.string.Workday)
        } else {
            locale("Each") + frequency + locale(R.string.Week) + display(weekdays)
        }
    }

    fun next(d1: Long, d2: Long): Long {
        // week indexes counted from one day before ttime()
        val weekOrigin = ttime()- DateUtils.DAY_IN_MILLIS
        val c1 = Calendar.getInstance()
        c1.firstDayOfWeek = Calendar.SUNDAY
        c1.setTimeInMillis(d1)
        val c2 = Calendar.getInstance()
        c2.setTimeInMillis(d2)
        val weekday1 = c1.get(Calendar.DAY_OF_WEEK)
        val weekday2 = c2.get(Calendar.DAY_OF_WEEK)
        // Whole 7-day blocks since weekOrigin. Example: d1 - weekOrigin = 1,300,000,000 gives week index 2.
        val week1 = (d1-weekOrigin) / DateUtils.WEEK_IN_MILLIS
        val week2 = (d2-weekOrigin) / DateUtils.WEEK_IN_MILLIS
        return if (week2 > week1) {
            // Start is in an earlier week: rewind to its Sunday, add frequency weeks to keep the
            // cadence, and recurse.
            c1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
            next(c1.getTimeInMillis() + frequency * DateUtils.WEEK_IN_MILLIS, d2)
        } else if (week2 == week1) {
            //weekday contain currentday
            val iweek1 = weekdays.find { it == weekday1 }
            if (iweek1 != null) {
                //return the start time if it is still ahead
                if (c1.getTimeInMillis() > d2) {
                    return c1.getTimeInMillis()
                }
            }
            //between day of the same week
            val iweek2 = weekdays.find { it >= weekday2 && it != weekday1 }
            if (iweek2 != null) {
                c1.set(Calendar.DAY_OF_WEEK, iweek2)
                return if (c1.getTimeInMillis() > d2) {
                    c1.getTimeInMillis()
                } else {
                    next(c1.getTimeInMillis(), d2)
                }
            }
            //next week
            next(d1 + frequency * DateUtils.WEEK_IN_MILLIS, d2)
        } else {
            // Start lies in a later week: use the first listed weekday of that same week from the
            // start's day on, else the first of the next active week.
            val iweek3 = weekdays.find { it >= weekday1 } ?: return next(c1.apply { set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY) }.getTimeInMillis() + frequency * DateUtils.WEEK_IN_MILLIS, d2)
            c1.set(Calendar.DAY_OF_WEEK, iweek3)
            c1.getTimeInMillis()
        }
    }
}
