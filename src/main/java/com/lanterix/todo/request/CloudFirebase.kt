/*
 * Keeps the local DBFlow tables (Zone, Record, Share and Participants, History_Root and History,
 * CurrentUser) in step with Firestore's "List" and "Users" collections. Uploads such as modify,
 * remove, create, rename, post, accept and refuse find the matching remote document and hand the
 * result to a listener object. Most of them read the document first and leave the write to that
 * listener. Downloads start from download, which installs a handler and starts a worker thread.
 * The query results are then turned into local rows by dealLists, document2zone, dealRecords,
 * dealHistoryRoot and dealHistory. Progress reaches the handler through sendMessage, so messages
 * sent before the first download are dropped.
 */
package com.lanterix.todo.request

import android.os.Handler
import android.os.Message

import com.lanterix.todo.R
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.database.CurrentUser_Table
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
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.locale
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import java.util.concurrent.CountDownLatch

object CloudFirebase {

    /**
     * Created on first use and then shared by every request in this object.
     */
    internal val firestore: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance()
    }

    /**
     * Set by each download call, replacing any earlier handler; sendMessage sends nothing while
     * this is null.
     */
    private var handler: Handler? = null

    var onPosted: (() -> Unit)? = null

    /**
     * Used as an array-contains value, so a "users" entry matches only when both email and status
     * are equal, for example status 1 in users() and status 0 in fetchShare().
     */
    data class Users(val email: String, val status: Int)

    /**
     * Registers a snapshot listener on List/records; an error or an absent document ends the
     * callback early.
     */
    fun listener() {
        val docRef = firestore.collection("List").document("records")
        docRef.addSnapshotListener { documentSnapshot: DocumentSnapshot?,
                                     e: FirebaseFirestoreException? ->
            if (e != null) {
                return@addSnapshotListener
            }

            if (documentSnapshot == null || !documentSnapshot.exists()) return@addSnapshotListener

        }
    }

    /**
     * A record with no pid is deleted locally and never sent. Otherwise the record goes to
     * List/<zoneName>/records/<id>, but only when a local zone is named after its pid. The
     * document is read first and RecordWriteListener gets both the reference and the record.
     */
    fun modify(record: Record) {
        if (record.pid == null) {
            record.delete()
            return
        }

        println("firebase create: ${record.pid}")

        val zone = SQLite.select()
                .from(Zone::class)
                .where(Zone_Table.zoneName.eq(record.pid))
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
                .firstOrNull() ?: return

        firestore.collection("List")
                .document(zone.zoneName)
                .collection("records")
                .document(record.id).let { record_ref ->
                    record_ref.get().addOnSuccessListener(RecordWriteListener(record_ref, record))
                }
    }

    fun remove(record: Record) {
        // If no local zone has the record's pid as its name, nothing is removed and the record is
        // left as is.
        val zone = SQLite.select()
                .from(Zone::class)
                .where(Zone_Table.zoneName.eq(record.pid))
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
                .firstOrNull() ?: return

        // Two independent requests follow: this deletes the record document, and the next writes
        // an empty marker under "delete" with the same id. Neither waits for the other.
        firestore.collection("List")
                .document(zone.zoneName)
                .collection("records")
                .document(record.id).let { zone_record ->
                    zone_record.delete().addOnSuccessListener(RemoveRecordSuccessListener(record))
                            .addOnFailureListener(RemoveRecordFailureListener(record))
                }
        firestore.collection("List")
                .document(zone.zoneName)
                .collection("delete")
                .document(record.id).let { delete_id ->
                    delete_id.set(HashMap<String, Any>()).addOnSuccessListener(RemoveCompletedListener)
                            .addOnFailureListener(DeleteFailureLogger)
                }
    }

    /**
     * Only zones with others == 0 are created remotely. set replaces the whole document, so a zone
     * with no root writes null name and order.
     */
    fun create(zone: Zone) {
        if (zone.others != 0) return

        firestore.collection("List")
                .document(zone.zoneName).let { doc ->
                    doc.set(hashMapOf(
                            "name" to zone.root?.name,
                            "owner" to Prefs.instance.uid,
                            "order" to zone.root?.order)
                    ).addOnSuccessListener(CreateSuccessListener(zone))
                            .addOnFailureListener(CreateFailureListener)
                }
    }

    /**
     * Firestore update fails on a missing document, and RenameFailure receives the zone to deal
     * with that case.
     */
    fun rename(zone: Zone) {
        val doc = firestore.collection("List").document(zone.zoneName)
        doc.update(mapOf("name" to zone.root?.name))
                .addOnSuccessListener(RenameSuccess)
                .addOnFailureListener(RenameFailure(zone))
    }

    /**
     * The document is read first, and RemoveZoneListener decides what to delete from the snapshot.
     */
    fun remove(zone: Zone) {
        val doc = firestore.collection("List").document(zone.zoneName)
        doc.get().addOnSuccessListener(RemoveZoneListener(doc, zone))
                .addOnFailureListener(IgnoredRemoveFailure)
    }

    /**
     * With remove false the email is added, and with remove true it is taken out. Either way the
     * change is made by PostUserListener after the list document has been read.
     */
    fun post(email: String, zone: Zone, remove: Boolean = false) {
        val removeParticipant = ParticipantRemoval(email)
        val doc = firestore.collection("List").document(zone.zoneName)
        doc.get().addOnSuccessListener(PostUserListener(email, remove, removeParticipant, doc, zone))
                .addOnFailureListener(PostFailureListener)
    }

    fun download(callback: () -> Unit) {

        // Three download steps must report before the callback runs
        val count = CountDownLatch(3)
        // The handler must be in place before the thread starts and before downHistorys runs, or
        // their first messages would be dropped.
        handler = DownloadHandler(count)
        Thread(DownloadTask(count, callback)).start()


        downHistorys()
    }

    /**
     * Two requests are made on the lists owned by the uid from Prefs: a one-time get, and a
     * snapshot listener that stays registered after this returns.
     */
    internal fun owner() {
        val owner_list: Query = firestore.collection("List").whereEqualTo("owner", Prefs.instance.uid)

        owner_list.get().addOnSuccessListener(OwnerListSuccessListener)
                .addOnFailureListener(OwnerListFailureListener)

        owner_list.addSnapshotListener(OwnerEventListener)
    }

    /**
     * Returns quietly without a CurrentUser row, but a row whose email is null throws at the !!
     * below. The query finds lists where this user appears with status 1.
     */
    internal fun users() {
        val user = SQLite.select()
                .from(CurrentUser::class)
                .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                .firstOrNull() ?: return
        val users: Query = firestore.collection("List").whereArrayContains("users", Users(user.email!!, 1))

        users.get().addOnSuccessListener(UsersListSuccess)
                .addOnFailureListener(UsersListFailure)
    }

    /**
     * With no CurrentUser row, message 3 is sent at once instead of reading the user's
     * Remove_List.
     */
    internal fun removed() {
        val current_user = SQLite.select()
                .from(CurrentUser::class)
                .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                .firstOrNull() ?: return sendMessage(3, "get owner list success")

        firestore.collection("Users")
                .document(current_user.id)
                .collection("Remove_List")
                .get().addOnSuccessListener(RemovedListSuccess)
                .addOnFailureListener(RemovedListFailure)
    }

    /**
     * The work runs on a new thread, so the caller returns before the lists are stored and
     * completion is called from that thread.
     */
    internal fun dealLists(documents: QuerySnapshot, others: Boolean, completion: () -> Unit) {
        Thread(DealListsTask(documents, others, completion)).start()
    }

    /**
     * Pushes every local change to the server: zones whose upStatus is not -1 first, then records.
     */
    internal fun dealMore() {
        val zones = SQLite.select()
                .from(Zone::class)
                .where(Zone_Table.upStatus.notEq(-1))
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
        // One count per zone. Empty initial zones are counted down here, and the rest by
        // DealMoreTask once handed on. With no zones, await() returns at once. await() blocks the
        // calling thread, so this must not run on the main thread.
        val count = CountDownLatch(zones.size)
        zones.forEach {
                    // Null contents fail this test, because null == 0 is false, so such a zone
                    // gets a DealMoreTask.
                    if (it.initiaZone == 1 && it.contents?.size == 0) {
                        it.delete()
                        count.countDown()
                    } else {
                        Thread(DealMoreTask(it, count)).start()
                    }
                }
        try {
            count.await()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Records are only sent after every zone task has counted down. upStatus 0 and 1 both go
        // through modify and 2 through remove, so a record with upStatus 2 is deleted remotely.
        // Any other value is skipped.
        SQLite.select()
                .from(Record::class)
                .where(Record_Table.upStatus.notEq(-1))
                .queryList(FlowManager.getDatabaseForTable(Record::class.java)).forEach {
                    when (it.upStatus) {
                        0 -> {
                            modify(it)
                        }
                        1 -> {
                            modify(it)
                        }
                        2 -> {
                            remove(it)
                        }
                    }
                }
    }

    /**
     * Merges one list's remote records into the Record table by document id, giving every row the
     * pid passed in.
     */
    internal fun dealRecords(documents: QuerySnapshot, pid: String) {
        for (document in documents) {
            val record = SQLite.select()
                    .from(Record::class)
                    .where(Record_Table.id.eq(document.id))
                    .queryList(FlowManager.getDatabaseForTable(Record::class.java))
                    .firstOrNull()
            val document_data = document.data
            // Firestore returns whole numbers as Long and fractions as Double, hence the casts; a
            // missing field reads as 0.
            val modify = document_data.getOrDefault("modify", 0L) as Long
            // An unknown id becomes a new local row filled from the document.
            if (record == null) {
                Record().let {
                    it.id = document.id
                    it.content = document_data.getOrDefault("content", "") as String
                    // Prints whether the "finshed" value arrived as a Long.
                    println((document_data.getOrDefault("finshed", 0) is Long).toString())
                    it.finshed = (document_data.getOrDefault("finshed", 0L) as Long).toInt()
                    it.modify = modify
                    it.priority = (document_data.getOrDefault("priority", 0L) as Long).toInt()
                    it.show_state = (document_data.getOrDefault("show_state", 0L) as Long).toInt()
                    it.true_order = document_data.getOrDefault("true_order", 0.0) as Double
                    it.x_remind = document_data.getOrDefault("x_remind", Remind(0).toByte()) as String
                    it.pid = pid
                    it.save()
                }
            } else {
                // When the local copy is newer, it is uploaded instead, and the loop goes on with
                // the next document.
                if (modify < record.modify) {
                    modify(record)
                    continue
                }
                // On equal timestamps the remote copy wins, for example remote modify 100 and
                // local 100 overwrite the local fields.
                record.let {
                    it.content = document_data.getOrDefault("content", "") as String
                    println((document_data.getOrDefault("finshed", 0) is Long).toString())
                    it.finshed = (document_data.getOrDefault("finshed", 0L) as Long).toInt()
                    it.modify = modify
                    it.priority = (document_data.getOrDefault("priority", 0L) as Long).toInt()
                    it.show_state = (document_data.getOrDefault("show_state", 0L) as Long).toInt()
                    it.true_order = document_data.getOrDefault("true_order", 0.0) as Double
                    it.x_remind = document_data.getOrDefault("x_remind", Remind(0).toByte()) as String
                    it.pid = pid
                }
                record.save()
            }
        }
    }

    /**
     * Upserts a zone named after the list document, with others telling whether it belongs to
     * someone else.
     */
    internal fun document2zone(document: QueryDocumentSnapshot, others: Boolean) {
        val zone = SQLite.select()
                .from(Zone::class)
                .where(Zone_Table.zoneName.eq(document.id))
                .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
                .firstOrNull() ?: Zone().apply { zoneName = document.id }
        zone.others = if (others) 1 else 0
        // upStatus -1 marks the zone as already in step, so dealMore's upStatus != -1 query skips
        // it.
        zone.upStatus = -1

        // An existing root or share is reused. A new share also gets the owner participant, while
        // an existing share keeps its participants as they are.
        val root = zone.root ?: ZRoot()
        val share = zone.share ?: Share().apply {
            rname = "share-" + zone.zoneName
            val owner = document.data["owner"]
            owner?.let {
                // The owner is stored with status 0, which saveParticipant shows as the Pending
                // label.
                saveParticipant(true, hashMapOf("email" to (owner as String), "status" to 0.toLong()), this)
            }
        }
        share.zone = zone
        share.save()

        val rname = document.data["name"]
        val order = document.data["order"]
        // order and name are applied only when they have the expected types; the root is saved
        // only when a String name is present.
        if (order is Double) {
            root.order = order
        }
        if (rname is String) {
            root.let {
                it.rname = rname
                it.name = rname
            }
            root.save()
        }

        zone.let {
            it.root = root
            it.share = share
        }
        zone.save()


        // Move the records of the initial local zone into this list
        if (document.id.contains("Todo~!~")) {
            // Copies are new Record rows with this document as pid. After copying, the initial
            // zone itself is deleted. The downloaded list itself is never the initial zone merged.
            SQLite.select()
                    .from(Zone::class)
                    .where(Zone_Table.initiaZone.eq(1))
                    .and(Zone_Table.zoneName.notEq(document.id))
                    .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
                    .firstOrNull()?.let { from ->
                        from.contents?.let { contents ->
                            contents.forEach { content ->
                                Record().also { to ->
                                    to.content = content.content
                                    to.finshed = content.finshed
                                    to.modify = content.modify
                                    to.priority = content.priority
                                    to.show_state = content.show_state
                                    to.true_order = content.true_order
                                    to.x_remind = content.x_remind
                                    to.pid = document.id
                                }.save()
                            }
                        }
                        // Deleting the initial zone after the copy leaves its records only under
                        // the downloaded list.
                        from.delete()
                    }
        }

        (document.data["users"] as? List<*>)?.let {
            if (it.isNotEmpty()) {
                for (data in it) {
                    // A null entry ends the whole method, so entries after it are not saved.
                    if (data == null) return
                    saveParticipant(false, data as HashMap<String, Any>, share)
                }
            }
        }
    }

    /**
     * Participant ids join the email and the role, for example "x@y" as owner gives "x@yOWNER".
     * The same email can therefore hold one OWNER row and one USER row.
     */
    internal fun saveParticipant(isOwner: Boolean, user_data: HashMap<String, Any>, share: Share) {
        val participants = Participants()
        val owner = if (isOwner) "OWNER" else "USER"
        val email = user_data["email"] as String
        val status = user_data["status"] as Long
        val zr_id = email + owner
        participants.id = zr_id
        participants.info = email
        participants.owner = owner
        participants.status = when (status) {
            // Status 0 becomes the Pending text and 1 the Accepted text; any other number leaves
            // the status empty.
            0L -> locale(R.string.Pending)
            1L -> {
                locale(R.string.Accepted)
            }
            else -> ""
        }

        participants.save()

        // An existing link for this share and participant is reused, so saving the same user again
        // does not add a second row.
        val szr = SQLite.select()
                .from(Share_Participants::class)
                .where(Share_Participants_Table.share_rname.eq(share.rname))
                .and(Share_Participants_Table.participants_id.eq(zr_id))
                .queryList(FlowManager.getDatabaseForTable(Share_Participants::class.java))
                .firstOrNull() ?: Share_Participants()

        szr.share = share
        szr.participants = participants
        szr.save()
    }

    /**
     * Wraps the code and payload in a Message for the handler set by download; with no handler
     * nothing is sent.
     */
    internal fun sendMessage(what: Int, obj: Any?) {
        val message = Message()

        message.what = what

        message.obj = obj
        handler?.sendMessage(message)
    }

    /**
     * The callback is never called when there is no CurrentUser row or its email is null.
     * Otherwise it looks for lists where this email has status 0.
     */
    fun fetchShare(callback: (Int, List<String>) -> Unit) {
        val user = SQLite.select()
                .from(CurrentUser::class)
                .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                .firstOrNull() ?: return

        val email = user.email ?: return

        firestore.collection("List").whereArrayContains("users", Users(email, 0)).let { query ->
            query.get()
                    .addOnSuccessListener(FetchShareSuccessListener(callback))
                    .addOnFailureListener(FetchShareFailureListener(callback))
        }
    }

    /**
     * Only the user flagged current == 1 is used; with none, no history request is made.
     */
    private fun downHistorys() {
        val user = SQLite.select()
                .from(CurrentUser::class)
                .where(CurrentUser_Table.current.eq(1))
                .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                .firstOrNull()
        println("down user: ${user?.id}")
        if (user != null) {
            firestore.collection("Users")
                    .document(user.id)
                    .get()
                    .addOnSuccessListener(DownHistorysSuccessListener)
                    .addOnFailureListener(DownHistorysFailureListener)
        }
    }

    /**
     * Reads every History_Root document under the user document given.
     */
    internal fun downRoot(value: DocumentSnapshot) {
        value.reference
                .collection("History_Root")
                .get()
                .addOnSuccessListener(DownRootSuccessListener)
                .addOnFailureListener(DownRootFailureListener)
    }

    /**
     * Upserts a History_Root keyed by document id, then fetches its Historys subcollection with
     * the same snapshot.
     */
    internal fun dealHistoryRoot(value: QueryDocumentSnapshot) {
        val root = SQLite.select()
                .from(History_Root::class)
                .where(History_Root_Table.key.eq(value.id))
                .queryList(FlowManager.getDatabaseForTable(History_Root::class.java))
                .firstOrNull() ?: History_Root().apply {
            this.key = value.id
        }

        val history_root = value.data
        root.duration = history_root.getOrDefault("duration", 0.0) as Double
        root.modify = history_root.getOrDefault("modify", 0L) as Long
        root.nums = (history_root.getOrDefault("nums", 0L) as Long).toInt()
        // as? lets a missing or non-String slotdata be stored as null instead of throwing.
        root.slotdata = history_root["slotdata"] as? String
        root.tomatos = (history_root.getOrDefault("tomatos", 0L) as Long).toInt()
        root.save()

        value.reference.collection("Historys").get()
                .addOnSuccessListener(DealHistoryRootListener(value))
                .addOnFailureListener(DealHistoryRootFailureListener)
    }

    /**
     * Uses the first CurrentUser row, without checking current as downHistorys and initUser do.
     * Two independent requests follow: one updates the list document, and one clears this id from
     * the user's Remove_List through DeleteIfExistsListener.
     */
    fun accept(id: String) {
        val user = SQLite.select()
                .from(CurrentUser::class)
                .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                .firstOrNull() ?: return
        firestore.collection("List").document(id).let {
            it.get()
                    .addOnSuccessListener(UserUpdateListener(user, it))
                    .addOnFailureListener(AcceptFailureListener)
        }

        firestore.collection("Users")
                .document(user.id)
                .collection("Remove_List")
                .document(id)
                .let {
                    it.get().addOnSuccessListener(DeleteIfExistsListener(it))
                }
    }

    /**
     * Like accept, but only the list document is read and handed to RefuseUserListener.
     */
    fun refuse(id: String) {
        val user = SQLite.select()
                .from(CurrentUser::class)
                .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                .firstOrNull() ?: return
        firestore.collection("List").document(id).let {
            it.get()
                    .addOnSuccessListener(RefuseUserListener(user, it))
                    .addOnFailureListener(RefuseFailureListener)
        }
    }

    /**
     * Upserts a History keyed by document id, which is stored as its timestamp.
     */
    internal fun dealHistory(value: QueryDocumentSnapshot, key: String) {
        val history = SQLite.select()
                .from(History::class)
                .where(History_Table.timestamp.eq(value.id))
                .queryList(FlowManager.getDatabaseForTable(History::class.java))
                .firstOrNull() ?: History().apply {
            this.timestamp = value.id
        }

        val data = value.data
        history.content = data.getOrDefault("content", "").toString()
        history.groupID = data.getOrDefault("groupID", "").toString()
        history.duration = data.getOrDefault("duration", 0.0) as Double
        history.modify = data.getOrDefault("modify", 0L) as Long
        history.true_order = data.getOrDefault("true_order", 0.0) as Double
        // key ties the history to its History_Root, matching the parent document this was read
        // from.
        history.key = key
        history.save()
    }

    /**
     * Without a uid in Prefs nothing is sent. The root's document is read first, and
     * HistoryRootWriteListener decides how to write it.
     */
    fun modify(root: History_Root) {
        val uid = Prefs.instance.uid ?: return
        val reference = firestore.collection("Users").document(uid).collection("History_Root")

        reference.document(root.key).get().addOnSuccessListener(HistoryRootWriteListener(reference, root))
                .addOnFailureListener(HistoryRootCreateFailedListener())
    }

    fun modify(history: History, remove: Boolean = false) {
        val uid = Prefs.instance.uid ?: return
        val reference = firestore.collection("Users")
                .document(uid)
                .collection("History_Root")
                .document(history.key)
                .collection("Historys")

        // The history is matched on its "timestamp" field, which is also its document id.
        reference.whereEqualTo("timestamp", history.timestamp)
                .get().addOnSuccessListener(HistoryWriteListener(reference, history, remove))
    }

    /**
     * Without a current user the method returns before calling callback. Otherwise both the
     * success and the failure listener receive it.
     */
    fun initUser(callback: () -> Unit) {

        val user = SQLite.select()
                .from(CurrentUser::class)
                .where(CurrentUser_Table.current.eq(1))
                .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                .firstOrNull() ?: return

        firestore.collection("Users").let { doc ->
            doc.document(user.id).get()
                    .addOnSuccessListener(InitUserSuccessListener(doc, user, callback))
                    .addOnFailureListener(InitUserFailureListener(callback))
        }
    }
}
