/*
 * Counts down duration milliseconds across pauses. stime marks the start of the running stretch
 * and is 0 while paused, while ttime sums the stretches already run. Each pause reports its
 * stretch through generate in seconds, and duration() returns what remains.
 */
package com.lanterix.todo.focus

class CountDown(
        var duration: Long = 0L, var complete: () -> Unit,
        var generate: (SlotValue) -> Unit
): TomatoInterface{
    var stime = 0L // 系统时间
    var ttime = 0L // 真实时间

    override fun start() {
        ttime = 0
        stime = System.currentTimeMillis()
    }

    override fun pause() {
        val etime = System.currentTimeMillis()
        ttime += etime - stime
        generate(SlotValue(stime / 1000.0, (etime - stime) / 1000.0))
        stime = 0
    }

    override fun resume() {
        stime = System.currentTimeMillis()
    }

    override fun end() {
        val etime = System.currentTimeMillis()
        // While paused (stime 0) the running time is already in ttime.
        if (stime != 0L) ttime += etime - stime
    }

    override fun duration(): Long {
        if (stime == 0L) {
           return duration - ttime
        }
        val etime = System.currentTimeMillis()
        val remain = duration - (ttime + (etime - stime))
        // On expiry, e.g. duration 1000 with 400 run before and 700 now giving -100, complete and
        // generate fire and the full duration is returned.
        return if (remain <= 0) {
            complete()
            generate(SlotValue(stime / 1000.0, (etime - stime) / 1000.0))
            duration

        } else {
            remain
        }
    }

    override fun circle(): Long {
        return duration
    }
}
