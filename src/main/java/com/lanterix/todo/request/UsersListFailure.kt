/*
 * Failure listener that reports a failed users-list fetch by sending CloudFirebase message code
 * -2.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnFailureListener

object UsersListFailure : OnFailureListener {
    override fun onFailure(exception: Exception) {
        CloudFirebase.sendMessage(
            -2,
            "get users list failed"
        )
    }
}
