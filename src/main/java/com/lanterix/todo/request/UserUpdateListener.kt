/*
 * Success callback that reads a document's "users" list, sets status 1 on the entry whose email
 * matches the current user, then writes the whole list back to the referenced document.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.CurrentUser
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

class UserUpdateListener(private val user: CurrentUser, private val ref: DocumentReference
):
    OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot) {
        // A deleted list, or one without users, has nothing to accept.
        val list=snapshot.data?.get("users") as? MutableList<HashMap<String,Any>> ?: return
        // An empty list writes nothing. Entries are changed in place, so every entry with a
        // matching email gets status 1 and all others keep their values.
        if(list.isNotEmpty()){
            for(us in list){
                if(us["email"]==user.email) us["status"]=1
            }
            println("the finally: $list")
            // The full list replaces the stored "users" field; for example,
            // [{email:a,status:0},{email:b,status:0}] with user b becomes
            // [{email:a,status:0},{email:b,status:1}].
            ref.update(mapOf("users" to list))
        }
    }
}
