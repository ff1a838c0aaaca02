/*
 * Checks the date-reminder notifications end to end, under Robolectric, with a fresh process for
 * each test. dueSoon saves records whose daily snoozing reminders fall due two seconds ahead, arms
 * them through MyAlarm.recreate, then waits in real time until they are due. fire triggers one
 * scheduled alarm through the shadow AlarmManager and lets the main looper run. alarmsFor picks
 * out the alarms whose saved intent has a given action and "id" extra. The tests cover firing,
 * snoozing, stopping, tapping, the daily planning reminder and re-arming after a reboot.
 */
package com.lanterix.todo.notification

import com.lanterix.todo.FreshProcess
import android.app.NotificationManager
import android.content.Intent
import android.Manifest
import com.lanterix.todo.R
import com.lanterix.todo.alarm.BootCompleteReceiver
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.preference.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.lanterix.todo.util.ttime
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** Date-reminder notifications, from the alarms the app sets. */
@RunWith(RobolectricTestRunner::class)
class DateNotificationTest {
    @get:Rule val process = FreshProcess()

    /**
     * The shadow is read again on each access, so every assertion sees the current set of
     * notifications.
     */
    private val nm get() = shadowOf(Kit.app.getSystemService(NotificationManager::class.java))
    private val day = 86_400_000L

    /** Daily snoozing reminders due in two seconds, armed as at app start (MyAlarm.recreate). */
    private fun dueSoon(vararg ids: String): Long {
        val due = Kit.secs(System.currentTimeMillis()) + 2
        val zone = Kit.zone("Home")
        for (id in ids) Kit.record(zone, "todo $id", Remind(Struct(true, true, due, Struct.Mode(3))), id)
        MyAlarm.instance.recreate()
        // Converts the stored seconds back to wall-clock milliseconds by adding ttime().
        val at = due * 1000 + ttime()
        // The test sleeps until the clock has passed the due time, so the reminder is due when the
        // alarm is fired.
        while (System.currentTimeMillis() <= at) Thread.sleep(50)
        return at
    }

    private fun fire(alarm: ScheduledAlarm) { Kit.alarms().fireAlarm(alarm); Kit.idle() }

    private fun alarmsFor(action: String, id: String) = Kit.alarms().scheduledAlarms.filter {
        val i = shadowOf(it.operation).savedIntent
        i.action == action && i.getStringExtra("id") == id
    }

    @Test
    fun reminderNotifiesSnoozesStopsAndRearms() {
        val id = "7301234012345"                       // short id "012345", notification 12345
        val at = dueSoon(id)
        fire(alarmsFor("intent_alarm", id).single())

        assertEquals("todo $id", nm.getNotification(12345).extras.getString("android.title"))
        // Once fired, the daily reminder's alarm is set exactly one day later.
        assertEquals(at + day, alarmsFor("intent_alarm", id).single().triggerAtTime)
        val stored = Prefs.instance.ALARM.alarmIds.single { it.contains(id) }
        // An ALARM entry is split on "~!~", and its first field is the remind string, whose date
        // must also have moved on by one day.
        assertEquals(at + day, Remind.parse(stored.split("~!~")[0]).date!!.date * 1000 + ttime())
        val snooze = alarmsFor("mut_intent_alarm", id).single()
        // The snooze must fall about 15 minutes from now, with 5 seconds allowed either way.
        assertTrue(Math.abs(snooze.triggerAtTime - System.currentTimeMillis() - 15 * 60_000) < 5_000)

        fire(snooze)
        // After the snooze fires, the notification carries one action, the stop.
        val stop = nm.getNotification(12345).actions.single()
        assertEquals(1, alarmsFor("mut_intent_alarm", id).size)   // the chain goes on
        stop.actionIntent.send(); Kit.idle()
        assertNull(nm.getNotification(12345))
        // Sending stop removes the notification and cancels every snooze alarm for this id.
        assertTrue(alarmsFor("mut_intent_alarm", id).all { shadowOf(it.operation).isCanceled })
    }

    @Test
    fun stopAndTapActOnTheirOwnReminder() {
        val (a, b) = listOf("7301234111111", "7301234222222")
        dueSoon(a, b)
        for (id in listOf(a, b)) fire(alarmsFor("intent_alarm", id).first())
        // Each main alarm and then each snooze is fired, so both notifications show a stop action.
        for (id in listOf(a, b)) fire(alarmsFor("mut_intent_alarm", id).single())

        // Tapping the notification opens MainActivity and passes the record id in the "id" extra.
        val tap = shadowOf(nm.getNotification(111111).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(a, tap.getStringExtra("id"))
        nm.getNotification(111111).actions.single().actionIntent.send(); Kit.idle()
        assertNull(nm.getNotification(111111))
        assertNotNull(nm.getNotification(222222))
        // Stopping a must leave b's notification and its snooze alarm untouched.
        assertFalse(alarmsFor("mut_intent_alarm", b).single().let { shadowOf(it.operation).isCanceled })
        // b's chain runs out: the snooze carrying code 3 sets no more.
        repeat(3) { fire(alarmsFor("mut_intent_alarm", b).single()) }
        assertEquals(emptyList<ScheduledAlarm>(), alarmsFor("mut_intent_alarm", b))
    }

    /** The daily planning reminder rings, and is set for the same time the next day. */
    @Test
    fun dailyPlanningReminderRingsEveryDay() {
        val at = System.currentTimeMillis() + 1000
        Prefs.instance.daily = at                                  // as the settings screen stores it
        MyAlarm.instance.daily(at)
        while (System.currentTimeMillis() <= at) Thread.sleep(50)
        fire(Kit.alarmFor("intent_alarm")!!)
        // The planning reminder is posted under notification id 19940101 and titled with the
        // TimeToSchedule string.
        assertEquals(Kit.app.getString(R.string.TimeToSchedule), nm.getNotification(19940101).extras.getString("android.title"))
        assertEquals(at + day, Kit.alarmFor("intent_alarm")!!.triggerAtTime)
    }

    @Test
    fun remindersAreSetAgainAfterBoot() {
        val due = Kit.secs(System.currentTimeMillis()) + 3600
        val record = Kit.record(Kit.zone("Home"), "after boot", Remind(Struct(false, true, due, Struct.Mode(2))))
        // rstr() gives the stored form of the reminder; it sits in ALARM, but no alarm is
        // scheduled for it.
        Prefs.instance.ALARM.add(record.rstr())                   // stored, but the reboot dropped the alarm
        val rung = Kit.record(Kit.zone("Home"), "rung", Remind(Struct(false, true, due - 7200, Struct.Mode(4))))
        // This entry is built by hand in the same "~!~" form: remind, content, id, last six digits
        // of the id, zone. Its date is two hours before due, so it is one hour in the past.
        Prefs.instance.ALARM.add(rung.x_remind + "~!~rung~!~" + rung.id + "~!~" + rung.id.takeLast(6) + "~!~Home")
        Kit.record(Kit.zone("Office"), "place", Remind(Position(Position.Region(false, 31.0, 121.0, "Office", 200.0), true)))
        // The fine location permission is granted, so after the boot the location reminder is
        // expected to start GPSService.
        shadowOf(Kit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The planning time is an hour in the past, so after the boot it is expected again at
        // daily + one day.
        val daily = System.currentTimeMillis() - 3_600_000                // the planning time, as stored yesterday
        Prefs.instance.daily = daily
        Kit.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(Kit.app, BootCompleteReceiver::class.java))
        Kit.idle()

        assertEquals(due * 1000 + ttime(), alarmsFor("intent_alarm", record.id).single().triggerAtTime)
        assertEquals(emptyList<ScheduledAlarm>(), alarmsFor("intent_alarm", rung.id)) // one-off that has rung
        assertNotNull(Kit.alarmFor("gps_alarm"))
        // Only the planning alarm's intent carries a "body" extra.
        assertEquals(daily + day, Kit.alarms().scheduledAlarms.single { shadowOf(it.operation).savedIntent.hasExtra("body") }.triggerAtTime)
        assertEquals(GPSService::class.java.name, shadowOf(Kit.app).nextStartedService.component!!.className)
    }
}
