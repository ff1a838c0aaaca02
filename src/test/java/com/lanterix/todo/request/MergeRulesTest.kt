package com.lanterix.todo.request

import cloudkit.CloudKitServer
import com.google.firebase.firestore.FirebaseFirestore
import com.lanterix.todo.APP
import com.lanterix.todo.FreshProcess
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.preference.Prefs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The merge rules of a download, on both backends: the newer copy of a todo wins (a newer local
 * copy is pushed instead), every remote todo of the batch is merged, and remote deletes reach the
 * local lists and todos.
 */
@RunWith(RobolectricTestRunner::class)
class MergeRulesTest {
    /** Prefs.instance on this test\'s Application, as APP.prefs: a fresh app process per test. */
    @get:Rule val fresh = FreshProcess()
    /**
     * The signed-in user and the `cloudkit.url` property outlive a test in this JVM, so they are
     * cleared on both sides of every test.
     */
    @Before fun setUp() = Kit.cleanState()
    @After fun tearDown() = Kit.cleanState()

    /**
     * Every seeded record gets a chosen id, `rname` and `modify` stamp, and `upStatus` -1.
     */
    private fun local(zone: String, id: String, rname: String, modify: Long, content: String) = Record().also {
        it.id = id
        it.rname = rname
        it.pid = zone
        it.modify = modify
        it.content = content
        it.upStatus = -1
        it.save()
    }

    private fun zone(prefix: String) = Zone().also {
        // The `nanoTime` suffix keeps each zone name, and with it the remote document path built
        // from it, apart from other tests' zones.
        it.zoneName = "$prefix~!~${System.nanoTime()}"
        it.upStatus = -1
        it.save()
    }

    /**
     * Returns null when no row has that id, which is how a deletion is asserted.
     */
    private fun record(id: String) = Kit.rows(Record::class).firstOrNull { it.id == id }

    @Test fun firebase_newerWins_everyDocumentMerged_removedListsDeleted() {
        val store = FirebaseFirestore.getInstance()
        val z = zone("Work").zoneName
        // The `modify` stamps decide each case. 1001 is local 5000 against remote 2000, so the
        // local copy stays and is pushed. 1002 is local 1000 against remote 3000, so the remote
        // copy replaces it. 1003 exists only remotely and is inserted.
        local(z, "1001", "a", 5000L, "local A")
        local(z, "1002", "b", 1000L, "old B")
        val remote = store.collection("List").document(z).collection("records")
        for ((id, content, modify) in listOf(Triple("1001", "remote A", 2000L), Triple("1002", "remote B", 3000L), Triple("1003", "new C", 4000L)))
            remote.document(id).set(mapOf("content" to content, "finshed" to 0, "modify" to modify, "priority" to 0,
                "show_state" to 1, "true_order" to 1.0, "x_remind" to Remind(0).toByte()))

        CloudFirebase.dealRecords(remote.get().result, z)
        // The push runs in the background, so this waits on the remote document itself.
        Kit.waitFor("newer local copy pushed") { remote.document("1001").get().result.data!!["content"] == "local A" }
        assertEquals("local A", record("1001")!!.content)
        assertEquals(listOf<Any>("remote B", 3000L), record("1002")!!.let { listOf(it.content, it.modify) })
        assertEquals(z, record("1003")?.pid)

        val gone = zone("Old").zoneName
        // The `Remove_List` entry naming `gone` is filed under the id of a `CurrentUser` row saved
        // with `current` = 1.
        CurrentUser().apply { id = "u-${System.nanoTime()}"; email = Kit.email("merge"); current = 1 }.also { it.save() }
            .let { store.collection("Users").document(it.id).collection("Remove_List").document(gone).set(HashMap<String, Any>()) }
        CloudFirebase.removed()
        Kit.waitFor("removed list deleted") { Kit.rows(Zone::class).none { it.zoneName == gone } }
        // Only the listed zone goes; `z` stays.
        assertTrue(Kit.rows(Zone::class).any { it.zoneName == z })
    }

    @Test fun firebase_missingFieldsTakeTheirDefaults() {
        val store = FirebaseFirestore.getInstance()
        val z = zone("Work").zoneName
        val remote = store.collection("List").document(z).collection("records")
        // Only `content` is written, so `modify` and `true_order` must come back as zeros.
        remote.document("1005").set(mapOf("content" to "bare"))
        CloudFirebase.dealRecords(remote.get().result, z)
        assertEquals(listOf<Any>("bare", 0L, 0.0), record("1005")!!.let { listOf(it.content, it.modify, it.true_order) })

        val roots = store.collection("Users").document("u-${System.nanoTime()}").collection("History_Root")
        // The history root's document id is a day and its child's id is the timestamp that the
        // merged `History` row keeps.
        roots.document("2024-01-03").set(mapOf("slotdata" to "x"))
        roots.document("2024-01-03").collection("Historys").document("666666666").set(mapOf("content" to "bare"))
        CloudFirebase.dealHistoryRoot(roots.get().result.first())
        Kit.waitFor("history merged") { Kit.rows(History::class).any { it.timestamp == "666666666" } }
        assertEquals(listOf<Any>(0.0, 0L, 0.0), Kit.rows(History::class).single().let { listOf(it.duration, it.modify, it.true_order) })
        assertEquals(listOf<Any>(0.0, 0, 0), Kit.rows(History_Root::class).single().let { listOf(it.duration, it.nums, it.tomatos) })
    }

    @Test fun cloudKit_newerWins_deleteMarkersAndDeletedZones() {
        // The `finally` stops the server even when an assertion fails.
        val server = CloudKitServer.start(0)
        try {
            System.setProperty("cloudkit.url", server.url())
            val ck = Ck(server)
            val session = ck.session(Kit.email("merge"))
            // The session goes into both `APP.prefs` and `Prefs.instance`.
            APP.prefs!!.ckSession = session
            Prefs.instance.ckSession = session
            val z = zone("Work").zoneName
            ck.makeZone(session, z)
            ck.modify(session, "private", z, ck.todo("a", "1001", "remote A", 2000L, 0, 1),
                ck.todo("b", "1002", "remote B", 3000L, 0, 1), ck.todo("c", "1003", "new C", 4000L, 0, 1),
                ck.record("del-d", "DeleteID", "recordid" to ck.v("d", "STRING")))
            local(z, "1001", "a", 5000L, "local A")
            local(z, "1002", "b", 1000L, "old B")
            local(z, "1004", "d", 1000L, "gone D")

            // The changes of just this zone are fetched, and its first zone entry is merged.
            val changes = JSONObject(ck.call(session, "private", "changes/zone", """{"zones":[{"zoneID":{"zoneName":"$z"}}]}"""))
            Download.handleZoneChange(changes.getJSONArray("zones").getJSONObject(0), z)
            Kit.waitFor("newer local copy pushed") {
                ck.records(session, z).any { it["recordName"].asString == "a" && ck.field(it, "content") == "local A" }
            }
            assertEquals("local A", record("1001")!!.content)
            assertEquals(listOf<Any>("remote B", 3000L), record("1002")!!.let { listOf(it.content, it.modify) })
            assertEquals(z, record("1003")?.pid)
            assertEquals(null, record("1004"))

            // A zone entry flagged `deleted` removes the local zone.
            Download.handleZone(JSONObject("""{"zoneID":{"zoneName":"$z","ownerRecordName":"o","zoneType":"REGULAR_CUSTOM_ZONE"},"deleted":true}"""), DATABASE.PRIVATE)
            assertTrue(Kit.rows(Zone::class).none { it.zoneName == z })
        } finally {
            server.stop()
        }
    }
}
