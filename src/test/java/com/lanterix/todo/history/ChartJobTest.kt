/*
 * Two Robolectric tests save History_Root days directly and check what ChartActivity draws from
 * them. drawn collects every rounded rect a view draws, and counts converts histogram bar heights
 * back into counts using the top y-axis label as the scale. day writes a day's row, with any slot
 * list stored as base64 of its Gson JSON. The first test opens the charts from HistoryActivity and
 * checks week, month and year counts, the focus-time axis, the slot map and the top totals. The
 * second checks that redrawing adds no x labels and that stepping forward crosses year and month
 * ends.
 */
package com.lanterix.todo.history

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.lanterix.todo.R
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.focus.SlotValue
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.util.Util
import com.github.kittinunf.fuel.util.encodeBase64ToString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class ChartJobTest {
    @get:Rule val process = FreshProcess()

    /** The bars and slots a chart view draws. */
    private fun drawn(v: View): List<RectF> {
        val rects = mutableListOf<RectF>()
        // Only drawRoundRect is overridden, so just bars and slots are recorded; each rect is
        // copied because the caller may reuse the same RectF for the next draw.
        v.draw(object : Canvas() {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { rects.add(RectF(rect)) }
        })
        return rects
    }

    /** Bar heights read back as counts on the y axis scale. */
    private fun counts(chart: ChartActivity): List<Int> {
        val histogram = chart.findViewById<HistogramView>(R.id.histogram)
        val bars = drawn(histogram)
        // The first y label is taken as the axis maximum; a bar's count is height times top over
        // view height. For example, a 200 px bar in a 400 px view with top 4 gives 2.
        val top = chart.findViewById<YAxis>(R.id.yaxis1).textViews[0].text.toString().toInt()
        return bars.map { (it.height() * top / histogram.measuredHeight).roundToInt() }
    }

    private fun day(date: Date, nums: Int, seconds: Double, slots: List<SlotValue>? = null) {
        // target gives the row for the date's day; the fields set here replace its values before
        // it is saved.
        val root = History_Root.target(date)
        root.nums = nums
        root.duration = seconds
        // A null slot list leaves slotdata null.
        root.slotdata = slots?.let { Gson().toJson(it).encodeBase64ToString() }
        root.save()
    }

    /** HistoryActivity more -> ChartActivity: counts by week/month/year, focus time, slot map. */
    @Test
    fun chartsShowCountsFocusTimeAndSlotsOfTheSavedHistory() {
        val now = Calendar.getInstance()
        // Today at 09:00:00 local time; SlotValue's start is given in seconds, and 1500.0 is one
        // 25-minute slot.
        val nine = (now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        day(now.time, 2, 1500.0, listOf(SlotValue(nine.timeInMillis / 1000.0, 1500.0)))
        // 400 days back lies outside this week, month and year, but still counts in the totals: 2
        // + 5 = 7 items and 1500 + 600 = 2100 s.
        day(Date(now.timeInMillis - 400L * 86_400_000L), 5, 600.0)

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        history.findViewById<ImageButton>(R.id.more_op).performClick()
        val started = shadowOf(history).nextStartedActivity
        assertEquals(ChartActivity::class.java.name, started.component!!.className)
        val chart = Robolectric.buildActivity(ChartActivity::class.java, started).setup().get()

        // The week is expected to start on Sunday, so DAY_OF_WEEK - 1 gives the bar index.
        val week = MutableList(7) { 0 }.also { it[now.get(Calendar.DAY_OF_WEEK) - 1] = 2 }
        assertEquals(week, counts(chart))
        drawn(chart.findViewById(R.id.linechart))
        // 1500 s is 25 minutes, so the focus chart's top label reads 25m.
        assertEquals("25m", chart.findViewById<YAxis>(R.id.yaxis2).textViews[0].text.toString())
        chart.findViewById<Button>(R.id.month).performClick() // the first chooser is the counts chart's
        val month = MutableList(now.getActualMaximum(Calendar.DAY_OF_MONTH)) { 0 }.also { it[now.get(Calendar.DAY_OF_MONTH) - 1] = 2 }
        assertEquals(month, counts(chart))
        chart.findViewById<Button>(R.id.year).performClick()
        // Calendar.MONTH is zero-based, matching the 12 bar indexes.
        assertEquals(MutableList(12) { 0 }.also { it[now.get(Calendar.MONTH)] = 2 }, counts(chart))

        // slot map: one bar in today's row, starting at 09:00
        val focus = chart.findViewById<FocusGraphView>(R.id.focuschart)
        val slot = drawn(focus).single()
        // The map has seven rows of equal height, and its row index follows the same Sunday-first
        // order as the histogram.
        assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, (slot.centerY() / (focus.measuredHeight / 7)).toInt())
        // x is the start hour's share of the width: 9/24 = 0.375, which is 300 px in an 800 px
        // view.
        assertEquals(9.0 / 24 * focus.measuredWidth, slot.left.toDouble(), 1.0)
        // previous moves the slot map back one period, and that period has no slots.
        chart.findViewById<ChartTitleView>(R.id.title3).findViewById<ImageButton>(R.id.previous).performClick()
        assertEquals(0, drawn(focus).size)

        // totals, then today
        val top = chart.findViewById<ChartTopView>(R.id.topview)
        // With no period chosen, the labels show totals over all saved days, as 7 items and 2100 s
        // formatted by Util.dtext.
        assertEquals("7" to Util.dtext(2100.0), top.findViewById<TextView>(R.id.lab1).text.toString() to top.findViewById<TextView>(R.id.lab3).text.toString())
        top.findViewById<Button>(R.id.today).performClick()
        assertEquals("2" to Util.dtext(1500.0), top.findViewById<TextView>(R.id.lab1).text.toString() to top.findViewById<TextView>(R.id.lab3).text.toString())
    }

    /** Redraws add no second set of x labels; steps from the last days of a year or month land in the next one. */
    @Test
    fun chartsKeepTheirLabelsAndStepAcrossYearAndMonthEnds() {
        // Locale.US keeps parsing and formatting independent of the default locale.
        val ymd = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        day(ymd.parse("2025-02-10")!!, 3, 0.0)
        day(ymd.parse("2025-03-05")!!, 1, 0.0)
        val chart = Robolectric.buildActivity(ChartActivity::class.java).setup().get()
        val histogram = chart.findViewById<HistogramView>(R.id.histogram)
        // Drawing each chart twice would leave 14 x labels instead of 7 if every draw added its
        // own.
        repeat(2) { drawn(histogram); drawn(chart.findViewById(R.id.linechart)) }
        assertEquals(7 to 7, chart.findViewById<RelativeLayout>(R.id.xaxis1).childCount to chart.findViewById<RelativeLayout>(R.id.xaxis2).childCount)

        val next = chart.findViewById<ChartTitleView>(R.id.title1).findViewById<ImageButton>(R.id.next)
        histogram.date = ymd.parse("2024-12-31")!! // already in the first week of 2025
        next.performClick()
        // One week after 2024-12-31 is 2025-01-07.
        assertEquals("2025-01-07", ymd.format(histogram.date))
        chart.findViewById<Button>(R.id.month).performClick()
        histogram.date = ymd.parse("2025-01-31")!!
        // 2025 is not a leap year, so a month after Jan 31 is clamped to Feb 28.
        next.performClick()
        assertEquals("2025-02-28", ymd.format(histogram.date))
        // Set before switching to year, so the year view shows 2025: February (index 1) has 3 and
        // March (index 2) has 1.
        histogram.date = ymd.parse("2025-03-31")!!
        chart.findViewById<Button>(R.id.year).performClick()
        assertEquals(MutableList(12) { 0 }.also { it[1] = 3; it[2] = 1 }, counts(chart))
    }
}
