/*
 * Holds a reminder's stored time, in seconds, together with two flags and a repeat Mode, and finds
 * the next firing instant. Struct.next converts the stored time to milliseconds plus ttime() and
 * asks the Mode for the first occurrence after the current clock. Mode holds either a system code,
 * labelled 0 Yearly, 1 Monthly, 2 Weekly and 3 Daily, or a CustomMode that takes over both next
 * and display. Mode.next walks d1 forward by the repeat step and calls itself until d1 passes d2.
 */
package com.lanterix.todo.notification

import android.text.format.DateUtils
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.ttime
import java.util.Calendar
import java.util.Date

data class Struct(var mut: Boolean = false, var remind: Boolean = true, var date: Long = System.currentTimeMillis(), var mode: Mode) {
    open class Mode {
        constructor(system: Int) {
            this.system = system
        }

        constructor(custom: CustomMode) {
            this.custom = custom
        }

        var system: Int? = null
        var custom: CustomMode? = null

        /**
         * Each branch moves d1 forward and recurses, and the d1 > d2 guard returns the final
         * value. Custom modes skip this logic entirely.
         */
        fun next(d1: Long, d2: Long): Long {
            if (custom != null) return custom!!.next(d1, d2)
            // A start already after d2 is the answer. This guard is also what ends every recursion
            // below.
            if (d1 > d2) return d1
            val c1 = Calendar.getInstance()
            c1.setTimeInMillis(d1)
            val c2 = Calendar.getInstance()
            c2.setTimeInMillis(d2)
            var d1 = d1
            when (system) {
                0 -> {
                    val y1 = c1.get(Calendar.YEAR)
                    val y2 = c2.get(Calendar.YEAR)
                    // Yearly moves the start into d2's year, or into the next year when that date
                    // is not after d2.
                    if (y1 != y2) {
                        c1.set(Calendar.YEAR, y2)
                        d1 = c1.getTimeInMillis()
                    }
                    if (d1 <= d2) {
                        c1.set(Calendar.YEAR, y2 + 1)
                        d1 = c1.getTimeInMillis()
                    }
                }
                1 -> {
                    val y1 = c1.get(Calendar.YEAR)
                    val y2 = c2.get(Calendar.YEAR)
                    val m1 = c1.get(Calendar.MONTH)
                    val m2 = c2.get(Calendar.MONTH)
                    // Same month as d2: step one month on. Calendar.add rolls December into
                    // January of the next year and keeps the 29th-31st inside a shorter month.
                    if (y1 == y2 && m1 == m2) {
                        c1.add(Calendar.MONTH, 1)
                        d1 = c1.getTimeInMillis()
                    } else {
                        // In a different month, jump by the month gap into d2's month, then
                        // recurse so that the same-month branch or the guard finishes. Example:
                        // start Jan 15 with d2 Mar 20 gives Mar 15, then Apr 15.
                        c1.add(Calendar.MONTH, (y2 - y1) * 12 + m2 - m1)
                        d1 = next(c1.getTimeInMillis(), d2)
                    }
                }
                2 -> {
                    // week indexes counted from one day before ttime()
                    val step = DateUtils.WEEK_IN_MILLIS
                    val weekOrigin = ttime()- DateUtils.DAY_IN_MILLIS
                    val week1 = (d1- weekOrigin) / step
                    // Example: d2 - weekOrigin = 1,209,600,000 ms is week index 2.
                    val week2 = (d2- weekOrigin) / step
                    if (week1<week2) {
                        // Jump by whole weeks into d2's week, which keeps the weekday and time of
                        // day, then recurse.
                        val longtime = d1 + step * (week2 - week1)
                        d1 = next(longtime, d2)
                    } else if (week1 == week2) {
                        if (c1.getTimeInMillis() > d1) {
                            d1 = c1.getTimeInMillis()
                        } else {
                            // Raising the weekday-in-month count by one moves one week later, with
                            // Calendar normalising past the month's end. Seconds are cleared
                            // before recursing.
                            c1.set(Calendar.DAY_OF_WEEK_IN_MONTH, c1.get(Calendar.DAY_OF_WEEK_IN_MONTH) + 1)
                            c1.set(Calendar.SECOND, 0)
                            d1 = next(c1.getTimeInMillis(), d2)
                        }
                    }
                }
                3 -> {
                    // Daily adds one day per call until the result passes d2.
                    c1.set(Calendar.DAY_OF_YEAR, c1.get(Calendar.DAY_OF_YEAR) + 1)
                    d1 = next(c1.getTimeInMillis(), d2)
                }
                else -> {

                }
            }
            // Unrecognised system codes fall through and return d1 unchanged, even when it is not
            // after d2.
            return d1
        }

        fun display(): String {
            if (system != null) {
                return when (system) {
                    0 -> {
                        locale("Yearly")
                    }
                    1 -> {
                        locale("Monthly")
                    }
                    2 -> {
                        locale("Weekly")
                    }
                    3 -> {
                        locale("Daily")
                    }
                    else -> {
                        ""
                    }
                }
            }
            if (custom != null) {
                return custom!!.display()
            }
            return ""
        }
    }

    fun next(): Long {
        // The stored seconds become milliseconds plus ttime(), and the search runs against the
        // current time.
        return mode.next(date * 1000 + ttime(), Date().time)
    }
}
