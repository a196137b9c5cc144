// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth, not served for
// android.support builds). There is no sign-in service here: every sign-in fails and nobody is signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return new Task<>(null, new Exception("Sign-in is not available"));
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }
}
