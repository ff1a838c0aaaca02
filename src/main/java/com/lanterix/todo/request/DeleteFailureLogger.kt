/*
 * Failure listener that logs a failed document delete as a warning, including the exception.
 */
package com.lanterix.todo.request

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object DeleteFailureLogger : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("failure", "Error delete document", e)
    }

}
