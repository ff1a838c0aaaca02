/*
 * Creates, updates and deletes CloudKit share records for a local Zone's root record, and handles
 * the user lookups and share_url notice records around them. creatTokens runs on a background
 * thread and starts up to three lookups whose callbacks a CountDownLatch joins. It then builds a
 * CKShare and hands it to share. share posts the share to the private database and passes the
 * result to Download.handleShare. It then either calls pushNoti, which reports message code 102,
 * or reports code 101 itself. Both codes reach onShared through handler; the other methods run
 * their requests independently and only log or call back.
 */
package com.lanterix.todo.request

import android.os.Handler
import android.os.Message
import com.lanterix.todo.APP
import com.lanterix.todo.database.Share
import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.gson.Gson
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

object CKShareOp {

    /**
     * Built with no Looper argument, so it is tied to the looper of whichever thread first
     * initializes CKShareOp. Messages posted from network callbacks are handled on that thread.
     */
    private val handler = object :Handler(){
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg ?: return
            // Codes 101 and 102 both carry the share URL as a String, and both go to onShared on the
            // handler's thread.
            if ((msg.what == 101 || msg.what == 102) && onShared != null){
                onShared?.invoke(msg.obj as String)
            }
        }
    }

    /**
     * Receives the share URL for codes 101 and 102; while it is null those results are dropped.
     */
    var onShared : ((String) -> Unit)? = null

    /**
     * The email argument is used both for user discovery and as the new participant's lookup info.
     * When removing, it is also matched against participants' phone numbers. With remove set, the
     * matching participant is left out of the share instead of being added.
     */
    fun creatTokens(email: String, zone: Zone, remove: Boolean = false){
        Thread {
            // waits for the root tag, the user id and, if the zone is already shared, the current share
            val count = if (zone.share?.rname != null) {
                3
            } else {
                2
            }
            val latch = CountDownLatch(count)
            // These are written on the helper threads and read only after latch.await, which makes
            // the writes made before each countDown visible here.
            var tag : String? = null
            var uid : String? = null
            var share : CKShare? = null

            // Stays UPDATE when an existing share was fetched, and becomes CREATE only when no
            // share was found.
            var op = Operation.UPDATE

            Thread {
                Upload.updateRoot(zone){
                    tag = it
                    latch.countDown()
                }
            }.start()

            Thread {
                users(email){
                    // If users falls back to an empty JSONObject, Gson yields an object with no
                    // userRecordName, so uid stays null and no notice is pushed later.
                    uid = Gson().fromJson(it.toString(), CKLookupInfo::class.java).userRecordName
                    latch.countDown()
                }
            }.start()

            if (zone.share?.rname != null) {
                Thread {
                    CloudKit.lookup(zone.share!!.rname, zone.zoneID(), DATABASE.PRIVATE){
                        try {
                            // If the records array is empty, get(0) throws before share is
                            // assigned, so share stays null. If a later field is missing, share
                            // may already exist with only some fields set.
                            val res = JSONObject(it).getJSONArray("records").get(0) as JSONObject
                            share = CKShare()
                            share?.recordName = res.getString("recordName")
                            share?.recordChangeTag = res.getString("recordChangeTag")
                            val array = res.getJSONArray("participants")
                            val participants = ArrayList<CKParticipant>()
                            for (i in 0 until array.length()){
                                val par = array.get(i) as JSONObject
                                val ck = Gson().fromJson(par.toString(), CKParticipant::class.java)
                                // Example: with participants a@x and b@x and email b@x, only a@x
                                // is kept, and that reduced list is what gets saved.
                                if (remove){
                                    if (ck.userIdentity?.lookupInfo?.emailAddress == email){
                                        continue
                                    }
                                    if (ck.userIdentity?.lookupInfo?.phoneNumber == email){
                                        continue
                                    }
                                }
                                participants.add(ck)
                            }
                            share?.participants = participants.toTypedArray()
                        }catch (err: Exception){
                            err.printStackTrace()
                        }
                        latch.countDown()
                    }
                }.start()
            }
            try {
                // await has no timeout, so this thread waits until every started callback has
                // counted down.
                latch.await()
            }catch (err: Exception){
                err.printStackTrace()
            }

            // Only the root change tag is required; a null uid or a null share still proceeds.
            tag ?: return@Thread
            val new = CKParticipant()
            new.userIdentity = CKLookupInfo(email)

            // With no existing share there is nobody to remove. Otherwise a new one is created for
            // the root record with only the new participant, and it is sent as a CREATE.
            if (share == null && remove) return@Thread
            if (share == null){
                val participants = arrayOf(new)
                share = CKShare().apply {
                    forRecord = CKShare.CKRoot().apply {
                        // Requires zone.root to be set; the root's current change tag links the
                        // new share to that record.
                        recordName = zone.root!!.rname
                        recordChangeTag = tag
                    }
                    this.participants = participants
                }
                op = Operation.CREATE
            }else if (!remove){
                val par = share!!.participants.toMutableList().apply {
                    add(new)
                }
                share?.participants = par.toTypedArray()
            }
            share?.recordType = "cloudkit.share"
            // A removed participant gets no share_url notice.
            share(zone, share!!, op, if (remove) null else uid)
        }.start()
    }

    /**
     * Looks up the local Zone with the share's zone name; first() throws if no row matches. The
     * share is then fetched from the shared database, and its current change tag is used in a
     * DELETE.
     */
    fun delete(share: Share){
        val zone = SQLite.select().from(Zone::class).where(Zone_Table.zoneName.eq(share.zone!!.zoneName)).queryList(FlowManager.getDatabaseForTable(Zone::class.java)).first()
        CloudKit.lookup(share.rname, zone.zoneID(), DATABASE.SHARED){
            println("fetch share: $it")
            try {
                val records = JSONObject(it).getJSONArray("records")
                // When the lookup returns no record, no delete request is sent.
                if (records.length()>0){
                    val res = records.get(0) as JSONObject
                    println("record: $res")
                    val record = CKRecord().apply {
                        recordType = "cloudkit.share"
                        recordName = share.rname
                        recordChangeTag = res.getString("recordChangeTag")
                    }
                    val op = CKOperation().apply {
                        this.record = record
                        operationType = Operation.DELETE.op
                    }
                    val operations = CKOperations(zone.zoneID(), mutableListOf(op))
                    val route = CloudRequest.generate(DATABASE.SHARED, REQUIRMENT.RECORDSMODIFY)
                    val body = Gson().toJson(operations)
                    CloudRequest.POST(route, body){
                        println("remove: $it")
                    }
                }
            }catch (err: Exception){
                err.printStackTrace()
            }

        }
    }


    /**
     * Reads the root record from the private database when zone.others is 0, otherwise from the
     * shared one. back runs only when a change tag was found; on an empty result or a parse error
     * it is never called.
     */
    private fun rootTag(zone: Zone, back: ((String) -> Unit)){
        CloudKit.lookup(zone.root!!.rname, zone.zoneID(), if (zone.others == 0) DATABASE.PRIVATE else DATABASE.SHARED){
            var tag : String? = null
            try {
                val records = JSONObject(it).getJSONArray("records")
                if (records.length()>0){
                    val res = records.get(0) as JSONObject
                    println("record: $res")
                    tag = res.getString("recordChangeTag")
                }
                tag ?: return@lookup
            }catch (err: Exception){
                err.printStackTrace()
                return@lookup
            }
            back(tag!!)
        }
    }

    /**
     * Sends a single operation for the share in the zone's private database. The reply's first
     * record supplies the shortGUID for the URL and is also stored through Download.handleShare.
     */
    fun share(zone: Zone, share: CKShare, op: Operation, uid: String?){
        val route = CloudRequest.generate(DATABASE.PRIVATE, REQUIRMENT.RECORDSMODIFY)
        val operation = CKOperation(op, share)
        val operations = CKOperations(zone.zoneID(), mutableListOf(operation))
        val body = Gson().toJson(operations)
        println("body: $body")
        CloudRequest.POST(route, body){
            println("share: $it")
            try {
                val result = JSONObject(it).getJSONArray("records").get(0) as JSONObject
                val url = "https://www.icloud.com/share/${result.getString("shortGUID")}"
                println("share url: $url")
                Download.handleShare(result, zone.zoneName)
                // With a uid, the URL reaches onShared later, as code 102 from pushNoti, and this
                // callback returns without sending 101.
                uid?.apply {
                    pushNoti(this, url)
                    return@POST
                }
                val msg = Message().apply{
                    what = 101
                    obj = url
                }
                handler.sendMessage(msg)
            }catch (err: Exception){
                err.printStackTrace()
            }
        }
    }

    /**
     * Creates a share_url record in the public database's default zone, holding the target user id
     * and the URL. Code 102 is sent once the POST callback runs, without looking at its result.
     */
    fun pushNoti(uid: String, url: String){
        val record = CKRecord().apply {
            recordType = "share_url"
            fields = mapOf(
                "identifier" to CKValue(uid, "STRING"),
                "url" to CKValue(url, "STRING")
            )
            createShortGUID = false
        }
        val op = CKOperation().apply {
            operationType = Operation.CREATE.op
            this.record = record
        }
        val operations = CKOperations(CKRecordZone.defaultZone, mutableListOf(op))
        val route = CloudRequest.generate(DATABASE.PUBLIC, REQUIRMENT.RECORDSMODIFY)
        val body = Gson().toJson(operations)
        println("body: $body")
        CloudRequest.POST(route, body){
            println("create result: $it")
            val msg = Message().apply {
                what = 102
                obj = url
            }
            handler.sendMessage(msg)
        }
    }

    /**
     * Sends one lookup entry for the email to user discovery. back is called on success and on
     * failure alike.
     */
    fun users(email: String, back: (JSONObject) -> Unit){
        val route = CloudRequest.generate(DATABASE.PUBLIC, REQUIRMENT.USERSDISCOVER)
        val obj = CKLookupInfos(mutableListOf(CKLookupInfo.Info(email)))
        val body = Gson().toJson(obj)
        println("p: $route\nbody: $body")
        CloudRequest.POST(route, body){
            println("users: $it")
            try {
                // Only the first matched user is passed on. If the list is empty or parsing fails,
                // back gets an empty object (no user record name).
                val record = JSONObject(it).getJSONArray("users").get(0) as JSONObject
                back.invoke(record)
            }catch (err: Exception){
                err.printStackTrace()
                back.invoke(JSONObject())
            }
        }
    }

    /**
     * The auth flag is passed to the route builder. A response with redirectURL calls back with
     * that URL and true; any other response is passed back raw with false.
     */
    fun  cusers(auth: Boolean, callback: (String,Boolean) -> Unit){
        val route = CloudRequest.generate(DATABASE.PUBLIC, REQUIRMENT.USERS, auth)
        CloudRequest.GET(route){
            println("current user: $it")
            try {
                val res = JSONObject(it).getString("redirectURL")
                callback.invoke(res, true)
            }catch (err: Exception){
               callback.invoke(it, false)
            }
        }
    }

    /**
     * Stores userRecordName in the preferences as urname before handing it on. On a parse error
     * the callback is not called.
     */
    fun cusersID(callback: (String) -> Unit){
        val route = CloudRequest.generate(DATABASE.PUBLIC, REQUIRMENT.USERSCALLER)
        CloudRequest.GET(route){
            try {
                println("current user id: $it")
                val pid = JSONObject(it).getString("userRecordName")
                APP.prefs?.urname = pid
                callback.invoke(pid)
            }catch (err: Exception){
                err.printStackTrace()
            }
        }
    }

    /**
     * JSONObject.quote escapes sid and wraps it in quotes, e.g. sid abc gives
     * {"shortGUIDs":[{"value":"abc"}]}.
     */
    fun accept(sid: String){
        val route = CloudRequest.generate(DATABASE.PUBLIC, REQUIRMENT.RECORDSACCEPT)
        val body = """
           {"shortGUIDs":[{"value":${JSONObject.quote(sid)}}]} 
        """
        println("accept body: $body")
        CloudRequest.POST(route, body){
            println("accept status: $it")
        }
    }

    /**
     * Deletes a share_url record, the type pushNoti creates, from the public default zone. The
     * caller must supply its current change tag.
     */
    fun refuse(rname: String, tag: String){
        val route = CloudRequest.generate(DATABASE.PUBLIC, REQUIRMENT.RECORDSMODIFY)
        val operation = CKOperation().apply {
            operationType = Operation.DELETE.op
            record = CKRecord().apply {
                recordType = "share_url"
                recordName = rname
                recordChangeTag = tag
            }
        }
        val operations = CKOperations(CKRecordZone.defaultZone, mutableListOf(operation))
        val body = Gson().toJson(operations)
        CloudRequest.POST(route, body){
            println("remove result: $it")
        }
    }
}
