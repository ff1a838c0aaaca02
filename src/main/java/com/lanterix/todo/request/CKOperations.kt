/*
 * Pairs a zone ID with the list of record operations sent against that zone in one request.
 */
package com.lanterix.todo.request

class CKOperations(
    zoneID: CKRecordZone.ID,
    records: List<CKOperation>,
) {
    var zoneID: CKRecordZone.ID?
    var operations: List<CKOperation> = ArrayList()

    init {
        this.zoneID = zoneID
        operations = records
    }
}
