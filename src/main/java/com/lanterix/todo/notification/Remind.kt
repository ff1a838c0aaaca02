/*
 * A reminder holding one of three alternatives, each set by its own constructor: a numeric none
 * value, a date Struct or a Position. It is stored as a Gson JSON string: parse reads it back and
 * toByte writes it. compareTo sorts reminders by their next firing time. display and showDate turn
 * the reminder into text, with relative day labels for nearby dates. overdue and showDate read the
 * stored date as seconds, scaled to milliseconds and shifted by ttime().
 */
package com.lanterix.todo.notification

import android.annotation.SuppressLint
import com.lanterix.todo.R
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.offset
import com.lanterix.todo.util.ttime
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Remind : Comparable<Remind> {
    constructor(none: Int) {
        this.none = none
    }

    constructor(date: Struct) {
        this.date = date
    }

    constructor(position: Position) {
        this.position = position
    }

    companion object {
        fun parse(str: String): Remind {
            return Gson().fromJson(str, Remind::class.java)
        }
    }

    /**
     * Two date reminders are ordered by Struct.next(). A date reminder sorts after any non-date
     * one, and a position sorts after a none. Two positions, two nones or any unmatched pair
     * compare equal.
     */
    override fun compareTo(other: Remind): Int {
        if (date != null && other.date != null) {
            val next1 = date!!.next()
            val next2 = other.date!!.next()
            if (next1 < next2) {
                return -1
            } else if (next1 == next2) {
                return 0
            }
            return 1
        } else if (date != null && other.date == null) {
            return 1
        } else if (date == null && other.date != null) {
            return -1
        } else if (position != null && other.position != null) {
            return 0
        } else if (position != null && other.none != null) {
            return 1
        } else if (none != null && other.position != null) {
            return -1
        }
        return 0
    }

    var position: Position? = null
    var date: Struct? = null
    var none: Int? = null

    @SuppressLint("SimpleDateFormat")
    fun display(): String {
        if (date != null) {
            val modestr: String? = date?.mode?.display()
            // The repeat label follows a comma only when it is non-empty, for example "Today
            // 09:30,Daily".
            return showDate(date!!.date) + (if (modestr == "") "" else "," + modestr)
        } else if (position != null) {
            println("position display: ${position!!.region.exit} ${position?.region?.identifier}")
            return locale(if (position!!.region.exit) R.string.WhenLeave else R.string.WhenArrive) + " ${position!!.region.identifier}"
        }
        return ""
    }

    @SuppressLint("SimpleDateFormat")
    private fun showDate(date: Long): String {
        val sdfhm = SimpleDateFormat("yyyyMMdd HH:mm", Locale.getDefault())
        val sdfh = SimpleDateFormat("HH:mm", Locale.getDefault())
        val sdfmdhm = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
        // The stored date is in seconds. It is scaled to milliseconds and shifted by ttime(), the
        // same conversion that overdue and Struct.next use.
        val dateTime = Date(date * 1000 + ttime())
        println("time offset: $date ${date * 1000 + ttime()}")
        // A null offset falls back to the full year-month-day pattern. The values 0, 1 and -1 pick
        // the Today, Tomorrow and Yesterday labels, and anything else shows month/day.
        val ioffset: Int = dateTime.offset() ?: return sdfhm.format(dateTime)
        return when (ioffset) {
            0 -> {
                locale(R.string.Today) + " " + sdfh.format(dateTime)
            }
            1 -> {
                locale(R.string.Tomorrow) + " " + sdfh.format(dateTime)
            }
            -1 -> {
                locale(R.string.Yesterday) + " " + sdfh.format(dateTime)
            }
            else -> {
                sdfmdhm.format(dateTime)
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun overdue(): Boolean {
        // Only date reminders can be overdue: the converted instant must lie before the current
        // clock. Position and none reminders always return false.
        return if (date != null) {
            (Date(date!!.date * 1000 + ttime()).time - System.currentTimeMillis()) < 0
        } else false
    }

    fun toByte(): String {
        return Gson().toJson(this)
    }
}
