package com.lanterix.todo.request

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.cybenia.config.FlowManager
import com.cybenia.query.SQLite
import com.cybenia.structure.BaseModel
import com.google.firebase.auth.FirebaseAuth
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.SettingActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.reflect.KClass

/** Shared steps of the cloud tests: waiting, dialogs, the sign-in screens, clean state. */
internal object Kit {
    private var n = 0

    /** An e-mail no other test of this JVM uses (the stand-ins keep accounts per JVM). */
    fun email(tag: String) = "$tag.${System.nanoTime()}.${n++}@mail.example"

    /** Idles the main looper until cond holds; background replies need real time. */
    fun waitFor(what: String, ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (cond()) return
            if (System.currentTimeMillis() > end) break
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for: $what", cond())
    }

    /** Lets pending work finish when there is nothing to wait for (a negative check). */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T : BaseModel> rows(c: KClass<T>): List<T> =
        SQLite.select().from(c).queryList(FlowManager.getDatabaseForTable(c.java))

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** The app keeps one Prefs per JVM (Prefs.instance) besides APP.prefs: both start clean. */
    fun cleanState() {
        FirebaseAuth.getInstance().signOut()
        for (p in listOf(Prefs.instance, APP.prefs!!)) {
            p.prefs.edit().clear().commit()
        }
        System.clearProperty("cloudkit.url")
    }

    /** Settings -> account row -> chosen way of signing in (0 e-mail, 1 Google, 2 iCloud). */
    fun openSignIn(way: Int): SettingActivity {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.set_account).performClick()
        shadowOf(dialog()).clickOnItem(way)
        return settings
    }

    /** Registers and signs in through the settings' e-mail dialog; returns the screen. */
    fun firebaseSignIn(email: String, password: String = "secret1"): SettingActivity {
        val settings = openSignIn(0)
        val d = dialog()
        val box = shadowOf(d).view as ViewGroup
        (box.getChildAt(0) as EditText).setText(email)
        (box.getChildAt(1) as EditText).setText(password)
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("Firebase sign-in") { Prefs.instance.autoSync }
        return settings
    }

    fun finishIt(a: Activity) = a.finish()
}
