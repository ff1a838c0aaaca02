// Stand-in for the Firebase Firestore SDK's DocumentReference, written for this project: reads and
// writes one document of the in-process store.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(path + "/" + Store.path(collectionPath));
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, Store.read(path)));
    }

    /** Replaces the whole document with the fields of data (a Map or an object with getters). */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        Store.set(path, data);
        return Tasks.forResult(null);
    }

    /** Sets the given top-level fields; fails when the document does not exist. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        if (!Store.update(path, data)) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> delete() {
        Store.delete(path);
        return Tasks.forResult(null);
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return Store.watch(null, this, listener);
    }
}
