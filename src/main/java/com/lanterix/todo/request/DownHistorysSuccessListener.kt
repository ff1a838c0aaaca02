/*
 * Success callback for reading a single document, which it passes straight to
 * CloudFirebase.downRoot.
 */
package com.lanterix.todo.request

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

/**
 * 处理每个文档的
 */
object DownHistorysSuccessListener: OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot) {
        CloudFirebase.downRoot(snapshot)
    }
}
