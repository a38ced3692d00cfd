// Plain stand-in for a signed-in Firebase user: the uid, email and display name that the auth
// stand-in made from the email given on its sign-in screen.
package com.google.firebase.auth;

public final class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
