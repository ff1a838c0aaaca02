// Stand-in for the Firebase Auth SDK's FirebaseUser, written for this project: an account of the
// in-process FirebaseAuth stand-in; no mail is sent.
package com.google.firebase.auth;

import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private volatile String displayName;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return null;
    }

    /** Stays false: the verification mail is never sent, so never followed. */
    public boolean isEmailVerified() {
        return false;
    }

    @NonNull
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        if (request.displayNameSet) displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }
}
