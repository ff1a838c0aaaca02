/*
 * Callbacks fired by BounceLayout when a pull is released at the full header or full footer
 * position.
 */
package com.lanterix.todo.main

interface DragListener {
    fun headerListener()
    fun footerListener()
}
