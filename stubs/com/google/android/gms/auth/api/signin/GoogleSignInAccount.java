// Stand-in for Google Play services (auth: GoogleSignInAccount), used because the real library is not available here.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    /** Name of the String extra that makes a sign-in result intent carry an account with that id. */
    public static final String ACCOUNT_EXTRA = "googleSignInAccount";

    private final String id;

    GoogleSignInAccount(String id) {
        this.id = id;
    }
}
