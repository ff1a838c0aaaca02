package com.lanterix.todo.setting

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.flask.colorpicker.ColorPickerView
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.payment.PaymentActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.BarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ThemeJobTest {
    @get:Rule val process = FreshProcess()

    @After fun storeUnpaid() { BillingClient.paidForTests = false }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the swatch grid of a colour row and taps the cell at [position]. */
    private fun tapSwatch(theme: PreviousActivity, row: Int, position: Int) {
        theme.findViewById<SettingItem>(row).performClick()
        idle()
        val root = theme.findViewById<RelativeLayout>(R.id.root)
        val grid = (root.getChildAt(root.childCount - 1) as ThemePreviousView).findViewById<RecyclerView>(R.id.recyclerView)
        grid.scrollToPosition(position)
        idle()
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun save(theme: PreviousActivity) = theme.findViewById<BarView>(R.id.barview).textBut.performClick()

    /** Settings -> PreviousActivity: swatch, colour picker, font; saving needs premium; applied on recreate. */
    @Test
    fun themeAndFontChosenSavedWithPremiumAndApplied() {
        Robolectric.buildActivity(MainActivity::class.java).setup() // the app's purchase check: unpaid
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup()
        settings.get().findViewById<SettingItem>(R.id.set_theme).performClick()
        val started = shadowOf(settings.get()).nextStartedActivityForResult
        val theme = Robolectric.buildActivity(PreviousActivity::class.java, started.intent).setup()

        tapSwatch(theme.get(), R.id.v1, 6) // first "Dark" swatch: black, with white text
        assertEquals("000000" to "ffffff", Prefs.instance.bgColor to Prefs.instance.themeColor)
        tapSwatch(theme.get(), R.id.v2, 20) // the cell after the swatches: the colour picker
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val wheel = picker.findViewById<FrameLayout>(android.R.id.custom).getChildAt(0) as ColorPickerView
        val cell = wheel.width / 12f
        val t = SystemClock.uptimeMillis()
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cell / 2, cell * 1.5f, 0)) // first hue: red
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("ff0000", Prefs.instance.themeColor)

        theme.get().findViewById<RelativeLayout>(R.id.v3).performClick()
        val font = ShadowDialog.getLatestDialog()
        font.findViewById<SettingItem>(R.id.v3).performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(2) // Monospace
        font.findViewById<SeekBar>(R.id.v4).progress = 26
        assertEquals(2 to 26f, Prefs.instance.fontStyle to Prefs.instance.fontSize)

        save(theme.get()) // unpaid: the gate
        val gate = shadowOf(theme.get()).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, gate.component!!.className)
        assertFalse(theme.get().isFinishing)
        BillingClient.paidForTests = true // the user buys premium there
        Robolectric.buildActivity(PaymentActivity::class.java, gate).setup()
        save(theme.get())
        assertTrue(theme.get().isFinishing)

        shadowOf(settings.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
        val bg = settings.get().findViewById<LinearLayout>(R.id.root).background as ColorDrawable
        assertEquals(Color.BLACK, bg.color)
        assertEquals(5, Prefs.instance.code) // HistoryActivity and MainActivity are rebuilt too

        // the next start's font swap (APP.replaceFont) reaches the app's serif text
        APP::class.java.getDeclaredMethod("replaceFont").apply { isAccessible = true }.invoke(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Typeface.MONOSPACE, main.findViewById<TextView>(R.id.pullDown).typeface)
    }

    /** Leaving without saving puts the old theme back, also after the preview has recreated the screen. */
    @Test
    fun leavingWithoutSavingRestoresTheTheme() {
        val theme = Robolectric.buildActivity(PreviousActivity::class.java).setup()
        tapSwatch(theme.get(), R.id.v1, 7)
        assertEquals("1C1B1B", Prefs.instance.bgColor)
        theme.get().findViewById<BarView>(R.id.barview).exitB.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("ffffff" to "000000", Prefs.instance.bgColor to Prefs.instance.themeColor)
        assertTrue(theme.get().isFinishing)
    }
}
