// Stand-in for the Firebase Firestore SDK's QuerySnapshot, written for this project.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> docs;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> docs, List<DocumentChange> changes) {
        this.docs = Collections.unmodifiableList(docs);
        this.changes = Collections.unmodifiableList(changes);
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<DocumentSnapshot>(docs);
    }

    /** Changes since the previous snapshot given to the same listener (all ADDED for a get()). */
    @NonNull
    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public boolean isEmpty() {
        return docs.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return docs.iterator();
    }
}
