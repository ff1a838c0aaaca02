/*
 * Failure callback that ignores the exception and reports nothing.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

object DownRootFailureListener: OnFailureListener {
    override fun onFailure(it: Exception) { }
}
