// Stand-in for the Firebase Firestore SDK's FirebaseFirestoreException, written for this project.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(@NonNull String message) {
        super(message);
    }
}
