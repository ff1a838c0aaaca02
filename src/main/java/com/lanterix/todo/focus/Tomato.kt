package com.lanterix.todo.focus

import com.lanterix.todo.preference.Prefs

/**
 * ####ATTENTION####
 *
 * 该接口的实现类和使用方!!
 * 全部都要假定 start() 函数在最开始调用!!
 *
 * 所以对其他实现方的使用者一定要格外小心
 */
class Tomato(
    /**
     * 在 next() 函数末尾调用，参数为新的状态
     */
    val complete: (TomatoStatus) -> Unit,
    /**
     * 用于生成区间的
     */
    val generate: (SlotValue) -> Unit
): TomatoInterface {

    enum class TomatoStatus {
        work,
        rest,
        longrest;

        /**
         * The phase length from preferences. duration() subtracts elapsed milliseconds from it.
         */
        public fun getD(): Long {
            return when (this) {
                work -> Prefs.getInstance().work
                rest -> Prefs.getInstance().rest
                longrest -> Prefs.getInstance().long_rest
            }
        }
    }

    private var ttime: Long = 0
    private var stime: Long = 0
    private var count = 0
    private val frequency get() = let {
        val prefs = Prefs.getInstance()
        // When long rest is off this is Int.MAX_VALUE, a number of work phases never reached, so
        // longrest is never chosen.
        if (prefs.open_long_rest) prefs.long_fre else Int.MAX_VALUE
    }
    var status = TomatoStatus.work

    override fun start() {
        ttime = 0
        stime = System.currentTimeMillis()
        println("start time: ${stime}")
    }

    override fun pause() {
        val now = System.currentTimeMillis()
        // Only work is focus time, as in end() and next().
        if (status == TomatoStatus.work) this.generate(SlotValue((stime)/1000.0, (now - stime)/1000.0))
        ttime += now - stime
        stime = 0
    }

    override fun resume() {
        stime = System.currentTimeMillis()
    }

    override fun end() {
        val now = System.currentTimeMillis()
        // While paused (stime 0) the running time is already in ttime.
        if (stime != 0L) ttime += now - stime
        val seconds = (now - stime)/1000
        // Records a slot only for a running work phase with elapsed time. The length is cut to
        // whole seconds before the conversion to Double.
        if (status == TomatoStatus.work && stime != 0L && ttime != 0L) this.generate(SlotValue((stime)/1000.toDouble(), (seconds)/1.toDouble()))
    }

    /**
     * 切换到下一个阶段
     *
     * 偶数次为工作，奇数次为休息
     * 第 frequency 的倍数个工作阶段之后为长休息
     */
    private fun next() {
        count++
        /**
         * 偶数为工作
         */
        if (count % 2 == 0)  {
            status = TomatoStatus.work
        } else {
            // Count just became odd, so this closes a work phase and records it as a slot.
            val begin = (stime)/1000.toDouble()
            val length = (System.currentTimeMillis() - stime)/1000.toDouble()
            this.generate(SlotValue(begin, length))
            // Count 2n-1 closes the n-th work phase. With frequency 2, count 1 is rest, 2 is work
            // and 3 is longrest.
            status = if ((count + 1) / 2 % frequency == 0) TomatoStatus.longrest else TomatoStatus.rest
        }
        stime = System.currentTimeMillis()
        ttime = 0
        complete(status)
    }

    /**
     * 跳过当前阶段，直接进入工作状态
     */
    fun skip() {
        // The increment keeps the count parity in step. No slot is generated and complete is not
        // called.
        count++
        stime = System.currentTimeMillis()
        ttime = 0
        status = TomatoStatus.work
    }

    override fun duration(): Long {
        if (stime == 0L) {
            // While paused, this reports the time left without ever advancing the phase.
            return status.getD() - ttime
        }
        val now = System.currentTimeMillis()
        val timeleft = status.getD() - (ttime + (now - stime))
        if (timeleft <= 0L) {
            // Polling duration() is what moves the phase on. It fires complete and returns the
            // full length of the new phase.
            this.next()
            return status.getD()
        }

        return timeleft
    }

    /**
     * Tomato的圆环，本质上 Timing 无限大
     */
    override fun circle(): Long {
        return status.getD()
    }
}
