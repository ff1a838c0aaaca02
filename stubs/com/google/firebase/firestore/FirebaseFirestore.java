// Stand-in for the Firebase Firestore SDK's FirebaseFirestore, written for this project: one
// in-process store shared by every instance (see Store).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {}

    @NonNull
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(Store.path(collectionPath));
    }
}
