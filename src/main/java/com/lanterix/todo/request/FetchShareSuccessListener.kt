/*
 * Success callback for a query that gives the callback the number of documents and their ids in
 * result order.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

class FetchShareSuccessListener(private val callback: (Int,List<String>)->Unit)
    :OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        // The count always equals ids.size; for example, three documents give (3, [id1, id2,
        // id3]).
        val count=snapshot.count()
        val ids=snapshot.documents.map { it.id }
        callback(count,ids)
    }
}
