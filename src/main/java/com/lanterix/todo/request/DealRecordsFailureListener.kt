/*
 * Failure callback for a document's records query: it logs the error and counts down the shared
 * latch, so DealListsTask's wait still ends.
 */
package com.lanterix.todo.request

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class DealRecordsFailureListener(private val task: DealDocumentTask)
    :OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("GET RECORD", "get failed with", exception)
        task.latch.countDown()
    }
}
