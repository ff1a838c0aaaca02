package com.lanterix.todo.alarm

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.lanterix.todo.notification.GPSService
import com.lanterix.todo.notification.MyAlarm
import com.lanterix.todo.preference.Prefs

class BootCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        System.out.println("on reveive bootcasr receiver")
        // The reminders are rebuilt from the records, so only those still to come are set.
        MyAlarm.instance.recreate()
        if (Prefs.instance.daily != 0L) MyAlarm.instance.daily(Prefs.instance.daily)
        // Location reminders are polled again when the permission is held.
        if (Prefs.instance.POSITION.positionIds.isNotEmpty() &&
            context?.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            MyAlarm.instance.pAlarm()
        }
        val service = Intent(context, GPSService::class.java)
        service.putExtra("type", "foreground")
        // With a null context no service is started.
        context?.startForegroundService(service)
    }
}
