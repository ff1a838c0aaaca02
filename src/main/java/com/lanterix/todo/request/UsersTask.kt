/*
 * Runnable that calls CloudFirebase.users on the thread that runs it; DownloadTask starts it on
 * its own thread.
 */
package com.lanterix.todo.request

object UsersTask:Runnable{
    override fun run() {
        CloudFirebase.users()
    }
}
