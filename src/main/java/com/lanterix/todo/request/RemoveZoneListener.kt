/*
 * Handles the read of a zone's Firestore document. If the document exists, it is deleted remotely.
 * Next, the zone name is recorded under the current user's Remove_List. Only after that does the
 * local Zone row get deleted. If the document is missing, the local row is deleted at once. A
 * failed remote delete keeps the row and saves it with upStatus 2.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.CurrentUser
import com.lanterix.todo.database.Zone
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

class RemoveZoneListener(
    private val ref: DocumentReference,
    private val zone: Zone
) : OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot?) {
        // A null snapshot throws here before any delete is attempted.
        if (snapshot!!.exists()) {
            ref.delete().addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(v: Void?) {
                    val user = SQLite.select().from(CurrentUser::class)
                        .queryList(FlowManager.getDatabaseForTable(CurrentUser::class.java))
                        .firstOrNull()
                    // With no local CurrentUser row, nothing is recorded and the zone is deleted
                    // locally right away.
                    if (user != null) {
                        // Record the removed zone for the user before deleting it locally
                        val doc = CloudFirebase.firestore.collection("Users")
                            .document(user.id)
                            .collection("Remove_List")
                            .document(zone.zoneName)
                            // The document holds an empty map; its id, the zone name, is what gets
                            // recorded. If this write fails, the local zone is kept.
                            doc.set(HashMap<String,String>())
                            .addOnSuccessListener(object :OnSuccessListener<Void>{
                                override fun onSuccess(v: Void?) {
                                    zone.delete()
                                }
                            })
                            .addOnFailureListener {  }
                    }else{
                        zone.delete()
                    }

                }
            }).addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    zone.upStatus = 2
                    zone.save()
                }

            })

        } else {
            zone.delete()
        }
    }

}
