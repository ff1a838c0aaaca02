/*
 * Finds the next time a yearly repeat falls due, limited to chosen days of the month and chosen
 * months. next starts at the later of two instants, set to d1's clock time, and returns the first
 * matching date. When the current month holds no later match, it moves to day 1 of the next listed
 * month, or to 1 January of the next year, and calls itself from there.
 */
package com.lanterix.todo.notification

import com.lanterix.todo.util.daysOfMonth
import com.lanterix.todo.util.display
import java.util.Calendar

/**
 * days holds 1-based days of the month and months holds 1-based month numbers; both are searched
 * in array order, so the first entry that qualifies wins, not the smallest.
 */
class Years(val days:IntArray,val months:IntArray) {

    // Next day on or after the later of d1 and d2 that falls on one of the days and months, at d1's
    // time of day
    fun next(d1:Long,d2:Long):Long
    {
        val c1 = Calendar.getInstance()
        c1.timeInMillis = d1
        val c2 = Calendar.getInstance()
        c2.timeInMillis = maxOf(d1, d2)
        c2[Calendar.HOUR_OF_DAY] = c1[Calendar.HOUR_OF_DAY]
        c2[Calendar.MINUTE] = c1[Calendar.MINUTE]
        c2[Calendar.SECOND] = 0
        c2[Calendar.MILLISECOND] = 0
        val year = c2[Calendar.YEAR]
        var month = c2[Calendar.MONTH]
        // Calendar months are 0-based, so this shifts to match the 1-based entries in months; the
        // lines that write a month back subtract 1.
        month++
        var day = c2[Calendar.DAY_OF_MONTH]
        println("m2: "+month+" "+months.display())
        if(months.contains(month))
        {
            // A listed day whose time is before d2 has gone by, so the search goes on from the next day
            if(days.contains(day) && c2.timeInMillis >= d2)
            {
                return c2.timeInMillis
            }
            else
            {
                val dayMax = daysOfMonth(year, month)
                var dayf:Int? = null
                for(i in days)
                {
                    // Skips days not after today and days this month lacks, such as 31 in a 30-day
                    // month.
                    if(day>=i||dayMax<i)
                    {
                        continue
                    }
                    dayf = i
                    break
                }
                if(dayf == null)
                {
                    var monthf:Int? = null
                    for(i in months)
                    {
                        if(i<=month)
                        {
                            continue
                        }
                        monthf = i
                        break
                    }
                    return if(monthf != null) {
                        // Example: days [15], months [3], starting 20 March: there is no later day
                        // in March and no listed month after 3, so 1 January of the next year is
                        // tried, which jumps to 1 March and returns 15 March.
                        c2[Calendar.MONTH] = monthf - 1;
                        c2[Calendar.DAY_OF_MONTH] = 1
                        next(d1, c2.timeInMillis)
                    } else {
                        c2[Calendar.YEAR] = year + 1;
                        c2[Calendar.MONTH] = Calendar.JANUARY;
                        c2[Calendar.DAY_OF_MONTH] = 1
                        next(d1, c2.timeInMillis)
                    }
                }
                else
                {
                    c2[Calendar.DAY_OF_MONTH] = dayf
                    return c2.timeInMillis
                }
            }
        }
        else
        {
            var monthf:Int? = null
            for(i in months)
            {
                // The current month is not listed here, so i >= month finds the first listed month
                // after it.
                if(i<month)
                {
                    continue
                }
                monthf = i
                break
            }
            println("nm: "+monthf)
            return if(monthf != null)
            {
                c2[Calendar.MONTH] = monthf - 1
                c2[Calendar.DAY_OF_MONTH] = 1
                next(d1,c2.timeInMillis)
            }
            else
            {
                c2[Calendar.YEAR] = year + 1;
                c2[Calendar.MONTH] = Calendar.JANUARY;
                c2[Calendar.DAY_OF_MONTH] = 1
                next(d1, c2.timeInMillis)

            }
        }
    }
}
