// Stand-in for the Firebase Firestore SDK's DocumentChange, written for this project.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/**
 * Unlike Firestore's class, this stub lacks getOldIndex and getNewIndex.
 */
public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
