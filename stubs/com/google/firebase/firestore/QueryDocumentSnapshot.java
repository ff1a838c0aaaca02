// Stand-in for the Firebase Firestore SDK's QueryDocumentSnapshot (an existing document of a
// query result), written for this project.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import java.util.HashMap;
import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference ref, HashMap<String, Object> fields) {
        super(ref, fields);
    }

    @NonNull
    @Override
    public Map<String, Object> getData() {
        return super.getData();
    }
}
