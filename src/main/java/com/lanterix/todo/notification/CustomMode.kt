/*
 * Models one repeat rule holding a single schedule kind, chosen by which constructor built it.
 * display and next both take the first non-null field in a fixed order. Every kind except plain
 * days passes next to its own object's next(now, like).
 */
package com.lanterix.todo.notification

import android.text.format.DateUtils
import com.lanterix.todo.R
import com.lanterix.todo.util.display
import com.lanterix.todo.util.locale
import kotlin.math.ceil

open class CustomMode {
    var days: Int? = null
    var weeks: Weeks? = null
    var months: Months? = null
    var weekOfMonths: WeekOfMonths? = null
    var years: Years? = null
    var weekOfYears: WeekOfYears? = null

    constructor(days: Int) {
        this.days = days
    }
    constructor(weeks: Weeks) {
        this.weeks = weeks
    }
    constructor(months: Months) {
        this.months = months
    }
    constructor(weekOfMonths: WeekOfMonths) {
        this.weekOfMonths = weekOfMonths
    }
    constructor(years: Years) {
        this.years = years
    }
    constructor(weekOfYears: WeekOfYears) {
        this.weekOfYears = weekOfYears
    }

    /**
     * Joins localized words with the rule's numbers; with no field set the label is empty.
     */
    fun display(): String {
        return  when {
            days != null -> {
                locale("Each") + days + locale(R.string.Day)
            }
            weeks != null -> {
                weeks!!.display()
            }
            months != null -> {
                locale("Each") + months?.frequency + locale(R.string.Month) + months?.days?.display()
            }
            weekOfMonths != null -> {
                weekOfMonths!!.display()
            }
            years != null -> {
                locale("Yearly") + years?.months?.display() + locale(R.string.Month) + years?.days?.display()
            }
            weekOfYears != null -> {
                weekOfYears!!.display()
            }
            else -> ""
        }
    }

    /**
     * Returns 0 when no field is set, and here years is checked before weekOfYears and
     * weekOfMonths, an order unlike display's. For days the result is now plus the fewest whole
     * periods that reach like. Example: days = 2 and like 5 days after now gives ceil(2.5) = 3
     * periods, so now plus 6 days. When like is at or before now, the result is now itself.
     */
    fun next(now: Long, like: Long): Long = when {
        days != null -> {
            // Number of whole repeat periods (in days) needed to reach `like`; none while now is
            // still ahead of it
            val offset = maxOf(0.0, ceil((like - now).toDouble() / (days!! * DateUtils.DAY_IN_MILLIS)))
            println("offset: $offset")
            (now + offset * days!! * DateUtils.DAY_IN_MILLIS).toLong()
        }
        weeks != null -> {
            weeks!!.next(now, like)
        }
        months != null -> {
            months!!.next(now, like)
        }
        years != null -> {
            years!!.next(now, like)
        }
        weekOfYears != null -> {
            weekOfYears!!.next(now, like)
        }
        weekOfMonths != null -> {
            weekOfMonths!!.next(now, like)
        }
        else -> 0
    }
}
