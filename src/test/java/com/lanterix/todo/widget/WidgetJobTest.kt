package com.lanterix.todo.widget

import androidx.appcompat.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.create.NewActivity
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.preference.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WidgetJobTest {
    @get:Rule val process = FreshProcess()

    /**
     * Runs the tasks queued on the paused main looper, so dialogs, clicks and broadcasts posted
     * there have taken effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The rows the launcher gets from the widget's RemoteViewsService. */
    private fun rows(): List<String> {
        // A new service and factory are built on each call, so every call reads the database and
        // Prefs as they are at that moment.
        val factory = Robolectric.buildService(WidgetRemoteViewsService::class.java).create().get()
            .onGetViewFactory(Intent())
        // Called here the way a launcher calls it before asking for count and getViewAt, since the
        // factory's data reflects this refresh.
        factory.onDataSetChanged()
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        return (0 until factory.count).map {
            // apply inflates each RemoteViews into real views under parent, so the text of
            // text_lab can be read back.
            factory.getViewAt(it).apply(RuntimeEnvironment.getApplication(), parent).findViewById<TextView>(R.id.text_lab).text.toString()
        }
    }

    /**
     * Robolectric hands every broadcast to manifest receivers; Android 8+ (the app targets 30) hands
     * a manifest-declared receiver only broadcasts that name its package or component. This plays
     * that part of the system for the widget provider.
     */
    private fun systemDeliversToWidget() {
        val app = RuntimeEnvironment.getApplication()
        val sent = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        // Clearing the log means the next call, and the single match at the end of the test, see
        // only broadcasts sent after this point.
        shadowOf(app).clearBroadcastIntents()
        // A broadcast with neither this package nor a component of it is dropped here. The test
        // therefore fails if the app sends its refresh implicitly.
        sent.filter { it.`package` == app.packageName || it.component?.packageName == app.packageName }
            .forEach { NewAppWidget().onReceive(app, it) }
    }

    /** The widget shows the list; its title picks another list (WidgetActivity); + adds a todo there. */
    @Test
    fun widgetShowsAListSwitchesListAndAddsATodo() {
        assertEquals(emptyList<String>(), rows()) // placed before the app has made a list
        // This zone name belongs to no saved Zone, so the widget must cope with a list that no
        // longer exists.
        Prefs.instance.displayZone = "Gone~!~0"
        assertEquals(emptyList<String>(), rows()) // showing a list that was deleted
        val home = Zone().apply { zoneName = "Home~!~1" }.also { it.save() }
        val work = Zone().apply { zoneName = "Work~!~2" }.also { it.save() }
        Record().apply { content = "water plants"; pid = home.zoneName }.save()
        Record().apply { content = "send invoice"; pid = work.zoneName }.save()
        Prefs.instance.displayZone = home.zoneName

        val app = RuntimeEnvironment.getApplication()
        // Without this, Robolectric would hand updates to the provider directly, and the package
        // filter in systemDeliversToWidget would prove nothing.
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is NewAppWidget }
            .forEach { app.unregisterReceiver(it.broadcastReceiver) } // see systemDeliversToWidget
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(NewAppWidget::class.java, R.layout.new_app_widget)
        fun title() = widgets.getViewFor(id).findViewById<TextView>(R.id.listBut).text.toString()
        // The title drops the "~!~1" part of the saved zone name.
        assertEquals("Home", title())
        assertEquals(listOf("water plants"), rows())

        widgets.getViewFor(id).findViewById<View>(R.id.listBut).performClick()
        val picker = shadowOf(app).nextStartedActivity
        assertEquals(WidgetActivity::class.java.name, picker.component!!.className)
        Robolectric.buildActivity(WidgetActivity::class.java, picker).setup()
        idle()
        val lists = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The test expects the dialog's second entry, at position 1, to be the Work list.
        lists.performItemClick(lists.getChildAt(1), 1, 1)
        idle()
        systemDeliversToWidget()
        assertEquals("Work", title())
        assertEquals(listOf("send invoice"), rows())

        widgets.getViewFor(id).findViewById<View>(R.id.addBut).performClick()
        val add = shadowOf(app).nextStartedActivity
        assertEquals(NewActivity::class.java.name, add.component!!.className)
        val new = Robolectric.buildActivity(NewActivity::class.java, add).setup().get()
        val input = new.findViewById<EditText>(R.id.input_text)
        input.setText("call client")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        // the refresh names the app, so Android 8+ hands it to the widget's manifest receiver
        val sent = shadowOf(app).broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(app.packageName, sent.`package`)
        assertEquals(listOf("send invoice", "call client"), rows())
    }
}
