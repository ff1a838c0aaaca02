package com.lanterix.todo.request

import android.app.AlertDialog
import android.app.Activity
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.Gestures
import com.lanterix.todo.cloudShare.post.CloudPostActivity
import com.lanterix.todo.list.AccessaryTableView
import com.lanterix.todo.list.ListAdapter
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.main.MainActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.dbflow5.structure.BaseModel
import com.google.firebase.auth.FirebaseAuth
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

    fun <T : BaseModel> rows(c: KClass<T>): List<T> =
        SQLite.select().from(c).queryList(FlowManager.getDatabaseForTable(c.java))

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The Firebase stand-in's signed-in user and the CloudKit address setting live per JVM; the
     * app's preferences are the test's own (FreshProcess).
     */
    fun cleanState() {
        FirebaseAuth.getInstance().signOut()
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

    /** The app times gestures by the wall clock (300 ms windows): only idle where it waits anyway. */
    /** First launch syncs (the empty first-run list goes); the second shows the downloaded list. */
    fun syncedMain(): MainActivity {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("first sync") { rows(Zone::class).none { it.initiaZone == 1 } }
        first.pause().stop().destroy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("second sync") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return main
    }

    /** Pull down -> NewActivity -> type -> Done -> result back to MainActivity; the new todo's id. */
    fun newTodo(main: MainActivity, text: String): String {
        Gestures.pullDown(main.findViewById(R.id.recyclerView), up = false)
        val asked = shadowOf(main).nextStartedActivityForResult
        val new = Robolectric.buildActivity(NewActivity::class.java, asked.intent).setup().get()
        new.findViewById<EditText>(R.id.input_text).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        shadowOf(main).receiveResult(asked.intent, shadowOf(new).resultCode, shadowOf(new).resultIntent)
        return rows(Record::class).single { it.content == text }.id
    }

    /** Pinches the todo list: the list grid. */
    fun grid(main: MainActivity): RecyclerView {
        Gestures.pinch(main.findViewById(R.id.recyclerView))
        return all(main.window.decorView, RecyclerView::class.java).single { it.adapter is ListAdapter }
    }

    fun tile(grid: RecyclerView, i: Int) = grid.findViewHolderForAdapterPosition(i) as ListAdapter.TileHolder

    /** Pinch to the grid, long press the first tile, panel row 1: the share screen of that list. */
    fun openPost(main: MainActivity): CloudPostActivity {
        Gestures.longPress(tile(grid(main), 0).image)
        waitFor("panel") { all(main.window.decorView, AccessaryTableView::class.java).isNotEmpty() }
        all(main.window.decorView, AccessaryTableView::class.java).single().findViewById<View>(R.id.v1).performClick()
        return Robolectric.buildActivity(CloudPostActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Types the address into the share screen's input row and presses Done. */
    fun invite(post: CloudPostActivity, email: String) {
        val list = post.findViewById<RecyclerView>(R.id.post_list)
        val input = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView.findViewById<EditText>(R.id.input_text)
        input.setText(email)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** The share screen's row of that participant, or null. */
    fun participantRow(post: CloudPostActivity, email: String): View? {
        val list = post.findViewById<RecyclerView>(R.id.post_list)
        return all(list, TextView::class.java).firstOrNull { it.id == R.id.email_lab && it.text.startsWith(email) }
            ?.let { list.findContainingItemView(it) }
    }

    /** Presses accept_yes or accept_no on the invitation row whose label holds name. */
    fun answer(accept: Activity, name: String, button: Int) {
        val list = accept.findViewById<RecyclerView>(R.id.accept_list)
        waitFor("row $name") { all(list, TextView::class.java).any { it.text.contains(name) } }
        val label = all(list, TextView::class.java).first { it.id == R.id.accept_name && it.text.contains(name) }
        list.findContainingItemView(label)!!.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every view under root of the given class. */
    fun <T : View> all(root: View, c: Class<T>): List<T> {
        val out = mutableListOf<T>()
        fun walk(v: View) {
            if (c.isInstance(v)) out.add(c.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
