package com.lanterix.todo.request

import android.util.Log
import com.lanterix.todo.database.Record
import com.google.android.gms.tasks.OnSuccessListener

/**
 * The local record is deleted only after the remote delete succeeds, so a failure keeps it.
 */
class RemoveRecordSuccessListener(private val record: Record) : OnSuccessListener<Void> {

    /**When the remote document is deleted, delete the local record*/
    override fun onSuccess(v: Void?) {
        Log.d("success", "DocumentSnapshot successfully delete!")
        this.record.delete()
    }
}
