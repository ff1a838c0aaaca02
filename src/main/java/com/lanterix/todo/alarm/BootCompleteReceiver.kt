package com.lanterix.todo.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanterix.todo.notification.GPSService
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.preference.Prefs

class BootCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        System.out.println("on reveive bootcasr receiver")
        // Every stored entry goes back through setAlarm so each is scheduled again.
        for (s in Prefs.instance!!.ALARM.alarmIds) {
            MyAlarm.instance!!.setAlarm(s)
        }
        val service = Intent(context, GPSService::class.java)
        service.putExtra("type", "foreground")
        // With a null context no service is started.
        context?.startForegroundService(service)
    }
}
