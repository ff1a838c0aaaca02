// Stand-in for the Firebase Firestore SDK's DocumentSnapshot, written for this project.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    /** The stored map (never changed in place by the store); null when the document is missing. */
    final HashMap<String, Object> fields;

    DocumentSnapshot(DocumentReference ref, HashMap<String, Object> fields) {
        this.ref = ref;
        this.fields = fields;
    }

    @NonNull
    public String getId() {
        return ref.getId();
    }

    @NonNull
    public DocumentReference getReference() {
        return ref;
    }

    public boolean exists() {
        return fields != null;
    }

    /** A fresh copy of the fields on each call, or null when the document does not exist. */
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return fields == null ? null : (Map<String, Object>) Store.value(fields);
    }
}
