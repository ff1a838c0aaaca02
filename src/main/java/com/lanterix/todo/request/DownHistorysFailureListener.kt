/*
 * Failure callback that only prints the exception's stack trace.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

object DownHistorysFailureListener:OnFailureListener{
    override fun onFailure(it: Exception) {
        it.printStackTrace()
    }
}
