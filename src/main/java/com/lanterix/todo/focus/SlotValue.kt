/*
 * Holds one focus interval: a begin time and a length, both in seconds.
 */
package com.lanterix.todo.focus

class SlotValue(var begin: Double, var length: Double)
