/*
 * Writes a History_Root's fields to the document named by its key in the given collection, after
 * that document has been read. A missing document is created and an existing one is changed. The
 * success and failure listeners attached to the write do nothing.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.History_Root
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

class HistoryRootWriteListener(
    private val ref: CollectionReference, private val root: History_Root
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot) {

        // set writes the whole field map to a new document, while update needs the document to
        // exist and merges only the given fields.
        val result = if (!snapshot.exists()) {
            ref.document(this.root.key).set(this.root.firebaseFields())
        } else {
            ref.document(this.root.key).update(this.root.firebaseFields())
        }

        result.addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(v: Void?) {
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {

            }
        })
    }
}
