/*
 * Lists record operation kinds, each paired with its camel-case op string.
 */
package com.lanterix.todo.request

enum class Operation(val op: String) {
    CREATE("create"),
    UPDATE("update"),
    FORCEUPDATE("forceUpdate"),
    REPLACE("replace"),
    FORCEREPLACE("forceReplace"),
    DELETE("delete"),
    FORCEDELETE("forceDelete")
}
