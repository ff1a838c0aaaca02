/*
 * Two Robolectric tests drive the focus screens end to end. The first saves a Zone and a Record,
 * opens MainActivity, taps the record's row to start FocusActivity, picks a sound in MusicView,
 * runs and completes a session, then reads the History_Root and History tables to check the saved
 * duration, slot and group. The second opens FocusSettingActivity from the focus bar, changes
 * spinners and switches, checks the stored Prefs and then starts the timer to see the new length
 * and the strict lock. music() has to run before FocusActivity is built, because it registers the
 * binder that the activity's bindService receives.
 */
package com.lanterix.todo.focus

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.R
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MySwitch
import com.lanterix.todo.util.toJsonStr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FocusJobTest {
    /**
     * Needed because the second test writes work length and mode prefs, while the first test's
     * 25:00 check depends on the defaults.
     */
    @get:Rule val process = FreshProcess()

    /**
     * Runs the tasks already due on the main looper without moving its clock, so delayed messages
     * keep waiting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** tap a row on MainActivity, pick a bundled sound, run a pomodoro, complete it. */
    @Test
    fun focusOnATodoPlaysMusicAndSavesTheSessionInHistory() {
        // The suffix keeps the zone name unique; the record's pid holds this name, and the History
        // entry's groupID is checked against it at the end.
        val zone = Zone().apply { zoneName = "Focus~!~${System.nanoTime()}" }
        zone.save()
        val record = Record().apply { content = "write report"; pid = zone.zoneName }
        record.save()
        // Registered before MainActivity starts anything, so FocusActivity's bind finds the
        // service.
        val service = music()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Position 0 is expected to be the record saved above.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Thread.sleep(400) // the single tap fires after 250 ms (no second tap)
        idle()
        // nextStartedActivity takes the intent MainActivity passed to startActivity; it is passed
        // on below so FocusActivity gets the same extras.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(FocusActivity::class.java.name, started.component!!.className)

        val focus = Robolectric.buildActivity(FocusActivity::class.java, started).setup().get()
        idle()
        assertEquals("write report", focus.findViewById<TextView>(R.id.textview).text.toString())
        assertEquals("25:00", focus.findViewById<TextView>(R.id.focus_time).text.toString())

        // music button -> the sound grid -> "forest"
        focus.findViewById<ImageButton>(R.id.music_b).performClick()
        val root = focus.findViewById<RelativeLayout>(R.id.root)
        // The picker is added as root's last child, so it is found by index. Without the measure
        // and layout its RecyclerView binds no rows, and findViewHolderForAdapterPosition would
        // return null.
        val picker = root.getChildAt(root.childCount - 1) as MusicView
        picker.measure(800, 1600); picker.layout(0, 0, 800, 1600)
        // Position 2 must be the forest entry, as the R.raw.music_forest check after start
        // confirms.
        picker.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Picking a sound removes the picker from root.
        assertEquals(-1, root.indexOfChild(picker))
        // Kept so the test can check later that this first player gets released.
        val chosen = service.player!!

        val start = focus.findViewById<Button>(R.id.startButton)
        ShadowChoreographer.setPaused(true) // from here the endless focus animations draw only when time moves
        start.performClick()
        assertEquals(focus.getString(R.string.Pause), start.text.toString())
        assertEquals(R.raw.music_forest, service.aid)
        assertTrue(service.player!!.isPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(chosen).state) // start chose the sound again; the first player is released

        // Focus time here runs on the real clock, so the sleep makes the session last at least one
        // second, as the duration check below requires.
        Thread.sleep(1100)
        focus.findViewById<Button>(R.id.completeButton).performClick()
        // Complete asks for confirmation; the positive button saves the session and finishes the
        // activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(focus.isFinishing)

        // History_Root rows are keyed by the local day as yyyy-MM-dd; single throws unless exactly
        // one row has today's key.
        val key = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val day = SQLite.select().from(History_Root::class).queryList(FlowManager.getDatabaseForTable(History_Root::class.java)).single { it.key == key }
        // Duration is in seconds: at least the 1.1 s slept, with room above it for a slow run.
        assertTrue("focused ${day.duration}", day.duration >= 1.0 && day.duration < 10.0)
        // slotdata holds the slot list as encoded text, which toJsonStr turns back into JSON for
        // Gson.
        val slots = Gson().fromJson<List<SlotValue>>(day.slotdata!!.toJsonStr(), object : TypeToken<List<SlotValue>>() {}.type)
        assertEquals(1, slots.size)
        assertEquals(day.duration, slots[0].length, 0.001)
        // single also checks that completing the session wrote exactly one History entry.
        val entry = SQLite.select().from(History::class).queryList(FlowManager.getDatabaseForTable(History::class.java)).single()
        assertEquals("write report", entry.content)
        assertEquals(key, entry.key)
        assertEquals(day.duration, entry.duration, 0.001)
        assertEquals(zone.zoneName, entry.groupID)
    }

    /** FocusActivity bar -> FocusSettingActivity: lengths and switches are stored, and the timer uses them. */
    @Test
    fun focusSettingsAreStoredAndUsedByTheTimer() {
        // Only the binder registration is needed; the returned service is not used.
        music()
        val record = Record().apply { content = "read" }.also { it.save() }
        // The rid extra names the record to focus on; save has given record.id its value.
        val focus = Robolectric.buildActivity(FocusActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), FocusActivity::class.java).putExtra("rid", record.id)).setup().get()
        focus.findViewById<BarView>(R.id.focus_a_top).settingB.performClick()
        val settings = Robolectric.buildActivity(FocusSettingActivity::class.java, shadowOf(focus).nextStartedActivity).setup().get()
        fun item(id: Int) = settings.findViewById<FocusSettingItem>(id)
        // Idling after setSelection lets the spinner's selection callback, which is posted to the
        // looper, run and write the pref.
        fun choose(id: Int, position: Int) {
            item(id).findViewById<Spinner>(R.id.num).setSelection(position)
            idle()
        }
        // Sends only an ACTION_UP with no DOWN before it; the test relies on MySwitch toggling on
        // that alone.
        fun flip(id: Int) {
            val t = SystemClock.uptimeMillis()
            item(id).findViewById<MySwitch>(R.id.open).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
        }
        choose(R.id.fsi1, 1) // 10 minutes of work
        choose(R.id.fsi2, 2) // 15 minutes of rest
        choose(R.id.fsi5, 3) // a long rest every 4
        flip(R.id.fsi3) // long rest off: its rows hide
        flip(R.id.fsi6) // auto start on
        flip(R.id.fsi7) // strict on
        val p = Prefs.instance
        // Lengths are stored in milliseconds: spinner position 1 gives 10 min = 600000, position 2
        // gives 15 min = 900000, and position 3 of fsi5 gives a long rest every 4.
        assertEquals(listOf(600_000L, 900_000L, 4L), listOf(p.work, p.rest, p.long_fre.toLong()))
        assertEquals(listOf(false, true, true), listOf(p.open_long_rest, p.auto_mode, p.strict_mode))
        // Turning the long rest off hides both its length row and its frequency row.
        assertEquals(View.GONE to View.GONE, item(R.id.fsi4).visibility to item(R.id.fsi5).visibility)
        settings.findViewById<BarView>(R.id.barview).exitB.performClick()
        assertTrue(settings.isFinishing)

        ShadowChoreographer.setPaused(true)
        val start = focus.findViewById<Button>(R.id.startButton)
        start.performClick()
        val left = focus.findViewById<TextView>(R.id.focus_time).text.toString()
        // A second boundary may pass between the start and the read, so 09:59 is accepted as well.
        assertTrue(left, left == "10:00" || left == "09:59") // the 10 minutes count down
        // The button is disabled only because strict was switched on above.
        assertFalse(start.isEnabled) // strict: a running phase cannot be paused
    }
}

/** The MusicService that FocusActivity binds, as the system hands it over; its sounds play. */
internal fun music(): MusicService {
    // Creates the service in the test's Application instead of having the system start it.
    val service = Robolectric.buildService(MusicService::class.java).create().get()
    // Any bindService for this component now hands back the service's own binder.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        ComponentName(RuntimeEnvironment.getApplication(), MusicService::class.java), service.onBind(Intent()))
    // ShadowMediaPlayer throws on a data source it has no info for; this provider gives every
    // source a 60000 ms length and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    return service
}
