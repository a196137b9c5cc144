// Stand-in for Play Services' GoogleSignInAccount (Google sign-in is not available here).
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getId();

    public abstract String getIdToken();
}
