/*
 * Handler that prints the obj of each message it receives and counts down the given latch once per
 * message.
 */
package com.lanterix.todo.request

import android.os.Handler
import android.os.Message
import java.util.concurrent.CountDownLatch

class DownloadHandler(private val latch: CountDownLatch):Handler(){
    override fun handleMessage(msg: Message?) {
        super.handleMessage(msg)
        println("message: ${msg?.obj}")
        latch.countDown()
    }
}
