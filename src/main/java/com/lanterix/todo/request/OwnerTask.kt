/*
 * Runnable that calls CloudFirebase.owner on the thread that runs it; DownloadTask starts it on
 * its own thread.
 */
package com.lanterix.todo.request

object OwnerTask:Runnable{
    override fun run() {
        CloudFirebase.owner()
    }
}
