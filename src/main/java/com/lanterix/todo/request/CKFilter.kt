/*
 * Query filter of a comparator (EQUALS by default), a field name and a field value.
 */
package com.lanterix.todo.request

class CKFilter(
    val comparator: String = "EQUALS",
    val fieldName: String? = null,
    val fieldValue: CKValue? = null,
)
