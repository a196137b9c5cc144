// Stand-in for Firebase Authentication's GoogleAuthProvider: makes the credential of a Google sign-in.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
