package com.lanterix.todo.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.notification.Struct
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.ttime
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            val id = intent?.getStringExtra("id")
            val nid = intent?.getIntExtra("nid", 0)
            val content = intent?.getStringExtra("content")
            val title = intent?.getStringExtra("title")
            // Entries have the form "<remind json>~!~<content>~!~<id>~!~<short id>~!~<list name>"
            // (Record.rstr); the short id is nid with its leading zeros, so id and short id find it.
            val entry = Prefs.instance.ALARM.alarmIds.find{ it.contains("$id~!~%06d".format(nid))}
            entry?.let {
                val remind = Gson().fromJson(it.split("~!~")[0], Remind::class.java)
                remind.date?.let { d->
                    if (d.mut){
                        // Repeat 15 minutes on (15*60*1000 = 900000 ms), starting the repeat chain
                        // at code 0.
                        MyAlarm.instance.mutAlarm(content!!, title?: "", id!!, nid!!, 0, System.currentTimeMillis() + 15*60*1000)
                    }
                    val mode = d.mode
                    val sdf = SimpleDateFormat("yyyyMMdd HH:mm", Locale.getDefault())
                    // d.date is stored in seconds less ttime(); here it becomes milliseconds plus
                    // ttime(), and the store below reverses it.
                    val next = mode.next(d.date * 1000 + ttime(), Date().time)
                    if (next > System.currentTimeMillis()) {
                        System.out.println("the next: ${sdf.format(next)}" )
                        d.date = (next - ttime()) / 1000
                        val ids = Prefs.instance.ALARM.alarmIds
                        val updated = remind.toByte() + "~!~" + it.substringAfter("~!~")
                        // Replaced at the same index so the list keeps one entry per id/nid, and
                        // stored back (the list is a copy).
                        ids[ids.indexOf(it)] = updated
                        Prefs.instance.ALARM.alarmIds = ids
                        MyAlarm.instance.setAlarm(updated)
                    }
                }
            }
            // Runs whether or not a stored entry matched; intents without id, nid or content fall
            // back to "body" with a fixed nid and empty id.
            if (id != null && nid != null && content != null) {
                MyAlarm.instance.dateRemind(nid, id, content, title ?: "")
            } else {
                try {
                    val body = intent?.getStringExtra("body")
                    body?.let {
                        MyAlarm.instance.dateRemind(19940101, "", body, "")
                        // The daily planning reminder is set again for the next day.
                        if (Prefs.instance.daily != 0L) MyAlarm.instance.daily(Prefs.instance.daily)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
