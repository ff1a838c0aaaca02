// Stand-in for the Firebase Auth SDK's FirebaseAuth, written for this project: no sign-in service;
// accounts (e-mail and password) live in this process, and no mail is sent.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /** Accounts by lower-cased e-mail. */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /**
     * The signed-in account lives only in memory and ends with the process, whereas Firebase keeps
     * a sign-in across app restarts.
     */
    private FirebaseUser current;

    private FirebaseAuth() {}

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return current;
    }

    /** Makes the account and signs it in; fails when the e-mail already has one. */
    @NonNull
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String key = key(email, password);
        if (users.containsKey(key)) {
            // Firebase fails this with FirebaseAuthUserCollisionException; this stub uses
            // IllegalStateException.
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email);
        users.put(key, user);
        passwords.put(key, password);
        return signedIn(user);
    }

    @NonNull
    public synchronized Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String key = key(email, password);
        FirebaseUser user = users.get(key);
        // Firebase uses FirebaseAuthInvalidUserException and
        // FirebaseAuthInvalidCredentialsException for these failures; this stub uses
        // IllegalStateException for both.
        if (user == null) return Tasks.forException(new IllegalStateException("There is no user record corresponding to this identifier."));
        if (!password.equals(passwords.get(key))) return Tasks.forException(new IllegalStateException("The password is invalid."));
        return signedIn(user);
    }

    public synchronized void signOut() {
        current = null;
    }

    /** Succeeds for a known e-mail without sending anything. */
    @NonNull
    public synchronized Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (!users.containsKey(email.trim().toLowerCase(Locale.ROOT))) {
            return Tasks.forException(new IllegalStateException("There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        current = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static String key(String email, String password) {
        if (email.trim().isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
