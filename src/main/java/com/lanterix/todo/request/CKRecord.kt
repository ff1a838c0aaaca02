/*
 * Record payload used by operations and shares: name, type, change tag, an optional parent
 * reference by name, and field values. createShortGUID is true by default.
 */
package com.lanterix.todo.request

open class CKRecord {
    var recordChangeTag: String? = null
    var recordName: String? = null
    var parent: CKParent? = null
    var recordType: String? = null
    var fields: Map<String, CKValue>? = null
    var createShortGUID: Boolean = true

    class CKParent(
        val recordName: String
    )
}
