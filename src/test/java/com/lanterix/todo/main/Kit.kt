package com.lanterix.todo.main

import android.os.Looper
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.cybenia.config.FlowManager
import com.cybenia.query.SQLite
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared steps of the main-list tests. */
internal object Kit {
    fun start(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A list as the list grid saves it: the zone and its root row. */
    fun zone(name: String): Zone {
        val zone = Zone()
        zone.zoneName = name + "~!~" + (1000 + name.hashCode() % 1000)
        val r = ZRoot()
        r.rname = zone.zoneName
        r.name = name
        r.zone = zone
        r.save()
        zone.root = r
        zone.save()
        return zone
    }

    fun records(): List<Record> =
        SQLite.select().from(Record::class.java).queryList(FlowManager.getDatabaseForTable(Record::class.java))

    /** The texts of the rows on screen, top to bottom. */
    fun rows(main: MainActivity): List<String> {
        val rv = main.recyclerView!!
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(R.id.text_lab).text.toString() }
    }
}
