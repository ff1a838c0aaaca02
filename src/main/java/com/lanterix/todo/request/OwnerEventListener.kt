/*
 * Prints each snapshot of a Firestore query, including a null one, and the count of its document
 * changes when it is not empty. An error prints its stack trace and ends handling of that event.
 */
package com.lanterix.todo.request

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

object OwnerEventListener : EventListener<QuerySnapshot> {
        override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
            if (e != null) {
                e.printStackTrace()
                return
            }
            println("query snapshot: ${snapshot}")
            snapshot?.let {
                if (!it.isEmpty) {
                 println("size: ${it.documentChanges.size}")
                }
            }
        }
    }
