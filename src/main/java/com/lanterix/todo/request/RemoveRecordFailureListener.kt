/*
 * When a remote record delete fails, logs a warning and saves the local Record with upStatus 2,
 * keeping the row.
 */
package com.lanterix.todo.request

import android.util.Log
import com.lanterix.todo.database.Record
import com.google.android.gms.tasks.OnFailureListener

class RemoveRecordFailureListener(private val record: Record) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.w("failure", "Error delete document", exception)
        this.record.upStatus = 2
        this.record.save()
    }
}
