/*
 * Success callback for a query: it passes each returned document, one at a time, to
 * CloudFirebase.dealHistoryRoot. An empty result does nothing.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

object DownRootSuccessListener:OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        snapshot.forEach { root->
            CloudFirebase.dealHistoryRoot(root)
        }
    }
}
