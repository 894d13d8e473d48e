package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for a signed-in Google account, as the sign-in screen's result gives it.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;
    private final String accountName;

    GoogleSignInAccount(String id, String email, String idToken, String accountName) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.accountName = accountName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Gives whatever the result carried, unlike the library, which gives null unless the options
     * asked for an id token with requestIdToken.
     */
    public String getIdToken() {
        return idToken;
    }

    public Account getAccount() {
        return new Account(accountName, "com.google");
    }
}
