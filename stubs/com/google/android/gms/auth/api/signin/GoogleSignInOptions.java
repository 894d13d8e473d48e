package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

/**
 * Stand-in for the sign-in options: what the game asks of the account.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();

    final Bundle requested;

    private GoogleSignInOptions(Bundle requested) {
        this.requested = requested;
    }

    public static final class Builder {
        private final Bundle requested = new Bundle();

        /**
         * This no-argument builder is private in this stub, unlike the Play services class, where
         * callers can start empty options.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            requested.putAll(options.requested);
        }

        public Builder requestEmail() {
            requested.putBoolean("email", true);
            return this;
        }

        public Builder requestId() {
            requested.putBoolean("id", true);
            return this;
        }

        public Builder requestProfile() {
            requested.putBoolean("profile", true);
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            requested.putString("serverClientId", serverClientId);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new Bundle(requested));
        }
    }
}
