/*
 * Passes a fetched owner-list snapshot to CloudFirebase.dealLists with false and a callback that
 * sends a message with code 1.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

object OwnerListSuccessListener : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot) {
        CloudFirebase.dealLists(snapshot, false) {
            CloudFirebase.sendMessage(1, "get owner list success")
        }
    }
}
