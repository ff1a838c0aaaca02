/*
 * Checks the premium gate in front of the settings font row under both store states. fontGate
 * starts MainActivity, then opens settings and taps the font row. Unpaid, the tap starts
 * PaymentActivity for a result with request code 50; paid, it shows the font dialog instead. The
 * unpaid test also checks PaymentActivity's feature list and its three price rows, and that buying
 * ends with "User Canceled". The paid test checks that a purchase gives "Payment Success" and sets
 * Prefs.hasPay.
 */
package com.lanterix.todo.payment

import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.lanterix.todo.R
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.SettingActivity
import com.lanterix.todo.setting.SettingItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentJobTest {
    @get:Rule val process = FreshProcess()

    @After fun storeUnpaid() { BillingClient.paidForTests = false }

    /** MainActivity's start runs the app's purchase check; then the $ gate of the settings' font row. */
    private fun fontGate(): SettingActivity {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<SettingItem>(R.id.set_font).performClick()
        return setting
    }

    /** FontView (its size bar) is on screen. */
    private fun fontShown() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.v4) is SeekBar }

    /** The gate opens PaymentActivity with features and prices; unpaid, buying ends unpaid and the gate stays shut. */
    @Test
    fun unpaidPurchaseEndsUnpaidAndTheGateStaysClosed() {
        val setting = fontGate()
        val started = shadowOf(setting).nextStartedActivityForResult
        assertEquals(PaymentActivity::class.java.name to 50, started.intent.component!!.className to started.requestCode)
        val pay = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()

        val features = pay.findViewById<ListView>(R.id.listView)
        // Each row is built with getView and its textView read, so the order of all six feature
        // strings is checked, not only their count.
        assertEquals(listOf(R.string.PayLocation, R.string.PayShare, R.string.PayMutList, R.string.PayTheme, R.string.PayMutAlert, R.string.PayPriority).map { pay.getString(it) },
            (0 until features.adapter.count).map { features.adapter.getView(it, null, features).findViewById<TextView>(R.id.textView).text.toString() })
        val prices = listOf(R.id.pi1, R.id.pi2, R.id.pi3).map { pay.findViewById<PriceItem>(it) }
        // One label and price pair per price item, in the order pi1, pi2, pi3; every plan shows
        // "$0.99" here.
        assertEquals(listOf("pay_forever", "pay_month", "pay_yearly").map { "Premium ($it)" to "$0.99" },
            prices.map { it.desLab.text.toString() to it.priceLab.text.toString() })

        // Buying the first plan while unpaid must give the canceled toast and leave hasPay false.
        prices[0].performClick()
        assertEquals("User Canceled", ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.instance.hasPay)
        // A second tap after the failed purchase must still lead to PaymentActivity, and the font
        // dialog must stay hidden.
        setting.findViewById<SettingItem>(R.id.set_font).performClick()
        assertEquals(PaymentActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        assertFalse(fontShown())
    }

    /** Paid (only the test sets the store so): the app's check opens the gate, and a purchase is acknowledged. */
    @Test
    fun paidStoreOpensTheGateAndAPurchaseSucceeds() {
        BillingClient.paidForTests = true
        val setting = fontGate()
        // With the store paid, the tap starts no activity and FontView is shown instead.
        assertNull(shadowOf(setting).nextStartedActivity)
        assertTrue(fontShown())

        // Built without an intent because no gate started it in this test; pi2 is the second plan,
        // labelled "pay_month" in the unpaid test.
        val pay = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        pay.findViewById<PriceItem>(R.id.pi2).performClick()
        assertEquals("Payment Success", ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.instance.hasPay)
    }
}
