package com.lanterix.todo.notification

import com.lanterix.todo.util.daysOfMonth
import java.util.Calendar

/**
 * days is searched in list order, so it must be ascending for the earliest match. frequency must
 * be non-zero because it is used as a divisor.
 */
class Months(val days: IntArray, val frequency: Int) {
    fun next(now: Long, like: Long): Long {
        val nowInstance = Calendar.getInstance().run { timeInMillis = now; this }
        val likeInstance = Calendar.getInstance().run { timeInMillis = maxOf(now, like); this }
        val h = nowInstance[Calendar.HOUR_OF_DAY]
        val min = nowInstance[Calendar.MINUTE]
        // The candidate keeps now's hour and minute, with seconds and milliseconds set to zero.
        likeInstance[Calendar.HOUR_OF_DAY] = h
        likeInstance[Calendar.MINUTE] = min
        likeInstance[Calendar.SECOND] = 0
        likeInstance[Calendar.MILLISECOND] = 0
        val nowYear = nowInstance[Calendar.YEAR]
        val likeYear = likeInstance[Calendar.YEAR]
        val nowMonth = nowInstance[Calendar.MONTH]
        val likeMonth = likeInstance[Calendar.MONTH]
        // Months elapsed between the two dates
        val offset = (likeYear - 2001) * 12 + likeMonth - ((nowYear - 2001) * 12 + nowMonth)
        if (offset % frequency == 0) {
            val day = likeInstance[Calendar.DAY_OF_MONTH]
            val dom = daysOfMonth(likeYear, likeMonth + 1)
            // The first listed day on or after like's day that also fits the month length; like's
            // own day only while its time is not before like. For example, 31 is skipped in a
            // 30-day month.
            val match = days.find { (day < it || day == it && likeInstance.timeInMillis >= like) && dom >= it }
            if (match != null) {
                likeInstance[Calendar.DAY_OF_MONTH] = match
                return likeInstance.timeInMillis
            } else {
                // No listed day fits, so the search restarts on day 1 of another month and
                // recurses.
                likeInstance[Calendar.MONTH] = likeMonth + frequency - offset % frequency
                likeInstance[Calendar.DAY_OF_MONTH] = 1
                return next(now, likeInstance.timeInMillis)
            }
        } else {
            likeInstance[Calendar.MONTH] = likeMonth + frequency - offset % frequency
            likeInstance[Calendar.DAY_OF_MONTH] = 1
            return next(now, likeInstance.timeInMillis)
        }
    }
}
