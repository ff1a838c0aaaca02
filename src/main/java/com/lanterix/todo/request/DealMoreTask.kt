package com.lanterix.todo.request

import com.lanterix.todo.database.Zone

class DealMoreTask(private val zone: Zone):Runnable{
    override fun run() {
        // Any other upStatus, such as -1, does nothing.
        when(zone.upStatus){
            0 -> CloudFirebase.create(zone)
            1 -> CloudFirebase.rname(zone)
            2 -> CloudFirebase.remove(zone)
        }
    }
}
