/*
 * Failure callback for a document write: it logs a warning with the exception and does nothing
 * else.
 */
package com.lanterix.todo.request

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object CreateFailureListener: OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("failure", "Error writing document", e)
    }
}
