/*
 * Repeats a reminder on the weekOfMonth-th occurrence of one weekday every frequency months. The
 * weekday is the first entry of weeks, given as a Calendar day-of-week. next keeps d1's hour and
 * minute and searches from the later of d1 and d2, recursing month by month. A month qualifies
 * only when its distance from d1's month is a multiple of frequency. display shows the frequency,
 * the week ordinal and the first weekday's name.
 */
package com.lanterix.todo.notification

import com.lanterix.todo.R
import com.lanterix.todo.util.locale
import java.util.Calendar
import java.util.Date

class WeekOfMonths(private val weeks: IntArray, private val frequency: Int, private val weekOfMonth: Int) {
    fun display(): String {
        return locale("Each") + frequency + locale(R.string.Month) + " " + wom(weekOfMonth) + " " + WEEKSTR.get(weeks[0] - 1)
    }

    fun next(d1: Long, d2: Long): Long {
        val c1 = Calendar.getInstance()
        c1.setTimeInMillis(d1)
        val c2 = Calendar.getInstance()
        c2.setTimeInMillis(maxOf(d1, d2))
        c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY))
        c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE))
        c2.set(Calendar.SECOND, 0)
        val year1 = c1.get(Calendar.YEAR)
        val year2 = c2.get(Calendar.YEAR)
        val month1 = c1.get(Calendar.MONTH) + 1
        val month2 = c2.get(Calendar.MONTH) + 1
        // month numbers counted from January 2001
        var mm1 = (year1 - 2001) * 12 + month1
        var mm2 = (year2 - 2001) * 12 + month2
        println("mm1: $mm1 mm2: $mm2 fre: $frequency $weekOfMonth ${weeks.first()}")
        val mmd = mm2 - mm1
        // mmd is never negative because c2 starts at the later of d1 and d2. A multiple of
        // frequency means c2's month is an active one.
        return if ((mmd % frequency) == 0) {
            println("a...")
            c2.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth)
            c2.set(Calendar.DAY_OF_WEEK, weeks.first())
            // A fifth weekday that the month lacks rolls into the next month and is not taken.
            if (c2.getTimeInMillis() > Date().time && c2.getTimeInMillis() >= d1 && c2.get(Calendar.MONTH) == month2 - 1) {
                return c2.getTimeInMillis()
            }
            c2.set(Calendar.YEAR, year2)
            // The month index may exceed 11. Calendar's lenient default rolls it into the
            // following year.
            c2.set(Calendar.MONTH, month2 + frequency - 1)
            c2.set(Calendar.DAY_OF_MONTH, 1)
            return next(d1, c2.getTimeInMillis())
        } else {
            println("b...")
            c2.set(Calendar.YEAR, year1)
            // This finds the next aligned month after the start. Example: with frequency 3, a
            // February start and mmd 4, the month index is (4/3+1)*3+2-1 = 7, which is August, six
            // months on.
            c2.set(Calendar.MONTH, (mmd / frequency + 1) * frequency + month1 - 1)
            c2.set(Calendar.DAY_OF_MONTH, 1)
            return next(d1, c2.getTimeInMillis())
        }
    }

}
