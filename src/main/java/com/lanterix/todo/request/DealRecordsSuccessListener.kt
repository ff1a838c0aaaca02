/*
 * Success callback for a document's records query: it hands the records and the owning document's
 * id to CloudFirebase.dealRecords, then counts down the latch.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

/**
 * 处理文档下的所有记录
 */
class DealRecordsSuccessListener(private val task: DealDocumentTask)
    :OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        val document=task.document
        println("deal records: ${document.id}")
        CloudFirebase.dealRecords(snapshot,document.id)
        // The count drops after dealRecords returns, so DealListsTask's callback waits for this
        // processing.
        task.latch.countDown()
    }
}
