/*
 * Builds one record operation for a batch request, turning a zone root, a daily record or a share
 * into the record payload together with the operation type and the change tag. Callers pick the
 * constructor by what they pass in.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.Record
import com.lanterix.todo.database.ZRoot
import com.lanterix.todo.database.Zone

class CKOperation {
    var operationType: String = Operation.CREATE.op
    var record: CKRecord? = null

    /**
     * Without arguments the operation type is CREATE and the record is null.
     */
    constructor()

    constructor(operation: Operation, tag: String?, root: ZRoot, zone: Zone) {
        this.operationType = operation.op
        this.record = CKRecord().apply {
            recordName = root.rname
            // A root is sent as a Group_Version_2 record with no parent.
            recordType = "Group_Version_2"
            fields = root.fields()
            recordChangeTag = tag
        }
    }

    constructor(operation: Operation, tag: String?, record: Record, zone: Zone) {
        this.operationType = operation.op
        this.record = CKRecord().apply {
            recordName = record.rname
            recordType = "Daily_Version_2"
            fields = record.fields()
            // A record gets a parent reference to the root's name only when its zone has a root;
            // otherwise parent stays null.
            if (zone.root != null) {
                val root = zone.root!!
                parent = CKRecord.CKParent(root.rname)
            }
            recordChangeTag = tag
        }
    }


    constructor(operation: Operation, share: CKShare) {
        this.operationType = operation.op
        // A share can stand in as the record payload because CKShare extends CKRecord.
        record = share
    }
}
