/*
 * Function object that returns the shared FirebaseFirestore instance each time it is invoked.
 */
package com.lanterix.todo.request

import com.google.firebase.firestore.FirebaseFirestore

object FirestoreProvider: ()-> FirebaseFirestore{
    override fun invoke():FirebaseFirestore= FirebaseFirestore.getInstance()
}
