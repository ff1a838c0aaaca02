/*
 * Share participant, identified by a lookup entry, whose permission is READ_WRITE by default.
 */
package com.lanterix.todo.request

class CKParticipant {
    var permission: String = "READ_WRITE"
    var userIdentity: CKLookupInfo? = null
}
