// Stand-in for the Firebase Auth SDK's UserProfileChangeRequest, written for this project.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Only the display name can be set here; the Firebase request can also carry a photo URI.
 */
public class UserProfileChangeRequest {
    private final String displayName;
    final boolean displayNameSet;

    private UserProfileChangeRequest(String displayName, boolean displayNameSet) {
        this.displayName = displayName;
        this.displayNameSet = displayNameSet;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    public static class Builder {
        private String displayName;
        private boolean displayNameSet;

        @NonNull
        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            this.displayNameSet = true;
            return this;
        }

        @NonNull
        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayName, displayNameSet);
        }
    }
}
