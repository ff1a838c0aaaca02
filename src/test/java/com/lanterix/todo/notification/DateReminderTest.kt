package com.lanterix.todo.notification

import com.lanterix.todo.FreshProcess
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.contrarywind.view.WheelView
import com.lanterix.todo.R
import com.lanterix.todo.create.CustomeNView
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.database.Record
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.ttime
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/** A todo with a date reminder and repeat, from NewActivity's calendar button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DateReminderTest {
    @get:Rule val process = FreshProcess()
    @After fun unpay() { BillingClient.paidForTests = false }

    private fun openPicker(text: String): NewActivity {
        val a = Kit.newTodo(Kit.zone("Home"), text)
        a.findViewById<View>(R.id.a_b_2).performClick()
        Kit.keyboardHidden(a)
        return a
    }

    /**
     * Repeat options are picked by their adapter position; 1 is Daily and 4 is Custom.
     */
    private fun repeatItem(a: NewActivity, i: Int) =
        a.datePicker!!.findViewById<RecyclerView>(R.id.reminder_center_recycler).findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * single() throws unless exactly one saved record has this content.
     */
    private fun saved(text: String): Record = SQLite.select().from(Record::class).queryList(FlowManager.getDatabaseForTable(Record::class.java)).single { it.content == text }

    /** Drags [wheel] up by one item (one line: text size x 2) and lets it settle. */
    private fun wheelUp(wheel: WheelView) {
        // For example, a text size of 16 at scaledDensity 2 gives a step of 64 px, which is one
        // line.
        val step = wheel.textSize * 2 * wheel.resources.displayMetrics.scaledDensity
        val x = wheel.width / 2f; val y = wheel.height / 2f
        // The drag goes down, moves up by one step at 500 ms, and lifts at 1000 ms; the 2 s idle
        // lets the wheel settle on the next item.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, x, y - step, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y - step, 0))
        Kit.idle(2000)
    }

    @Test
    fun dailyReminderWithSnoozeIsSavedAndArmed() {
        val a = openPicker("water the plants")
        val expected = Calendar.getInstance().apply { add(Calendar.YEAR, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        wheelUp(a.datePicker!!.findViewById(R.id.year))
        repeatItem(a, 1).performClick()                                   // Daily
        a.datePicker!!.findViewById<View>(R.id.rc_r_2).performClick()    // Auto snooze on
        a.datePicker!!.findViewById<View>(R.id.choose_b2).performClick()

        val record = saved("water the plants")
        val date = Remind.parse(record.x_remind).date!!
        // Mode 3 is the Daily repeat picked above.
        assertEquals(3, date.mode.system)
        assertTrue(date.mut && date.remind)
        val at = date.date * 1000 + ttime()
        assertTrue("date ${java.util.Date(at)}", Math.abs(at - expected.timeInMillis) <= 60_000)
        // Exactly one ALARM entry is stored, and it holds the record id between separators.
        assertTrue(Prefs.instance.ALARM.alarmIds.single().contains("~!~${record.id}~!~"))
        val alarm = Kit.alarmFor("intent_alarm")!!
        assertEquals(at, alarm.triggerAtTime)
        assertEquals(record.id, shadowOf(alarm.operation).savedIntent.getStringExtra("id"))
    }

    @Test
    fun customRepeatOnTheLastFridayIsBehindThePurchase() {
        Kit.purchaseCheck(paid = false)
        var a = openPicker("pay the rent")
        repeatItem(a, 4).performClick()                                   // Custom, unpaid
        // Without the purchase, Custom opens PaymentActivity and the custom editor is not shown.
        assertEquals(PaymentActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        assertNull(a.findViewById<View>(R.id.barview))

        Kit.purchaseCheck(paid = true)
        a = openPicker("pay the rent")
        repeatItem(a, 4).performClick()
        val custom = a.findViewById<ViewGroup>(R.id.new_view).children.filterIsInstance<CustomeNView>().single()
        // The short idle lets the spinner's selection take effect before the next pick.
        fun pick(id: Int, pos: Int) { custom.findViewById<Spinner>(id).setSelection(pos); Kit.idle(100) }
        pick(R.id.s2, 2)   // every month
        pick(R.id.s3, 1)   // on a weekday
        pick(R.id.s4, 5)   // the last
        pick(R.id.s5, 5)   // Friday
        custom.findViewById<View>(R.id.bv_setting).performClick()
        Kit.idle(1000)
        a.datePicker!!.findViewById<View>(R.id.choose_b2).performClick()

        val record = saved("pay the rent")
        val at = Calendar.getInstance().apply { timeInMillis = Remind.parse(record.x_remind).date!!.date * 1000 + ttime() }
        assertEquals(Calendar.FRIDAY, at[Calendar.DAY_OF_WEEK])
        assertTrue(at.timeInMillis > System.currentTimeMillis())
        val lastFriday = (at.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 7) }
        // One week later falls in another month, so the saved Friday is the last Friday of its
        // month.
        assertTrue("${at.time} is not the last Friday", lastFriday[Calendar.MONTH] != at[Calendar.MONTH])
        // The times are compared in whole seconds.
        assertEquals(at.timeInMillis / 1000, Kit.alarmFor("intent_alarm")!!.triggerAtTime / 1000)
    }
}
