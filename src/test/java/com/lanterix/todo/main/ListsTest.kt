package com.lanterix.todo.main

import com.lanterix.todo.Gestures
import com.lanterix.todo.main.Kit.start
import com.lanterix.todo.main.Kit.idle
import com.lanterix.todo.main.Kit.zone
import com.lanterix.todo.main.Kit.records
import com.lanterix.todo.main.Kit.rows
import com.lanterix.todo.main.Kit.todo
import com.lanterix.todo.main.Kit.dateRemind
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import com.android.billingclient.api.BillingClient
import com.lanterix.todo.R
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.list.AccessaryTableView
import com.lanterix.todo.list.PrintActivity
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.notification.Struct
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * There is no FreshProcess rule here; setUp wipes the preferences instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ListsTest {

    @Before
    fun setUp() {
        // commit writes synchronously, so the cleared state is in place before the consent flags
        // are set and before any activity starts.
        Prefs.instance.prefs.edit().clear().commit()
        Prefs.instance.privacyHasShow = true
        Prefs.instance.lPrivacyHasShow = true
    }

    @After
    fun tearDown() {
        // paidForTests is static, so it is reset after each test to keep a paid run from carrying
        // into the next one.
        BillingClient.paidForTests = false
    }

    @Test
    fun edgePanAndPinchGridTileSwitchLists() {
        val home = zone("Home")
        todo(home, "h1")
        todo(zone("Work"), "w1")
        // Home is the list shown first.
        Prefs.instance.displayZone = home.zoneName
        val main = start()
        assertEquals(listOf("h1"), rows(main))
        // The edge pan from the right moves on to the next list, Work.
        edgePan(main)
        assertEquals(listOf("w1"), rows(main))
        Gestures.pinch(main.recyclerView!!)
        // The grid has one tile per list in adapter order, plus a trailing tile with an empty name
        // for a new list.
        assertEquals(listOf("Home", "Work", ""), tiles(main).map { it.findViewById<EditText>(R.id.tile_name).text.toString() })
        tiles(main)[0].findViewById<View>(R.id.tile_image).performClick()
        // 1000 ms lets the switch back from the grid finish before the rows are read.
        idle(1000)
        assertEquals(listOf("h1"), rows(main))
        assertEquals(home.zoneName, Prefs.instance.displayZone)
        // Leaving the grid detaches listView from the layout.
        assertNull(main.listView!!.parent)
    }

    @Test
    fun gridTilesCreateRenameAndDeleteLists() {
        val home = zone("Home")
        todo(home, "h1")
        zone("Work")
        val main = start()
        Gestures.pinch(main.recyclerView!!)
        // Naming the empty tile creates the list, and a new empty tile appears after it.
        done(tiles(main)[2], "Shop")
        assertEquals(listOf("Home", "Work", "Shop", ""), tiles(main).map { it.findViewById<EditText>(R.id.tile_name).text.toString() })
        done(tiles(main)[1], "Office")
        tiles(main)[0].findViewById<View>(R.id.tile_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Home is gone, Work is now Office, and the empty tile is still last.
        assertEquals(listOf("Office", "Shop", ""), tiles(main).map { it.findViewById<EditText>(R.id.tile_name).text.toString() })
        assertEquals(setOf("Office", "Shop"), zones().map { it.displayName() }.toSet())
        // The deleted list takes its todos with it.
        assertEquals(emptyList<Record>(), records())
    }

    @Test
    fun paidPanelCopiesTheOpenTodosAsAChecklist() {
        // The panel is only for paid users; the unpaid test below gets the payment screen instead.
        BillingClient.paidForTests = true
        val home = zone("Home")
        // A reminder one hour ahead.
        val soon = dateRemind(System.currentTimeMillis() + 3600_000, Struct.Mode(4))
        todo(home, "Milk", order = 2.0)
        todo(home, "Eggs", order = 1.0, remind = soon)
        todo(home, "Bread", finished = 1)
        val main = start()
        val panel = panel(main)
        panel.findViewById<View>(R.id.v2).performClick()
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("- [ ] Milk\n\n- [x] Eggs @" + Remind.parse(soon).display(), clip.getItemAt(0).text.toString())
    }

    @Test
    fun unpaidLongPressOpensPaymentInsteadOfThePanel() {
        zone("Home")
        val main = start()
        Gestures.pinch(main.recyclerView!!)
        Gestures.longPress(tiles(main)[0].findViewById(R.id.tile_image))
        // Unpaid, the long press starts PaymentActivity for a result instead of opening the panel.
        assertEquals(PaymentActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        assertTrue(panels(main).isEmpty())
    }

    @Test
    @Config(shadows = [PrintSystem::class])
    fun paidPanelPrintsTheOpenTodos() {
        // jobs lives in a companion object and outlives a single test, so it is emptied first.
        PrintSystem.jobs.clear()
        BillingClient.paidForTests = true
        val home = zone("Home")
        todo(home, "Milk")
        todo(home, "Bread", finished = 1)
        val main = start()
        panel(main).findViewById<View>(R.id.v3).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // The print screen is told which list to print through the zname extra.
        assertEquals(home.zoneName, intent.getStringExtra("zname"))
        val controller = Robolectric.buildActivity(PrintActivity::class.java, intent).setup()
        // mWebView is private, so it is read by reflection.
        val field = PrintActivity::class.java.getDeclaredField("mWebView").also { it.isAccessible = true }
        val web = field.get(controller.get()) as WebView
        // The HTML the activity passed to loadDataWithBaseURL, as the shadow recorded it.
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(html.contains(">Milk</p>"))
        assertTrue(!html.contains("Bread"))
        // Calling onPageFinished on the client directly is what hands the document to the print
        // system here.
        shadowOf(web).webViewClient.onPageFinished(web, null) // the page has loaded
        assertEquals(listOf(RuntimeEnvironment.getApplication().getString(R.string.app_name) + " Document"), PrintSystem.jobs)
        // Pausing and resuming after the print job finishes the activity.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
    }

    /** The device's print system: records the jobs handed to PrintManager. */
    @Implements(PrintManager::class)
    class PrintSystem {
        companion object { val jobs = mutableListOf<String>() }

        @Implementation
        fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            jobs += printJobName
            return null
        }
    }

    // --- helpers ---

    private fun zones() = SQLite.select().from(Zone::class.java).queryList(FlowManager.getDatabaseForTable(Zone::class.java))

    private fun tiles(main: MainActivity): List<View> {
        // Idling first lets the grid lay out any pending change.
        idle()
        val grid = main.listView!!
        // Child views need not be in adapter order, so they are sorted by adapter position.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.sortedBy { grid.getChildAdapterPosition(it) }
    }

    private fun done(tile: View, name: String) {
        val edit = tile.findViewById<EditText>(R.id.tile_name)
        edit.setText(name)
        // IME_ACTION_DONE commits the typed name the way the keyboard's done key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    private fun panels(main: MainActivity): List<AccessaryTableView> {
        val root = main.findViewById<FrameLayout>(R.id.mv_root)
        // Panels are added as children of mv_root; the filter keeps only the AccessaryTableView
        // ones.
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<AccessaryTableView>()
    }

    /** Pinch to the grid and long-press the first tile: the list panel of that list. */
    private fun panel(main: MainActivity): AccessaryTableView {
        Gestures.pinch(main.recyclerView!!)
        Gestures.longPress(tiles(main)[0].findViewById(R.id.tile_image))
        // 500 ms gives the panel time to appear.
        idle(500)
        // single() fails unless exactly one panel is open.
        return panels(main).single()
    }

    /** A touch from the right edge dragged across the list: MyRecyclerView's edge pan to the next list. */
    private fun edgePan(main: MainActivity) {
        val rv = main.recyclerView!!
        val y = rv.height / 2f
        // The touch starts 20 px in from the right edge, at mid-height.
        var x = rv.width - 20f
        val down = SystemClock.uptimeMillis()
        // All events share the down time as the start of the gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Five moves of one sixth of the width each carry the touch 5/6 of the width to the left,
        // with a 16 ms idle between moves, about one frame each.
        repeat(5) {
            x -= rv.width / 6f
            rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            idle(16)
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // 500 ms lets the list switch settle.
        idle(500)
    }
}
