package com.lanterix.todo.focus

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.R
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MySwitch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Date

/** The timers read the clock that the test moves; everything else is as in the app. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lanterix.todo.focus.Tomato", "com.lanterix.todo.focus.Timing", "com.lanterix.todo.focus.CountDown"])
class FocusRulesTest {
    @get:Rule val process = FreshProcess()

    private lateinit var focus: FocusActivity

    private fun open() {
        val app = RuntimeEnvironment.getApplication()
        music()
        val record = Record().apply { content = "focus" }.also { it.save() }
        focus = Robolectric.buildActivity(FocusActivity::class.java, Intent(app, FocusActivity::class.java).putExtra("rid", record.id)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowChoreographer.setPaused(true) // frames come only as the clock moves
    }

    /** Time passes; the next animation frame reads the timer. */
    private fun pass(minutes: Double) {
        ShadowSystemClock.advanceBy(Duration.ofMillis((minutes * 60_000).toLong()))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click() = focus.findViewById<Button>(R.id.startButton).performClick()

    /** Button label, enabled, and the clock shown. */
    private fun state(): Triple<String, Boolean, String> {
        val b = focus.findViewById<Button>(R.id.startButton)
        return Triple(b.text.toString(), b.isEnabled, focus.findViewById<TextView>(R.id.focus_time).text.toString())
    }

    private fun label(id: Int) = focus.getString(id)

    private fun focused() = History_Root.target(Date()).duration

    /** Pomodoro: work, rest, work, long rest (after every 2nd work phase), skip; then auto and strict. */
    @Test
    fun pomodoroMovesThroughItsPhasesAsTheSettingsSay() {
        Prefs.instance.long_fre = 2
        open()
        click()
        assertEquals(Triple(label(R.string.Pause), true, "25:00"), state())
        pass(25.0)
        assertEquals(Triple(label(R.string.StartRest), true, "05:00"), state())
        click()
        assertEquals(label(R.string.SkipRest), state().first)
        pass(5.0)
        assertEquals(Triple(label(R.string.StartWork), true, "25:00"), state())
        click()
        pass(12.5)
        assertEquals("12:30", state().third)
        click() // pause
        pass(30.0)
        assertEquals(Triple(label(R.string.Continue), true, "12:30"), state())
        click()
        pass(12.5)
        assertEquals(Triple(label(R.string.StartRest), true, "10:00"), state()) // the long rest
        click()
        click() // skip it
        assertEquals(Triple(label(R.string.StartWork), true, "25:00"), state())

        Prefs.instance.auto_mode = true
        Prefs.instance.strict_mode = true
        click()
        assertEquals(Triple(label(R.string.Pause), false, "25:00"), state())
        pass(25.0)
        assertEquals(Triple(label(R.string.SkipRest), true, "05:00"), state()) // rest starts by itself
        pass(5.0)
        assertEquals(Triple(label(R.string.Pause), false, "25:00"), state()) // and so does work
        focus.findViewById<Button>(R.id.completeButton).performClick()
        assertEquals(3 * 25 * 60.0, focused(), 1.0) // rests and the pause are not focus time
    }

    /** Long rest turned off in the settings opened from the focus screen's bar applies to that screen's pomodoro. */
    @Test
    fun longRestTurnedOffFromTheFocusScreenApplies() {
        Prefs.instance.long_fre = 2
        open()
        focus.findViewById<BarView>(R.id.focus_a_top).settingB.performClick()
        val settings = Robolectric.buildActivity(FocusSettingActivity::class.java, shadowOf(focus).nextStartedActivity).setup().get()
        val t = SystemClock.uptimeMillis()
        settings.findViewById<FocusSettingItem>(R.id.fsi3).findViewById<MySwitch>(R.id.open)
            .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
        settings.findViewById<BarView>(R.id.barview).exitB.performClick()

        click()
        pass(25.0)
        click()
        pass(5.0)
        click()
        pass(25.0)
        assertEquals(Triple(label(R.string.StartRest), true, "05:00"), state()) // a short rest, not the long one
    }

    /** The stopwatch counts up and stops while paused; the countdown runs out once and keeps its pauses. */
    @Test
    fun stopwatchAndCountdownCountOnlyRunningTime() {
        open()
        focus.findViewById<ImageButton>(R.id.toma_s_2).performClick()
        assertEquals("00:00", state().third)
        click()
        pass(1.5)
        click() // pause
        pass(10.0)
        assertEquals(Triple(label(R.string.Continue), true, "01:30"), state())
        click()
        pass(0.5)
        assertEquals("02:00", state().third)
        focus.findViewById<Button>(R.id.completeButton).performClick()
        assertEquals(120.0, focused(), 0.5)

        open()
        focus.findViewById<ImageButton>(R.id.toma_s_3).performClick()
        click()
        pass(10.0)
        click() // pause
        pass(5.0)
        assertEquals("15:00", state().third)
        click()
        pass(15.0)
        assertEquals(Triple(label(R.string.Start), true, "25:00"), state()) // ran out, ready again
        focus.findViewById<Button>(R.id.completeButton).performClick()
        assertEquals(120.0 + 25 * 60, focused(), 1.0)
    }

    /** Strict countdown: the button is locked while it runs and free again once it has run out. */
    @Test
    fun strictCountdownCanStartAgainWhenItRunsOut() {
        Prefs.instance.strict_mode = true
        open()
        focus.findViewById<ImageButton>(R.id.toma_s_3).performClick()
        click()
        assertEquals(Triple(label(R.string.Pause), false, "25:00"), state())
        pass(25.0)
        assertEquals(Triple(label(R.string.Start), true, "25:00"), state())
    }
}
