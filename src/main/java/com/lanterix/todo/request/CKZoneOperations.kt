/*
 * Batch of zone operations. The secondary constructor fills it with exactly one operation of the
 * given type for the given zone.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.Zone

class CKZoneOperations() {
    var operations: List<CKZoneOperation> = ArrayList()

    constructor(op: Operation, zone: Zone) : this() {
        operations = arrayListOf(
            CKZoneOperation().apply {
                operationType = op.op
                this.zone = CKRecordZone().apply {
                    // Only the zone ID is copied from the database zone; the sync token stays
                    // null.
                    this.zoneID = zone.zoneID()
                }
            }
        )
    }
}
