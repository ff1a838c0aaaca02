/*
 * After a list's document is read, sets status -1 on every users entry whose email equals the
 * current user's email. The whole users array is then written back with update. Entries with other
 * emails are written back unchanged.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.CurrentUser
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

class RefuseUserListener(private val user: CurrentUser, private val ref: DocumentReference) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot) {
        // A deleted list, or one without users, has nothing to refuse.
        val users = snapshot.data?.get("users") as? MutableList<HashMap<String, Any>> ?: return

        // An empty array triggers no write.
        if (!users.isEmpty()) {
            users.forEach {
                if (it["email"] == this@RefuseUserListener.user.email) {
                    it["status"] = -1
                }
            }
            println("the finally: $users")
            ref.update(mapOf("users" to users))
        }
    }
}
