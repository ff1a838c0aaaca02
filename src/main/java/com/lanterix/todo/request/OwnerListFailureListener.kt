/*
 * Logs a failed owner-list fetch and sends CloudFirebase a message with code -1 and a fixed text.
 */
package com.lanterix.todo.request

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object OwnerListFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d("GET", "get failed with", exception)

        CloudFirebase.sendMessage(-1, "get owner list failed")
    }
}
