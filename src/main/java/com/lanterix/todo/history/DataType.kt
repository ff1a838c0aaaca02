/*
 * Lists three period lengths, week, month and year.
 */
package com.lanterix.todo.history

enum class DataType {
    WEEK,
    MONTH,
    YEAR
}
