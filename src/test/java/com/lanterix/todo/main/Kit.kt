package com.lanterix.todo.main

import android.os.Looper
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.notification.Struct
import com.lanterix.todo.util.ttime
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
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

    /** A todo in [zone], saved as NewActivity saves one. */
    fun todo(zone: Zone, content: String, priority: Int = 0, finished: Int = 0, order: Double = 1.0,
             remind: String = Remind(0).toByte()): Record {
        val r = Record()
        r.x_remind = remind
        r.pid = zone.zoneName
        r.content = content
        r.priority = priority
        r.finshed = finished
        r.true_order = order
        r.save()
        return r
    }

    /** A date reminder at [at] (ms) repeating as [mode], in the stored form. */
    fun dateRemind(at: Long, mode: Struct.Mode) = Remind(Struct(false, true, (at - ttime()) / 1000, mode)).toByte()

    fun records(): List<Record> =
        SQLite.select().from(Record::class.java).queryList(FlowManager.getDatabaseForTable(Record::class.java))

    /** The texts of the rows on screen, top to bottom. */
    fun rows(main: MainActivity): List<String> {
        val rv = main.recyclerView!!
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(R.id.text_lab).text.toString() }
    }
}
