/*
 * Success listener for a document write that only logs a debug message and changes no state.
 */
package com.lanterix.todo.request

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

object RenameSuccess : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        Log.d("success", "DocumentSnapshot successfully written!")
    }

}
