/*
 * Failure listener whose handler is empty, so the exception it receives is dropped.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

object IgnoredRemoveFailure: OnFailureListener {
    override fun onFailure(exception: Exception) {
    }

}
