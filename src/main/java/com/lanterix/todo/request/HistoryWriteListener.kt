/*
 * Applies a History entry to the Firestore document named by its timestamp, once a query on that
 * collection returns. With remove set, the local History is deleted and then the remote document,
 * whatever the query found. Otherwise a non-empty result leads to update. Every outcome prints a
 * line worded as a create, even for update and delete.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.History
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.QuerySnapshot

class HistoryWriteListener(
    private val ref: CollectionReference, private val history: History,
    private val remove: Boolean
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot) {

        // An empty query result creates the document with set, unless remove is true.
        val result = if (snapshot.isEmpty && !this.remove) {
            ref.document(this.history.timestamp).set(this.history.firebaseFields())
        } else {
            if (this.remove) {
                // The local row is deleted before the remote delete is sent, so it is gone
                // whatever the remote result.
                this.history.delete()
                ref.document(this.history.timestamp).delete()
            } else {
                ref.document(this.history.timestamp).update(this.history.firebaseFields())
            }
        }

        result.addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(v: Void?) {
                println("history : create success")
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                println("history : create failed")
            }
        })
    }
}
