// Plain stand-in for the sign-in service: no accounts and no passwords; the user signed in on
// the stand-in's sign-in screen is held in memory for the process, one per process.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The signed-in user, null until someone signs in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in the user of this email (called by the sign-in screen). The uid is a name-based
     * UUID of the lower-cased email, so the same email always gets the same uid; the display
     * name is the part before '@'.
     */
    public FirebaseUser signInWithEmail(String email) {
        String trimmed = email.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException("An email is needed to sign in");
        String uid = UUID.nameUUIDFromBytes(trimmed.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        int at = trimmed.indexOf('@');
        currentUser = new FirebaseUser(uid, trimmed, at < 0 ? trimmed : trimmed.substring(0, at));
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
