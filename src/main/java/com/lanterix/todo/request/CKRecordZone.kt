/*
 * Zone descriptor holding a zone ID and a sync token.
 */
package com.lanterix.todo.request

class CKRecordZone {
    var zoneID: ID? = null
    var syncToken: String? = null

    class ID(
        var zoneName: String? = null,
        var ownerRecordName: String? = null,
    )

    companion object {
        /**
         * Builds a new ID on each access, named _defaultZone with no owner, so changing one copy
         * never affects another.
         */
        val defaultZone: ID
            get() = ID("_defaultZone", null)
    }

}
