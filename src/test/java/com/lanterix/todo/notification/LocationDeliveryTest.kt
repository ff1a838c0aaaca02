package com.lanterix.todo.notification

import com.lanterix.todo.FreshProcess
import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import com.lanterix.todo.preference.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Location reminders delivered by GPSBroadcastReceiver -> GPSService from location updates. */
@RunWith(RobolectricTestRunner::class)
class LocationDeliveryTest {
    private val lat = 39.9
    private val lng = 116.4
    private val lm get() = Kit.app.getSystemService(LocationManager::class.java)
    private val nm get() = shadowOf(Kit.app.getSystemService(NotificationManager::class.java))

    @get:Rule val process = FreshProcess()

    @Before fun start() {
        shadowOf(Kit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A stored place reminder 200 m around (lat, lng), listed as NewActivity lists it; returns its notification id. */
    private fun place(text: String, leave: Boolean, id: String): Int {
        val r = Kit.record(Kit.zone("Home"), text, Remind(Position(Position.Region(leave, lat, lng, "Office", 200.0), true)), id)
        Prefs.instance.POSITION.add(r.rstr())
        return id.takeLast(6).toInt()
    }

    /** The device is [metres] north of the place. */
    private fun at(metres: Double) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat + metres / 111_195.0; longitude = lng; time = System.currentTimeMillis() })
        Kit.idle()
    }

    /** The 30 s GPS alarm fires: GPSBroadcastReceiver re-arms it and asks for GPSService, which the system starts. */
    private fun gpsAlarmFires(): ServiceController<GPSService> {
        Kit.alarms().fireAlarm(Kit.alarmFor("gps_alarm")!!)
        Kit.idle()
        assertNotNull(Kit.alarmFor("gps_alarm"))
        return Robolectric.buildService(GPSService::class.java, shadowOf(Kit.app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun arrivingNotifiesEvenAcrossAnAppStart() {
        val nid = place("buy stamps", leave = false, id = "7301234554321")
        MyAlarm.instance.pAlarm()
        gpsAlarmFires()
        at(300.0)
        MyAlarm.instance.recreate()          // the app is opened again meanwhile (MainActivity start)
        at(100.0)
        val n = nm.getNotification(nid)!!
        assertEquals("buy stamps", n.extras.getString("android.title"))
        assertEquals("When arriving at Office", n.extras.getString("android.text"))
    }

    @Test
    fun onlyTheChosenCrossingOfTheBoundaryNotifies() {
        val leave = place("lock the door", leave = true, id = "7301234600001")
        val arrive = place("water the plants", leave = false, id = "7301234600002")
        MyAlarm.instance.pAlarm()
        gpsAlarmFires()
        at(100.0)                            // first fix: only measured
        at(150.0)                            // inside to inside
        assertEquals(0, nm.size())
        at(300.0)                            // out: the leave reminder
        assertNotNull(nm.getNotification(leave)); assertNull(nm.getNotification(arrive))
        at(400.0)                            // outside to outside
        at(50.0)                             // in: the arrive reminder
        assertNotNull(nm.getNotification(arrive))
        assertEquals(2, nm.size())
    }

    @Test
    fun aStoppedServiceNoLongerWatches() {
        val leave = place("lock the door", leave = true, id = "7301234600003")
        MyAlarm.instance.pAlarm()
        val service = gpsAlarmFires()
        at(100.0)
        service.destroy()                    // stopped 3 s after its start
        at(300.0)
        assertNull(nm.getNotification(leave))
    }
}
