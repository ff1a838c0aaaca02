/*
 * Snapshot event listener for a single document: it logs a warning and returns when Firestore
 * passes an error. Events without an error, including a null snapshot, produce no output.
 */
package com.lanterix.todo.request

import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * 用来对firestore的监听事件
 */
object SnapshotListener: EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        if (e != null) {
            Log.w("listener exception", "failed,", e)
            return
        }
        snapshot?.exists()
    }
}
