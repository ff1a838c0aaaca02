/*
 * Share record that points to its root record by name and change tag, lists its participants, and
 * has public permission NONE by default.
 */
package com.lanterix.todo.request

class CKShare : CKRecord() {
    var forRecord: CKRoot? = null

    var publicPermission: String = "NONE"
    var participants: Array<CKParticipant> = arrayOf()

    class CKRoot {
        var recordName: String? = null
        var recordChangeTag: String? = null
    }

}
