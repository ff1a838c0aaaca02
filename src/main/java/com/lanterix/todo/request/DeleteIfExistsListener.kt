/*
 * Success callback for reading a document: it deletes the referenced document only when the read
 * shows it exists and leaves a missing one alone. The delete's own result is not observed.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

/**
 * 若存在则删除
 */
class DeleteIfExistsListener(private val ref: DocumentReference)
    :OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot) {
        if(snapshot.exists()){
            ref.delete()
        }
    }
}
