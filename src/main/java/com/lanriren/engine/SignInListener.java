/*
 * Completion callback for a Google sign-in account task. It keeps the MainActivity it was created
 * with, and onComplete only queries whether the task succeeded.
 */
package com.lanriren.engine;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class SignInListener implements OnCompleteListener<GoogleSignInAccount> {
    final MainActivity activity;

    SignInListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
        task.isSuccessful();
    }
}
