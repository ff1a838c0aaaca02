package com.lanterix.todo.notification

import com.lanterix.todo.FreshProcess
import android.content.pm.PackageManager
import android.view.View
import com.android.billingclient.api.BillingClient
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.lanterix.todo.R
import com.lanterix.todo.database.LocationCollect
import com.lanterix.todo.database.Record
import com.lanterix.todo.login.LPrivacyDialog
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A location reminder chosen on the map panel of NewActivity (Baidu path). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class LocationReminderTest {
    @get:Rule val process = FreshProcess()
    /**
     * The paid flag lives on the class, not the test instance, so it is reset after every test
     * whether the test passed or not.
     */
    @After fun unpay() { BillingClient.paidForTests = false }

    @Test
    fun leavingASavedPlaceIsSavedWithItsPosition() {
        // Runs the app's purchase check with the store reporting paid, before NewActivity is
        // built.
        Kit.purchaseCheck(paid = true)
        LocationCollect.first.apply { lat = 39.9087; lng = 116.3975; name = "Office"; noData = 0 }.save()
        val a = Kit.newTodo(Kit.zone("Home"), "post the letter")
        a.findViewById<View>(R.id.a_b_3).performClick()
        Kit.keyboardHidden(a)

        // first use: the location notice, then the system's permission answer
        LPrivacyDialog.dialog!!.findViewById<View>(R.id.lPrivacyAccept).performClick()
        // Granting on the shadow application does not call the activity back, so
        // onRequestPermissionsResult is invoked by hand with every requested permission marked
        // granted.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        shadowOf(Kit.app).grantPermissions(*asked.requestedPermissions)
        a.onRequestPermissionsResult(1001, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertNotNull("location polling armed", Kit.alarmFor("gps_alarm"))

        val map = a.lview!!
        map.findViewById<View>(R.id.mv_l_b3).performClick()           // the saved place
        map.findViewById<View>(R.id.mv_b2).performClick()             // when leaving
        map.findViewById<View>(R.id.choose_b2).performClick()

        val record = SQLite.select().from(Record::class).queryList(FlowManager.getDatabaseForTable(Record::class.java)).single { it.content == "post the letter" }
        val region = Remind.parse(record.x_remind).position!!.region
        assertEquals("Office", region.identifier)
        assertTrue(region.exit)
        // Compares by distance with Baidu's DistanceUtil rather than by exact equality; anything
        // under 1 m counts as the saved place.
        val off = DistanceUtil.getDistance(LatLng(region.latitude, region.longitude), LatLng(39.9087, 116.3975))
        assertTrue("stored $off m away", off < 1.0)
        // Entries of positionIds hold the record id between ~!~ separators, so a match on that
        // fragment shows the reminder was listed.
        assertTrue(Prefs.instance.POSITION.positionIds.any { it.contains("~!~${record.id}~!~") })
    }
}
