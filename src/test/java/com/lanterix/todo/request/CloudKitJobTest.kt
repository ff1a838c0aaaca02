package com.lanterix.todo.request

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import cloudkit.CloudKitServer
import com.google.gson.JsonParser
import com.lanterix.todo.Gestures
import com.lanterix.todo.R
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.login.LoginActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.SettingActivity
import org.junit.After
import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowDialog
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** The cloud jobs on the CloudKit backend, one test per job, against the replacement server on loopback. */
@RunWith(RobolectricTestRunner::class)
class CloudKitJobTest {
    /** Prefs.instance on this test's Application, as APP.prefs: a fresh app process per test. */
    @get:Rule val fresh = FreshProcess()
    /**
     * Replaced in every setUp; ck builds a new Ck around whichever server is current, so it is
     * never read before setUp.
     */
    private lateinit var server: CloudKitServer
    private val ck get() = Ck(server)

    @Before fun setUp() {
        Kit.cleanState()
        // The server is started first and its url then set as the cloudkit.url property, so the
        // app reaches this test's server.
        server = CloudKitServer.start(0)
        System.setProperty("cloudkit.url", server.url())
    }

    @After fun tearDown() {
        // shareList sets the paid flag, and it would otherwise stay set for later tests because it
        // lives on the class.
        com.android.billingclient.api.BillingClient.paidForTests = false
        Kit.cleanState()
        server.stop()
    }

    /** settings -> account -> iCloud -> web sign-in page -> session stored, user row, sync on. */
    @Test fun cloudKitSignIn() {
        val email = Kit.email("cksignin")
        signIn(email)
        val user = Kit.rows(CurrentUser::class).single()
        // After CloudKit sign-in the single user row must have type 2, and its id must equal the
        // userRecordName the server gives for a new session of the same email.
        assertEquals(2, user.type)
        assertEquals(user.id, JsonParser.parseString(ck.call(ck.session(email), "public", "users/caller", "{}")).asJsonObject["userRecordName"].asString)
        assertEquals(Cloud.AccountType.CloudKit, Cloud.type)
    }

    /** the sign-in page made anew while it loads shows its progress on the new page. */
    @Test fun signInPageMadeAnew() {
        // The login page is built twice from one intent, and the first is fully destroyed, to
        // check that the progress dialog ends up attached to the second.
        val settings = Kit.openSignIn(2)
        Kit.waitFor("sign-in page") { shadowOf(settings).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(settings).nextStartedActivityForResult
        Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().pause().stop().destroy()
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().get()
        assertSame(login, (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
    }

    /**
     * a todo made before signing in; settings -> account (iCloud) -> UserInfoActivity -> sign out:
     * session and user row gone. Signing in again, the next launch's sync still finishes and uploads the list.
     */
    @Test fun signOutAndBackIn() {
        val email = Kit.email("cksignout")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Kit.newTodo(first.get(), "bread")
        first.pause().stop().destroy()
        val settings = signIn(email)
        settings.findViewById<View>(R.id.set_account).performClick()
        val info = Robolectric.buildActivity(com.lanterix.todo.login.UserInfoActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()
        info.findViewById<View>(R.id.t6).performClick()
        Kit.waitFor("signed out") { info.isFinishing }
        // Sign-out must clear the stored session, reset the account type and delete every
        // CurrentUser row.
        assertEquals(null, Prefs.instance.ckSession)
        assertEquals(Cloud.AccountType.NotLanded, Cloud.type)
        assert(Kit.rows(CurrentUser::class).isEmpty())

        signIn(email)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The progress bar turning GONE marks the end of the launch sync in every test here.
        Kit.waitFor("sync finished") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        val mine = ck.session(email)
        val zone = Kit.rows(Zone::class).single().zoneName
        Kit.waitFor("list uploaded") { ck.records(mine, zone).any { it["recordType"].asString == "Daily_Version_2" } }
    }

    /** lists, todos and history made on another device are merged at launch. */
    @Test fun downloadOnLaunch() {
        val email = Kit.email("ckdownload")
        signIn(email)
        val other = ck.session(email)
        val zone = "Groceries~!~${System.nanoTime()}"
        ck.makeZone(other, zone)
        ck.modify(other, "private", zone, ck.root("root-$zone", "Groceries", 3.0), ck.todo("content:111", "111111111", "milk", 1000L, priority = 2, showState = 0))
        // History records go to the default zone: a History_Root keyed by day and a History entry
        // that points at the list through groupID.
        ck.modify(other, "private", null,
            ck.record("2024-01-02", "History_Root", "nums" to ck.v(2, "INT64"), "duration" to ck.v(120.0, "DOUBLE"),
                "tomatos" to ck.v(1, "INT64"), "modify" to ck.v(1700000000000L, "TIMESTAMP"), "key" to ck.v("2024-01-02", "STRING")),
            ck.record("333333333", "History", "timestamp" to ck.v("333333333", "STRING"), "content" to ck.v("milk", "STRING"),
                "modify" to ck.v(1700000000001L, "TIMESTAMP"), "true_order" to ck.v(4.0, "DOUBLE"), "groupID" to ck.v(zone, "STRING"),
                "duration" to ck.v(60.0, "DOUBLE"), "key" to ck.v("2024-01-02", "STRING")))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("download finished") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Groceries", Kit.rows(Zone::class).single { it.zoneName == zone }.root!!.name)
        val milk = Kit.rows(Record::class).single { it.id == "111111111" }
        // Priority 2, show state 0 and modify 1000 must come back unchanged from the remote
        // fields.
        assertEquals(listOf<Any>(zone, "milk", 2, 0, 1000L), listOf(milk.pid!!, milk.content, milk.priority, milk.show_state, milk.modify))
        // History gets its own wait instead of being taken as done when the progress bar hides.
        Kit.waitFor("history merged") { Kit.rows(History::class).any { it.timestamp == "333333333" } }
        val root = Kit.rows(History_Root::class).single { it.key == "2024-01-02" }
        // 120.0, the modify time, 2 and 1 are the duration, modify, nums and tomatos sent in the
        // History_Root above.
        assertEquals(listOf<Any>(120.0, 1700000000000L, 2, 1), listOf(root.duration, root.modify, root.nums, root.tomatos))
    }

    /** the launch's sync ends with the service unreachable, and past a todo that lacks a field. */
    @Test fun syncEndsOnBadReplies() {
        val email = Kit.email("ckbadreply")
        signIn(email)
        val other = ck.session(email)
        val zone = "Groceries~!~${System.nanoTime()}"
        ck.makeZone(other, zone)
        ck.modify(other, "private", zone, ck.root("root-$zone", "Groceries", 3.0),
            ck.record("content:555", "Daily_Version_2", "timestamp" to ck.v("555555555", "STRING"), "content" to ck.v("old", "STRING")))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Kit.waitFor("sync ended") { main.get().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Groceries", Kit.rows(Zone::class).single { it.zoneName == zone }.root!!.name)
        main.pause().stop().destroy()

        // With the server stopped, a new launch must still hide the progress bar, so an
        // unreachable service still ends the sync.
        server.stop()
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("offline sync ended") { offline.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** a todo made, completed and trashed, and a list made, renamed and deleted, reach the service. */
    @Test fun pushTodosAndLists() {
        val email = Kit.email("ckpush")
        signIn(email)
        val other = ck.session(email)
        val work = "Work~!~${System.nanoTime()}"
        ck.makeZone(other, work)
        ck.modify(other, "private", work, ck.root("root-$work", "Work", 1.0))
        val main = Kit.syncedMain()
        val list = main.findViewById<com.lanterix.todo.util.MyRecyclerView>(R.id.recyclerView)
        // Finds the first record of a type in the Work zone as the other device sees it, or null
        // once none is left.
        val todo = { type: String -> ck.records(other, work).firstOrNull { it["recordType"].asString == type } }

        Kit.newTodo(main, "bread")
        Kit.waitFor("todo created remotely") { todo("Daily_Version_2")?.let { ck.field(it, "content") == "bread" } == true }
        Gestures.swipe(list, list.getChildAt(0), right = true)
        Kit.waitFor("todo completed remotely") { todo("Daily_Version_2")?.let { ck.field(it, "finshed") == "1" } == true }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.trash_button).performClick()
        // Deletion must remove the Daily_Version_2 record and leave a DeleteID record in the zone.
        Kit.waitFor("todo deleted remotely") { todo("Daily_Version_2") == null && todo("DeleteID") != null }

        val grid = Kit.grid(main)
        // Naming tile 1 and pressing done makes the list, whose zone is then found locally by its
        // root name.
        Kit.tile(grid, 1).name.apply { setText("Home"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE) }
        val home = Kit.rows(Zone::class).single { it.root?.name == "Home" }.zoneName
        // The root's content is base64 JSON, so it is decoded before looking for the quoted name.
        val homeRoot = { ck.records(other, home).firstOrNull()?.let { String(Base64.getDecoder().decode(ck.field(it, "content"))) } }
        Kit.waitFor("list created remotely") { homeRoot()?.contains("\"Home\"") == true }
        Kit.tile(grid, 1).name.apply { setText("House"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE) }
        Kit.waitFor("list renamed remotely") { homeRoot()?.contains("\"House\"") == true }
        Kit.tile(grid, 1).delete.performClick()
        Kit.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting the list must remove its whole zone, which shows as its name missing from
        // zones/list.
        Kit.waitFor("list deleted remotely") { !ck.call(other, "private", "zones/list", "{}").contains(home) }
    }

    /** completing a todo pushes today's history root and entry; deleting the entry in History removes it. */
    @Test fun pushHistory() {
        val email = Kit.email("ckhistory")
        signIn(email)
        val other = ck.session(email)
        val work = "Work~!~${System.nanoTime()}"
        ck.makeZone(other, work)
        ck.modify(other, "private", work, ck.root("root-$work", "Work", 1.0), ck.todo("content:444", "444444444", "call", 1000L, 0, 1))
        val main = Kit.syncedMain()
        val list = main.findViewById<com.lanterix.todo.util.MyRecyclerView>(R.id.recyclerView)
        Kit.waitFor("row shown") { Kit.all(list, android.widget.TextView::class.java).any { it.text.toString() == "call" } }

        Gestures.swipe(list, list.getChildAt(0), right = true)
        Kit.waitFor("completed") { Kit.rows(History::class).size == 1 }
        val entry = Kit.rows(History::class).single()
        val remote = { type: String -> ck.defaultZone(other).firstOrNull { it["recordType"].asString == type } }
        // History records sit in the default zone, and after one completion the root's nums must
        // read "1".
        Kit.waitFor("history root pushed") { remote("History_Root")?.let { ck.field(it, "nums") == "1" } == true }
        Kit.waitFor("history entry pushed") { remote("History")?.let { ck.field(it, "timestamp") == entry.timestamp } == true }

        // Pulling the list upward starts HistoryActivity for a result, and the activity is built
        // from that intent.
        Gestures.pullDown(list, up = true)
        val history = Robolectric.buildActivity(com.lanterix.todo.history.HistoryActivity::class.java,
            shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val rows = Kit.all(history.window.decorView, androidx.recyclerview.widget.RecyclerView::class.java).first()
        val row = Kit.all(rows, android.widget.TextView::class.java).first { it.text == "call" }
        // The row's trash button deletes that history entry, which must then disappear from both
        // the server and the local table.
        rows.findContainingItemView(row)!!.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("history entry removed remotely") { remote("History") == null }
        Kit.waitFor("history entry removed locally") { Kit.rows(History::class).isEmpty() }
    }

    /** list grid -> long press -> panel row 1 -> CloudPostActivity: invite (link offered), resend, remove. */
    @Test fun shareList() {
        // Set before sign-in and launch; tearDown clears it.
        com.android.billingclient.api.BillingClient.paidForTests = true
        val email = Kit.email("ckshare")
        signIn(email)
        val other = ck.session(email)
        val friend = Kit.email("friend")
        // Opening a session registers the friend's address with the server before the invite,
        // unlike the stranger invited below.
        ck.session(friend)
        val work = "Work~!~${System.nanoTime()}"
        ck.makeZone(other, work)
        ck.modify(other, "private", work, ck.root("root-$work", "Work", 1.0))
        val post = Kit.openPost(Kit.syncedMain())
        val share = { ck.records(other, work).firstOrNull { it["recordType"].asString == "cloudkit.share" } }
        // The participants' emails in stored order, owner first, read from the share record.
        val people = { share()?.getAsJsonArray("participants")
            ?.map { it.asJsonObject["userIdentity"].asJsonObject["lookupInfo"].asJsonObject["emailAddress"].asString } }

        Kit.invite(post, friend)
        Kit.waitFor("invited") { people() == listOf(email, friend) }
        // After an invite, the post activity offers the link through an ACTION_CHOOSER whose inner
        // intent carries text containing /share/.
        Kit.waitFor("link offered") { shadowOf(post).peekNextStartedActivity()?.action == android.content.Intent.ACTION_CHOOSER }
        val send = shadowOf(post).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assert(send.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("/share/"))
        Kit.waitFor("participant shown") { Kit.participantRow(post, friend) != null }

        // The change tag before resending; a different tag afterwards shows the share record was
        // written again.
        val tag = share()!!["recordChangeTag"].asString
        Kit.participantRow(post, friend)!!.findViewById<View>(R.id.edit_button).performClick()
        Kit.waitFor("re-sent") { share()!!["recordChangeTag"].asString != tag }
        Kit.waitFor("link offered after its notice") { shadowOf(post).peekNextStartedActivity()?.action == android.content.Intent.ACTION_CHOOSER }
        // Resending must leave the participant list as it was.
        assertEquals(listOf(email, friend), people())

        val notices = { JsonParser.parseString(ck.call(other, "public", "records/query",
            """{"query":{"recordType":"share_url"}}""")).asJsonObject.getAsJsonArray("records").size() }
        // The public share_url notices are counted before the removal, so the removed friend must
        // add none.
        val sent = notices()
        Kit.participantRow(post, friend)!!.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("removed") { people() == listOf(email) }
        Kit.waitFor("participant gone") { Kit.participantRow(post, friend) == null }
        assertEquals(sent, notices()) // the removed friend gets no notice

        // Someone the service can't find (no account yet) is still invited by address; the link is offered.
        val stranger = Kit.email("stranger")
        Kit.invite(post, stranger)
        Kit.waitFor("stranger invited") { people() == listOf(email, stranger) }
        Kit.waitFor("link offered again") { shadowOf(post).peekNextStartedActivity()?.action == android.content.Intent.ACTION_CHOOSER }
    }

    /** two invitations -> badge -> CloudAcceptActivity: one accepted (joined on next sync), one refused. */
    @Test fun acceptAndRefuse() {
        val email = Kit.email("ckaccept")
        signIn(email)
        val me = Kit.rows(CurrentUser::class).single().id
        val owner = ck.session(Kit.email("owner"))
        // Two lists from another owner, each shared with this user and announced by a share_url
        // notice carrying the user's id; only the first is accepted.
        val (join, joinLink) = ck.invite(owner, "Trip", email, me)
        val (skip, skipLink) = ck.invite(owner, "Spam", email, me)
        val mine = ck.session(email)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<android.widget.Button>(R.id.accept_b)
        // The badge shows "2" and its parent becomes visible once both notices are found.
        Kit.waitFor("badge") { (badge.parent as View).visibility == View.VISIBLE && badge.text.toString() == "2" }
        badge.performClick()
        val accept = Robolectric.buildActivity(com.lanterix.todo.cloudShare.accept.CloudAcceptActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        // Each invitation is answered through its link: yes for Trip, no for Spam.
        Kit.answer(accept, joinLink, R.id.accept_yes)
        Kit.answer(accept, skipLink, R.id.accept_no)
        // Both answers are done when the shared database lists the joined zone and not the refused
        // one, and no share_url notice is left.
        Kit.waitFor("answered") {
            val shared = ck.call(mine, "shared", "zones/list", "{}")
            shared.contains(join) && !shared.contains(skip) &&
                ck.call(mine, "public", "records/query", """{"query":{"recordType":"share_url"}}""").contains("\"records\":[]")
        }
        assert(accept.isFinishing)

        // A new launch's sync must add the joined zone as a local list with others set to 1 and
        // the root name Trip.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("joined") { Kit.rows(Zone::class).any { it.zoneName == join && it.others == 1 && it.root?.name == "Trip" } }
        Kit.waitFor("sync done") { next.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** The way a user signs in: the web page's form leads to validateToken for that user. */
    private fun signIn(email: String): SettingActivity {
        // Returns the settings activity; the WebView of the started LoginActivity must have loaded
        // the server's /signin page.
        val settings = Kit.openSignIn(2)
        Kit.waitFor("sign-in page") { shadowOf(settings).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(settings).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().get()
        val web = login.findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).lastLoadedUrl
        assertEquals(server.url() + "/signin", page)
        val submit = Uri.parse(server.url() + "/setup/ws/1/oauth/validateToken?user=" + Uri.encode(email))
        // Robolectric renders no page, so the validateToken request that the form would send is
        // handed straight to the WebViewClient's shouldInterceptRequest.
        shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = submit
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        Kit.waitFor("session stored") { login.isFinishing }
        // The login result is delivered as RESULT_CANCELED with no data, and the sign-in counts as
        // done only once autoSync turns on.
        shadowOf(settings).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null)
        Kit.waitFor("CloudKit sign-in") { Prefs.instance.autoSync }
        return settings
    }

}
