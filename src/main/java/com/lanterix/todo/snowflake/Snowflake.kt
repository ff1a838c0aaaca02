package com.lanterix.todo.snowflake

import java.security.SecureRandom

/**
 * Time-ordered unique ids: 41 bits of milliseconds since 2020-01-01 UTC, 10 bits of a node number
 * drawn at random once per process (ids are made on several devices), 12 bits of a counter. The
 * result is a positive Long of 17 or more decimal digits.
 *
 * Callers use the last six decimal digits as request codes and notification ids, so the counter
 * runs on across milliseconds instead of restarting at 0: with a restart those digits would take
 * only 15625 values (2^22 ms steps modulo 10^6).
 */
object Snowflake {
    private const val EPOCH = 1577836800000L
    private const val NODE_BITS = 10
    private const val SEQUENCE_BITS = 12
    private const val SEQUENCE_MASK = (1L shl SEQUENCE_BITS) - 1

    private val random = SecureRandom()
    private val node: Long = random.nextInt(1 shl NODE_BITS).toLong()
    private var sequence: Long = random.nextInt(1 shl SEQUENCE_BITS).toLong()
    private var lastTime = -1L
    /** The first counter value used in lastTime; coming back to it means all 4096 are used. */
    private var first = 0L

    @Synchronized
    fun nextID(): Long {
        sequence = (sequence + 1) and SEQUENCE_MASK
        val now = System.currentTimeMillis()
        if (now > lastTime) {
            lastTime = now
            first = sequence
        } else if (sequence == first) {
            // The millisecond is used up (or the clock went back): borrow the next one.
            lastTime += 1
        }
        return ((lastTime - EPOCH) shl (NODE_BITS + SEQUENCE_BITS)) or
                (node shl SEQUENCE_BITS) or sequence
    }
}
