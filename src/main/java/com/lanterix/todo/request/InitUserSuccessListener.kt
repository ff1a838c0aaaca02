/*
 * Success callback that makes the user's document in the given collection hold the current user's
 * fields. It creates the document with set when the read shows it is missing and updates it
 * otherwise. The callback runs once the write finishes, whether the write succeeded or failed.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.CurrentUser
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

/**
 * 为保证remote服务中存有当前用户信息的地方
 */
class InitUserSuccessListener(private val ref: CollectionReference,
    private val user: CurrentUser,private val callback: ()->Unit)
    :OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot) {
        // Firestore's update fails on a document that does not exist, so set is used for the first
        // write.
        val task= if(!snapshot.exists()){
            ref.document(user.id).set(user.fields())
        }else ref.document(user.id).update(user.fields())
        task.addOnSuccessListener(object :OnSuccessListener<Void>{
            override fun onSuccess(v: Void?) {
                callback()
            }
        }).addOnFailureListener(object :OnFailureListener{
            // A failed write also continues, so the caller goes on even if the user's fields were
            // not stored.
            override fun onFailure(it: Exception) {
                callback()
            }
        })
    }
}
