package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

/**
 * Failures are dropped: nothing is logged and onPosted is not invoked.
 */
object PostFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
    }
}
