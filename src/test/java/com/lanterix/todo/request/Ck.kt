package com.lanterix.todo.request

import android.net.Uri
import cloudkit.CloudKitServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanterix.todo.notification.Remind
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/** Another device talking to the CloudKit replacement server: sessions, zones, records, queries. */
internal class Ck(private val server: CloudKitServer) {
    /** A session of the same user on another device. */
    fun session(email: String): String =
        JsonParser.parseString(get(server.url() + "/setup/ws/1/oauth/validateToken?user=" + Uri.encode(email)))
            .asJsonObject["ckSession"].asString

    /** A request of that other device to the service. */
    fun call(session: String, db: String, op: String, body: String): String {
        // Only the session is URL-encoded because it travels in the query string; ckAPIToken is
        // always the literal t.
        val url = "${server.url()}/database/1/${CloudRequest.CONTAINER}/${CloudRequest.ENVIRONMENT}/$db/$op" +
            "?ckAPIToken=t&ckWebAuthToken=" + Uri.encode(session)
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        // HttpURLConnection throws from inputStream on status 400 and above, so those bodies are
        // read from errorStream and returned as text like any other reply.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    /** The owner shares a new list with email and leaves the share_url notice; (zone, link). */
    fun invite(owner: String, name: String, email: String, recordName: String): Pair<String, String> {
        // The zone name is the display name, ~!~ and nanoTime, so repeated calls in one test give
        // distinct zones.
        val zone = "$name~!~${System.nanoTime()}"
        makeZone(owner, zone)
        modify(owner, "private", zone, root("root-$zone", name, 1.0))
        val share = JsonParser.parseString("""{"recordType":"cloudkit.share","forRecord":{"recordName":"root-$zone"},
            "participants":[{"userIdentity":{"lookupInfo":{"emailAddress":"$email"}}}]}""").asJsonObject
        // The server answers the share record with a shortGUID, which becomes the link; recordName
        // is stored with it in the public share_url notice, and the tests pass the invitee's user
        // id there.
        val guid = JsonParser.parseString(modify(owner, "private", zone, share)).asJsonObject
            .getAsJsonArray("records")[0].asJsonObject["shortGUID"].asString
        val link = "https://www.icloud.com/share/$guid"
        modify(owner, "public", null, record(java.util.UUID.randomUUID().toString(), "share_url",
            "identifier" to v(recordName, "STRING"), "url" to v(link, "STRING")))
        return Pair(zone, link)
    }

    fun makeZone(session: String, zone: String) = call(session, "private", "zones/modify",
        """{"operations":[{"operationType":"create","zone":{"zoneID":{"zoneName":"$zone"}}}]}""")

    /** records/modify creating the given records in zone (null: the default zone). */
    fun modify(session: String, db: String, zone: String?, vararg records: JsonObject): String {
        val body = JsonObject()
        // Without a zoneID the request targets the default zone; the public notice and the History
        // records use this.
        if (zone != null) body.add("zoneID", JsonParser.parseString("""{"zoneName":"$zone"}"""))
        val ops = JsonArray()
        for (r in records) ops.add(JsonObject().apply { addProperty("operationType", "create"); add("record", r) })
        body.add("operations", ops)
        return call(session, db, "records/modify", body.toString())
    }

    /**
     * Numbers stay JSON numbers, so 0 and 1000L go out as such; anything else, including bytes
     * already base64-encoded, goes out as a string.
     */
    fun v(value: Any, type: String) = JsonObject().apply {
        when (value) {
            is Number -> addProperty("value", value)
            else -> addProperty("value", value.toString())
        }
        addProperty("type", type)
    }

    fun record(name: String, type: String, vararg fields: Pair<String, JsonObject>) = JsonObject().apply {
        addProperty("recordName", name)
        addProperty("recordType", type)
        add("fields", JsonObject().apply { for ((k, f) in fields) add(k, f) })
    }

    /**
     * A list root is a Group_Version_2 record whose BYTES field holds base64 JSON with the list's
     * name and order.
     */
    fun root(name: String, title: String, order: Double) =
        record(name, "Group_Version_2", "content" to v(b64("""{"name":"$title","order":$order}"""), "BYTES"))

    /**
     * The record name and the timestamp are passed separately, and the tests use content:<id> as
     * the name; true_order 5.0, finshed 0 and a Remind built from 0 are always the same.
     */
    fun todo(name: String, id: String, content: String, modify: Long, priority: Int, showState: Int) =
        record(name, "Daily_Version_2", "timestamp" to v(id, "STRING"), "content" to v(content, "STRING"),
            "modify" to v(modify, "TIMESTAMP"), "true_order" to v(5.0, "DOUBLE"), "finshed" to v(0, "INT64"),
            "show_state" to v(showState, "INT64"), "priority" to v(priority, "INT64"),
            "x_remind" to v(b64(Remind(0).toByte()), "BYTES"))

    /** The live records of a zone, as the other device sees them. */
    fun records(session: String, zone: String): List<JsonObject> {
        val reply = JsonParser.parseString(call(session, "private", "records/query",
            """{"zoneID":{"zoneName":"$zone"},"query":{}}""")).asJsonObject
        // A reply without a records array gives an empty list, while defaultZone expects the array
        // to be there.
        return reply.getAsJsonArray("records")?.map { it.asJsonObject } ?: emptyList()
    }

    fun defaultZone(session: String): List<JsonObject> =
        JsonParser.parseString(call(session, "private", "records/query", """{"query":{}}""")).asJsonObject
            .getAsJsonArray("records").map { it.asJsonObject }

    /**
     * Returns the value as a string, so INT64 fields compare as "1" and BYTES fields come back
     * still base64-encoded.
     */
    fun field(record: JsonObject, name: String): String = record["fields"].asJsonObject[name].asJsonObject["value"].asString

    fun get(url: String): String = (URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()

    fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
}
