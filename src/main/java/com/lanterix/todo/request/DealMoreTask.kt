package com.lanterix.todo.request

import com.lanterix.todo.database.Zone
import java.util.concurrent.CountDownLatch

class DealMoreTask(private val zone: Zone, private val latch: CountDownLatch):Runnable{
    override fun run() {
        // Any other upStatus, such as -1, does nothing.
        when(zone.upStatus){
            0 -> CloudFirebase.create(zone)
            1 -> CloudFirebase.rename(zone)
            2 -> CloudFirebase.remove(zone)
        }
        // The zone has been handed on, so dealMore's wait counts it.
        latch.countDown()
    }
}
