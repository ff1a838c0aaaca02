/*
 * Localized labels for week-of-month ordinals and weekday names.
 */
package com.lanterix.todo.notification

import com.lanterix.todo.util.locale

/**
 * Any num outside 1..5, including zero or negatives, maps to the last.
 */
internal fun wom(num: Int): String {
    return when (num) {
        1 -> locale("First")
        2 -> locale("Second")
        3 -> locale("Third")
        4 -> locale("Fourth")
        5 -> locale("Fifth")
        else -> locale("TheLast")
    }
}

/**
 * Starts at Sunday, so index 0 is "Sun"; each name is localized once, on initialization.
 */
internal val WEEKSTR = with(arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")) {
    this.map { locale(it) }
}
