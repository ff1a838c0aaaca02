/*
 * Failure callback that ignores the exception, so a failed task reports nothing.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

object AcceptFailureListener: OnFailureListener {
    override fun onFailure(it: Exception) { }
}
