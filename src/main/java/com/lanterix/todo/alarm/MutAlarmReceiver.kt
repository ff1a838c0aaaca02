/*
 * Repeats a reminder: each receipt shows it through dateRemind with the repeat flag true and,
 * while code is below 3, schedules the next repeat 15 minutes later with code raised by one.
 */
package com.lanterix.todo.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanterix.todo.notification.MyAlarm

class MutAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            System.out.println("on mut alarm receiver receive")
            val id = intent.getStringExtra("id")
            val nid = intent.getIntExtra("nid", 0)
            val content = intent.getStringExtra("content")
            val code = intent.getIntExtra("code", 0)
            val title = intent.getStringExtra("title")
            // Starting from code 0, receipts carrying 0, 1 and 2 schedule another repeat, and the
            // one carrying 3 ends the chain; id and content must be present here.
            if (code < 3){
                MyAlarm.instance.mutAlarm(content!!, title?: "", id!!, nid, code+1, 15*60*1000 + System.currentTimeMillis())
            }
            if (id != null && content != null) {
                MyAlarm.instance.dateRemind(nid, id, content, title ?: "", true)
            }
        }
    }
}
