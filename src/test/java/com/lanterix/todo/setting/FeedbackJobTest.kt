package com.lanterix.todo.setting

import android.content.Intent
import com.lanterix.todo.R
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.util.BarView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackJobTest {
    @get:Rule val process = FreshProcess()

    /** Settings -> FeedbackActivity -> Send: a chooser for the mail; with nothing to take it, a toast. */
    @Test
    fun sendOpensAMailChooserOrToastsWithoutMailApp() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<SettingItem>(R.id.set_feedback).performClick()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
        val send = feedback.findViewById<BarView>(R.id.barView).textBut

        send.performClick()
        val chooser = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "message/rfc822", "feedback@mail.example"),
            listOf(mail.action, mail.type, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()))

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app can take it
        send.performClick()
        assertEquals("There are no email clients installed", ShadowToast.getTextOfLatestToast())
    }
}
