/*
 * Success callback for a query under a root document: it passes each returned document, with the
 * root's id, to CloudFirebase.dealHistory. An empty result does nothing.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

class DealHistoryRootListener(private val root: QueryDocumentSnapshot)
    :OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        snapshot.forEach { document->
            CloudFirebase.dealHistory(document,root.id)
        }
    }
}
