/*
 * Covers the startup dialogs and probes of MainActivity: the privacy consent dialog and its policy
 * link, the location explanation that comes before the fine-location permission request, and the
 * GPS check that the permission result arms. Consent is preset in Prefs when a test starts further
 * along the path. Dialogs are found through ShadowDialog. The location dialog comes from work off
 * the main thread, so awaitDialog polls for it. Other tests cover dialogs built on a replacement
 * activity, the tips-to-tutorial flow with its video steps, and the startup reachability probe.
 */
package com.lanterix.todo.main

import com.lanterix.todo.main.Kit.start
import android.Manifest.permission
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.R
import com.lanterix.todo.alarm.GPSBroadcastReceiver
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.login.LPrivacyDialog
import com.lanterix.todo.login.PrivacyDialog
import com.lanterix.todo.notification.Position
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.PrivacyActivity
import com.lanterix.todo.setting.TurotialActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Every test runs on a small 360 x 640 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ConsentTutorialProbeTest {
    @get:Rule val process = FreshProcess()

    @After
    fun tearDown() {
        // A dialog left by an earlier test class belongs to a window that is gone.
        runCatching { PrivacyDialog.dismiss() }
        // Each dismiss is wrapped on its own, so an exception from the first does not skip the
        // second.
        runCatching { LPrivacyDialog.dismiss() }
    }

    @Test
    fun consentThenLocationDialogThenPermissionArmsTheGpsCheck() {
        placeReminder()
        val main = start()
        val privacy = ShadowDialog.getLatestDialog() as AlertDialog
        // The "Privacy" link in the consent text opens the policy page.
        val info = privacy.findViewById<TextView>(R.id.privacyInfo)
        (info.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(info) }
        val page = shadowOf(main).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, page.component!!.className)
        val web = Robolectric.buildActivity(PrivacyActivity::class.java, page).setup().get().findViewById<WebView>(R.id.privacyWebView)
        // The policy screen loads its page into its WebView, and the shadow records the last URL
        // it loaded.
        assertEquals("http://docs.example/minimalist/Privacy/", shadowOf(web).lastLoadedUrl)

        privacy.findViewById<Button>(R.id.privacyAccept).performClick()
        assertTrue(Prefs.instance.privacyHasShow)
        // Location data is explained before the permission is asked, since a todo has a place reminder.
        val location = awaitDialog { it !== privacy }
        // Accepting the location explanation leads to the runtime permission request with code
        // 1001.
        location.findViewById<Button>(R.id.lPrivacyAccept).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        assertTrue(asked.requestedPermissions.contains(permission.ACCESS_FINE_LOCATION))
        // FLAG_NO_CREATE makes gpsCheck return null until the app has created that PendingIntent,
        // so null means no GPS check is armed yet.
        assertNull(gpsCheck())
        main.onRequestPermissionsResult(1001, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertNull(gpsCheck()) // denied: nothing to poll with
        // The grant is made in the shadow application as well as in the result array, so a check
        // of the held permission agrees with the GRANTED result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(1001, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Only after a granted result does the matching broadcast PendingIntent exist.
        assertNotNull(gpsCheck())
    }

    @Test
    fun refusingTheLocationDialogIsStoredAndAsksNothing() {
        // With consent already recorded, the first dialog to appear is the location one.
        Prefs.instance.privacyHasShow = true
        placeReminder()
        val main = start()
        // awaitDialog { true } accepts any showing dialog that carries the location buttons.
        awaitDialog { true }.findViewById<Button>(R.id.lPrivacyRefuse).performClick()
        assertTrue(Prefs.instance.lPrivacyHasShow)
        // Refusing stores the answer, and no permission request is made at all.
        assertNull(shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun consentDialogOfANewScreenIsBuiltOnIt() {
        // A whole first lifecycle runs and ends before the second start. The dialog checked below
        // must not belong to that destroyed activity.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val main = start()
        // The dialog's context wraps the activity, so its base context is compared by identity
        // with the new activity.
        assertSame(main, (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
    }

    @Test
    fun locationDialogOfANewScreenIsBuiltOnIt() {
        Prefs.instance.privacyHasShow = true
        placeReminder()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until the first activity shows its location dialog, then destroys that activity
        // while the dialog is still up.
        awaitDialog { true }
        first.pause().stop().destroy()
        val main = start()
        // Only a dialog built on the second activity passes the predicate; otherwise awaitDialog
        // throws after 5 s.
        awaitDialog { (it.context as ContextWrapper).baseContext === main }
    }

    @Test
    fun tipsOpenTheTutorialWhoseClipsStepWithCaptions() {
        Prefs.instance.privacyHasShow = true
        Prefs.instance.lPrivacyHasShow = true
        val app = RuntimeEnvironment.getApplication()
        // Seven clips in tutorial order; the test steps from index 0 to index 6 and back one.
        val clips = listOf(R.raw.new_reminder, R.raw.gensture, R.raw.focus_timer, R.raw.location_reminder,
            R.raw.longpress, R.raw.mutlist, R.raw.switch_list)
        fun uri(clip: Int) = Uri.parse("android.resource://${app.packageName}/$clip")
        for (clip in clips) {
            // ShadowMediaPlayer needs media info registered for each data source it is given. Each
            // clip is registered both by its resource id as text and by its android.resource URI,
            // with 5000 ms of media and no preparation delay, so whichever form the screen sets is
            // found.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.toString()), ShadowMediaPlayer.MediaInfo(5000, 0))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(clip)), ShadowMediaPlayer.MediaInfo(5000, 0))
        }
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the most recently created player; the later checks look only at that
        // one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }

        val main = start()
        val tips = main.findViewById<Button>(R.id.tips)
        // The box holding the tips button is visible before tips are seen and hidden after the
        // click.
        assertEquals(View.VISIBLE, (tips.parent as View).visibility)
        tips.performClick()
        assertTrue(Prefs.instance.tipsHasShow)
        assertEquals(View.GONE, (tips.parent as View).visibility)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TurotialActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(TurotialActivity::class.java, intent).setup()
        val tutorial = controller.get()
        val previous = tutorial.findViewById<Button>(R.id.previous)
        val next = tutorial.findViewById<Button>(R.id.next)
        val caption = tutorial.findViewById<TextView>(R.id.describeText)
        assertEquals(View.INVISIBLE, previous.visibility)

        // One step forward reaches clip index 1. Its caption joins three swipe strings with "-",
        // and its clip starts playing at once.
        next.performClick()
        assertEquals(listOf(R.string.t_swipe_r, R.string.t_swipe_l, R.string.t_swipe_d).joinToString("-") { app.getString(it) },
            caption.text.toString())
        assertEquals(DataSource.toDataSource(app, uri(R.raw.gensture)), player!!.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertEquals(View.VISIBLE, previous.visibility)
        // Five more steps reach index 6, the last clip, where the next button is hidden.
        repeat(5) { next.performClick() }
        assertEquals(app.getString(R.string.t_edge_swipe), caption.text.toString())
        assertEquals(DataSource.toDataSource(app, uri(R.raw.switch_list)), player!!.dataSource)
        assertEquals(View.INVISIBLE, next.visibility)
        // One step back reaches index 5, whose caption is the pinch text, and next is visible
        // again.
        previous.performClick()
        assertEquals(app.getString(R.string.t_pinch), caption.text.toString())
        assertEquals(View.VISIBLE, next.visibility)
        tutorial.finish()
        // Finishing and destroying the screen releases its player, which moves it to END.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, player!!.state) // released with the screen
    }

    @Test
    fun googleProbeAtStartStoresThatGoogleIsUnreachable() {
        Prefs.instance.privacyHasShow = true
        Prefs.instance.lPrivacyHasShow = true
        // The flag starts true so the test can see the startup probe turn it false.
        Prefs.instance.canUnicomGoogle = true
        start()
        // The result arrives asynchronously. The loop sleeps 50 ms and drains the main looper
        // until the flag drops or 20 s pass, and the assertion then reports the outcome.
        val deadline = System.currentTimeMillis() + 20_000
        while (Prefs.instance.canUnicomGoogle && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(Prefs.instance.canUnicomGoogle)
    }

    // --- helpers ---

    /** A todo with a place reminder in the list "Todo", saved through the app's models. */
    private fun placeReminder() {
        // Only the zone and one record are saved here; no ZRoot row is made, unlike Kit.zone.
        val zone = Zone()
        zone.zoneName = "Todo~!~1"
        zone.save()
        val r = Record()
        r.pid = zone.zoneName
        r.content = "Post office"
        r.x_remind = Remind(Position(Position.Region(false, 31.2, 121.5, "Post office", 200.0), false)).toByte()
        r.save()
    }

    /** The location scan runs on a worker thread: wait for the dialog it leads to. */
    private fun awaitDialog(which: (AlertDialog) -> Boolean): AlertDialog {
        // Polls for up to 5 s, sleeping 20 ms and draining the main looper on each round.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val d = ShadowDialog.getLatestDialog() as? AlertDialog
            // A dialog counts only when it is showing, passes the caller's predicate and holds the
            // lPrivacyAccept button, which tells the location dialog apart from the consent one.
            if (d != null && d.isShowing && which(d) && d.findViewById<View>(R.id.lPrivacyAccept) != null) return d
            Thread.sleep(20)
        }
        throw AssertionError("no location dialog")
    }

    /** The pending GPS check that MyAlarm.pAlarm arms (request 10086, action gps_alarm), if any. */
    private fun gpsCheck(): PendingIntent? {
        val app = RuntimeEnvironment.getApplication()
        // PendingIntent lookup compares the request code and the intent fields that
        // Intent.filterEquals uses, such as action and component, but not extras, so this bare
        // intent finds the armed check.
        val intent = Intent(app, GPSBroadcastReceiver::class.java).setAction("gps_alarm")
        return PendingIntent.getBroadcast(app, 10086, intent, PendingIntent.FLAG_NO_CREATE)
    }
}
