/*
 * Holds a location reminder's circular region and whether it repeats.
 */
package com.lanterix.todo.notification

class Position constructor(val region: Region, var loop: Boolean) {
    class Region(var exit: Boolean = true, var latitude: Double,
                 var longitude: Double, var identifier: String, var radius: Double)
}
