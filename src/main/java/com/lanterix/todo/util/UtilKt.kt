/*
 * Kotlin extension and top-level helpers for Base64 text, email and phone format checks, lookup of
 * string resources by name or id, date and colour arithmetic, and detaching a view. The @JvmName
 * wrappers expose the extensions as plain functions under distinct JVM names. The locale helpers
 * need APP.instance to be set.
 */
@file:JvmName("UtilKt")

package com.lanterix.todo.util

import android.graphics.Color
import android.util.Base64
import android.util.Patterns
import android.view.ViewGroup

import com.lanterix.todo.APP

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

//JSON

fun String.toJsonStr(): String {
    // Base64.decode throws IllegalArgumentException on bad input, and the bytes are read as UTF-8,
    // Kotlin's default for String(ByteArray).
    return String(Base64.decode(this, Base64.DEFAULT))
}






//String检查格式

fun String.isValidMail ():Boolean {
    // The whole string must match the pattern, not just a part of it.
    return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
fun String.isValidPhoneNum ():Boolean  {
    return Patterns.PHONE.matcher(this).matches()
}

//多语言本地化
fun String.locale() :String {
    // getIdentifier returns 0 for an unknown name, and getString(0) then throws
    // Resources.NotFoundException.
    val name = APP.instance!!.packageName
    val resId = APP.instance!!.resources.getIdentifier(this, "string", name)
    return APP.instance!!.getString(resId)
}
fun Int.locale() :String {
    return APP.instance!!.applicationContext.getString(this)
}
@JvmName("localeOfName") fun locale(name: String): String = name.locale()
@JvmName("localeOfId") fun locale(id: Int): String = id.locale()
@JvmName("displayOf") fun display(arr: IntArray): String = arr.display()
@JvmName("toJsonStrOf") fun toJsonStr(s: String): String = s.toJsonStr()
@JvmName("interpolateOf") fun interpolate(a: Color, b: Color, progress: Float): Int = a.interpolate(b, progress)
@JvmName("removeFromParentOf") fun removeFromParent(v: ViewGroup) = v.removeFromParent()

fun IntArray.display(): String {
    return this.joinToString(prefix = "[", postfix = "]");
}

/**
 * Returns the signed number of days from today to this date, positive in the future, but only when
 * both dates fall in the same calendar year; otherwise it returns null, as for 31 Dec and 1 Jan of
 * the next year.
 */
fun Date.offset(): Int? {
    val today = Calendar.getInstance()
    today.time = Date()
    val that = Calendar.getInstance()
    that.time = this
    val sameYear = !(that[Calendar.YEAR] != today[Calendar.YEAR])
    return if (sameYear) {
        that[Calendar.DAY_OF_YEAR] - today[Calendar.DAY_OF_YEAR]
    } else {
        null
    }
}

fun Int.toColorHex(): String {
    val red = Integer.toHexString(Color.red(this));
    val green = Integer.toHexString(Color.green(this));
    val blue = Integer.toHexString(Color.blue(this));
    // Builds RRGGBB with no '#' and no alpha, padding each channel to two digits; red 10 becomes
    // "0a".
    return (if (red.length == 1) "0$red" else red) + (if (green.length == 1) "0$green" else green) + (if (blue.length == 1) "0$blue" else blue)
}

fun Long.week(): Int {
    // Calendar numbering runs from 1 for Sunday to 7 for Saturday, in the default time zone.
    return Calendar.getInstance().also { it.timeInMillis = this }.get(Calendar.DAY_OF_WEEK)
}

/**
 * Months are numbered 1 to 12. Any other number falls through to the February branch, which uses
 * year % 4 alone, so 2024 gives 29 and 2023 gives 28.
 */
fun daysOfMonth(year: Int, month: Int): Int {
    return when {
        intArrayOf(1, 3, 5, 7, 8, 10, 12).contains(month) -> 31
        intArrayOf(4, 6, 9, 11).contains(month) -> 30
        else -> {
            if (year % 4 == 0) 29 else 28
        }
    }
}

fun ttime() : Long {
    // The fixed time is read in the default locale and time zone, so the returned epoch millis
    // depend on the device's zone.
    val lud = SimpleDateFormat("yyyyMMdd HH:mm", Locale.getDefault()).parse("20010101 08:00")
    return lud.time
}



fun Color.interpolate(color: Color,progress : Float): Int {
    // A linear blend of each channel, with float components taken from the Color objects. A
    // progress of 0 gives this colour, 1 gives color, and 0.5 gives their average.
    return android.graphics.Color.argb((1-progress)*this.alpha()+ color.alpha()*progress,(1-progress)*this.red()+ color.red()*progress,(1-progress)*this.green()+ color.green()*progress,(1-progress)*this.blue()+ color.blue()*progress)
}

fun Int.isLightColor(): Boolean {
    // Uses luma weights. White gives darkness 0 and counts as light; pure blue gives 1 − 0.114 =
    // 0.886 and counts as dark.
    var darkness: Double =
        1 - (0.299 * android.graphics.Color.red(this) + 0.587 * android.graphics.Color.green(this) + 0.114 * android.graphics.Color.blue(
            this
        )) / 255
    return darkness < 0.5
}

fun ViewGroup.removeFromParent(){
    // Does nothing when the view has no parent, or when its parent is not a ViewGroup.
    parent?.let {
        if (it is ViewGroup) {
            it.removeView(this)
        }
    }
}
