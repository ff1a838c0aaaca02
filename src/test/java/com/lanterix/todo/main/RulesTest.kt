/*
 * Tests, under Robolectric, the main list's sort order and how the app's queries and saves behave
 * on its database models. Before each test, setUp clears the preferences, because Zone.RecordSort
 * reads the order mode from Prefs while it sorts. The sort test only builds records in memory. The
 * other two tests save zones and records and then read them back through SQLite select queries.
 * The record helper saves a record only when it is given a zone, and reload fetches a zone again
 * by its zoneName.
 */
package com.lanterix.todo.main

import com.lanterix.todo.main.Kit.records
import com.lanterix.todo.main.Kit.zone
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.History_Root_Table
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Record_Table
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.notification.Struct
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.ttime
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The rules the main list rests on: Zone.RecordSort, and the app's queries on its models. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Before
    fun setUp() {
        // commit() writes the cleared preferences at once, so an order mode set by an earlier test
        // cannot reach this one.
        Prefs.instance.prefs.edit().clear().commit()
    }

    @Test
    fun recordSort_finishedLastThenHigherPriorityThenTheOrderMode() {
        val hour = 3600_000L
        fun at(ms: Long) = Remind(Struct(false, true, (System.currentTimeMillis() + ms - ttime()) / 1000, Struct.Mode(4))).toByte()
        // "done" has the highest priority, 3, but it is finished, so every mode must put it last;
        // "star", with priority 2, always comes first; only a, b and c, all at priority 0, move
        // between modes.
        val list = listOf(
            record("b", order = 1.0, remind = at(2 * hour)),
            record("done", order = 9.0, finished = 1, priority = 3),
            record("a", order = 2.0),
            record("star", order = 0.5, priority = 2),
            record("c", order = 3.0, remind = at(hour)))
        // The order mode is set before each sort because the comparator reads Prefs.instance.order
        // while it compares.
        fun sorted(order: Int): List<String> {
            Prefs.instance.order = order
            return list.sortedWith(Zone.RecordSort()).map { it.content }
        }
        // In mode 0, true_order runs high to low: c at 3.0, a at 2.0, b at 1.0.
        assertEquals(listOf("star", "c", "a", "b", "done"), sorted(0)) // newest order first
        assertEquals(listOf("star", "b", "a", "c", "done"), sorted(1)) // oldest order first
        // b is due in two hours and c in one, so b comes before c; a has no reminder and comes
        // last of the three.
        assertEquals(listOf("star", "b", "c", "a", "done"), sorted(2)) // later reminder first, none last
        assertEquals(listOf("star", "a", "b", "c", "done"), sorted(3)) // content A-Z
        assertEquals(listOf("star", "c", "b", "a", "done"), sorted(4)) // content Z-A
        assertEquals(sorted(0), sorted(7))                              // unknown modes as 0
    }

    @Test
    fun queries_eqNotEqAndInSelectTheRowsTheAppAsksFor() {
        val home = zone("Home")
        val work = zone("Work")
        // record() has already saved this row; upStatus is changed afterwards, so it must be saved
        // again.
        val pending = record("pending", zone = home).apply { upStatus = -1; save() }
        val synced = record("synced", zone = home)
        val deleting = record("deleting", zone = work).apply { upStatus = 2; save() }
        // Zone.contents: eq on pid.
        assertEquals(listOf("pending", "synced"), reload(home).contents!!.map { it.content })
        assertEquals(listOf("deleting"), reload(work).contents!!.map { it.content })
        // Download/CloudFirebase: notEq on upStatus (-1 = not yet uploaded).
        assertEquals(listOf(synced.id, deleting.id), SQLite.select().from(Record::class.java).where(Record_Table.upStatus.notEq(-1))
            .queryList(FlowManager.getDatabaseForTable(Record::class.java)).map { it.id })
        // The notEq(-1) query above returned both synced, which keeps the default upStatus, and
        // deleting, whose upStatus is 2; eq(-1) returns only pending.
        assertEquals(listOf(pending.id), SQLite.select().from(Record::class.java).where(Record_Table.upStatus.eq(-1))
            .queryList(FlowManager.getDatabaseForTable(Record::class.java)).map { it.id })
        // ChartActivity: in on the day keys; History_Root.target makes a day's row once.
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // This gives today, yesterday and two days ago, 86,400,000 ms apart.
        val days = (0..2).map { Date(System.currentTimeMillis() - it * 86400_000L) }
        days.forEach { History_Root.target(it) }
        // Asking target for an existing day has to return that day's row, or nums would not read
        // back as 4 on the next line.
        History_Root.target(days[0]).apply { nums = 4; save() }
        assertEquals(4, History_Root.target(days[0]).nums)
        // The in query names days 0 and 2, so yesterday's row must be left out.
        assertEquals(setOf(f.format(days[0]), f.format(days[2])), SQLite.select().from(History_Root::class.java)
            .where(History_Root_Table.key.`in`(listOf(f.format(days[0]), f.format(days[2]))))
            .queryList(FlowManager.getDatabaseForTable(History_Root::class.java)).map { it.key }.toSet())
    }

    @Test
    fun save_updatesByPrimaryKeyInPlace_andAZoneCascadesToItsRecords() {
        val home = zone("Home")
        val other = zone("Other")
        val first = record("first", zone = home)
        record("second", zone = home)
        val kept = record("kept", zone = other)
        first.content = "first, edited"
        first.save()
        // There are still three rows with "first" in its old place, so save updated the existing
        // row by its key and added no new one.
        assertEquals(listOf("first, edited", "second", "kept"), records().map { it.content })
        // The root is read back with its zone; renaming the root keeps one row.
        home.root!!.name = "House"
        home.root!!.save()
        // displayName is read from the reloaded zone, so it shows the root name as stored.
        assertEquals("House", reload(home).displayName())
        // There are two ZRoot rows, one for each zone, so the rename added no row.
        assertEquals(2, SQLite.select().from(ZRoot::class.java).queryList(FlowManager.getDatabaseForTable(ZRoot::class.java)).size)
        // Saving a zone saves its records; deleting it deletes them, and only them.
        val loaded = reload(home)
        loaded.contents!!.forEach { it.finshed = 1 }
        loaded.save()
        // Home's two records are now finished, and the record in the other zone keeps 0.
        assertEquals(listOf(1, 1, 0), records().map { it.finshed })
        reload(home).delete()
        assertEquals(listOf(kept.id), records().map { it.id })
        assertEquals(listOf(other.zoneName), SQLite.select().from(Zone::class.java)
            .queryList(FlowManager.getDatabaseForTable(Zone::class.java)).map { it.zoneName })
    }

    /**
     * single() throws unless exactly one zone has this name.
     */
    private fun reload(zone: Zone): Zone = SQLite.select().from(Zone::class.java).where(Zone_Table.zoneName.eq(zone.zoneName))
        .queryList(FlowManager.getDatabaseForTable(Zone::class.java)).single()

    /**
     * If no zone is given, the record is never saved; the sort test relies on this to keep its
     * records in memory only.
     */
    private fun record(content: String, order: Double = 1.0, finished: Int = 0, priority: Int = 0,
                       remind: String = Remind(0).toByte(), zone: Zone? = null): Record {
        val r = Record()
        r.content = content
        r.true_order = order
        r.finshed = finished
        r.priority = priority
        r.x_remind = remind
        if (zone != null) {
            r.pid = zone.zoneName
            r.save()
        }
        return r
    }
}
