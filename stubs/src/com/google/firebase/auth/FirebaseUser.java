// Stand-in for Firebase Authentication's FirebaseUser: the signed-in user's details.
package com.google.firebase.auth;

import android.net.Uri;

public abstract class FirebaseUser {
    public abstract String getDisplayName();

    public abstract Uri getPhotoUrl();

    public abstract String getEmail();

    public abstract String getUid();
}
