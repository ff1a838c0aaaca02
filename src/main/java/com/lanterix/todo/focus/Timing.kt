/*
 * Counts focus time upward and reports each uninterrupted run through generate as a SlotValue.
 * start() must come first. pause() closes a run and marks the paused state by zeroing stime,
 * resume() opens a new run, and end() closes the last run if it is still open.
 */
package com.lanterix.todo.focus

/**
 * ####ATTENTION####
 *
 * 该接口的实现类和使用方!!
 * 全部都要假定 start() 函数在最开始调用!!
 *
 * 所以对其他实现方的使用者一定要格外小心
 */
class Timing(val generate: (SlotValue) -> Unit): TomatoInterface {
    var ttime: Long = 0
    var stime: Long = 0

    override fun start() {
        ttime = 0
        stime = System.currentTimeMillis()
    }

    override fun pause() {
        val now = System.currentTimeMillis()
        ttime += now - stime
        // For a start at 1000000 ms and a pause at 1060000 ms, the slot is (1000.0, 60.0).
        this.generate(SlotValue((stime)/1000.0, (now - stime)/1000.0))
        stime = 0
    }

    override fun resume() {
        stime = System.currentTimeMillis()
    }

    override fun end() {
        val now = System.currentTimeMillis()
        // While paused (stime 0) the running time is already in ttime.
        if (stime != 0L) {
        ttime += now - stime
        this.generate(SlotValue((stime)/1000.0, (now - stime)/1000.0))
        }
        println("time: ${now - stime} ${stime}")
    }

    override fun duration(): Long {
        if (stime != 0L) {
            val now = System.currentTimeMillis()
            return ttime + (now - stime)
        }
        return ttime
    }

    override fun circle(): Long {
        return 0L
    }
}
