package com.lanterix.todo.notification

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.locale
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * Requests GPS updates once when created and removes them when destroyed. On every fix it
 * measures the distance to each stored position reminder and fires the reminder when a 200 m
 * boundary is crossed.
 */
class GPSService: Service() {
    /**
     * Asks for fine accuracy at low power, with no speed, bearing, altitude or cost demands; it is
     * built only when provider is first read.
     */
    private val criteria: Criteria by lazy {
        val criteria = Criteria()
        criteria.run {
            setAccuracy(Criteria.ACCURACY_FINE)
            isSpeedRequired = false
            isCostAllowed = false
            isBearingRequired = false
            isAltitudeRequired = false
            powerRequirement = Criteria.POWER_LOW
        }
        criteria
    }
    private val manager: LocationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    /**
     * Best enabled provider for criteria, or null when none matches; startUp registers
     * GPS_PROVIDER directly instead.
     */
    val provider: String? by lazy { manager.getBestProvider(criteria, true) }
    /**
     * One instance for the service's lifetime, so removeUpdates in onDestroy detaches the same
     * listener that startUp registered.
     */
    private val listener = LListener()
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        println("on create GPSService")
        startUp()
    }
    /**
     * The TimerTask runs on the Timer's own thread 3000 ms later. It enters the foreground with
     * notification id 1 at minimum priority on channel 10081, then stops this service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            println("on start command: false, ${it.getStringExtra("type")}")
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val channelId = "10081"
                    val builder = NotificationCompat.Builder(this@GPSService, channelId).setSmallIcon(R.mipmap.smallicon).setPriority(NotificationCompat.PRIORITY_MIN)
                    startForeground(1, builder.build())
                    println("stop service")
                    stopService(Intent(this@GPSService, GPSService::class.java))
                }
            }, 3000)
        }
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onDestroy() {
        // The next start (the 30 s GPS alarm) requests updates again in onCreate.
        manager.removeUpdates(listener)
        super.onDestroy()
    }
    private fun startUp() {
        when {
            // Updates are registered only when the GPS provider is enabled and fine-location
            // permission is granted; in the other two branches this instance gets no fixes.
            !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> println("请开启GPS导航")
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> {

            }
            else -> {
                println("成功开启GPS导航")
                // No minimum interval, but a fix is delivered only after moving at least 5 m.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5f, listener)
            }
        }
    }
    inner class LListener : LocationListener {
        override fun onLocationChanged(location: Location?) {
            println("onLocationChanged: ${location?.latitude} ${location?.longitude}")
            Prefs.instance.POSITION.positionIds.forEach { delaLocation(it, location) }
        }
        private fun delaLocation(entry: String, location: Location?) {
            // An entry holds four fields split by "~!~": the Remind JSON, the todo's content, its
            // id (the key under which the distance is stored), and the short id passed to
            // locationRemind. Any other field count is ignored.
            val ps = entry.split("~!~")
            if (ps.size == 4) {
                val r = Gson().fromJson(ps[0], Remind::class.java)
                val remindPosition = r.position!!
                val distance = DistanceUtil.getDistance(LatLng(location!!.latitude, location.longitude), LatLng(remindPosition.region.latitude, remindPosition.region.longitude))
                val content = ps[1]
                val id = ps[2]
                val shortId = ps[3]
                // With no stored distance, as on the first fix for this id, nothing fires and the
                // distance is only recorded, so a reminder needs two fixes.
                val oldDistance = Prefs.instance.oValues.locations[id]
                if (oldDistance != null) {
                    // Remind when the distance crosses the 200 m boundary in the watched direction
                    val off = abs(oldDistance) < 200 && abs(distance) > 200 && remindPosition.region.exit
                    // Example: a leave reminder going from 150 m to 230 m sets off, and an arrive
                    // reminder going from 230 m to 150 m sets on. A distance of exactly 200 m on
                    // either side fires neither.
                    val on = abs(oldDistance) > 200 && abs(distance) < 200 && !remindPosition.region.exit
                    if (off || on) {
                        // shortId must parse as an Int, or toInt throws before this entry's
                        // distance is stored.
                        MyAlarm.instance.locationRemind(shortId.toInt(), "${locale(if (remindPosition.region.exit) R.string.WhenLeave else R.string.WhenArrive)} ${remindPosition.region.identifier}", content)
                    }
                }
                // Stored after the check, whether or not a reminder fired, so the next fix
                // compares against this one.
                Prefs.instance.oValues.update(id, distance)
            }
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { println("onStatusChanged") }
        override fun onProviderEnabled(provider: String?) { println("onProviderEnabled") }
        override fun onProviderDisabled(provider: String?) { println("onProviderDisabled") }
    }
}
