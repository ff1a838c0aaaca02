/*
 * Logs a fixed debug line when a Firestore document delete succeeds, and changes nothing else.
 */
package com.lanterix.todo.request

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

object RemoveCompletedListener : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        Log.d("success", "DocumentSnapshot successfully delete!")
    }
}
