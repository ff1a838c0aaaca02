/*
 * Schedules reminder alarms with AlarmManager and posts their notifications, through one
 * process-wide instance built on the application context. Building the instance makes sure two
 * notification channels exist: the sound channel whose id is stored in Prefs, and a fixed silent
 * one. Scheduled reminders live in Prefs as "~!~"-separated entry strings. recreate rebuilds those
 * lists from the Record table, trims stored locations to the codes still in use and re-arms each
 * date alarm. cancelAlarm removes one entry and its pending broadcasts. The broadcasts go to the
 * alarm receivers, and dateRemind and locationRemind post the notifications on the channel whose
 * id is stored in Prefs.
 */
package com.lanterix.todo.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.alarm.AlarmReceiver
import com.lanterix.todo.alarm.GPSBroadcastReceiver
import com.lanterix.todo.alarm.MutAlarmReceiver
import com.lanterix.todo.alarm.NotificationBroadcastReceiver
import com.lanterix.todo.database.Record
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.snowflake.Snowflake
import com.lanterix.todo.util.locale
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.gson.Gson
import java.util.Calendar
import kotlin.LazyThreadSafetyMode

/**
 * The context is used to reach system services, build intents and read the package name for sound
 * URIs.
 */
class MyAlarm constructor(private var context: Context) {

    private val am: AlarmManager by lazy {
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    private val nm: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Silent channel with low importance, no sound and no vibration. newSound skips its id "10081"
     * when it deletes channels, so this channel stays through sound changes.
     */
    private val channel2: NotificationChannel by lazy {
        NotificationChannel("10081", "Required", NotificationManager.IMPORTANCE_LOW).apply {
            description = "this channel"
            setSound(null, null)
            enableVibration(false)
        }
    }

    /**
     * The sound channel is created only when no channel has the id stored in Prefs, so an existing
     * channel keeps the settings it was made with.
     */
    init {
        val channels = nm.notificationChannels
        val channel = channels.find { it.id == Prefs.instance.channelID }
        if (channel == null) {
            println("create channels......")
            val uri = Uri.parse(
                    "android.resource://" + context.packageName +
                            "/" + Prefs.instance.soundID
            )
            nm.createNotificationChannel(createChannel(Prefs.instance.channelID, uri))
        }

        if (!channels.contains(channel2)) {
            nm.createNotificationChannel(channel2)
        }
    }

    companion object {
        /**
         * SYNCHRONIZED makes concurrent first callers share one instance. APP.instance must
         * already be set, or the !! throws.
         */
        val instance: MyAlarm by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MyAlarm(APP.instance!!) }
    }

    /**
     * Both reminder lists are rebuilt from scratch, so entries without a record disappear. A
     * record's x_remind decides its list, and a position is checked before a date. A record with
     * neither, or with an empty rstr(), goes in no list.
     */
    fun recreate() {
        Prefs.instance.ALARM.alarmIds = ArrayList()
        Prefs.instance.POSITION.positionIds = ArrayList()
        //reset alarms
        val records = SQLite.select().from(Record::class).queryList(FlowManager.getDatabaseForTable(Record::class.java))
        records.forEach {

            val remind = Gson().fromJson(it.x_remind, Remind::class.java)

            if (remind.position != null)
                it.rstr().apply {
                    if (this != "") Prefs.instance.POSITION.add(this)
                }
            else if (remind.date != null)
                it.rstr().apply {
                    if (this != "") Prefs.instance.ALARM.add(this)
                }
        }

        //keep only the stored locations of position reminders, keyed by their code
        val locations: MutableMap<String, Double> = mutableMapOf()
        Prefs.instance.POSITION.positionIds.forEach {

            // The third field of a position entry is its location code; "a~!~b~!~c7" gives the key
            // "c7". Each entry needs at least three fields.
            val code = it.split("~!~")[2]
            val distance = Prefs.instance.oValues.locations[code]

            if (distance != null)
                locations[code] = distance

        }
        // The new map holds only codes that still have a position reminder and a stored value.
        Prefs.instance.oValues.locations = locations

        //reset alarm
        Prefs.instance.ALARM.alarmIds.forEach {
            // Each date entry is scheduled again at the next time computed from its remind date.
            instance.setAlarm(it)
        }
    }

    /**
     * A channel's sound can't be changed once it is created, so every channel except the silent
     * one is deleted. A channel with a new Snowflake id takes their place, and later notifications
     * pick up that id from Prefs.
     */
    fun newSound() {
        val uri = Uri.parse(
                "android.resource://" + context.packageName +
                        "/" + Prefs.instance.soundID
        )

        val channels = nm.notificationChannels

        channels.forEach {
            if (it.id != "10081")
                nm.deleteNotificationChannel(it.id)
        }

        Prefs.instance.channelID = Snowflake.nextID().toString()
        nm.createNotificationChannel(createChannel(Prefs.instance.channelID, uri))
    }

    /**
     * The five fields are the remind JSON, body, id, notification number and title. Entries with
     * any other field count are ignored. A null remind.date throws at the !!.
     */
    fun setAlarm(entry: String) {
        val args = entry.split("~!~")
        if (args.size == 5) {
            val remind = Gson().fromJson(args[0], Remind::class.java)
            setAlarm(args[2], args[3].toInt(), args[4], args[1], remind.date!!.next())
        }
    }

    /**
     * Pending intents match on request code, action and component, not on extras, so num is what
     * lets this alarm be found again.
     */
    private fun setAlarm(id: String, num: Int, title: String, body: String, time: Long) {
        val intent = Intent(context, AlarmReceiver::class.java).setAction("intent_alarm")
        intent.putExtra("id", id)
        intent.putExtra("nid", num)
        intent.putExtra("content", body)
        intent.putExtra("title", title)
        val pendingIntent = PendingIntent.getBroadcast(context, num, intent, 0)
        am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }

    /**
     * Schedules a follow-up broadcast to MutAlarmReceiver that carries code along with the fields
     * of a normal alarm.
     */
    fun mutAlarm(content: String, title: String, id: String, num: Int, code: Int, time: Long) {
        val intent = Intent(context, MutAlarmReceiver::class.java).setAction("mut_intent_alarm")
        intent.putExtra("code", code)
        intent.putExtra("id", id)
        intent.putExtra("nid", num)
        intent.putExtra("content", content)
        intent.putExtra("title", title)
        // The offset must stay equal to the one in cancelMut. For example, num 123456 gives
        // request code 113456.
        // FLAG_UPDATE_CURRENT, so each snooze carries its own code.
        val pendingIntent = PendingIntent.getBroadcast(context, num - 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }

    /**
     * Builds the same action and request-code offset as mutAlarm so the lookup finds the scheduled
     * broadcast; extras play no part in the match.
     */
    fun cancelMut(id: Int) {
        val intent = Intent(context, MutAlarmReceiver::class.java).setAction("mut_intent_alarm")
        val pendingIntent = PendingIntent.getBroadcast(context, id - 10000, intent, 0)
        try {
            pendingIntent.cancel()
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    /**
     * One-shot GPS check 30000 ms (30 s) from now. The fixed request code 10086 makes a repeat
     * call replace the pending check.
     */
    fun pAlarm() {
        val intent = Intent(context, GPSBroadcastReceiver::class.java).setAction("gps_alarm")
        val pendingIntent = PendingIntent.getBroadcast(context, 10086, intent, 0)

        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pendingIntent)
    }

    fun daily(time: Long) {
        val intent = Intent(context, AlarmReceiver::class.java).setAction("intent_alarm")
        intent.putExtra("body", locale(R.string.TimeToSchedule))
        // The fixed request code 199401 is shared with cancelDaily, so only one daily alarm exists
        // at a time.
        val pendingIntent = PendingIntent.getBroadcast(context, 199401, intent, 0)
        // The next time at that time of day: a time gone by (rung, or passed while off) moves on
        // by whole days.
        val c = Calendar.getInstance().apply { timeInMillis = time }
        // For time 08:00 yesterday and now 09:00 today, one added day gives 08:00 today, which has
        // passed, and a second gives 08:00 tomorrow.
        while (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1)
        am.setExact(AlarmManager.RTC_WAKEUP, c.timeInMillis, pendingIntent)
    }

    fun cancelDaily() {
        val intent = Intent(context, AlarmReceiver::class.java).setAction("intent_alarm")
        val pendingIntent = PendingIntent.getBroadcast(context, 199401, intent, 0)
        try {
            pendingIntent.cancel()
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    /**
     * Matching is by substring, so the first entry that contains id anywhere is taken, and a date
     * entry is checked before a position one.
     */
    fun cancelAlarm(id: String) {

        val alarms = Prefs.instance.ALARM.alarmIds
        val pos = Prefs.instance.POSITION.positionIds

        val alarm = alarms.find { it.contains(id) }
        val apos = pos.find { it.contains(id) }


        if (alarm != null) {
            // The request code is the last six characters of id read as an integer: an id ending
            // "123456" gives 123456, and cancelMut then uses 113456. An id shorter than six
            // characters makes substring throw.
            val shortId = id.substring(id.length - 6, id.length)
            val intent = Intent(context, AlarmReceiver::class.java).setAction("intent_alarm")
            val pendingIntent = PendingIntent.getBroadcast(context, shortId.toInt(), intent, 0)
            try {
                pendingIntent.cancel()
                cancelMut(shortId.toInt())
            } catch (x: Exception) {
                x.printStackTrace()
            }
            // The list is assigned back to the Prefs property after the removal.
            alarms.remove(alarm)
            Prefs.instance.ALARM.alarmIds = alarms
        } else if (apos != null) {
            pos.remove(apos)
            Prefs.instance.POSITION.positionIds = pos
        }

    }


    /**
     * Stop button that broadcasts the notification id. With request code id and
     * FLAG_UPDATE_CURRENT, each notification gets its own pending intent carrying current extras.
     */
    private fun action(id: Int): NotificationCompat.Action {
        //set action button
        val remove = Intent(context, NotificationBroadcastReceiver::class.java)
        remove.action = "notification_clicked"
        remove.putExtra("id", id)
        val rem = PendingIntent.getBroadcast(context, id, remove, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Action.Builder(R.mipmap.icon_trash, locale(R.string.Stop), rem).build()
    }

    private fun contentIntent(id: String): PendingIntent {
        val launch = Intent(context, MainActivity::class.java)
        launch.action = "click_reminder"
        launch.putExtra("id", id)
        // id.hashCode() as the request code keeps different reminders' tap intents apart. Two ids
        // with equal hash codes share one intent, and the later extras win.
        return PendingIntent.getActivity(context, id.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Posting under id replaces any notification already shown with that id. The Stop action is
     * added only when mut is true. A tap opens MainActivity with rid.
     */
    fun dateRemind(id: Int, rid: String, title: String, des: String,
                   mut: Boolean = false) {
        NotificationCompat.Builder(context, Prefs.instance.channelID).apply {
            setSmallIcon(R.mipmap.smallicon)
            setContentTitle(title)
            setContentText(des)
            setStyle(NotificationCompat.BigTextStyle().bigText(des))
            if (mut) addAction(action(id))
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setContentIntent(contentIntent(rid))
        }.apply {
            nm.notify(id, build())
        }
    }

    /**
     * Has no tap intent and no action. The expanded style shows title while the collapsed text
     * shows des.
     */
    fun locationRemind(id: Int, des: String, title: String) {
        val builder = NotificationCompat.Builder(context, Prefs.instance.channelID)
                .setSmallIcon(R.mipmap.smallicon)
                .setContentTitle(title)
                .setShowWhen(false)
                .setContentText(des)
                .setStyle(NotificationCompat.BigTextStyle().bigText(title))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        nm.notify(id, builder.build())
    }

    /**
     * High importance with vibration. The pattern alternates wait and buzz in milliseconds: wait
     * 0, buzz 1000, pause 500, buzz 1000. A null uri leaves the sound unset.
     */
    private fun createChannel(id: String, uri: Uri?): NotificationChannel {
        return NotificationChannel(id, "Todo", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "mini channel"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            uri?.run {
                setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
            }
        }
    }
}
