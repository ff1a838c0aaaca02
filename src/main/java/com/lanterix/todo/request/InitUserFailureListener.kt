/*
 * Failure callback that still runs the callback, so a failed lookup does not stall the caller.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

class InitUserFailureListener(private val callback: ()->Unit)
    :OnFailureListener {
    override fun onFailure(it: Exception) {
        callback()
    }
}
