package com.lanterix.todo.alarm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanterix.todo.notification.MyAlarm

/**
 * The "Stop" action of a repeating reminder (MyAlarm.action): the Int extra "id" is the
 * notification id, which is also the record's nid that the 15-minute snooze chain is keyed on.
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "notification_clicked") return
        val id = intent.getIntExtra("id", 0)
        // Cancels the pending MutAlarmReceiver alarm, so no further repeat is shown.
        MyAlarm.instance.cancelMut(id)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(id)
    }
}
