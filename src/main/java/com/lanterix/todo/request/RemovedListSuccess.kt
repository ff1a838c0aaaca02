/*
 * Deletes each local Zone whose zoneName equals a document id in the removed-list query result,
 * then sends CloudFirebase message code 3.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.Zone
import com.lanterix.todo.database.Zone_Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

object RemovedListSuccess : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        if (!snapshot.isEmpty) {
            snapshot.documents.forEach {
                // Only the first matching row is deleted, and ids with no local zone are skipped.
                val zone = SQLite.select().from(Zone::class).where(Zone_Table.zoneName.eq(it.id))
                    .queryList(FlowManager.getDatabaseForTable(Zone::class.java))
                    .firstOrNull()
                if (zone != null) {
                    zone.delete()
                }
            }
        }

        // Sent even when the snapshot is empty.
        CloudFirebase.sendMessage(
            3,
            "get owner list success"
        )
    }


}
