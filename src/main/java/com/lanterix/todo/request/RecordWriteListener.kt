/*
 * Writes a local Record to its Firestore document after the document has been read, then stores
 * the upload outcome in the record's upStatus and saves the record locally. Success sets upStatus
 * to -1 and failure sets it to 1.
 */
package com.lanterix.todo.request

import android.util.Log
import com.lanterix.todo.database.Record
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

class RecordWriteListener(
    private val ref: DocumentReference,
    private val record: Record
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot) {

        // update merges the record's fields into the stored document, while set creates the
        // missing document with exactly these fields.
        val result = if(snapshot.exists()) {
            ref.update(this.record.firebaseFields())
        } else {
            ref.set(this.record.firebaseFields())
        }

        result.addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(v: Void?) {
                Log.d("success", "DocumentSnapshot successfully written!")
                this@RecordWriteListener.record.upStatus = -1
                this@RecordWriteListener.record.save()
            }

        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                Log.w("failure", "Error writing document", exception)
                this@RecordWriteListener.record.upStatus = 1
                this@RecordWriteListener.record.save()
            }
        })
    }
}
