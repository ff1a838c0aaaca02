/*
 * Query for records of one type in a zone, with an optional filter and a continuation marker that
 * callers can change.
 */
package com.lanterix.todo.request

class CKQuery(
    val zoneID: CKRecordZone.ID? = null,
    val query: Query? = null,
    var continuationMarker: String? = null

) {
    class Query(
        val recordType: String? = null,
        val filterBy: CKFilter? = null
    )
}
