/*
 * Runnable that starts one thread per document in a query result, each running a DealDocumentTask,
 * and waits on a latch sized to the document count before running the callback.
 */
package com.lanterix.todo.request

import com.google.firebase.firestore.QuerySnapshot
import java.util.concurrent.CountDownLatch

/**
 * 用来统一控制往本地添加过程的
 * latch: 文档数量的计数
 * callback() :执行完成的回调
 */
class DealListsTask(
        private val documents: QuerySnapshot,
        val others: Boolean,
        private val callback: ()->Unit
):Runnable{
    override fun run() {
        // With zero documents the latch starts at 0, so await returns at once and the callback
        // still runs.
        val latch = CountDownLatch(documents.count())
        documents.forEach { document->
            Thread(DealDocumentTask(this,document,latch)).start()
        }
        // If the wait throws, the stack trace is printed and the callback still runs.
        try { latch.await() }
        catch (e: Exception) { e.printStackTrace() }
        println("deal complete")
        callback()
    }
}
