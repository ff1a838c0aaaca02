/*
 * Failure callback that reports zero results and an empty id list to the callback.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

class FetchShareFailureListener(private val callback:(Int,List<String>)->Unit)
    :OnFailureListener {
    override fun onFailure(it: Exception) {
        callback(0, listOf())
    }
}
