/*
 * One zone operation: a zone descriptor plus an operation type, CREATE by default.
 */
package com.lanterix.todo.request

class CKZoneOperation {
    var zone: CKRecordZone? = null
    var operationType: String = Operation.CREATE.op
}
