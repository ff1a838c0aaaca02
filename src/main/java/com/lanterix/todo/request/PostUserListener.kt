/*
 * Handles a read of a shared list's post document: it adds, keeps or removes the given email in
 * the document's users array, then calls CloudFirebase.onPosted. A missing document is either
 * created with a one-entry array or, when removing, only gets the local cleanup. For an existing
 * document, the array is edited in memory and written back. On success, a removal runs
 * removeParticipant, and otherwise saveParticipant gets the new entry and zone.share.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.Zone
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

class PostUserListener(
    private val email: String,
    private val remove: Boolean,
    private val removeParticipant: () -> Unit,
    private val ref: DocumentReference,
    private val zone: Zone
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot) {
        val user = HashMap<String, Any>()
        user["email"] = this@PostUserListener.email
        // Status 0 is given as a Long, the type Firestore returns for integer fields.
        user["status"] = 0L

        if (!snapshot.exists()) {
            /*Post document not exists*/
            if (this@PostUserListener.remove) {
                this@PostUserListener.removeParticipant()
                CloudFirebase.onPosted?.invoke()
                return
            }
            // Creates the document with a users list holding only this entry; saveParticipant runs only when
            // zone.share is set.
            ref.set(mapOf("users" to listOf(user))).addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(v: Void?) {
                    this@PostUserListener.zone.share?.let {
                        CloudFirebase.saveParticipant(false, user, it)
                    }
                    CloudFirebase.onPosted?.invoke()
                }
            }).addOnCanceledListener { CloudFirebase.onPosted?.invoke() }
            return
        }

        snapshot.data?.let {
            // A missing or non-list users field starts as an empty list, so the email becomes its
            // first entry.
            var users: MutableList<Any>? = it["users"] as? MutableList<Any>
            if (users == null) {
                users = mutableListOf()
            }

            // Entries match by email equality alone, and the first match decides the branch.
            val existing = users.firstOrNull { userObj ->
                val u = userObj as HashMap<*, *>
                u["email"] == email
            }

            existing?.let { entry ->
                val u = entry as HashMap<String, Any>
                if (remove) { //remove current user from list
                    users.remove(u)
                } else {

                    // If the matched entry's status is not 1L, every entry with this email is
                    // reset to status 0. An entry with status 1L is left unchanged.
                    if (u["status"] != 1L) {
                        users.forEach { userObj ->
                            val each = userObj as HashMap<*, *>
                            if (each["email"] == email) {
                                val match = each as HashMap<String, Any>
                                match["status"] = 0
                            }
                        }
                    }
                }

            } ?: kotlin.run {
                // add current user to list
                users.add(user)
            }

            // The whole users list replaces the stored field; onPosted runs after success or
            // cancellation.
            ref.update(mapOf("users" to users)).addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(v: Void?) {
                    if (remove) {
                        this@PostUserListener.removeParticipant()
                    } else {
                        CloudFirebase.saveParticipant(false, user, this@PostUserListener.zone.share!!)
                    }
                    CloudFirebase.onPosted?.invoke()
                }
            }).addOnCanceledListener { CloudFirebase.onPosted?.invoke() }
        }
    }
}
