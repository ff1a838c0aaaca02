/*
 * Prints a fixed line to standard output when creating a history root fails.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

class HistoryRootCreateFailedListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        println("history root: create failed")
    }
}
