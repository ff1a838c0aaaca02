/*
 * Routes local changes to whichever sync backend the account uses, and re-reads type at the start
 * of each call. Each method hands the item to the CloudKit helpers (Upload, Download, CKShareOp)
 * or to CloudFirebase. With no account, writes are dropped and removals become an immediate local
 * delete. Record and zone removals save upStatus 2 before dispatching. signOut clears the account
 * and sharing tables and resets sync state, but keeps the user's zones and records on the device.
 */
package com.lanterix.todo.request

import com.lanterix.todo.APP
import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Participants
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Share
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone
import com.lanterix.todo.preference.Prefs
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

object Cloud {
    /**
     * NotLanded covers both no usable session and autoSync being switched off.
     */
    enum class AccountType { CloudKit, Firebase, NotLanded }

    // Resolved on every access: Firebase when signed in there, else CloudKit when a session exists.
    val type
        get(): AccountType {
            // The getter runs on every read, so this prints once for each dispatching method. With
            // autoSync off the result is NotLanded even when a session is stored. Example:
            // autoSync on, no Firebase user, no Google info and ckSession set gives CloudKit. The
            // same state with ckSession null gives NotLanded.
            println("account type change")
            return if (Prefs.getInstance().autoSync) {
                // APP.instance must be non-null here or the !! throws. Either a Firebase user or
                // Google info alone is enough to select Firebase.
                if (FirebaseLogin.instance.currentUser() == null && FirebaseLogin.instance.googleInfo(APP.instance!!) == null) {
                    if (Prefs.getInstance().ckSession != null) AccountType.CloudKit else AccountType.NotLanded
                } else AccountType.Firebase
            } else {
                AccountType.NotLanded
            }
        }

    /**
     * Returns false, and never invokes callback, when no account is active. For CloudKit the
     * callback is wired only to the zone-change fetch. The root, history and order downloads start
     * right after it and are not awaited here.
     */
    fun download(callback: () -> Unit): Boolean{
        when(type){
            Cloud.AccountType.CloudKit -> {
                Download.zoneChange{_, _-> callback()}
                Download.historysRoot()
                Download.historys()
                Download.qOrder()
            }
            Cloud.AccountType.Firebase -> CloudFirebase.download(callback)
            Cloud.AccountType.NotLanded -> return false
        }
        return true
    }

    fun create(record: Record) {
        when (type) {
            AccountType.CloudKit -> Upload.create(record)
            AccountType.Firebase -> CloudFirebase.modify(record)
            else -> {}
        }
    }

    fun delete(record: Record) {
        // The upStatus 2 mark is saved before dispatch, so it is stored whatever the backend call
        // does. With no account the row is then deleted outright.
        record.upStatus = 2
        record.save()
        when (type) {
            AccountType.CloudKit -> Upload.delete(record)
            AccountType.Firebase -> CloudFirebase.remove(record)
            AccountType.NotLanded -> record.delete()
        }
    }

    fun update(record: Record) {
        when (type) {
            AccountType.CloudKit -> Upload.update(record)
            AccountType.Firebase -> CloudFirebase.modify(record)
            else -> {}
        }
    }

    fun create(zone: Zone) {
        when (type) {
            // Zone create and zone remove both use zOperation on CloudKit and differ only in the
            // Operation argument.
            AccountType.CloudKit -> Upload.zOperation(zone)
            AccountType.Firebase -> CloudFirebase.create(zone)
            else -> {}
        }
    }

    fun rename(zone: Zone) {
        when (type) {
            AccountType.CloudKit -> Upload.updateRoot(zone)
            AccountType.Firebase -> CloudFirebase.rename(zone)
            else -> {}
        }
    }

    fun remove(zone: Zone) {
        zone.upStatus = 2
        zone.save()
        when (type) {
            AccountType.CloudKit -> Upload.zOperation(zone, Operation.DELETE)
            AccountType.Firebase -> CloudFirebase.remove(zone)
            AccountType.NotLanded -> zone.delete()
        }
    }

    /**
     * CloudKit needs zone.share to be set, or the !! throws. On Firebase the stored CurrentUser
     * email is posted with remove set to true. If there is no CurrentUser row or no email, nothing
     * is sent and the zone stays saved with upStatus 2.
     */
    fun removeOthers(zone: Zone) {
        zone.upStatus = 2
        zone.save()
        when (type) {
            AccountType.CloudKit -> CKShareOp.delete(zone.share!!)
            AccountType.Firebase -> {
                val currentUser: CurrentUser? = SQLite.select().from(CurrentUser::class).queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java)).firstOrNull()
                val email = currentUser?.email
                if (email != null) {
                    CloudFirebase.post(email, zone, true)
                    // The local delete is handed to CloudFirebase.onPosted instead of running here.
                    CloudFirebase.onPosted = {zone.delete()}
                }
            }
            AccountType.NotLanded -> zone.delete()
        }
    }

    fun historyRoot(root: History_Root) {
        when (type) {
            AccountType.CloudKit -> Upload.hroot(root)
            AccountType.Firebase -> CloudFirebase.modify(root)
            else -> {}
        }
    }

    fun history(history: History) {
        when (type) {
            AccountType.CloudKit -> Upload.chistory(history)
            AccountType.Firebase -> CloudFirebase.modify(history)
            else -> {}
        }
    }

    /**
     * Unlike record and zone removal, the history row is not marked before dispatch. CloudKit
     * sends FORCEDELETE, and Firebase sends a modify flagged true.
     */
    fun remove(history: History) {
        when (type) {
            AccountType.CloudKit -> Upload.chistory(history, Operation.FORCEDELETE)
            AccountType.Firebase -> CloudFirebase.modify(history, true)
            AccountType.NotLanded -> history.delete()
        }
    }

    fun fetchShare(callback: (Int, List<String>) -> Unit) {
        when (type) {
            // The CloudKit share fetch runs only inside the cusersID callback, so it always
            // follows that step.
            AccountType.CloudKit -> CKShareOp.cusersID { Upload.fetchShare(callback) }
            AccountType.Firebase -> CloudFirebase.fetchShare(callback)
            else -> {}
        }
    }

    fun accept(id: String) {
        when (type) {
            AccountType.CloudKit -> CKShareOp.accept(id)
            AccountType.Firebase -> CloudFirebase.accept(id)
            else -> {}
        }
    }

    fun refuse(rname: String, tag: String) {
        when (type) {
            AccountType.CloudKit -> CKShareOp.refuse(rname, tag)
            // Firebase uses only rname; tag is passed on only for CloudKit.
            AccountType.Firebase -> CloudFirebase.refuse(rname)
            else -> {}
        }
    }

    /**
     * remove defaults to false. removeOthers bypasses this method and calls CloudFirebase.post
     * directly with true.
     */
    fun post(email: String, zone: Zone,remove: Boolean = false) {
        when (type) {
            AccountType.CloudKit -> CKShareOp.creatTokens(email, zone,remove)
            AccountType.Firebase -> CloudFirebase.post(email, zone,remove)
            else -> {}
        }
    }

    /**
     * Deletes every CurrentUser, ZRoot, Share and Participants row. Zones and records are kept,
     * with upStatus reset to 0 and zone sync tokens emptied. Clearing ckSession below means type
     * reads NotLanded afterwards unless a Firebase user or Google info remains.
     */
    fun signOut() {
        for (cUser in SQLite.select().from(CurrentUser::class).queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))) {
            cUser.delete()
        }
        for (root in SQLite.select().from(ZRoot::class).queryList(FlowManager.getDatabaseForTable(ZRoot::class.java))) {
            root.delete()
        }
        for (share in SQLite.select().from(Share::class).queryList(FlowManager.getDatabaseForTable(Share::class.java))) {
            share.delete()
        }
        for (p in SQLite.select().from(Participants::class).queryList(FlowManager.getDatabaseForTable(Participants::class.java))) {
            p.delete()
        }
        for (zone in SQLite.select().from(Zone::class).queryList(FlowManager.getDatabaseForTable(Zone::class.java))) {
            zone.upStatus = 0
            zone.syncToken = ""
            zone.save()
        }
        for (record in SQLite.select().from(Record::class).queryList(FlowManager.getDatabaseForTable(Record::class.java))) {
            record.upStatus = 0
            record.save()
        }
        Prefs.getInstance().ckSession = null
        Prefs.getInstance().syncToken1 = null
        Prefs.getInstance().syncToken2 = null
    }
}
