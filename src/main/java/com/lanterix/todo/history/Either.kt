/*
 * Holds exactly one of two values, either a Left of type A or a Right of type B.
 */
package com.lanterix.todo.history

sealed class Either<A,B>{
    class Left<A,B>(val left:A):Either<A,B>()
    class Right<A,B>(val right:B):Either<A,B>()
}
