package com.lanterix.todo.notification

import com.lanterix.todo.FreshProcess
import com.lanterix.todo.util.Util
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The rules the reminders rest on: repeat dates, coordinate conversions, duration labels. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val process = FreshProcess()

    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    private fun t(s: String) = fmt.parse(s).time
    private fun show(ms: Long) = fmt.format(ms)

    @Test
    fun eachRepeatModeGivesTheNextDate() {
        // start (the stored date), the reference time, and the next date the mode must give
        val cases = listOf(
            Triple(Struct.Mode(3), "2026-03-10 09:00" to "2026-03-12 10:00", "2026-03-13 09:00"),   // daily
            Triple(Struct.Mode(2), "2026-03-10 09:00" to "2026-03-12 10:00", "2026-03-17 09:00"),   // weekly
            Triple(Struct.Mode(1), "2026-01-15 09:00" to "2026-03-20 10:00", "2026-04-15 09:00"),   // monthly
            Triple(Struct.Mode(1), "2026-01-31 09:00" to "2026-02-10 10:00", "2026-02-28 09:00"),   // the 31st in February
            Triple(Struct.Mode(1), "2026-01-31 09:00" to "2026-01-31 10:00", "2026-02-28 09:00"),
            Triple(Struct.Mode(0), "2024-05-01 09:00" to "2026-03-01 10:00", "2026-05-01 09:00"),   // yearly
            Triple(Struct.Mode(0), "2025-02-01 09:00" to "2026-03-01 10:00", "2027-02-01 09:00"),   // this year's has passed
            Triple(Struct.Mode(CustomMode(3)), "2026-03-01 09:00" to "2026-03-05 10:00", "2026-03-07 09:00"),
            Triple(Struct.Mode(CustomMode(Weeks(intArrayOf(2, 4), 1))), "2026-03-09 09:00" to "2026-03-10 12:00", "2026-03-11 09:00"),
            // the 31st of January exists; every third month from March after May is June
            Triple(Struct.Mode(CustomMode(Months(intArrayOf(31), 1))), "2026-01-05 09:00" to "2026-01-20 10:00", "2026-01-31 09:00"),
            Triple(Struct.Mode(CustomMode(Months(intArrayOf(10), 3))), "2026-03-10 09:00" to "2026-05-20 10:00", "2026-06-10 09:00"),
            Triple(Struct.Mode(CustomMode(Years(intArrayOf(15), intArrayOf(3, 8)))), "2026-01-01 09:00" to "2026-03-20 10:00", "2026-08-15 09:00"),
            Triple(Struct.Mode(CustomMode(Years(intArrayOf(15), intArrayOf(3, 8)))), "2026-01-15 18:00" to "2026-03-15 10:00", "2026-03-15 18:00"),
            // weekly on Monday from several weeks back; then starts still ahead, which come first
            Triple(Struct.Mode(CustomMode(Weeks(intArrayOf(2), 1))), "2026-03-02 09:00" to "2026-03-18 10:00", "2026-03-23 09:00"),
            Triple(Struct.Mode(CustomMode(Weeks(intArrayOf(2, 6), 1))), "2026-03-25 09:00" to "2026-03-05 10:00", "2026-03-27 09:00"),
            Triple(Struct.Mode(CustomMode(3)), "2026-03-10 09:00" to "2026-03-05 10:00", "2026-03-10 09:00"),
            Triple(Struct.Mode(CustomMode(Months(intArrayOf(10), 1))), "2026-05-20 09:00" to "2026-03-05 10:00", "2026-06-10 09:00"),
            Triple(Struct.Mode(CustomMode(Years(intArrayOf(15), intArrayOf(3, 8)))), "2026-04-01 09:00" to "2026-03-01 10:00", "2026-08-15 09:00"),
        )
        // also where the week starts on Monday
        for (locale in listOf(Locale.getDefault(), Locale.UK)) for ((mode, times, next) in cases) {
            Locale.setDefault(locale)
            val got = try { show(mode.next(t(times.first), t(times.second))) } catch (e: StackOverflowError) { "no end" }
            assertEquals("${Remind(Struct(date = 0, mode = mode)).toByte()} from $times in $locale", next, got)
        }
        // asked as it rings, just after its minute, a day-of-month or day-of-year rule gives the next one
        assertEquals("2026-04-10 09:00", show(Months(intArrayOf(10), 1).next(t("2026-03-10 09:00"), t("2026-03-10 09:00") + 500)))
        assertEquals("2027-03-15 09:00", show(Years(intArrayOf(15), intArrayOf(3)).next(t("2026-03-15 09:00"), t("2026-03-15 09:00") + 500)))
        // the week-of-month rules compare with the clock: the last Friday / first Monday still ahead
        val now = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        fun ahead(dayOfWeekInMonth: Int, weekday: Int, after: Long = System.currentTimeMillis()) = generateSequence(0) { it + 1 }.mapNotNull { k ->
            val month = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, k) }
            (month.clone() as Calendar).apply { set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth); set(Calendar.DAY_OF_WEEK, weekday) }
                .takeIf { it[Calendar.MONTH] == month[Calendar.MONTH] }?.timeInMillis     // a month may have no fifth one
        }.first { it > after }
        assertEquals(show(ahead(-1, Calendar.FRIDAY)), show(WeekOfMonths(intArrayOf(Calendar.FRIDAY), 1, -1).next(now.timeInMillis, now.timeInMillis)))
        assertEquals(show(ahead(1, Calendar.MONDAY)), show(WeekOfYears(intArrayOf(Calendar.MONDAY), 1, IntArray(12) { it + 1 }).next(now.timeInMillis, now.timeInMillis)))
        assertEquals(show(ahead(5, Calendar.MONDAY)), show(WeekOfMonths(intArrayOf(Calendar.MONDAY), 1, 5).next(now.timeInMillis, now.timeInMillis)))
        assertEquals(show(ahead(5, Calendar.MONDAY)), show(WeekOfYears(intArrayOf(Calendar.MONDAY), 5, IntArray(12) { it + 1 }).next(now.timeInMillis, now.timeInMillis)))
        // a start months ahead: the first one on or after it
        val start = (now.clone() as Calendar).apply { add(Calendar.MONTH, 2); set(Calendar.DAY_OF_MONTH, 20) }.timeInMillis
        assertEquals(show(ahead(1, Calendar.MONDAY, start)), show(WeekOfMonths(intArrayOf(Calendar.MONDAY), 1, 1).next(start, now.timeInMillis)))
        assertEquals(show(ahead(1, Calendar.MONDAY, start)), show(WeekOfYears(intArrayOf(Calendar.MONDAY), 1, IntArray(12) { it + 1 }).next(start, now.timeInMillis)))
    }

    @Test
    fun coordinatesFollowTheStandardGcj02AndBd09Formulas() {
        // reference values of the published formulas at (39.915, 116.404)
        fun check(expected: Pair<Double, Double>, got: com.baidu.mapapi.model.LatLng) {
            assertEquals(expected.first, got.latitude, 1e-9)
            assertEquals(expected.second, got.longitude, 1e-9)
        }
        check(39.91640428150164 to 116.41024449916938, GPSTransform.wgs2gcj(39.915, 116.404))
        check(39.91359571849836 to 116.39775550083061, GPSTransform.gcj2wgs(39.915, 116.404))
        check(39.92133699351021 to 116.41036949371029, GPSTransform.gcj2bd(39.915, 116.404))
        check(39.90865673957631 to 116.39762729119315, GPSTransform.bd2gcj(39.915, 116.404))
    }

    @Test
    fun durationsAreLabelledBySecondsMinutesHoursAndDays() {
        assertEquals(listOf("45s", "1m", "1h1m", "2h", "1d1h", "2d"),
            listOf(45.0, 90.0, 3661.0, 7200.0, 90000.0, 172800.0).map { Util.dtext(it) })
    }
}
