package com.lanterix.todo.request

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import cloudkit.CloudKitServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanterix.todo.APP
import com.lanterix.todo.R
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.main.MainActivity
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.login.LoginActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.setting.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** The cloud jobs on the CloudKit backend, against the replacement server on loopback. */
@RunWith(RobolectricTestRunner::class)
class CloudKitJobsTest {
    private lateinit var server: CloudKitServer

    @Before fun setUp() {
        Kit.cleanState()
        server = CloudKitServer.start(0)
        System.setProperty("cloudkit.url", server.url())
    }

    @After fun tearDown() {
        com.android.billingclient.api.BillingClient.paidForTests = false
        Kit.cleanState()
        server.stop()
    }

    /** J31: settings -> account -> iCloud -> web sign-in page -> session stored, user row, sync on. */
    @Test fun j31_cloudKitSignIn() {
        val email = Kit.email("ck31")
        signIn(email)
        val user = Kit.rows(CurrentUser::class).single()
        assertEquals(2, user.type)
        assertEquals(user.id, JsonParser.parseString(call(session(email), "public", "users/caller", "{}")).asJsonObject["userRecordName"].asString)
        assertEquals(Cloud.AccountType.CloudKit, Cloud.type)
    }

    /**
     * J32: a todo made before signing in; settings -> account (iCloud) -> UserInfoActivity -> sign out:
     * session and user row gone. Signing in again, the next launch's sync still finishes and uploads the list.
     */
    @Test fun j32_signOutAndBackIn() {
        val email = Kit.email("ck32")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Kit.newTodo(first.get(), "bread")
        first.pause().stop().destroy()
        val settings = signIn(email)
        settings.findViewById<View>(R.id.set_account).performClick()
        val info = Robolectric.buildActivity(com.lanterix.todo.login.UserInfoActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()
        info.findViewById<View>(R.id.t6).performClick()
        Kit.waitFor("signed out") { info.isFinishing }
        assertEquals(null, Prefs.instance.ckSession)
        assertEquals(Cloud.AccountType.NotLanded, Cloud.type)
        assert(Kit.rows(CurrentUser::class).isEmpty())

        signIn(email)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("sync finished") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        val mine = session(email)
        val zone = Kit.rows(Zone::class).single().zoneName
        Kit.waitFor("list uploaded") { records(mine, zone).any { it["recordType"].asString == "Daily_Version_2" } }
    }

    /** J33: lists, todos and history made on another device are merged at launch. */
    @Test fun j33_downloadOnLaunch() {
        val email = Kit.email("ck33")
        signIn(email)
        val other = session(email)
        val zone = "Groceries~!~${System.nanoTime()}"
        makeZone(other, zone)
        modify(other, "private", zone, root("root-$zone", "Groceries", 3.0), todo("content:111", "111111111", "milk", 1000L, priority = 2, showState = 0))
        modify(other, "private", null,
            record("2024-01-02", "History_Root", "nums" to v(2, "INT64"), "duration" to v(120.0, "DOUBLE"),
                "tomatos" to v(1, "INT64"), "modify" to v(1700000000000L, "TIMESTAMP"), "key" to v("2024-01-02", "STRING")),
            record("333333333", "History", "timestamp" to v("333333333", "STRING"), "content" to v("milk", "STRING"),
                "modify" to v(1700000000001L, "TIMESTAMP"), "true_order" to v(4.0, "DOUBLE"), "groupID" to v(zone, "STRING"),
                "duration" to v(60.0, "DOUBLE"), "key" to v("2024-01-02", "STRING")))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("download finished") { main.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Groceries", Kit.rows(Zone::class).single { it.zoneName == zone }.root!!.name)
        val milk = Kit.rows(Record::class).single { it.id == "111111111" }
        assertEquals(listOf<Any>(zone, "milk", 2, 0, 1000L), listOf(milk.pid!!, milk.content, milk.priority, milk.show_state, milk.modify))
        Kit.waitFor("history merged") { Kit.rows(History::class).any { it.timestamp == "333333333" } }
        val root = Kit.rows(History_Root::class).single { it.key == "2024-01-02" }
        assertEquals(listOf<Any>(120.0, 1700000000000L, 2, 1), listOf(root.duration, root.modify, root.nums, root.tomatos))
    }

    /** J34: a todo made, completed and trashed, and a list made, renamed and deleted, reach the service. */
    @Test fun j34_pushTodosAndLists() {
        val email = Kit.email("ck34")
        signIn(email)
        val other = session(email)
        val work = "Work~!~${System.nanoTime()}"
        makeZone(other, work)
        modify(other, "private", work, root("root-$work", "Work", 1.0))
        val main = Kit.syncedMain()
        val list = main.findViewById<com.lanterix.todo.util.MyRecyclerView>(R.id.recyclerView)
        val todo = { type: String -> records(other, work).firstOrNull { it["recordType"].asString == type } }

        Kit.newTodo(main, "bread")
        Kit.waitFor("todo created remotely") { todo("Daily_Version_2")?.let { field(it, "content") == "bread" } == true }
        Kit.swipe(list, list.getChildAt(0), right = true)
        Kit.waitFor("todo completed remotely") { todo("Daily_Version_2")?.let { field(it, "finshed") == "1" } == true }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("todo deleted remotely") { todo("Daily_Version_2") == null && todo("DeleteID") != null }

        val grid = Kit.grid(main)
        Kit.tile(grid, 1).name.apply { setText("Home"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE) }
        val home = Kit.rows(Zone::class).single { it.root?.name == "Home" }.zoneName
        val homeRoot = { records(other, home).firstOrNull()?.let { String(Base64.getDecoder().decode(field(it, "content"))) } }
        Kit.waitFor("list created remotely") { homeRoot()?.contains("\"Home\"") == true }
        Kit.tile(grid, 1).name.apply { setText("House"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE) }
        Kit.waitFor("list renamed remotely") { homeRoot()?.contains("\"House\"") == true }
        Kit.tile(grid, 1).delete.performClick()
        Kit.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.waitFor("list deleted remotely") { !call(other, "private", "zones/list", "{}").contains(home) }
    }

    /** J35: completing a todo pushes today's history root and entry; deleting the entry in History removes it. */
    @Test fun j35_pushHistory() {
        val email = Kit.email("ck35")
        signIn(email)
        val other = session(email)
        val work = "Work~!~${System.nanoTime()}"
        makeZone(other, work)
        modify(other, "private", work, root("root-$work", "Work", 1.0), todo("content:444", "444444444", "call", 1000L, 0, 1))
        val main = Kit.syncedMain()
        val list = main.findViewById<com.lanterix.todo.util.MyRecyclerView>(R.id.recyclerView)
        Kit.waitFor("row shown") { Kit.all(list, android.widget.TextView::class.java).any { it.text.toString() == "call" } }

        Kit.swipe(list, list.getChildAt(0), right = true)
        Kit.waitFor("completed") { Kit.rows(History::class).size == 1 }
        val entry = Kit.rows(History::class).single()
        val remote = { type: String -> defaultZone(other).firstOrNull { it["recordType"].asString == type } }
        Kit.waitFor("history root pushed") { remote("History_Root")?.let { field(it, "nums") == "1" } == true }
        Kit.waitFor("history entry pushed") { remote("History")?.let { field(it, "timestamp") == entry.timestamp } == true }

        Kit.pullDown(list, up = true)
        val history = Robolectric.buildActivity(com.lanterix.todo.history.HistoryActivity::class.java,
            shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val rows = Kit.all(history.window.decorView, androidx.recyclerview.widget.RecyclerView::class.java).first()
        val row = Kit.all(rows, android.widget.TextView::class.java).first { it.text == "call" }
        rows.findContainingItemView(row)!!.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("history entry removed remotely") { remote("History") == null }
        Kit.waitFor("history entry removed locally") { Kit.rows(History::class).isEmpty() }
    }

    /** J17 ($): list grid -> long press -> panel row 1 -> CloudPostActivity: invite (link offered), resend, remove. */
    @Test fun j17_shareList() {
        com.android.billingclient.api.BillingClient.paidForTests = true
        val email = Kit.email("ck17")
        signIn(email)
        val other = session(email)
        val friend = Kit.email("friend")
        session(friend)
        val work = "Work~!~${System.nanoTime()}"
        makeZone(other, work)
        modify(other, "private", work, root("root-$work", "Work", 1.0))
        val post = Kit.openPost(Kit.syncedMain())
        val share = { records(other, work).firstOrNull { it["recordType"].asString == "cloudkit.share" } }
        val people = { share()?.getAsJsonArray("participants")
            ?.map { it.asJsonObject["userIdentity"].asJsonObject["lookupInfo"].asJsonObject["emailAddress"].asString } }

        Kit.invite(post, friend)
        Kit.waitFor("invited") { people() == listOf(email, friend) }
        Kit.waitFor("link offered") { shadowOf(post).peekNextStartedActivity()?.action == android.content.Intent.ACTION_CHOOSER }
        val send = shadowOf(post).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assert(send.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("/share/"))
        Kit.waitFor("participant shown") { Kit.participantRow(post, friend) != null }

        val tag = share()!!["recordChangeTag"].asString
        Kit.participantRow(post, friend)!!.findViewById<View>(R.id.edit_button).performClick()
        Kit.waitFor("re-sent") { share()!!["recordChangeTag"].asString != tag }
        assertEquals(listOf(email, friend), people())

        Kit.participantRow(post, friend)!!.findViewById<View>(R.id.trash_button).performClick()
        Kit.waitFor("removed") { people() == listOf(email) }
        Kit.waitFor("participant gone") { Kit.participantRow(post, friend) == null }

        // Someone the service can't find (no account yet) is still invited by address; the link is offered.
        val stranger = Kit.email("stranger")
        Kit.invite(post, stranger)
        Kit.waitFor("stranger invited") { people() == listOf(email, stranger) }
        Kit.waitFor("link offered again") { shadowOf(post).peekNextStartedActivity()?.action == android.content.Intent.ACTION_CHOOSER }
    }

    /** J18: two invitations -> badge -> CloudAcceptActivity: one accepted (joined on next sync), one refused. */
    @Test fun j18_acceptAndRefuse() {
        val email = Kit.email("ck18")
        signIn(email)
        val me = Kit.rows(CurrentUser::class).single().id
        val owner = session(Kit.email("owner"))
        val (join, joinLink) = invite(owner, "Trip", email, me)
        val (skip, skipLink) = invite(owner, "Spam", email, me)
        val mine = session(email)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = main.findViewById<android.widget.Button>(R.id.accept_b)
        Kit.waitFor("badge") { (badge.parent as View).visibility == View.VISIBLE && badge.text.toString() == "2" }
        badge.performClick()
        val accept = Robolectric.buildActivity(com.lanterix.todo.cloudShare.accept.CloudAcceptActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        Kit.answer(accept, joinLink, R.id.accept_yes)
        Kit.answer(accept, skipLink, R.id.accept_no)
        Kit.waitFor("answered") {
            val shared = call(mine, "shared", "zones/list", "{}")
            shared.contains(join) && !shared.contains(skip) &&
                call(mine, "public", "records/query", """{"query":{"recordType":"share_url"}}""").contains("\"records\":[]")
        }
        assert(accept.isFinishing)

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Kit.waitFor("joined") { Kit.rows(Zone::class).any { it.zoneName == join && it.others == 1 && it.root?.name == "Trip" } }
        Kit.waitFor("sync done") { next.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /** The way a user signs in: the web page's form leads to validateToken for that user. */
    private fun signIn(email: String): SettingActivity {
        val settings = Kit.openSignIn(2)
        Kit.waitFor("sign-in page") { shadowOf(settings).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(settings).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked.intent).setup().get()
        val web = login.findViewById<WebView>(R.id.webView)
        val page = shadowOf(web).lastLoadedUrl
        assertEquals(server.url() + "/signin", page)
        val submit = Uri.parse(server.url() + "/setup/ws/1/oauth/validateToken?user=" + Uri.encode(email))
        shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = submit
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        Kit.waitFor("session stored") { login.isFinishing }
        shadowOf(settings).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null)
        Kit.waitFor("CloudKit sign-in") { Prefs.instance.autoSync }
        return settings
    }

    /** A session of the same user on another device. */
    private fun session(email: String): String =
        JsonParser.parseString(get(server.url() + "/setup/ws/1/oauth/validateToken?user=" + Uri.encode(email)))
            .asJsonObject["ckSession"].asString

    /** A request of that other device to the service. */
    private fun call(session: String, db: String, op: String, body: String): String {
        val url = "${server.url()}/database/1/${CloudRequest.CONTAINER}/${CloudRequest.ENVIRONMENT}/$db/$op" +
            "?ckAPIToken=t&ckWebAuthToken=" + Uri.encode(session)
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    /** The owner shares a new list with email and leaves the share_url notice; (zone, link). */
    private fun invite(owner: String, name: String, email: String, recordName: String): Pair<String, String> {
        val zone = "$name~!~${System.nanoTime()}"
        makeZone(owner, zone)
        modify(owner, "private", zone, root("root-$zone", name, 1.0))
        val share = JsonParser.parseString("""{"recordType":"cloudkit.share","forRecord":{"recordName":"root-$zone"},
            "participants":[{"userIdentity":{"lookupInfo":{"emailAddress":"$email"}}}]}""").asJsonObject
        val guid = JsonParser.parseString(modify(owner, "private", zone, share)).asJsonObject
            .getAsJsonArray("records")[0].asJsonObject["shortGUID"].asString
        val link = "https://www.icloud.com/share/$guid"
        modify(owner, "public", null, record(java.util.UUID.randomUUID().toString(), "share_url",
            "identifier" to v(recordName, "STRING"), "url" to v(link, "STRING")))
        return Pair(zone, link)
    }

    private fun makeZone(session: String, zone: String) = call(session, "private", "zones/modify",
        """{"operations":[{"operationType":"create","zone":{"zoneID":{"zoneName":"$zone"}}}]}""")

    /** records/modify creating the given records in zone (null: the default zone). */
    private fun modify(session: String, db: String, zone: String?, vararg records: JsonObject): String {
        val body = JsonObject()
        if (zone != null) body.add("zoneID", JsonParser.parseString("""{"zoneName":"$zone"}"""))
        val ops = com.google.gson.JsonArray()
        for (r in records) ops.add(JsonObject().apply { addProperty("operationType", "create"); add("record", r) })
        body.add("operations", ops)
        return call(session, db, "records/modify", body.toString())
    }

    private fun v(value: Any, type: String) = JsonObject().apply {
        when (value) {
            is Number -> addProperty("value", value)
            else -> addProperty("value", value.toString())
        }
        addProperty("type", type)
    }

    private fun record(name: String, type: String, vararg fields: Pair<String, JsonObject>) = JsonObject().apply {
        addProperty("recordName", name)
        addProperty("recordType", type)
        add("fields", JsonObject().apply { for ((k, f) in fields) add(k, f) })
    }

    private fun root(name: String, title: String, order: Double) =
        record(name, "Group_Version_2", "content" to v(b64("""{"name":"$title","order":$order}"""), "BYTES"))

    private fun todo(name: String, id: String, content: String, modify: Long, priority: Int, showState: Int) =
        record(name, "Daily_Version_2", "timestamp" to v(id, "STRING"), "content" to v(content, "STRING"),
            "modify" to v(modify, "TIMESTAMP"), "true_order" to v(5.0, "DOUBLE"), "finshed" to v(0, "INT64"),
            "show_state" to v(showState, "INT64"), "priority" to v(priority, "INT64"),
            "x_remind" to v(b64(Remind(0).toByte()), "BYTES"))

    /** The live records of a zone, as the other device sees them. */
    private fun records(session: String, zone: String): List<JsonObject> {
        val reply = JsonParser.parseString(call(session, "private", "records/query",
            """{"zoneID":{"zoneName":"$zone"},"query":{}}""")).asJsonObject
        return reply.getAsJsonArray("records")?.map { it.asJsonObject } ?: emptyList()
    }

    private fun defaultZone(session: String): List<JsonObject> =
        JsonParser.parseString(call(session, "private", "records/query", """{"query":{}}""")).asJsonObject
            .getAsJsonArray("records").map { it.asJsonObject }

    private fun field(record: JsonObject, name: String): String = record["fields"].asJsonObject[name].asJsonObject["value"].asString

    private fun get(url: String): String = (URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()

    private fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
}
