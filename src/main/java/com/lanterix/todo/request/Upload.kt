/*
 * Sends local records, zones, root records and history entries to a CloudKit web service, and
 * reads public share records back. Record operations first find the local Zone whose zoneName
 * equals record.pid, which picks the private database when others is 0 and the shared one
 * otherwise. They then look up the server copy so that the write goes out as a create, or as an
 * update carrying the current recordChangeTag. All work is asynchronous: each step continues in
 * the callback of the previous request. A reply that parses is handed to Download to store the
 * server's state; a failure sets upStatus on the local row and saves it.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.lanterix.todo.snowflake.Snowflake
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.gson.Gson
import android.util.Log
import org.json.JSONObject

object Upload{
    /**
     * Passes the server copy's recordChangeTag to callback, or null when the reply has no records
     * or cannot be parsed; finally makes sure callback runs in either case.
     */
    fun fetch(record: Record, callback:(String?) -> Unit){
        val zone = SQLite.select().from(Zone::class)
                .where(Zone_Table.zoneName.eq(record.pid))
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
                .firstOrNull()
        // zone!! throws before any request is made if no Zone row matches record.pid.
        CloudKit.lookup(record.rname, zone!!.zoneID(), if(zone.others == 0) DATABASE.PRIVATE else DATABASE.SHARED){data ->
            var tag:String? = null
            try {
                val array = JSONObject(data).getJSONArray("records")
                // An empty records array leaves tag null, which callers read as the record not
                // existing on the server.
                if(array.length() > 0 ){
                    val json = array.get(0) as JSONObject
                    println("record: $json")
                    tag = json.getString("recordChangeTag")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }finally {
                callback(tag)
            }
        }
    }

    fun create(record: Record){
        // A record the server already has is sent as an update with its tag, so create never posts
        // a second copy of an existing record.
        fetch(record){
            tag ->
            if(tag != null) modify(record, Operation.UPDATE, tag) else modify(record, Operation.CREATE, "")
        }
    }

    fun update(record: Record){
        // With no tag nothing is sent, so update never creates a record that is missing on the
        // server.
        fetch(record) {
            tag -> if(tag != null) modify(record, Operation.UPDATE, tag)
        }
    }

    fun delete(record: Record){
        fetch(record) {
            tag -> if(tag != null) modify(record, Operation.DELETE, tag)
        }
        // did runs straight away rather than in the fetch callback, so the DeleteID marker is
        // posted whether or not the server had the record.
        did(record)
    }

    // Posts a DeleteID record naming the given record under the zone's root
    fun did(record: Record){
        // Nothing is posted when no zone matches or the zone has no root with an rname.
        SQLite.select().from(Zone::class)
            .where(Zone_Table.zoneName.eq(record.pid))
            .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
            .firstOrNull()?.let {
                zone ->
                zone.root?.rname?.let {
                    rname ->
                    val url = CloudRequest.generate(if(zone.others == 0) DATABASE.PRIVATE else DATABASE.SHARED, REQUIRMENT.RECORDSMODIFY)
                    val delRecord = CKOperation().apply {
                        this.record = CKRecord().apply {
                            recordType = "DeleteID"
                            // Snowflake.nextID gives each marker a distinct record name.
                            recordName = "deleteid:${Snowflake.nextID()}"
                            // parent ties the marker to the zone's root record, whose rname was
                            // checked above.
                            parent = CKRecord.CKParent(rname)
                            fields = mapOf("recordid" to CKValue(record.rname, "STRING"))
                        }
                        this.operationType = Operation.CREATE.op
                    }
                    val operations = CKOperations(zone.zoneID(), mutableListOf(delRecord))
                    CloudRequest.POST(url, Gson().toJson(operations)){data ->
                        println("delete: $data")
                    }
                }
            }
    }

    /**
     * Writes one record operation with the given tag, then stores the reply or marks the local
     * record for a later upload.
     */
    fun modify(record: Record, op: Operation, tag: String){
        val zone = SQLite.select().from(Zone::class).where(Zone_Table.zoneName.eq(record.pid)).queryList(FlowManager.getDatabaseForTable(Zone::class.java)).firstOrNull()
        val url = CloudRequest.generate(if(zone != null && zone.others == 0) DATABASE.PRIVATE else DATABASE.SHARED, REQUIRMENT.RECORDSMODIFY)
        val jsonRecord = CKOperation(op, tag, record, zone!!)
        val operations = CKOperations(zone.zoneID(), mutableListOf(jsonRecord))
        val json = Gson().toJson(operations)
        CloudRequest.POST(url, json){
            Log.i("create", "$it")
            try {
                // On success a DELETE removes the local row; any other op hands the first returned
                // record to Download.handleRecord under this zone's name.
                if (op == Operation.DELETE)
                    record.delete()
                else
                    Download.handleRecord(JSONObject(it).getJSONArray("records")[0] as JSONObject, zone.zoneName)
            } catch (e: Exception) {
                // Any failure, such as an error reply without records or a handleRecord exception,
                // sets upStatus to 1 for UPDATE, 2 for DELETE and 0 for any other op.
                record.apply {
                    upStatus = when(op){
                        Operation.UPDATE -> 1
                        Operation.DELETE -> 2
                        else -> 0
                    }
                }
                record.save()
                e.printStackTrace()
            }
        }
    }

    fun zOperation(zone: Zone, op: Operation = Operation.CREATE, complete:(() -> Unit)? = null){
        // Zone changes always go to the private database.
        val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.ZONEMODIFY)
        val operations = CKZoneOperations(op, zone)
        val body = Gson().toJson(operations)
        println("create zone body: $body")
        CloudRequest.POST(url, body){
            println("the zone: $it")
            try {
                println("zone: $it")
                // Only the first zone in the reply is read.
                val json = JSONObject(it).getJSONArray("zones")[0] as JSONObject
                // A missing key yields null instead of throwing, so a reply without either field
                // reaches the when below.
                val deleted = try {
                    json.getBoolean("deleted")
                }catch (e:Exception){
                    null
                }
                val serverErrorCode = try {
                    json.getString("serverErrorCode")
                }catch (e:Exception){
                    null
                }
                when {
                    // The server no longer has the zone, so the local copy is dropped.
                    serverErrorCode == "ZONE_NOT_FOUND" -> {
                        zone.delete()
                        complete?.invoke()
                    }
                    // No "deleted" flag means the zone was saved. Its root record is then pushed,
                    // and complete waits for that (at once when zone.root is null).
                    deleted == null -> {
                        Download.handleZone(json, DATABASE.PRIVATE)
                        createRoot(zone){
                            complete?.invoke()
                        }
                    }
                    else -> {
                        zone.delete()
                        complete?.invoke()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // After a failure the zone is marked 2 for a DELETE and 0 otherwise, and complete
                // still runs so the caller is not left waiting.
                zone.apply {
                    upStatus = when(op){
                        Operation.DELETE -> 2
                        else -> 0
                    }
                }
                zone.save()
                complete?.invoke()
            }

        }
    }

    /**
     * A null tag creates the root, and a tag updates it. complete gets the new change tag, or null
     * after a failure, which also sets upStatus to 1, or when the zone has no root.
     */
    fun createRoot(zone: Zone, tag:String? = null, complete: ((String?) -> Unit)? = null){
        zone.root?.let{
            val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSMODIFY)
            // Example: updateRoot passes the tag from its lookup, which turns this into an UPDATE
            // of the existing root.
            val operation = CKOperation(if(tag == null) Operation.CREATE else Operation.UPDATE, tag, it, zone)
            val operations = CKOperations(zone.zoneID(), mutableListOf(operation))
            println("body: ${Gson().toJson(operations)}")
            CloudRequest.POST(url, Gson().toJson(operations)){
                println("create root: $it")
                var newTag:String? = null
                try {
                    val json = JSONObject(it).getJSONArray("records")[0] as JSONObject
                    // The server's copy of the root is stored before its new tag is read.
                    Download.handleRoot(json, zone.zoneName)
                    newTag = json.getString("recordChangeTag")
                } catch (e: Exception) {
                    e.printStackTrace()
                    zone.apply {
                        upStatus = 1
                    }
                    zone.save()
                }finally {
                    complete?.invoke(newTag)
                }

            }
        } ?: complete?.invoke(null)
    }

    /**
     * Looks up the root on the server so createRoot can update it with the current tag, or create
     * it when it is missing.
     */
    fun updateRoot(zone: Zone, callback: ((String?) -> Unit)? = null){
        // root!! in the lookup below throws if the zone has no root.
        val root = zone.root
        // If the reply cannot be parsed, createRoot is skipped and callback gets null.
        CloudKit.lookup(root!!.rname, zone.zoneID(), DATABASE.PRIVATE){data ->
            try {
                val array = JSONObject(data).getJSONArray("records")
                // A found root is updated with its tag; an empty result creates it.
                if(array.length() > 0){
                    val json = array.get(0) as JSONObject
                    val tag = json.getString("recordChangeTag")
                    createRoot(zone, tag, callback)
                } else {
                    createRoot(zone, complete = callback)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.invoke(null)
            }
        }

    }

    /**
     * Queries the default zone for History_Root records whose key field equals root.key, then
     * writes root.key through croot.
     */
    fun hroot(root: History_Root ){
        val filter = CKFilter("EQUALS", "key", CKValue(root.key, "STRING"))
        val query = CKQuery.Query("History_Root", filter)
        val body = CKQuery(CKRecordZone.defaultZone, query)
        val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSQUERY)
        CloudRequest.POST(url, Gson().toJson(body)){
            data -> println("history root: $data")
            try {
                val array = JSONObject(data).getJSONArray("records")
                // A match is sent to croot as an update with its tag; no match makes croot create
                // the record.
                if(array.length() > 0){
                    val json = array.get(0) as JSONObject
                    val tag = json.getString("recordChangeTag")
                    croot(root, tag)
                } else {
                    croot(root, null)
                }
            } catch (e: Exception) {
                // On a parse failure nothing is written.
                e.printStackTrace()
            }
        }
    }

    /**
     * root.key is used as the record name, and createShortGUID is false; the reply is only logged.
     */
    private fun croot(root: History_Root, tag: String?){
        val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSMODIFY)
        val operation = CKOperation()
        operation.operationType = if(tag == null) Operation.CREATE.op else Operation.UPDATE.op
        operation.record = CKRecord().apply {
            recordType = "History_Root"
            recordName = root.key
            recordChangeTag = tag
            createShortGUID = false
            println("the fields: ${Gson().toJson(root.fields())}")
            fields = root.fields()
        }
        val body = CKOperations(CKRecordZone.defaultZone, mutableListOf(operation))
        CloudRequest.POST(url, Gson().toJson(body)){
            println("post: $it")
        }
    }

    /**
     * The record is named by history.timestamp in the default zone, and no change tag is sent.
     */
    fun chistory(history: History, operation: Operation = Operation.CREATE){
        val url = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSMODIFY)
        val op = CKOperation()
        op.operationType = operation.op
        op.record = CKRecord().apply {
            recordType = "History"
            recordName = history.timestamp
            createShortGUID = false
            fields = history.fields()
        }
        val body = CKOperations(CKRecordZone.defaultZone, mutableListOf(op))
        CloudRequest.POST(url, Gson().toJson(body)){
            println("record: $it")
            // The local History row is removed only for FORCEDELETE, as soon as any reply arrives,
            // whatever it contains.
            if(operation == Operation.FORCEDELETE)
                history.delete()
        }
    }

    /**
     * Reads records of the public default zone and flattens each one into a string.
     */
    fun fetchShare(callback: (Int, List<String>) -> Unit){
        CloudKit.query(CKRecordZone.ID("_defaultZone"), DATABASE.PUBLIC){
            try {
                val array = JSONObject(it).getJSONArray("records")
                val list = mutableListOf<String>()
                for(i in 0 until array.length()){
                    val json = array[i] as JSONObject
                    val fields = json.getJSONObject("fields")
                    val url = fields.getJSONObject("url").getString("value")
                    val identifier = fields.getJSONObject("identifier").getString("value")
                    // Example: recordName r1, identifier i, url u and tag t give "r1~!~i~!~u~!~t".
                    list.add("${json.getString("recordName")}~!~${identifier}~!~${url}~!~${json.getString("recordChangeTag")}")
                    println("share record: $json")
                }

                // On success the count equals the size of list.
                callback(array.length(), list)
            } catch (e: Exception) {
                // One record without a url or identifier field fails the whole batch, and callback
                // gets 0 and an empty list.
                callback(0, emptyList())
            }
        }
    }



}
