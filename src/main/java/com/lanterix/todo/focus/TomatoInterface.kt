/*
 * Timer lifecycle: start() first, then pause/resume, end(); duration and circle feed the ring.
 */
package com.lanterix.todo.focus

/**
 * 对于时间的不同解释
 */
interface TomatoInterface {
    fun start()
    fun pause()
    fun resume()
    fun end()

    /**
     * 返回当前阶段的时长(已用时间或剩余时间)
     */
    fun duration(): Long

    /**
     * 圆环本身的长度
     */
    fun circle(): Long
}
