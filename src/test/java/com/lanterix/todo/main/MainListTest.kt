package com.lanterix.todo.main

import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.preference.Prefs
import com.cybenia.config.FlowManager
import com.cybenia.query.SQLite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MainListTest {

    @Before
    fun setUp() {
        // Prefs.instance outlives the test's application (JVM static): start each test from a clean store,
        // with the consent dialogs already answered (they are J29's subject, not these jobs').
        Prefs.instance.prefs.edit().clear().commit()
        Prefs.instance.privacyHasShow = true
        Prefs.instance.lPrivacyHasShow = true
    }

    @Test
    fun j1_firstStartMakesTheTodoListAndSetsUpTheApp() {
        val main = start()
        val zones = SQLite.select().from(Zone::class.java).queryList(FlowManager.getDatabaseForTable(Zone::class.java))
        assertEquals(listOf("Todo"), zones.map { it.displayName() })
        assertEquals(1, zones[0].initiaZone)
        assertEquals(zones[0].zoneName, Prefs.instance.displayZone)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pullDown).visibility)
        // Prefs.fontStyle 0 puts the sans-serif face in place of SERIF for the whole process.
        assertSame(Typeface.SANS_SERIF, Typeface.SERIF)
    }

    @Test
    fun j10_dragReorderIsSavedAndKeptAfterReload() {
        val z = zone("Home")
        val (a, b, c, d) = listOf("A", "B", "C", "D").mapIndexed { i, s -> todo(z, s, order = 4.0 - i) }
        val main = start()
        assertEquals(listOf("A", "B", "C", "D"), rows(main))
        drag(main, from = 0, to = 2)
        assertEquals(listOf("B", "C", "A", "D"), rows(main))
        assertEquals(listOf("B", "C", "A", "D"), rows(start()))
    }

    // --- helpers ---

    private fun start(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun zone(name: String): Zone {
        val zone = Zone()
        zone.zoneName = name + "~!~" + (1000 + name.hashCode() % 1000)
        val r = ZRoot()
        r.rname = zone.zoneName
        r.name = name
        r.zone = zone
        r.save()
        zone.root = r
        zone.save()
        Prefs.instance.displayZone = zone.zoneName
        return zone
    }

    private fun todo(zone: Zone, content: String, priority: Int = 0, finished: Int = 0, order: Double = 1.0): Record {
        val r = Record()
        r.pid = zone.zoneName
        r.content = content
        r.priority = priority
        r.finshed = finished
        r.true_order = order
        r.save()
        return r
    }

    private fun rows(main: MainActivity): List<String> {
        val rv = main.recyclerView!!
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(R.id.text_lab).text.toString() }
    }

    /** Long press on row [from], move it down/up over the rows to [to], release. */
    private fun drag(main: MainActivity, from: Int, to: Int) {
        val rv = main.recyclerView!!
        val row = rv.findViewHolderForAdapterPosition(from)!!.itemView
        val x = rv.width / 2f
        var y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(800)
        val step = row.height / 4f * (if (to > from) 1 else -1)
        repeat(4 * Math.abs(to - from) + 1) {
            y += step
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            idle(20)
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle(1000)
    }
}
