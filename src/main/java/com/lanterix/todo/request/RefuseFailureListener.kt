/*
 * Ignores failures of a refuse request: nothing is logged or changed.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

object RefuseFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
    }
}
