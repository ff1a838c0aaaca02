package com.lanterix.todo.request

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanterix.todo.R
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.login.UserInfoActivity
import com.lanterix.todo.preference.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The cloud jobs on the Firebase backend (Firestore and Auth stand-ins). */
@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    private val store = FirebaseFirestore.getInstance()

    @Before fun setUp() = Kit.cleanState()
    @After fun tearDown() = Kit.cleanState()

    /** J31: settings -> account -> e-mail -> Register: account stored, sync on, user row local and remote. */
    @Test fun j31_emailSignIn() {
        val email = Kit.email("j31")
        Kit.firebaseSignIn(email)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = Kit.rows(CurrentUser::class).single()
        assertEquals(uid, user.id)
        assertEquals(email, user.email)
        assertEquals(1, user.current)
        assertEquals(uid, Prefs.instance.uid)
        assertEquals(Cloud.AccountType.Firebase, Cloud.type)
        Kit.waitFor("remote user row") { store.collection("Users").document(uid).get().result.exists() }
        assertEquals(email, store.collection("Users").document(uid).get().result.data!!["email"])
    }

    /** J32: settings -> account (signed in) -> UserInfoActivity: rename, reset mail, sign out. */
    @Test fun j32_accountInfoAndSignOut() {
        val settings = Kit.firebaseSignIn(Kit.email("j32"))
        settings.findViewById<View>(R.id.set_account).performClick()
        val info = Robolectric.buildActivity(UserInfoActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()

        info.findViewById<View>(R.id.t3).performClick()
        val d = Kit.dialog()
        (shadowOf(d).view as android.widget.EditText).setText("Ann")
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.waitFor("nickname") { FirebaseAuth.getInstance().currentUser?.displayName == "Ann" }

        info.findViewById<View>(R.id.t5).performClick()
        Kit.waitFor("reset toast") { ShadowToast.getTextOfLatestToast() == "Mail sent successfully" }

        info.findViewById<View>(R.id.t6).performClick()
        Kit.waitFor("signed out") { info.isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(Kit.rows(CurrentUser::class).isEmpty())
        assertEquals(Cloud.AccountType.NotLanded, Cloud.type)
    }
}
