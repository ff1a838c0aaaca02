/*
 * Runnable that calls CloudFirebase.removed on the thread that runs it; DownloadTask starts it on
 * its own thread.
 */
package com.lanterix.todo.request

object RemovedTask:Runnable{
    override fun run() {
        CloudFirebase.removed()
    }
}
