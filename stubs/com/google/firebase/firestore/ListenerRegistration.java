// Stand-in for the Firebase Firestore SDK's ListenerRegistration, written for this project.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
