/*
 * Hands the users-list query result to CloudFirebase.dealLists with the flag true and sends
 * message code 2 from the block it supplies.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

object UsersListSuccess : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        // The success message goes out only if dealLists invokes this block.
        CloudFirebase.dealLists(snapshot,true){
            CloudFirebase.sendMessage(
                2,
                "get users list success"
            )
        }

    }
}
