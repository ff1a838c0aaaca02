package com.lanterix.todo.request

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.cloudShare.post.CloudPostActivity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import cloudkit.CloudKitServer
import com.cybenia.config.FlowManager
import com.cybenia.query.SQLite
import com.cybenia.structure.BaseModel
import com.google.firebase.auth.FirebaseAuth
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.focus.FreshProcess
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.login.LoginActivity
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.SettingActivity
import com.lanterix.todo.util.MyRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.reflect.KClass

/** The cloud jobs on the CloudKit backend, against the loopback CloudKitServer. */
@RunWith(RobolectricTestRunner::class)
class CloudKitJobsTest {
    /** A fresh process per test: Prefs.instance on this test's Application, as LoginActivity's APP.prefs. */
    @get:Rule val fresh = FreshProcess()
    private lateinit var server: CloudKitServer

    @Before fun setUp() {
        clean()
        server = CloudKitServer.start(0)
        System.setProperty("cloudkit.url", server.url())
    }

    @After fun tearDown() {
        clean()
        server.stop()
    }

    /**
     * J31 + J33-J34: settings -> account -> iCloud signs in (LoginActivity gets the session from
     * validateToken); a list and a todo made with sync on reach the server; after the local
     * database is wiped, launching MainActivity downloads both back.
     */
    @Test fun j31_j33_j34_signInPushAndDownload() {
        val email = "ck.${System.nanoTime()}@mail.example"
        signIn(email)
        val user = rows(CurrentUser::class).single()
        assertEquals(2, user.type)
        assertEquals(Prefs.instance.urname, user.id)
        assertEquals(Cloud.AccountType.CloudKit, Cloud.type)

        // A list as the list grid makes it (zone + root), pushed through Cloud.create.
        val zone = Zone().apply { zoneName = "Groceries~!~${System.nanoTime()}" }
        val root = ZRoot().apply { rname = zone.zoneName; name = "Groceries"; this.zone = zone }
        root.save(); zone.root = root; zone.save()
        Cloud.create(zone)
        waitFor("list pushed") { rows(Zone::class).single { it.zoneName == zone.zoneName }.upStatus == -1 }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<MyRecyclerView>(R.id.recyclerView)
        pullDown(list)
        val asked = shadowOf(main).nextStartedActivityForResult
        val new = Robolectric.buildActivity(NewActivity::class.java, asked.intent).setup().get()
        new.findViewById<EditText>(R.id.input_text).apply { setText("bread"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        shadowOf(main).receiveResult(asked.intent, shadowOf(new).resultCode, shadowOf(new).resultIntent)
        val id = rows(Record::class).single { it.content == "bread" }.id
        waitFor("todo pushed") { rows(Record::class).single { it.id == id }.recordChangeTag != null }

        // A fresh local database (the session stays): nothing of the list or todo is left.
        for (c in listOf(Record::class, Zone::class, ZRoot::class)) rows(c).forEach { it.delete() }
        Prefs.instance.syncToken1 = null
        Prefs.instance.syncToken2 = null
        Prefs.instance.displayZone = null

        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("todo downloaded", 20000) { rows(Record::class).any { it.id == id } }
        val back = rows(Record::class).single { it.id == id }
        assertEquals(listOf<Any?>("bread", zone.zoneName), listOf(back.content, back.pid))
        waitFor("list downloaded") { rows(Zone::class).any { it.zoneName == zone.zoneName && it.root?.name == "Groceries" } }
    }

    /**
     * J17 + J18: the owner shares a list to a second user's e-mail in CloudPostActivity; the
     * second user, signed in on a fresh database, finds the invitation, accepts it, and the list
     * comes down as a shared zone on launch.
     */
    @Test fun j17_j18_shareAndAccept() {
        val a = "owner.${System.nanoTime()}@mail.example"
        val b = "guest.${System.nanoTime()}@mail.example"
        // b has used the service once, so a can find b by e-mail.
        java.net.URL(CloudRequest.validateToken + "?user=" + b).readText()
        signIn(a)
        val zone = Zone().apply { zoneName = "Trip~!~${System.nanoTime()}" }
        val root = ZRoot().apply { rname = zone.zoneName; name = "Trip"; this.zone = zone }
        root.save(); zone.root = root; zone.save()
        Cloud.create(zone)
        waitFor("list pushed") { rows(Zone::class).single { it.zoneName == zone.zoneName }.upStatus == -1 }

        val post = Robolectric.buildActivity(CloudPostActivity::class.java,
            Intent(APP.instance, CloudPostActivity::class.java).putExtra("rid", zone.zoneName)).setup().get()
        val list = post.findViewById<RecyclerView>(R.id.post_list)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.input_text)
            .apply { setText(b); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        var chooser: Intent? = null
        waitFor("share link offered", 20000) {
            shadowOf(post).nextStartedActivity?.let { if (it.action == Intent.ACTION_CHOOSER) chooser = it }
            chooser != null
        }
        val url = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val share = rows(Zone::class).single { it.zoneName == zone.zoneName }.share!!
        assertTrue(share.participants().any { it.info == b })

        // b signs in on a fresh database.
        Cloud.signOut()
        for (c in listOf(Record::class, Zone::class, ZRoot::class)) rows(c).forEach { it.delete() }
        signIn(b)
        var invites: List<String>? = null
        Cloud.fetchShare { _, l -> invites = l }
        waitFor("invitation listed") { invites != null }
        assertEquals(url, invites!!.single().split("~!~")[2])
        Cloud.accept(url.substringAfterLast('/'))
        settle()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("shared list downloaded", 20000) {
            rows(Zone::class).any { it.zoneName == zone.zoneName && it.others == 1 && it.root?.name == "Trip" }
        }
    }

    // ------------------------------------------------------------------ helpers

    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** Settings -> account row -> iCloud; the sign-in page would submit the e-mail to validateToken. */
    private fun signIn(email: String): SettingActivity {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.set_account).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        // Started activities are kept app-wide: skip those of earlier screens.
        var found: ShadowActivity.IntentForResult? = null
        waitFor("sign-in page asked") {
            shadowOf(settings).nextStartedActivityForResult?.let {
                if (it.intent.component?.className == LoginActivity::class.java.name) found = it
            }
            found != null
        }
        val asked = found!!
        assertEquals(server.url() + "/signin", asked.intent.getStringExtra("redirectURL"))
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().get()
        login.getKey(CloudRequest.validateToken + "?user=" + java.net.URLEncoder.encode(email, "UTF-8"))
        waitFor("session stored") { login.isFinishing }
        assertTrue(Prefs.instance.ckSession != null)
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        waitFor("signed in") { Prefs.instance.autoSync && rows(CurrentUser::class).isNotEmpty() }
        return settings
    }

    private fun clean() {
        FirebaseAuth.getInstance().signOut()
        for (p in listOf(Prefs.instance, APP.prefs!!)) p.prefs.edit().clear().commit()
        System.clearProperty("cloudkit.url")
    }

    private fun <T : BaseModel> rows(c: KClass<T>): List<T> =
        SQLite.select().from(c).queryList(FlowManager.getDatabaseForTable(c.java))

    private fun waitFor(what: String, ms: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out waiting for: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Pulls the todo list down past its edge, as a finger does (opens NewActivity). */
    private fun pullDown(list: View) {
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, list.width / 2f, y, 0)
            list.dispatchTouchEvent(e)
            e.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        touch(MotionEvent.ACTION_DOWN, 50f)
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, 50f + i * 15)
        touch(MotionEvent.ACTION_UP, 350f)
    }
}
