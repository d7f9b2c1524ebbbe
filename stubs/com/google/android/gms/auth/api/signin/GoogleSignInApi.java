// Stand-in for Google Play services (auth: GoogleSignInApi), used because the real library is not available here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(GoogleSignInAccount.ACCOUNT_EXTRA);
        if (id == null) {
            return new GoogleSignInResult(null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id);
        GoogleSignIn.lastSignedInAccount = account;
        return new GoogleSignInResult(account);
    }
}
