/*
 * Reschedules the location-poll alarm through MyAlarm.pAlarm on each broadcast, then starts
 * GPSService with a "type" extra: "normal" through startService when this package's process is
 * foreground, and "foreground" through startForegroundService otherwise.
 */
package com.lanterix.todo.alarm

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanterix.todo.notification.GPSService
import com.lanterix.todo.notification.MyAlarm

class GPSBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        MyAlarm.instance.pAlarm()
        val service = Intent(context, GPSService::class.java)
        // Android restricts plain startService calls from the background, hence the split.
        if (isAppOnForeground(context!!)) {
            service.putExtra("type", "normal")
            context.startService(service)
        }else {
            service.putExtra("type", "foreground")
            context.startForegroundService(service)
        }
    }

    fun isAppOnForeground(context: Context): Boolean {
        val activityManager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = context.applicationContext.packageName
        // A null process list counts as background; a match needs both this package name and
        // IMPORTANCE_FOREGROUND.
        val appProcesses = activityManager.runningAppProcesses ?: return false
        appProcesses.forEach { appProcess ->
            if (appProcess.processName == packageName && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

}
