/*
 * Wraps one identifier string in a lookup entry whose nested Info holds it in exactly one of three
 * slots; the outer userRecordName is never set here.
 */
package com.lanterix.todo.request

import com.lanterix.todo.util.isValidMail
import com.lanterix.todo.util.isValidPhoneNum

class CKLookupInfo(str: String) {
    var lookupInfo: Info? = null
    var userRecordName: String? = null

    init {
        lookupInfo = Info(str)
    }

    class Info(str: String) {
        var emailAddress: String? = null
        var phoneNumber: String? = null
        var userRecordName: String? = null

        /**
         * The checks run in order, so a string that passes the mail check is stored as an email
         * even if it would also pass the phone check; anything that fails both becomes the user
         * record name.
         */
        init {
            if (str.isValidMail()) {
                emailAddress = str
            } else if (str.isValidPhoneNum()) {
                phoneNumber = str
            } else {
                userRecordName = str
            }
        }
    }
}
