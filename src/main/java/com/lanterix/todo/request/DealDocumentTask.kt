/*
 * Runnable that handles one queried document for DealListsTask: it converts the document to a zone
 * through CloudFirebase.document2zone, then fetches its "records" subcollection asynchronously.
 * Either records listener counts down the shared latch, so each document lowers the latch once,
 * and only after its records query ends.
 */
package com.lanterix.todo.request

import com.google.firebase.firestore.QueryDocumentSnapshot
import java.util.concurrent.CountDownLatch

/**
 * 用来处理有历史记录的文档
 */
class DealDocumentTask(private val lists: DealListsTask,
    val document: QueryDocumentSnapshot,val latch: CountDownLatch)
    :Runnable{
    override fun run() {
        println("the document: ${document.data}")
        CloudFirebase.document2zone(document,lists.others)
        // run returns before this query completes; the latch, not this thread, marks the document
        // as done.
        document.reference.collection("records").get()
            .addOnSuccessListener(DealRecordsSuccessListener(this))
            .addOnFailureListener(DealRecordsFailureListener(this))
    }
}
