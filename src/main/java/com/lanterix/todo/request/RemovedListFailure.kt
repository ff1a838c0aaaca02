/*
 * Failure listener that sends CloudFirebase code 3 with the same text that RemovedListSuccess
 * sends.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

object RemovedListFailure : OnFailureListener {
    override fun onFailure(exception: Exception) {
        CloudFirebase.sendMessage(
            3,
            "get owner list success"
        )
    }

}
