// Stand-in for the Firebase Firestore SDK's CollectionReference, written for this project.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, Collections.<Query.Filter>emptyList());
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(path + "/" + Store.path(documentPath));
    }
}
