package com.lanterix.todo.history

import com.lanterix.todo.Gestures
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.lanterix.todo.R
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.FreshProcess
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HistoryJobTest {
    @get:Rule val process = FreshProcess()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun finished(zone: String, text: String, day: Date, focus: Double) {
        val root = History_Root.target(day)
        root.nums += 1
        root.duration += focus
        root.save()
        History().apply {
            key = root.key; content = text; groupID = zone; duration = focus
            modify = day.time; timestamp = (day.time / 1000).toString()
        }.save()
    }

    private fun rows(list: RecyclerView): List<String> {
        // An exact 720 x 2400 pixel layout gives every row room, so
        // findViewHolderForAdapterPosition returns a holder for each adapter position; a row that
        // was never laid out would give null and fail the !!.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 2400)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.text_lab).text.toString()
        }
    }

    /** pull the list up -> HistoryActivity: entries by day, search, delete, reuse. */
    @Test
    fun historyListShowsDaysSearchesDeletesAndReuses() {
        // The nanoTime suffix gives the list a different name on each run.
        val zone = Zone().apply { zoneName = "Hist~!~${System.nanoTime()}" }
        zone.save()
        val today = Date()
        // 86_400_000 ms is one day, so this entry goes under the previous day's key.
        val yesterday = Date(today.time - 86_400_000L)
        finished(zone.zoneName, "buy milk", yesterday, 0.0)
        finished(zone.zoneName, "write report", today, 1500.0)
        // One minute before now, so within today it comes after "write report", newest first.
        finished(zone.zoneName, "call bank", Date(today.time - 60_000L), 0.0)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pulling up on the main list should start HistoryActivity; idling lets the queued start
        // run.
        Gestures.pullDown(main.findViewById(R.id.recyclerView), up = true)
        idle()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, started.component!!.className)

        // Built from the captured intent, so the screen gets whatever extras MainActivity put in
        // it.
        val history = Robolectric.buildActivity(HistoryActivity::class.java, started).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.his_rview)
        val dayToday = History_Root.target(today).key
        val dayBefore = History_Root.target(yesterday).key
        // Days are listed newest first, and each day header is followed by its own entries, newest
        // first.
        assertEquals(listOf(dayToday, "write report", "call bank", dayBefore, "buy milk"), rows(list))
        // Three finished items in total across both days.
        assertEquals("3 ${history.getString(R.string.TaskDone)},", history.findViewById<TextView>(R.id.his_t1).text.toString())
        // The durations 0 + 1500 + 0 add up to 1500 and show as 25 minutes, so the stored duration
        // is counted in seconds.
        assertEquals("25${history.getString(R.string.abb_m)} ${history.getString(R.string.Focused)}",
            history.findViewById<TextView>(R.id.his_t2).text.toString())

        val search = history.findViewById<EditText>(R.id.his_edit)
        search.setText("bank")
        // The header for yesterday stays in the list even though none of its entries match "bank".
        assertEquals(listOf(dayToday, "call bank", dayBefore), rows(list))

        // trash on "call bank" among the found; it stays gone when the search is cleared
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageButton>(R.id.trash_button).performClick()
        idle()
        // Position 1 in the filtered list was "call bank"; only the two day headers remain.
        assertEquals(listOf(dayToday, dayBefore), rows(list))
        search.setText("")
        // With the filter cleared, the deleted entry is still absent. The query below confirms the
        // delete reached the database.
        assertEquals(listOf(dayToday, "write report", dayBefore, "buy milk"), rows(list))
        val left = SQLite.select().from(History::class).queryList(FlowManager.getDatabaseForTable(History::class.java))
        assertEquals(setOf("buy milk", "write report"), left.map { it.content }.toSet())

        // reuse "buy milk" as a todo of its list
        list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<ImageButton>(R.id.edit_button).performClick()
        // Position 3 in the restored list is "buy milk". Reusing it creates exactly one Record,
        // whose pid is the entry's groupID.
        val todos = SQLite.select().from(Record::class).queryList(FlowManager.getDatabaseForTable(Record::class.java))
        assertEquals(listOf("buy milk" to zone.zoneName), todos.map { it.content to it.pid })
    }
}
