package com.lanterix.todo.notification

import com.lanterix.todo.R
import com.lanterix.todo.util.display
import com.lanterix.todo.util.locale
import java.util.Calendar
import java.util.Date

/**
 * months are 1-based. Only weeks[0] is used as the weekday, taken as its weekOfMonth occurrence.
 */
class WeekOfYears(private val weeks: IntArray, private val weekOfMonth: Int, private val months: IntArray) {
    fun display(): String {
        return locale(R.string.Yearly) + " " + display(months) + locale(R.string.Month) + " " + wom(weekOfMonth) + " " + WEEKSTR[weeks[0] - 1]
    }

    fun next(d1: Long, d2: Long): Long {
        val c1 = Calendar.getInstance()
        c1.setTimeInMillis(d1)
        val c2 = Calendar.getInstance()
        c2.setTimeInMillis(maxOf(d1, d2))
        c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY))
        c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE))
        c2.set(Calendar.SECOND, 0)
        val year2 = c2.get(Calendar.YEAR)
        val month2 = c2.get(Calendar.MONTH) + 1
        println("${display(months.sortedArray())} ${months.sorted()}")
        // When the current month is listed, first try the nth weekday inside it.
        return if (months.contains(month2)) {
            c2.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth)
            c2.set(Calendar.DAY_OF_WEEK, weeks.first())
            // That day has passed, lies before the start or is a fifth weekday the month lacks, so
            // move to the smallest later listed month. With none left, move to January of next
            // year and recurse.
            if (c2.getTimeInMillis() <= Date().time || c2.getTimeInMillis() < d1 || c2.get(Calendar.MONTH) != month2 - 1) {
                val mm2 = months.sorted().find { it > month2 }
                if (mm2 != null) {
                    c2.set(Calendar.MONTH, mm2 - 1)
                    c2.set(Calendar.DAY_OF_MONTH, 1)
                    return next(d1, c2.getTimeInMillis())
                } else {
                    // The recursion then checks whether January itself is listed.
                    c2.set(Calendar.YEAR, year2 + 1)
                    c2.set(Calendar.MONTH, Calendar.JANUARY)
                    c2.set(Calendar.DAY_OF_MONTH, 1)
                    return next(d1, c2.getTimeInMillis())
                }
            } else {
                return c2.getTimeInMillis()
            }
        } else {
            // Current month not listed: try the smallest later listed month this year. If none is
            // ahead of now and not before the start, fall through to next January.
            val mm2 = months.sorted().find { it > month2 }
            if (mm2 != null) {
                c2.set(Calendar.MONTH, mm2 - 1)
                c2.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth)
                c2.set(Calendar.DAY_OF_WEEK, weeks.first())
                // A fifth weekday that the month lacks rolls into the next month: search on from there.
                if (c2.get(Calendar.MONTH) != mm2 - 1) return next(d1, c2.getTimeInMillis())
                if (c2.getTimeInMillis() > Date().time && c2.getTimeInMillis() >= d1) {
                    return c2.getTimeInMillis()
                }
            }
            c2.set(Calendar.YEAR, year2 + 1)
            c2.set(Calendar.MONTH, Calendar.JANUARY)
            c2.set(Calendar.DAY_OF_MONTH, 1)
            return next(d1, c2.getTimeInMillis())
        }
    }
}
