package com.lanterix.todo.main

import com.lanterix.todo.Gestures
import com.lanterix.todo.main.Kit.start
import com.lanterix.todo.main.Kit.idle
import com.lanterix.todo.main.Kit.records
import com.lanterix.todo.main.Kit.rows
import com.lanterix.todo.main.Kit.todo
import com.lanterix.todo.main.Kit.dateRemind
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.focus.FocusActivity
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.notification.CustomMode
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.notification.Struct
import com.lanterix.todo.util.ttime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.util.Date
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.database.Zone
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import com.lanterix.todo.FreshProcess
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall 1000 dp screen lets every row in these tests be laid out at once; rows() and row() read
 * only attached child views.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MainListTest {
    @get:Rule val process = FreshProcess()

    @Before
    fun setUp() {
        // The consent dialogs are already answered (ConsentTutorialProbeTest tests them, not these).
        Prefs.instance.privacyHasShow = true
        Prefs.instance.lPrivacyHasShow = true
    }

    @Test
    fun firstStartMakesTheTodoListAndSetsUpTheApp() {
        Prefs.instance.displayZone = "Gone~!~1" // a list that a sync removed
        val main = start()
        val zones = SQLite.select().from(Zone::class.java).queryList(FlowManager.getDatabaseForTable(Zone::class.java))
        assertEquals(listOf("Todo"), zones.map { it.displayName() })
        assertEquals(1, zones[0].initiaZone)
        assertEquals(zones[0].zoneName, Prefs.instance.displayZone)
        // The empty list shows the pullDown hint; in the sort test, where there are rows, it is
        // hidden.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pullDown).visibility)
        // Prefs.fontStyle 0 puts the sans-serif face in place of SERIF for the whole process.
        assertSame(Typeface.SANS_SERIF, Typeface.SERIF)
    }

    @Test
    fun dragReorderIsSavedAndKeptAfterReload() {
        val z = zone("Home")
        // The orders are 4, 3, 2 and 1, so A to D show in that order: a higher true_order comes
        // first.
        listOf("A", "B", "C", "D").forEachIndexed { i, s -> todo(z, s, order = 4.0 - i) }
        val main = start()
        assertEquals(listOf("A", "B", "C", "D"), rows(main))
        drag(main, from = 0, to = 2)
        assertEquals(listOf("B", "C", "A", "D"), rows(main))
        // start() builds a second MainActivity from storage, so the same rows there show the new
        // order was saved.
        assertEquals(listOf("B", "C", "A", "D"), rows(start()))
        swipe(main, "A", right = false)
        row(main, "A").findViewById<View>(R.id.trash_button).performClick()
        idle(500)
        // The moved row's handlers follow it: deleting it takes A, not the row first bound there.
        assertEquals(listOf("B", "C", "D"), rows(main))
        // Zone.RecordSort puts the stored records into list order.
        assertEquals(listOf("B", "C", "D"), records().sortedWith(Zone.RecordSort()).map { it.content })
    }

    @Test
    fun dragIsKeptBesideAnotherPriorityAndWhenTheOldestComeFirst() {
        val z = zone("Home")
        // star has priority 2 and order 0.0 yet shows first, so priority ranks above order.
        val star = todo(z, "star", priority = 2, order = 0.0)
        listOf("A", "B", "C").forEachIndexed { i, s -> todo(z, s, order = 3.0 - i) }
        // C moves from position 3 to position 1, just under star.
        drag(start(), from = 3, to = 1)
        assertEquals(listOf("star", "C", "A", "B"), rows(start()))
        star.delete()
        // With Prefs.order set to 1, the list shows B A C, the reverse of C A B.
        Prefs.instance.order = 1
        assertEquals(listOf("B", "A", "C"), rows(start()))
        // Drags in the reversed listing must be stored so that it follows them: moving C to the
        // top gives C B A, and moving it back down gives B A C.
        drag(start(), from = 2, to = 0)
        assertEquals(listOf("C", "B", "A"), rows(start()))
        drag(start(), from = 0, to = 2)
        assertEquals(listOf("B", "A", "C"), rows(start()))
    }

    @Test
    fun biometricLockCoversTheListUntilThePromptSucceeds() {
        Prefs.instance.biometric = true
        todo(zone("Home"), "secret")
        val main = start()
        // A background on mv_iv_2 means the list is covered.
        val cover = main.findViewById<ImageView>(R.id.mv_iv_2)
        // A swipe on the screen, as the window hands it down from the root.
        fun swipeOnScreen() { Gestures.swipe(main.findViewById(R.id.mv_root), row(main, "secret"), right = true); idle(500) }
        // Starting with biometric on shows a prompt at once.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNotNull(cover.background)
        // A failed attempt leaves the cover in place.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        assertNotNull(cover.background)
        swipeOnScreen()
        assertEquals(0, records().single().finshed) // the cover takes it
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // A null background means the cover is gone.
        assertNull(cover.background)
        swipeOnScreen()
        assertEquals(1, records().single().finshed)
    }

    @Test
    fun visibleTodosAreSortedOverdueIsRedHiddenOnesAreLeftOut() {
        todo(zone("Work"), "other list")
        val z = zone("Home")
        todo(z, "done", priority = 3, finished = 1, order = 9.0)
        todo(z, "low old", order = 1.0)
        todo(z, "low new", order = 2.0)
        todo(z, "urgent", priority = 3, order = 0.5)
        todo(z, "hidden", order = 5.0).apply { showStatus = 1; save() }
        todo(z, "deleting", order = 5.0).apply { upStatus = 2; save() }
        // Priority 1, with a reminder one hour in the past.
        todo(z, "late", priority = 1, remind = dateRemind(System.currentTimeMillis() - 3600_000, Struct.Mode(4)))
        val main = start()
        assertEquals(listOf("urgent", "late", "low new", "low old", "done"), rows(main))
        // The overdue reminder's date label is red.
        assertEquals(Color.RED, row(main, "late").findViewById<TextView>(R.id.date_lab).currentTextColor)
        assertEquals(View.VISIBLE, row(main, "urgent").findViewById<View>(R.id.the_star).visibility)
        // A finished row hides its star even with priority 3.
        assertEquals(View.INVISIBLE, row(main, "done").findViewById<View>(R.id.the_star).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.pullDown).visibility)
    }

    @Test
    fun pullDownTypeDoneCreatesTheTodoInTheCurrentList() {
        val z = zone("Home")
        val main = start()
        Gestures.pullDown(main.recyclerView!!, up = false)
        val (intent, editor) = editor(main)
        assertEquals(z.zoneName, intent.getStringExtra("zoneid"))
        editor.findViewById<Button>(R.id.a_b_4).performClick()
        type(editor, "Buy milk")
        returnResult(main, intent, editor)
        assertEquals(listOf("Buy milk"), rows(main))
        val saved = records().single()
        assertEquals(z.zoneName, saved.pid)
        assertEquals(1, saved.priority)
    }

    @Test
    fun doubleTapEditsTheTodo() {
        val z = zone("Home")
        val r = todo(z, "Buy milk", remind = dateRemind(System.currentTimeMillis() + 86400_000, Struct.Mode(4)))
        val main = start()
        assertTrue(armed(r.id))
        // Two clicks in quick succession count as a double tap; a single tap waits 250 ms for a
        // second one.
        row(main, "Buy milk").performClick()
        row(main, "Buy milk").performClick()
        idle()
        val (intent, editor) = editor(main)
        assertEquals(r.id, intent.getStringExtra("rid"))
        assertEquals("Buy milk", editor.findViewById<EditText>(R.id.input_text).text.toString())
        editor.findViewById<Button>(R.id.a_b_4).performClick()
        type(editor, "Buy oat milk")
        returnResult(main, intent, editor)
        assertEquals(listOf("Buy oat milk"), rows(main))
        val saved = records().single()
        // The same id shows the record was updated, not replaced by a new one.
        assertEquals(r.id, saved.id)
        assertEquals(1, saved.priority)
        assertFalse(armed(r.id)) // saved with no reminder: the old one no longer rings
    }

    @Test
    fun swipeRightCompletesCountsTodayAndSwipeAgainReopens() {
        val z = zone("Home")
        todo(z, "A", order = 2.0)
        todo(z, "B", order = 1.0)
        todo(z, "C", order = 0.5, remind = dateRemind(System.currentTimeMillis() + 86400_000, Struct.Mode(4)))
        val main = start()
        // A is on top with order 2.0.
        swipe(main, "A", right = true)
        // A completed row moves to the bottom.
        assertEquals(listOf("B", "C", "A"), rows(main))
        assertEquals(1, records().single { it.content == "A" }.finshed)
        val today = History_Root.target(Date())
        // Today's root counts one finish, and the single History row under today's key names A.
        assertEquals(1, today.nums)
        assertEquals(listOf("A"), SQLite.select().from(History::class.java).queryList(FlowManager.getDatabaseForTable(History::class.java))
            .filter { it.key == today.key }.map { it.content })
        swipe(main, "A", right = true)
        // Reopening puts A back in its place by order.
        assertEquals(listOf("A", "B", "C"), rows(main))
        assertEquals(0, records().single { it.content == "A" }.finshed)
        // Reopening leaves today's count at 1; the finish is not taken back.
        assertEquals(1, History_Root.target(Date()).nums)
        // Completing cancels a reminder; reopening arms it again.
        val c = records().single { it.content == "C" }.id
        swipe(main, "C", right = true)
        assertFalse(armed(c))
        swipe(main, "C", right = true)
        assertTrue(armed(c))
    }

    @Test
    fun todosFinishedInOneSecondAreEachKeptInTodaysHistory() {
        val z = zone("Home")
        todo(z, "A", order = 2.0)
        todo(z, "B", order = 1.0)
        val main = start()
        swipe(main, "A", right = true)
        swipe(main, "B", right = true)
        // The two swipes run within the same second, and both History rows exist; they are sorted
        // for a stable comparison.
        assertEquals(listOf("A", "B"), SQLite.select().from(History::class.java)
            .queryList(FlowManager.getDatabaseForTable(History::class.java)).map { it.content }.sorted())
    }

    @Test
    fun aSingleTapOpensFocusFromTheUiThread() {
        todo(zone("Home"), "A")
        val main = start()
        row(main, "A").performClick()
        // 400 ms outlasts the 250 ms wait for a second tap.
        Thread.sleep(400) // the single tap fires after 250 ms (no second tap)
        assertNull(shadowOf(main).peekNextStartedActivity()) // not from the timer's thread
        idle()
        // The start appears only once the main looper runs, so the timer posts the start to the UI
        // thread.
        assertEquals(FocusActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun swipeLeftAndTrashDeletesTheTodoAndItsAlarm() {
        val z = zone("Home")
        todo(z, "keep")
        val gone = todo(z, "gone", remind = dateRemind(System.currentTimeMillis() + 86400_000, Struct.Mode(4)))
        val main = start()
        // Starting the screen arms the reminder for gone, listing an alarm id that contains its
        // id.
        assertTrue(Prefs.instance.ALARM.alarmIds.any { it.contains(gone.id) })
        // Swiping left shows the row's trash button.
        swipe(main, "gone", right = false)
        row(main, "gone").findViewById<View>(R.id.trash_button).performClick()
        idle(500)
        assertEquals(listOf("keep"), rows(main))
        assertEquals(listOf("keep"), records().map { it.content })
        assertFalse(Prefs.instance.ALARM.alarmIds.any { it.contains(gone.id) })
    }

    @Test
    fun shakeAndOkClearsFinishedTodosByTheirRepeatRules() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // The accelerometer is added before start, so MainActivity finds one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val z = zone("Home")
        val soon = System.currentTimeMillis() + 3600_000
        todo(z, "open", order = 5.0)
        todo(z, "plain", finished = 1, order = 4.0)
        todo(z, "once", finished = 1, order = 3.0, remind = dateRemind(soon, Struct.Mode(4)))
        todo(z, "daily", finished = 1, order = 2.0, remind = dateRemind(soon, Struct.Mode(3)))
        todo(z, "custom", finished = 1, order = 1.0, remind = dateRemind(soon, Struct.Mode(CustomMode(2))))
        val main = start()
        val accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // A single reading of 20 on x and 0 elsewhere is sent straight to the registered
        // listeners.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
            .setTimestamp(1).setValues(floatArrayOf(20f, 0f, 0f)).build())
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // OK confirms the clearing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(500)
        assertEquals(listOf("open", "daily"), rows(main))
        // One-off and plain finished todos are deleted, custom repeats only hidden, system repeats kept.
        assertEquals(mapOf("open" to 0, "daily" to 0, "custom" to 1), records().associate { it.content to it.showStatus })
        // A fresh activity shows the same rows, so the clearing was stored.
        assertEquals(listOf("open", "daily"), rows(start()))
    }

    @Test
    fun aRecreatedListAsksOncePerShake() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        zone("Home")
        // A theme, language or dark-mode change recreates the activity.
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        idle()
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(1).setValues(floatArrayOf(20f, 0f, 0f)).build())
        idle()
        // Exactly one dialog for one shake, so the replaced instance no longer responds.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun laterDayResumeRollsRepeatingTodosToTheirNextDate() {
        val z = zone("Home")
        val dayMs = 86400_000L
        val yesterday = System.currentTimeMillis() - dayMs
        // daily is finished and hidden, last modified yesterday, with its reminder an hour before
        // that.
        val daily = todo(z, "daily", finished = 1, remind = dateRemind(yesterday - 3600_000, Struct.Mode(3)))
            .apply { showStatus = 1; modify = yesterday; save() }
        val once = todo(z, "once", finished = 1, remind = dateRemind(yesterday - 3600_000, Struct.Mode(4)))
            .apply { modify = yesterday; save() }
        // later is open, with order 0.1 so it lists below daily's default order.
        val later = todo(z, "later", order = 0.1, remind = dateRemind(yesterday - 3600_000, Struct.Mode(3)))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val main = controller.get()
        // daily is back among the open rows, and once stays finished at the bottom.
        assertEquals(listOf("daily", "later", "once"), rows(main))
        val rolled = records().single { it.id == daily.id }
        assertEquals(0, rolled.finshed)
        assertEquals(0, rolled.showStatus)
        // dateRemind stores seconds relative to ttime(), so date * 1000 + ttime() turns the value
        // back into epoch milliseconds; the next time must fall within the coming day.
        val next = Remind.parse(rolled.x_remind).date!!.date * 1000 + ttime()
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + dayMs)
        // A finished reminder with no repeat keeps its stored value and stays finished.
        assertEquals(once.x_remind, records().single { it.id == once.id }.x_remind)
        assertEquals(1, records().single { it.id == once.id }.finshed)
        // The app stays open into the next day: a todo finished today rolls over on resume, and
        // its reminder is armed again.
        swipe(main, "later", right = true)
        assertFalse(armed(later.id))
        // Setting modify to yesterday makes the finish look a day old, as if the app had stayed
        // open past midnight.
        records().single { it.id == later.id }.apply { modify = yesterday; save() }
        // Pause and resume alone run the roll-over.
        controller.pause().resume()
        idle()
        assertTrue(armed(later.id))
    }

    // --- helpers ---

    /** The record's date reminder is listed (Prefs.ALARM) and its alarm is pending. */
    private fun armed(id: String): Boolean {
        val app = RuntimeEnvironment.getApplication()
        return Prefs.instance.ALARM.alarmIds.any { it.contains(id) } &&
            shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any {
                // Both conditions must hold: the id appears in the Prefs list, and a scheduled
                // alarm whose intent has this "id" extra is not cancelled.
                shadowOf(it.operation).run { savedIntent.getStringExtra("id") == id && !isCanceled }
            }
    }

    private fun row(main: MainActivity, text: String): View {
        val rv = main.recyclerView!!
        // first throws if no attached row has that text.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_lab).text.toString() == text }
    }

    /** A fast horizontal move over the row, as MyRecyclerView reads a swipe. */
    private fun swipe(main: MainActivity, text: String, right: Boolean) {
        Gestures.swipe(main.recyclerView!!, row(main, text), right)
        // 500 ms lets the swipe animation and its handling finish.
        idle(500)
    }

    /** The NewActivity MainActivity asked for (request 1), started from that intent. */
    private fun editor(main: MainActivity): Pair<Intent, NewActivity> {
        // Consumes the started activity, so each call sees the next one.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(NewActivity::class.java.name, started.intent.component!!.className)
        // MainActivity asks for the editor with request code 1.
        assertEquals(1, started.requestCode)
        return started.intent to Robolectric.buildActivity(NewActivity::class.java, started.intent).setup().get()
    }

    private fun type(editor: NewActivity, text: String) {
        val input = editor.findViewById<EditText>(R.id.input_text)
        input.setText(text)
        // IME_ACTION_DONE submits the text the way the keyboard's done key would.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    private fun returnResult(main: MainActivity, intent: Intent, editor: NewActivity) {
        // The editor must have finished itself after done.
        assertTrue(editor.isFinishing)
        val result = shadowOf(editor)
        // Hands the editor's result code and intent to MainActivity as if the editor had returned
        // them.
        shadowOf(main).receiveResult(intent, result.resultCode, result.resultIntent)
        idle()
    }

    /** A list that is also the one shown. */
    private fun zone(name: String): Zone = Kit.zone(name).also { Prefs.instance.displayZone = it.zoneName }

    /** Long press on row [from], move it down/up over the rows to [to], release. */
    private fun drag(main: MainActivity, from: Int, to: Int) {
        // Frames only as the clock moves: at the top edge ItemTouchHelper asks for a scroll every frame.
        ShadowChoreographer.setPaused(true)
        val rv = main.recyclerView!!
        // The holder at from must be on screen, or the !! fails.
        val row = rv.findViewHolderForAdapterPosition(from)!!.itemView
        val x = rv.width / 2f
        var y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        Thread.sleep(400) // the app times the press on the wall clock (SimpleItemTouchHelper: 350 ms)
        // 800 ms of looper time lets the long press take effect before moving.
        idle(800)
        // Each move is a quarter of a row height, downward when to is greater than from and upward
        // otherwise.
        val step = row.height / 4f * (if (to > from) 1 else -1)
        // Four moves per row plus one: from 0 to 2 gives 9 moves, 2.25 rows, which carries the row
        // past the target's midpoint.
        repeat(4 * Math.abs(to - from) + 1) {
            y += step
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            idle(20)
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // After release, 1000 ms lets the drop and the save finish.
        idle(1000)
        // Frames run again only after release, so the remaining drop animation can finish in the
        // final idle.
        ShadowChoreographer.setPaused(false)
        idle(20)
    }
}
