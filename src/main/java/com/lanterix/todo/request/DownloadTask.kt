package com.lanterix.todo.request

import java.util.concurrent.CountDownLatch

/**
 * 以多线程的方式开启请求
 * 保证都处理完成再执行回调
 */
class DownloadTask(private val latch: CountDownLatch,
                   private val callback: ()->Unit)
    :Runnable{
    override fun run() {
        Thread(OwnerTask).start()
        Thread(UsersTask).start()
        Thread(RemovedTask).start()
        // The latch is not counted here; it must reach zero elsewhere or this waits forever.
        try { latch.await() }
        catch (e: Exception) { e.printStackTrace() }
        println("request end")
        // dealMore drops the empty first-run list before the screen is refreshed.
        CloudFirebase.dealMore()
        callback()
    }
}
