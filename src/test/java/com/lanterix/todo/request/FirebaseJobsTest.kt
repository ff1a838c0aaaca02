package com.lanterix.todo.request

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanterix.todo.Gestures
import com.lanterix.todo.R
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.android.billingclient.api.BillingClient
import com.lanterix.todo.cloudShare.accept.CloudAcceptActivity
import com.lanterix.todo.history.HistoryActivity
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.util.MyRecyclerView
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.login.UserInfoActivity
import com.lanterix.todo.preference.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The cloud jobs on the Firebase backend (Firestore and Auth stand-ins). */
@RunWith(RobolectricTestRunner::class)
class FirebaseJobsTest {
    /** Prefs.instance on this test\'s Application, as APP.prefs: a fresh app process per test. */
    @get:Rule val fresh = FreshProcess()
    /**
     * One handle to the Firestore instance, used both to seed documents before a screen starts and
     * to read back what the app wrote.
     */
    private val store = FirebaseFirestore.getInstance()

    /**
     * Running cleanState before and after keeps one test's leftovers from leaking into the next
     * even if a test fails midway.
     */
    @Before fun setUp() = Kit.cleanState()
    /**
     * paidForTests is turned on by the sharing tests; it is reset here so that later tests run
     * unpaid whether or not the sharing test passed.
     */
    @After fun tearDown() {
        BillingClient.paidForTests = false
        Kit.cleanState()
    }

    /** settings -> account -> e-mail -> Register: account stored, sync on, user row local and remote. */
    @Test fun emailSignIn() {
        // Kit.email takes a tag, so each test signs in with its own address.
        val email = Kit.email("signin")
        Kit.firebaseSignIn(email)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // single() also checks that signing in left exactly one CurrentUser row and not a
        // duplicate.
        val user = Kit.rows(CurrentUser::class).single()
        assertEquals(uid, user.id)
        assertEquals(email, user.email)
        // current == 1 marks this row as the active account.
        assertEquals(1, user.current)
        assertEquals(uid, Prefs.instance.uid)
        assertEquals(Cloud.AccountType.Firebase, Cloud.type)
        // The remote user document is written asynchronously after sign-in, so the test waits for
        // it to exist before reading its "email" field.
        Kit.waitFor("remote user row") { store.collection("Users").document(uid).get().result.exists() }
        assertEquals(email, store.collection("Users").document(uid).get().result.data!!["email"])
    }

    /** Google: the sign-in screen is asked for; a cancelled answer stores no account and says so. */
    @Test fun googleCancelled() {
        // Kit.openSignIn is given 1 here; the test then expects a screen to be started for a
        // result rather than completed in place.
        val settings = Kit.openSignIn(1)
        val asked = shadowOf(settings).nextStartedActivityForResult
        // The app asks for the sign-in screen with request code 80; the cancelled result below
        // must carry the same code to reach the app's handler.
        assertEquals(80, asked.requestCode)
        // A RESULT_CANCELED answer with no data stands in for the user backing out; the app must
        // show a toast, store no CurrentUser row and leave the account type at NotLanded.
        shadowOf(settings).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null)
        Kit.waitFor("failure shown") { ShadowToast.getLatestToast() != null }
        assertTrue(Kit.rows(CurrentUser::class).isEmpty())
        assertEquals(Cloud.AccountType.NotLanded, Cloud.type)
    }

    /** settings -> account (signed in) -> UserInfoActivity: rename, reset mail, sign out. */
    @Test fun accountInfoAndSignOut() {
        // Kit.firebaseSignIn returns the settings screen it used, whose account row then opens
        // UserInfoActivity with the intent it started.
        val settings = Kit.firebaseSignIn(Kit.email("account"))
        settings.findViewById<View>(R.id.set_account).performClick()
        val info = Robolectric.buildActivity(UserInfoActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()

        // Row t3 opens a dialog whose view is an EditText; the positive button commits the new
        // name to the FirebaseAuth profile.
        info.findViewById<View>(R.id.t3).performClick()
        val d = Kit.dialog()
        (shadowOf(d).view as EditText).setText("Ann")
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The display name is updated asynchronously, so the test polls currentUser until it reads
        // "Ann".
        Kit.waitFor("nickname") { FirebaseAuth.getInstance().currentUser?.displayName == "Ann" }

        info.findViewById<View>(R.id.t5).performClick()
        Kit.waitFor("reset toast") { ShadowToast.getTextOfLatestToast() == "Mail sent successfully" }

        // Signing out must clear FirebaseAuth, delete the local CurrentUser row, reset the account
        // type and finish the screen; the waitFor uses isFinishing as the signal that the handler
        // ran.
        info.findViewById<View>(R.id.t6).performClick()
        Kit.waitFor("signed out") { info.isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(Kit.rows(CurrentUser::class).isEmpty())
        assertEquals(Cloud.AccountType.NotLanded, Cloud.type)
    }

    /** the verify row, once the sign-in has lapsed, says the mail failed. */
    @Test fun verifyWithNobodySignedIn() {
        val settings = Kit.firebaseSignIn(Kit.email("verify"))
        settings.findViewById<View>(R.id.set_account).performClick()
        val info = Robolectric.buildActivity(UserInfoActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()
        // Signing out after the screen is open leaves UserInfoActivity showing an account that
        // FirebaseAuth no longer has, so the t4 verify row must fail and report it with a toast.
        FirebaseAuth.getInstance().signOut()
        info.findViewById<View>(R.id.t4).performClick()
        Kit.waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "Mail failed to sent" }
    }

    /**
     * another device's list (owned), a list shared with me and my history are in Firestore;
     * MainActivity with auto sync on and an account merges them and finishes the download.
     */
    @Test fun downloadOnLaunch() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy() // first run: the empty "Todo"
        val email = Kit.email("download")
        Kit.firebaseSignIn(email)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The nanoTime suffix gives each list id a distinct value; the part before "~!~" is the
        // display name.
        val mine = "Groceries~!~${System.nanoTime()}"
        val theirs = "Trip~!~${System.nanoTime()}"
        // A list whose "owner" is my uid counts as mine, so its local Zone gets others == 0.
        store.collection("List").document(mine).set(mapOf("name" to "Groceries", "owner" to uid, "order" to 3.0))
        store.collection("List").document(mine).collection("records").document("111111111")
            .set(remoteRecord("milk", modify = 1000L, priority = 2, showState = 0))
        store.collection("List").document(theirs).set(mapOf("name" to "Trip", "owner" to "x@mail.example",
            "order" to 1.0, "users" to listOf(mapOf("email" to email, "status" to 1))))
        store.collection("List").document(theirs).collection("records").document("222222222")
            .set(remoteRecord("tickets", modify = 2000L, priority = 0, showState = 1))
        // History is stored per user and per day: Users/uid/History_Root/day, with each entry
        // under its "Historys" subcollection keyed by timestamp.
        val day = store.collection("Users").document(uid).collection("History_Root").document("2024-01-02")
        day.set(mapOf("duration" to 120.0, "modify" to 1700000000000L, "nums" to 2, "tomatos" to 1))
        day.collection("Historys").document("333333333").set(mapOf("content" to "milk", "groupID" to mine,
            "duration" to 60.0, "modify" to 1700000000001L, "true_order" to 4.0, "timestamp" to "333333333"))

        // Auto sync runs on this start because an account is now stored; the progress bar going
        // GONE is the signal that the download ended.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = main.findViewById<View>(R.id.progressBar)
        Kit.waitFor("download finished") { bar.visibility == View.GONE }
        // The empty first-run list went before the screen was refreshed: the screen shows a kept list.
        assertTrue(Kit.rows(Zone::class).none { it.initiaZone == 1 })
        // currentZone must still name a Zone row, so the screen was not left pointing at the
        // deleted first-run list.
        assertTrue(Kit.rows(Zone::class).any { it.zoneName == main.currentZone!!.zoneName })

        val zones = Kit.rows(Zone::class).associateBy { it.zoneName }
        assertEquals("Groceries", zones[mine]!!.root!!.name)
        assertEquals(0, zones[mine]!!.others)
        assertEquals(1, zones[theirs]!!.others)
        val milk = Kit.rows(Record::class).single { it.id == "111111111" }
        // Traced from remoteRecord above: the document id becomes the Record id, the parent list
        // id becomes pid, and priority 2, show_state 0 and modify 1000 are copied as given.
        assertEquals(listOf<Any>(mine, "milk", 2, 0, 1000L), listOf(milk.pid!!, milk.content, milk.priority, milk.show_state, milk.modify))
        assertEquals(theirs, Kit.rows(Record::class).single { it.id == "222222222" }.pid)
        // The history entry is merged separately from the list download, so it gets its own wait
        // even after the progress bar is gone.
        Kit.waitFor("history merged") { Kit.rows(History::class).any { it.timestamp == "333333333" } }
        val root = Kit.rows(History_Root::class).single { it.key == "2024-01-02" }
        // The root's values match the seeded day document: 120.0 duration, modify 1700000000000, 2
        // nums and 1 tomatos.
        assertEquals(listOf<Any>(120.0, 1700000000000L, 2, 1), listOf(root.duration, root.modify, root.nums, root.tomatos))
        assertEquals("2024-01-02", Kit.rows(History::class).single { it.timestamp == "333333333" }.key)
    }

    /**
     * a new account after the first run; the first-run list's two todos go up, each
     * start's sync ends, and the list keeps its todos, without copies, after two more starts.
     */
    @Test fun firstRunListSurvivesItsOwnDownload() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        Kit.firebaseSignIn(Kit.email("firstrun"))
        var ids = listOf<String>()
        for (start in 0..2) { // the start after signing in, then two restarts
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Kit.waitFor("sync $start ended") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
            if (start == 0) ids = listOf(Kit.newTodo(main, "eggs"), Kit.newTodo(main, "jam"))
            // upStatus == -1 on every Record is what the test treats as everything having been
            // pushed.
            Kit.waitFor("todos pushed $start") { Kit.rows(Record::class).all { it.upStatus == -1 } }
            if (start == 2) {
                val shown = Kit.all(main.findViewById(R.id.recyclerView), android.widget.TextView::class.java)
                assertTrue(shown.map { it.text.toString() }.containsAll(listOf("eggs", "jam")))
            }
            main.finish()
        }
        assertEquals(ids.sorted(), Kit.rows(Record::class).map { it.id }.sorted())
        // All records must still belong to the one remaining Zone, the first-run list.
        assertEquals(Kit.rows(Zone::class).single().zoneName, Kit.rows(Record::class).map { it.pid }.distinct().single())
    }

    /** a trashed todo whose list is gone does not stop the launch's sync. */
    @Test fun trashedTodoOfAGoneList() {
        Kit.firebaseSignIn(Kit.email("gonelist"))
        Record().apply { id = "555555555"; pid = "Gone~!~1"; content = "old"; upStatus = 2 }.save()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("sync ended") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** a todo made, completed and trashed, and a list made, renamed and deleted, reach Firestore. */
    @Test fun pushTodosAndLists() {
        val uid = signedInUid("push")
        val work = ownedList(uid, "Work")
        val main = Kit.syncedMain()
        // The list's rows are the child views that the swipe and the trash button act on.
        val list = main.findViewById<MyRecyclerView>(R.id.recyclerView)

        // Kit.newTodo returns the new Record's id, which is also its document id under the list's
        // "records".
        val id = Kit.newTodo(main, "bread")
        val doc = store.collection("List").document(work).collection("records").document(id)
        Kit.waitFor("todo created remotely") { doc.get().result.data?.get("content") == "bread" }

        Gestures.swipe(list, list.getChildAt(0), right = true)
        Kit.waitFor("todo completed remotely") { doc.get().result.data?.get("finshed") == 1L }

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("todo deleted remotely") { !doc.get().result.exists() }
        // Deleting also writes a marker document with the same id under the list's "delete"
        // subcollection.
        assertTrue(store.collection("List").document(work).collection("delete").document(id).get().result.exists())

        val grid = Kit.grid(main)
        // Typing a name into grid tile 1 and pressing IME Done creates a list; its generated
        // zoneName is looked up locally by its root name.
        Kit.tile(grid, 1).name.apply { setText("Home"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        val home = Kit.rows(Zone::class).single { it.root?.name == "Home" }.zoneName
        val homeDoc = store.collection("List").document(home)
        // The list document is created with my uid as owner; renaming updates "name" on the same
        // document, not a new one.
        Kit.waitFor("list created remotely") { homeDoc.get().result.data?.get("owner") == uid }
        Kit.tile(grid, 1).name.apply { setText("House"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        Kit.waitFor("list renamed remotely") { homeDoc.get().result.data?.get("name") == "House" }
        Kit.tile(grid, 1).delete.performClick()
        // Deletion goes through a confirmation dialog; only the positive button removes the remote
        // document.
        Kit.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.waitFor("list deleted remotely") { !homeDoc.get().result.exists() }
    }

    /** completing a todo pushes today's history root and entry; deleting the entry in History removes it. */
    @Test fun pushHistory() {
        val uid = signedInUid("history")
        val work = ownedList(uid, "Work")
        store.collection("List").document(work).collection("records").document("444444444")
            .set(remoteRecord("call", modify = 1000L, priority = 0, showState = 1))
        val main = Kit.syncedMain()
        val list = main.findViewById<MyRecyclerView>(R.id.recyclerView)
        Kit.waitFor("row shown") { Kit.all(list, android.widget.TextView::class.java).any { it.text.toString() == "call" } }

        Gestures.swipe(list, list.getChildAt(0), right = true)
        Kit.waitFor("completed") { Kit.rows(History::class).size == 1 }
        val entry = Kit.rows(History::class).single()
        val day = store.collection("Users").document(uid).collection("History_Root").document(entry.key)
        // nums on the day root counts the entries for that day; after one completion it is 1, read
        // back as Long.
        Kit.waitFor("history root pushed") { day.get().result.data?.get("nums") == 1L }
        val remote = day.collection("Historys").document(entry.timestamp)
        Kit.waitFor("history entry pushed") { remote.get().result.data?.get("content") == "call" }

        // Pulling the list up starts HistoryActivity for a result; the test builds that screen
        // from the intent the app started.
        Gestures.pullDown(list, up = true)
        val history = Robolectric.buildActivity(HistoryActivity::class.java,
            shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val rows = Kit.all(history.window.decorView, RecyclerView::class.java).first()
        // Each adapter position is bound, then the row whose texts include "call" is picked.
        val row = (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { Kit.all(it, android.widget.TextView::class.java).any { t -> t.text == "call" } }
        row.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("history entry removed remotely") { !remote.get().result.exists() }
        // Removal is remote first and then local; both are awaited separately.
        Kit.waitFor("history entry removed locally") { Kit.rows(History::class).isEmpty() }
    }

    /** deleting an entry made before signing in (never pushed) deletes it and pushes nothing. */
    @Test fun deleteAnEntryNeverPushed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.newTodo(main, "call")
        val list = main.findViewById<MyRecyclerView>(R.id.recyclerView)
        Kit.waitFor("row shown") { list.childCount > 0 }
        Gestures.swipe(list, list.getChildAt(0), right = true)
        Kit.waitFor("completed") { Kit.rows(History::class).size == 1 }
        val entry = Kit.rows(History::class).single()
        // Signing in only after the entry exists means the remote document for it was never
        // created.
        val uid = signedInUid("oldentry")
        Gestures.pullDown(list, up = true)
        val history = Robolectric.buildActivity(HistoryActivity::class.java,
            shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val rows = Kit.all(history.window.decorView, RecyclerView::class.java).first()
        val row = Kit.all(rows, android.widget.TextView::class.java).first { it.text == "call" }
        rows.findContainingItemView(row)!!.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("entry removed locally") { Kit.rows(History::class).isEmpty() }
        // Deleting that entry locally must not create or touch any remote document under the day
        // root.
        assertTrue(!store.collection("Users").document(uid).collection("History_Root").document(entry.key)
            .collection("Historys").document(entry.timestamp).get().result.exists())
    }

    /** list grid -> long press -> panel row 1 -> CloudPostActivity: invite, resend, remove. */
    @Test fun shareList() {
        // Sharing is only reached with paidForTests on; tearDown turns it off again.
        BillingClient.paidForTests = true
        val uid = signedInUid("share")
        val work = ownedList(uid, "Work")
        val friend = Kit.email("friend")
        val post = Kit.openPost(Kit.syncedMain())
        // Reads the list's "users" field fresh on each call; as? yields null when the field is
        // absent or not a list.
        val users = { store.collection("List").document(work).get().result.data!!["users"] as? List<*> }

        Kit.invite(post, friend)
        // A new invitation is stored as the friend's e-mail with status 0, read back as 0L.
        Kit.waitFor("invited") { users() == listOf(mapOf("email" to friend, "status" to 0L)) }
        Kit.waitFor("participant shown") { Kit.participantRow(post, friend) != null }

        // The remote status is changed behind the screen to -1; pressing edit must reset it to 0,
        // which is a resend.
        store.collection("List").document(work).update(mapOf("users" to listOf(mapOf("email" to friend, "status" to -1))))
        Kit.participantRow(post, friend)!!.findViewById<View>(R.id.edit_button).performClick()
        Kit.waitFor("re-sent") { users() == listOf(mapOf("email" to friend, "status" to 0L)) }
        // With status 1 the friend has accepted, and pressing edit must leave that entry
        // unchanged.
        store.collection("List").document(work).update(mapOf("users" to listOf(mapOf("email" to friend, "status" to 1))))
        Kit.participantRow(post, friend)!!.findViewById<View>(R.id.edit_button).performClick()
        // Nothing is expected to change, so instead of waiting for a change the main looper is
        // drained before asserting.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("email" to friend, "status" to 1L)), users()) // an accepted friend stays accepted

        Kit.participantRow(post, friend)!!.findViewById<View>(R.id.trash_button).performClick()
        // The trash button removes the friend from "users", leaving an empty list, and the row
        // leaves the screen.
        Kit.waitFor("removed") { users() == emptyList<Any>() }
        Kit.waitFor("participant gone") { Kit.participantRow(post, friend) == null }
    }

    /** inviting to a list whose document is not in Firestore yet makes it, with the invitation. */
    @Test fun inviteToAListNotUploadedYet() {
        BillingClient.paidForTests = true
        val work = ownedList(signedInUid("sharenew"), "Work")
        val post = Kit.openPost(Kit.syncedMain())
        // The list's document is deleted after the share screen is open, so the invite finds no
        // remote list.
        store.collection("List").document(work).delete()
        val friend = Kit.email("friend")
        Kit.invite(post, friend)
        // The invite must create the document with the invitation in "users" rather than fail.
        Kit.waitFor("invited") { store.collection("List").document(work).get().result.data?.get("users") ==
            listOf(mapOf("email" to friend, "status" to 0L)) }
        Kit.waitFor("participant shown") { Kit.participantRow(post, friend) != null }
    }

    /** two invitations -> badge -> CloudAcceptActivity: one accepted (joined on next sync), one refused. */
    @Test fun acceptAndRefuse() {
        val email = Kit.email("accept")
        Kit.firebaseSignIn(email)
        val owner = Kit.email("owner")
        val join = "Trip~!~${System.nanoTime()}"
        val skip = "Spam~!~${System.nanoTime()}"
        // Two lists owned by another address each invite me with status 0, so the badge must show
        // 2.
        for ((z, n) in listOf(join to "Trip", skip to "Spam")) store.collection("List").document(z)
            .set(mapOf("name" to n, "owner" to owner, "order" to 1.0, "users" to listOf(mapOf("email" to email, "status" to 0))))
        // Reads the status of the first entry in a list's "users"; each seeded list has only one.
        val status = { z: String -> ((store.collection("List").document(z).get().result.data!!["users"] as List<*>)[0] as Map<*, *>)["status"] }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<android.widget.Button>(R.id.accept_b)
        Kit.waitFor("badge") { (badge.parent as View).visibility == View.VISIBLE && badge.text.toString() == "2" }
        badge.performClick()
        val accept = Robolectric.buildActivity(CloudAcceptActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Kit.answer finds the invitation by list name and presses its yes or no button.
        Kit.answer(accept, "Trip", R.id.accept_yes)
        Kit.answer(accept, "Spam", R.id.accept_no)
        // Accepting writes status 1 and refusing writes -1 on each list's document; the screen
        // finishes once both are answered.
        Kit.waitFor("answered") { status(join) == 1L && status(skip) == -1L }
        assertTrue(accept.isFinishing)

        // The accepted list is only joined on the next start's sync, as a Zone with others == 1;
        // the refused one never becomes a Zone.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("joined") { Kit.rows(Zone::class).any { it.zoneName == join && it.others == 1 } }
        assertTrue(Kit.rows(Zone::class).none { it.zoneName == skip })
        Kit.waitFor("sync done") { next.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** invitations to lists deleted meanwhile are answered without harm. */
    @Test fun answerListsDeletedMeanwhile() {
        val email = Kit.email("acceptgone")
        Kit.firebaseSignIn(email)
        val lists = listOf("Trip", "Spam").map { n -> "$n~!~${System.nanoTime()}" }
        for (z in lists) store.collection("List").document(z).set(mapOf("name" to z.substringBefore("~"),
            "owner" to Kit.email("owner"), "order" to 1.0, "users" to listOf(mapOf("email" to email, "status" to 0))))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<android.widget.Button>(R.id.accept_b)
        Kit.waitFor("badge") { badge.text.toString() == "2" }
        badge.performClick()
        val accept = Robolectric.buildActivity(CloudAcceptActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Both lists are deleted after the answer screen opened, so each answer targets a document
        // that is gone.
        for (z in lists) store.collection("List").document(z).delete()
        Kit.answer(accept, "Trip", R.id.accept_yes)
        Kit.answer(accept, "Spam", R.id.accept_no)
        assertTrue(accept.isFinishing)
        // Answering must not bring either deleted document back.
        assertTrue(lists.none { store.collection("List").document(it).get().result.exists() })
    }

    /**
     * Signs in with a tagged address and returns the uid FirebaseAuth assigned to it.
     */
    private fun signedInUid(tag: String): String {
        Kit.firebaseSignIn(Kit.email(tag))
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Writes a remote list owned by uid, with order 1.0 and no "users" field, and returns its
     * generated id.
     */
    private fun ownedList(uid: String, name: String): String {
        val zone = "$name~!~${System.nanoTime()}"
        store.collection("List").document(zone).set(mapOf("name" to name, "owner" to uid, "order" to 1.0))
        return zone
    }

    private fun remoteRecord(content: String, modify: Long, priority: Int, showState: Int) = mapOf(
        "content" to content, "finshed" to 0, "modify" to modify, "priority" to priority,
        "show_state" to showState, "true_order" to 5.0, "x_remind" to Remind(0).toByte())
}
