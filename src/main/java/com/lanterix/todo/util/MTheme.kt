/*
 * Derives theme colours on every read: text and background come from hex strings stored in Prefs
 * without the leading "#", and the two line colours come from interpolate.
 */
package com.lanterix.todo.util

import android.graphics.Color
import com.lanterix.todo.preference.Prefs

object MTheme {
    val textColor: Int
        get() = Color.parseColor("#" + Prefs.getInstance().themeColor)

    val bgColor: Int
        get() = Color.parseColor("#" + Prefs.getInstance().bgColor)

    val lineColor: Int
        get() = interpolate(Color.valueOf(textColor), Color.valueOf(bgColor), 0.7f)

    val lineColor2: Int
        get() = interpolate(Color.valueOf(textColor), Color.valueOf(bgColor), 0.4f)
}
