package com.lanterix.todo.notification

import android.app.AlarmManager
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.util.ttime
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Shared steps of the reminder tests. */
internal object Kit {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** A list row like the one MainActivity makes; returns its zoneName (display name [name]). */
    fun zone(name: String): String = Zone().apply { zoneName = "$name~!~${System.nanoTime()}" }.also { it.save() }.zoneName

    /** NewActivity as MainActivity opens it for the list [zoneName], with [text] typed. */
    fun newTodo(zoneName: String, text: String): NewActivity {
        val a = Robolectric.buildActivity(NewActivity::class.java, Intent().putExtra("zoneid", zoneName)).setup().get()
        idle(300)
        a.editText!!.setText(text)
        return a
    }

    /** Robolectric has no soft keyboard whose hiding resizes the window: this plays NewActivity's keyBoardHide. */
    fun keyboardHidden(a: NewActivity) {
        when (a.showtype) {
            NewActivity.SHOWTYPE.CALENDAR -> a.showPicker()
            NewActivity.SHOWTYPE.LOCATION -> a.showMap()
            else -> {}
        }
        idle(500)
    }

    /** The app's own purchase check (PaymentActivity start) with the billing stand-in paid or not. */
    fun purchaseCheck(paid: Boolean) {
        BillingClient.paidForTests = paid
        Robolectric.buildActivity(PaymentActivity::class.java).setup().get().finish()
        idle(100)
    }

    fun alarms(): ShadowAlarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

    fun alarmFor(action: String): ShadowAlarmManager.ScheduledAlarm? =
        alarms().scheduledAlarms.lastOrNull { shadowOf(it.operation).savedIntent.action == action }

    /** A stored todo in [zoneName] with [remind]; [id] keeps a chosen record id. */
    fun record(zoneName: String, text: String, remind: Remind, id: String? = null): Record =
        Record().apply { id?.let { this.id = it }; content = text; pid = zoneName; x_remind = remind.toByte() }.also { it.save() }

    /** Seconds since ttime(), the unit of Struct.date. */
    fun secs(millis: Long) = (millis - ttime()) / 1000
}
