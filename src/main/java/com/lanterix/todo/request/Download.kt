/*
 * Brings cloud changes into the local database and sends pending local changes back. zoneChange
 * fetches database changes for the shared and private databases on two threads and waits for both.
 * It then runs dealMore, which uploads every zone and record whose upStatus is not -1, and finally
 * calls its callback. Each fetch follows the same chain: downZones sends the stored sync token,
 * saves the new token and the zones, and builds a zone list with body. changesZone then pulls
 * record changes per zone and sends each record to a handler chosen by its recordType. It repeats
 * the request while any zone reports moreComing. The history queries and qOrder are separate reads
 * from the default zone of the private database; the history queries follow continuationMarker
 * paging.
 */
package com.lanterix.todo.request

import android.util.Log
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.History_Root_Table
import com.lanterix.todo.database.History_Table
import com.lanterix.todo.database.Participants
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Record_Table
import com.lanterix.todo.database.Share
import com.lanterix.todo.database.Share_Participants
import com.lanterix.todo.database.Share_Participants_Table
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.toJsonStr
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

object Download {

    /**
     * Returns at once and does the work on a background thread, so the callback also runs on that
     * thread. The login flag and redirect URL come only from the shared-database fetch.
     */
    fun zoneChange(callback: (Boolean, String?) -> Unit) {

        Thread {
            // One count for each database fetch. The outer thread blocks until both downZones
            // callbacks have counted down, and only then uploads local changes.
            val latch = CountDownLatch(2)

            // These are written by the shared-database thread and read after await. Writes made
            // before countDown are visible after await returns.
            var shouldLogin = false
            var redirectURL : String? = null

            //shared zones changes
            Thread {

                val url = CloudRequest.generate(DATABASE.SHARED, REQUIRMENT.DBCHANGES)
                downZones(url, DATABASE.SHARED) { login, redirect ->

                    shouldLogin = login
                    redirectURL = redirect
                    latch.countDown()

                }

            }.start()

            //private zones changes
            Thread {

                val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.DBCHANGES)
                // The private result's login flag and redirect are ignored; this callback only
                // releases its count.
                downZones(url, DATABASE.PRIVATE) { login, redirect ->

                    latch.countDown()

                }

            }.start()

            // If the thread is interrupted, the exception is printed and execution goes on to
            // dealMore without waiting any longer.
            try {
                latch.await()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.i("the request", "complete")

            // Runs after both downloads, so zones and records just saved from the cloud already
            // carry upStatus -1 and are not uploaded again.
            dealMore()

            callback(shouldLogin, redirectURL)

        }.start()
    }

    /**
     * Blocks its caller until all zone uploads have called back, then handles records. Zone codes:
     * 0 calls Upload.zOperation with CREATE, 1 calls Upload.createRoot, and any other value except
     * -1 calls Upload.zOperation with DELETE. Record codes: 0 create, 1 update, 2 delete; other
     * values are ignored.
     */
    internal fun dealMore() {

        //re upload unsynced data
        val zones = SQLite.select().from(Zone::class.java)
            .where(Zone_Table.upStatus.notEq(-1)).queryList(FlowManager.getDatabaseForTable(Zone::class.java))

        // The count equals the number of zones, so every branch below must count down exactly
        // once, the dropped-zone branch included, or await never returns. With no pending zones
        // the count is 0 and await returns at once.
        val latch = CountDownLatch(zones.size)

        zones.forEach {

            println("upStatus: " + it.upStatus + ", " + it.initiaZone)

            //empty initial zone is dropped
            if (it.initiaZone == 1 && it.contents?.size == 0) {
                it.delete()
                latch.countDown()
                return@forEach
            }

            Thread {

                // Each zone gets its own thread, and `it` is the zone captured from the forEach.
                // For example, statuses 0, 1 and 5 lead to a create, a createRoot and a delete.
                when (it.upStatus) {

                    0 ->  //create
                        Upload.zOperation(it, Operation.CREATE) {
                            latch.countDown()
                        }

                    1 ->   //modify
                        Upload.createRoot(it, null) {
                            latch.countDown()
                        }

                    else -> //delete
                        Upload.zOperation(it, Operation.DELETE) {
                            latch.countDown()
                        }

                }

            }.start()
        } //forEach

        try {
            latch.await()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        println("zones: " + zones.size)

        // Queried only after every zone upload callback has counted down. The record calls below
        // run one after another on this thread, with no latch.
        val records = SQLite.select().from(Record::class.java)
            .where(Record_Table.upStatus.notEq(-1))
            .queryList(FlowManager.getDatabaseForTable(Record::class.java))

        records.forEach {
            when (it.upStatus) {
                0 -> Upload.create(it)
                1 -> Upload.update(it)
                2 -> Upload.delete(it)
                else -> {
                }
            }
        }

        println("records count: " + records.size)

    }

    /**
     * The private database uses syncToken1 and the shared database uses syncToken2. With no stored
     * token, the body is "{}". The callback gets (true, url) when a login is needed; otherwise it
     * is handed on to changesZone.
     */
    internal fun downZones(
        path: String,
        db: DATABASE,
        callback: (Boolean, String?) -> Unit
    ) {

        //get local synctoken
        var tokenLocal =
            if (db == DATABASE.PRIVATE) Prefs.instance.syncToken1 else Prefs.instance.syncToken2

        // With token abc, the body is {"syncToken": "abc"}, surrounded by the raw string's
        // newlines and indentation.
        val params = if (tokenLocal == null) {
            "{}"
        } else {
            """
                {"syncToken": "$tokenLocal"}
            """
        }

        CloudRequest.POST(path, params) {

            Log.i("zone changes", "$it")

            //a redirectURL means a login is required
            try {
                // When the key is missing, getString throws and control moves to the
                // change-handling branch. If the text is not valid JSON, the second JSONObject
                // call also throws, and the callback gets (false, null).
                val redirectURL = JSONObject(it).getString("redirectURL")
                callback(true, redirectURL)
            } catch (e: Exception) {
                /*
                get zone changes
                */

                try {
                    val obj = JSONObject(it)
                    // store synctoken
                    if (db == DATABASE.PRIVATE) {
                        // The token is stored before the zones are handled, so it has already
                        // advanced if a later step throws.
                        Prefs.instance.syncToken1 = obj.getString("syncToken")
                    } else {
                        Prefs.instance.syncToken2 = obj.getString("syncToken")
                    }

                    // handle zones
                    handleZones(obj, db) {

                        //ask changes
                        changesZone(db, body(obj), callback)

                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                    callback(false, null)
                }
            }

        }
    }

    /**
     * zid is a JSON array of CKRecordZone objects. Zones that report moreComing are asked for
     * again with their new token until none remain, and then the callback gets (false, null). For
     * example, if zone A returns moreComing with token t2 and zone B does not, the next request
     * contains only A with t2.
     */
    internal fun changesZone(
        db: DATABASE, zid: String,
        callback: (Boolean, String?) -> Unit
    ) {

        val url = CloudRequest.generate(db, REQUIRMENT.RECORDCHANGES)
        // The array is inserted as raw JSON, giving {"zones": [...]}.
        val param = """
                    {
                        "zones": $zid
                    }
                """
        println("body: $param")

        CloudRequest.POST2(url, param) {

            // A null response ends the chain at once, so the zoneChange latch is still released.
            if (it == null) {
                callback(false, null)
                return@POST2
            }


            try {
                println("zone changes: $it")

                val zones = mutableListOf<CKRecordZone>()

                val array = JSONObject(it).getJSONArray("zones")

                (0 until array.length()).forEach {

                    val zone = array[it] as JSONObject

                    val name = zone.getJSONObject("zoneID").getString("zoneName")

                    // The batch is saved before the moreComing check, so partial results are kept
                    // even when another request follows.
                    if (name != "_defaultZone") { //never store default zone
                        handleZoneChange(zone, name)

                        val moreComing = zone.getBoolean("moreComing")
                        val syncToken = zone.getString("syncToken")
                        if (moreComing) {  //get zone's record changes if something unhandled in first batch

                            val z = CKRecordZone().apply {
                                this.syncToken = syncToken
                                this.zoneID = CKRecordZone.ID().apply {
                                    this.zoneName = name
                                    this.ownerRecordName =
                                        zone.getJSONObject("zoneID").getString("ownerRecordName")
                                }
                            }
                            zones.add(z)
                        }
                    }
                }
                if (zones.size == 0) {
                    callback(false, null)
                } else {
                    // Recursive call for the next page; it reports to the same callback, so the
                    // callback runs exactly once at the end of the chain.
                    changesZone(db, Gson().toJson(zones), callback)
                }
            } catch (e: Exception) {
                // Any missing field in any zone or record ends the chain here, including later
                // zones in the same response.
                e.printStackTrace()
                callback(false, null)
            }
        }
    }

    /**
     * Builds the request body for changesZone from the change response. Deleted zones and
     * _defaultZone are skipped. A missing "deleted" key makes getBoolean throw, and the zone is
     * then treated as not deleted.
     */
    internal fun body(obj: JSONObject): String {

        val array = obj.getJSONArray("zones")

        val list = mutableListOf<CKRecordZone>()

        (0 until array.length()).forEach {

            val zone = array[it] as JSONObject
            val zoneID = zone.getJSONObject("zoneID")
            val name = zoneID.getString("zoneName")

            try {
                val deleted = zone.getBoolean("deleted")
                if (deleted) return@forEach //pass deleted zone
            } catch (e: Exception) {
            }

            if(name != null && name != "_defaultZone"){

                val z = CKRecordZone()

                //zone sync token for zone's record sync
                val dbZone = SQLite.select().from(Zone::class.java)
                    .where(Zone_Table.zoneName.eq(name)).queryList(FlowManager.getDatabaseForTable(
                        Zone::class.java)).firstOrNull()

                println("db zone sync token: " + dbZone?.syncToken)

                // The token is copied only when the zone exists locally and passes this check.
                // Otherwise the zone is sent without a token.
                if (dbZone != null && dbZone.syncToken != "") {
                    z.syncToken = dbZone.syncToken
                }
                z.zoneID = CKRecordZone.ID().apply {
                    zoneName = name
                    ownerRecordName = zoneID.getString("ownerRecordName")
                }
                list.add(z)
            }

        }

        return Gson().toJson(list)
    }

    /**
     * Runs handleZone for each entry on the calling thread. If one throws, complete is never
     * called, and downZones reports (false, null).
     */
    internal fun handleZones(obj: JSONObject, db: DATABASE, complete: () -> Unit) {

        println("handle zones")

        val array = obj.getJSONArray("zones")
        (0 until array.length()).forEach {

            val zone = array[it] as JSONObject

            handleZone(zone, db)

        }

        complete()
    }

    /**
     * Upserts the local Zone whose zoneName matches, or removes it when the cloud marks it
     * deleted. others is 0 for the private database and 1 for the shared one.
     */
    fun handleZone(obj: JSONObject, db: DATABASE) {
        val id = obj.getJSONObject("zoneID")
        val name = id.getString("zoneName")

        if (name == "_defaultZone") {  //never store default zone
            return
        }

        val dbZone = SQLite.select().from(Zone::class.java)
            .where(Zone_Table.zoneName.eq(name))
            .queryList(FlowManager.getDatabaseForTable(Zone::class.java)).firstOrNull()

        // A missing "deleted" key leaves this false, so the zone is stored.
        var deleted = false
        try {
            deleted = obj.getBoolean("deleted")
        } catch (e: Exception) {
        }

        if (deleted) {
            dbZone?.delete()
            return
        }

        val zone = dbZone ?: Zone().apply {
            this.zoneName = name
        }

        zone.others = if (db == DATABASE.PRIVATE) 0 else 1
        zone.ownerRecordName = id.getString("ownerRecordName")
        zone.zoneType = id.getString("zoneType")
        // -1 marks the zone as in sync, so dealMore() will not upload it again.
        zone.upStatus = -1

        zone.save()
    }

    /**
     * Saves the zone's new syncToken only if the zone already exists locally. It then sends each
     * record to a handler by recordType; unknown types and records without a recordType are
     * skipped. A missing "records" array throws, and changesZone catches it.
     */
    internal fun handleZoneChange(obj: JSONObject, zname: String) {

        var syncToken: String? = null
        try {
            syncToken = obj.getString("syncToken")
        } catch (e: Exception) {
        }

        if (syncToken != null) {

            val dbZone = SQLite.select().from(Zone::class.java)
                .where(Zone_Table.zoneName.eq(zname)).queryList(FlowManager.getDatabaseForTable(
                    Zone::class.java)).firstOrNull()

            dbZone?.apply {
                this.syncToken = syncToken
                this.save()
            }

        }

        /// records

        val records = obj.getJSONArray("records")
        (0 until records.length()).forEach {

            val record = records[it] as JSONObject

            var type: String? = null
            try {
                type = record.getString("recordType")
            } catch (e: Exception) {
            }

            if (type != null) {
                when (type) {
                    "Daily_Version_2" -> handleRecord(record, zname)
                    "Group_Version_2" -> handleRoot(record, zname)
                    "DeleteID" -> handleDE(record)
                    "cloudkit.share" -> {
                        println("ck share: $record")

                        handleShare(record, zname)
                    }
                }
            }
        }
    }

    /**
     * Deletes every local Record whose rname equals fields.recordid.value. Errors are printed and
     * swallowed here, so one malformed entry does not stop the loop in handleZoneChange.
     */
    private fun handleDE(obj: JSONObject) {

        try {
            val fields = obj.getJSONObject("fields")
            val id = fields.getJSONObject("recordid").getString("value")

            SQLite.select().from(Record::class.java).where(Record_Table.rname.eq(id))
                .queryList(FlowManager.getDatabaseForTable(Record::class.java)).forEach {

                    it.delete()
                }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Matches the local record by id against fields.timestamp.value. If the cloud modify value is
     * older, the local copy is pushed with the server's change tag and nothing is saved. For
     * example, cloud 100 and local 150 leads to an upload. Equal or newer cloud values overwrite
     * the local record. A missing required field throws out to changesZone.
     */
    fun handleRecord(obj: JSONObject, zname: String) {

        val fields = obj.getJSONObject("fields")
        val timestamp = fields.getJSONObject("timestamp").getString("value")

        val dBRecord = SQLite.select().from(Record::class.java).where(Record_Table.id.eq(timestamp))
            .queryList(FlowManager.getDatabaseForTable(Record::class.java)).firstOrNull()

        val modify = fields.getJSONObject("modify").getLong("value")

        val tag = obj.getString("recordChangeTag")

        val record = if (dBRecord == null) {
            Record().apply {
                this.id = timestamp
            }
        } else {
            if (modify < dBRecord.modify) {
                //CLOUD is older, update cloud
                Upload.modify(dBRecord, Operation.UPDATE, tag)
                return
            }
            dBRecord
        }

        record.modify = modify

        record.rname = obj.getString("recordName")
        record.true_order = fields.getJSONObject("true_order").getDouble("value")
        record.finshed = fields.getJSONObject("finshed").getInt("value")
        record.show_state = fields.getJSONObject("show_state").getInt("value")

        // Only priority is optional here; every other field read below must be present.
        var priority = 0             //priority may be missing
        try {
            priority = fields.getJSONObject("priority").getInt("value")
        } catch (e: Exception) {
        }
        record.priority = priority
        record.content = fields.getJSONObject("content").getString("value")
        record.x_remind = toJsonStr(fields.getJSONObject("x_remind").getString("value"))


        // Links the record to its zone by name.
        record.pid = zname
        record.recordChangeTag = obj.getString("recordChangeTag")
        // Marks the record as in sync so dealMore() skips it.
        record.upStatus = -1

        record.save()
    }

    /**
     * Decodes the content field with toJsonStr and reads name and order from it. It reuses the
     * zone's root or makes a new one. If the zone is not stored locally, the root is saved with a
     * null zone and nothing links to it.
     */
    fun handleRoot(obj: JSONObject, zname: String) {

        val rname = obj.getString("recordName")

        val content = obj.getJSONObject("fields").getJSONObject("content").getString("value")
        val jsonStr = toJsonStr(content)
        val jsonObject = JSONObject(jsonStr)

        val dbZone = SQLite.select().from(Zone::class.java).where(Zone_Table.zoneName.eq(zname))
            .queryList(FlowManager.getDatabaseForTable(Zone::class.java)).firstOrNull()

        val root = dbZone?.root ?: ZRoot()

        root.rname = rname
        root.name = jsonObject.getString("name")
        root.order = jsonObject.getDouble("order")

        root.zone = dbZone
        root.save()

        dbZone?.root = root
        dbZone?.upStatus = -1
        dbZone?.save()

    }

    /**
     * Upserts the zone's share and its participants, then removes any entry from
     * share.participants() whose id was not in this response. A participant's id joins email and
     * type, so email e with type t gives "e+t".
     */
    fun handleShare(obj: JSONObject, zname: String) {

        val dbZone = SQLite.select().from(Zone::class.java).where(Zone_Table.zoneName.eq(zname))
            .queryList(FlowManager.getDatabaseForTable(Zone::class.java)).firstOrNull()

        val share = dbZone?.share ?: Share()
        share.rname = obj.getString("recordName")
        share.zone = dbZone
        share.save()

        dbZone?.share = share
        dbZone?.save()

        val array = obj.getJSONArray("participants")

        val exist = mutableListOf<String>()

        (0 until array.length()).forEach {

            val item = array[it] as JSONObject
            val userIdentity = item.getJSONObject("userIdentity")
            val email = userIdentity.getJSONObject("lookupInfo").getString("emailAddress")

            val participants = Participants()

            val id = "$email+${item.getString("type")}"
            exist.add(id)

            participants.id = id
            participants.info = email

            val nameObj = userIdentity.getJSONObject("nameComponents")

            if (nameObj.has("givenName") && nameObj.has("familyName")) {

                // Both parts must be present, and they are joined with no separator; otherwise
                // names keeps its previous value.
                participants.names = nameObj.getString("givenName") + nameObj.getString("familyName")

            }
            participants.owner = item.getString("type")
            participants.status = item.getString("acceptanceStatus")

            participants.save()


            //add
            val sp = SQLite.select()
                .from(Share_Participants::class.java)
                .where(Share_Participants_Table.share_rname.eq(share.rname))
                .and(Share_Participants_Table.participants_id.eq(id))
                .queryList(FlowManager.getDatabaseForTable(Share_Participants::class.java))
                .firstOrNull() ?: Share_Participants()

            sp.share = share
            sp.participants = participants

            sp.save()
        }

        share.participants().forEach {
            if (!exist.contains(it.id)) it.delete()
        }
    }

    /**
     * Upserts History_Root rows by recordName and calls itself with each continuationMarker until
     * none is returned. An error ends paging at the current page. slotdata is optional and becomes
     * null when absent.
     */
    fun historysRoot(marker: String? = null) {

        val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSQUERY)
        val query = CKQuery.Query("History_Root")
        val ckQuery = CKQuery(CKRecordZone.defaultZone, query)
        ckQuery.continuationMarker = marker

        val params = Gson().toJson(ckQuery)

        CloudRequest.POST(url, params) {

            try {
                val result = JSONObject(it)

                // This shadows the parameter and holds the marker for the next page.
                var marker: String? = null
                try {
                    marker = result.getString("continuationMarker")
                } catch (e: Exception) {
                }
                println("it: $marker")

                val records = result.getJSONArray("records")
                (0 until records.length()).forEach {
                    println()

                    val record = records[it] as JSONObject
                    val key = record.getString("recordName")
                    val fields = record.getJSONObject("fields")
                    val root_r = SQLite.select()
                        .from(History_Root::class.java)
                        .where(History_Root_Table.key.eq(key))
                        .queryList(
                            FlowManager.getDatabaseForTable(History_Root::class.java)
                        ).firstOrNull() ?: History_Root().apply {
                        this.key = key
                    }

                    root_r.nums = fields.getJSONObject("nums").getInt("value")
                    root_r.duration = fields.getJSONObject("duration").getDouble("value")
                    root_r.tomatos = fields.getJSONObject("tomatos").getInt("value")
                    root_r.modify = fields.getJSONObject("modify").getLong("value")

                    var data: String? = null
                    try {
                        data = fields.getJSONObject("slotdata").getString("value")
                    } catch (e: Exception) {
                    }

                    root_r.slotdata = data

                    root_r.save()
                }

                if (marker != null) historysRoot(marker)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Pages like historysRoot, but matches History rows by fields.timestamp.value. groupID is
     * optional and becomes null when absent.
     */
    fun historys(marker: String? = null) {

        val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSQUERY)
        val ckQuery = CKQuery(CKRecordZone.defaultZone, CKQuery.Query("History"))
        ckQuery.continuationMarker = marker


        val params = Gson().toJson(ckQuery)

        CloudRequest.POST(url, params) {

            try {
                val item = JSONObject(it)

                var marker: String? = null
                try {
                    marker = item.getString("continuationMarker")
                } catch (e: Exception) {
                }
                println("it: $marker")

                val records = item.getJSONArray("records")
                (0 until records.length()).forEach {
                    val record = records[it] as JSONObject
                    val fields = record.getJSONObject("fields")
                    val timestamp = fields.getJSONObject("timestamp").getString("value")
                    val his = SQLite.select()
                        .from(History::class.java)
                        .where(History_Table.timestamp.eq(timestamp))
                        .queryList(
                            FlowManager.getDatabaseForTable(
                                History::class.java
                            )
                        ).firstOrNull() ?: History()

                    his.timestamp = timestamp
                    his.content = fields.getJSONObject("content").getString("value")
                    his.modify = fields.getJSONObject("modify").getLong("value")
                    his.true_order = fields.getJSONObject("true_order").getDouble("value")
                    var group: String? = null
                    try {
                        group = fields.getJSONObject("groupID").getString("value")
                    } catch (e: Exception) {
                    }
                    his.groupID = group
                    his.duration = fields.getJSONObject("duration").getDouble("value")
                    his.key = fields.getJSONObject("key").getString("value")

                    his.save()

                }

                if (marker != null) historys(marker)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Stores only the first record's group_lists array, as JSON text, in Prefs.lorder. An empty
     * result leaves the preference unchanged, and no paging is done.
     */
    fun qOrder() {

        val ckQuery =
            CKQuery(CKRecordZone.defaultZone, CKQuery.Query("custome_groups"))

        val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSQUERY)

        val params = Gson().toJson(ckQuery)
        CloudRequest.POST(url, params) {


            try {
                val records = JSONObject(it).getJSONArray("records")
                if (records.length() == 0) return@POST
                val item = records[0] as JSONObject
                val fields = item.getJSONObject("fields")
                val group_lists = fields.getJSONObject("group_lists")
                val value = group_lists.getJSONArray("value")

                Prefs.instance.lorder = value.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }
}
