// Plain stand-in for FirebaseUI's sign-in flow: the sign-in intent opens the stand-in's
// SignInActivity (declared in the app's manifest); signOut clears the auth stand-in's user.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {
    /** The action SignInActivity answers to in the app's manifest. */
    static final String SIGN_IN_ACTION = "com.firebase.ui.auth.SIGN_IN";

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) instance = new AuthUI();
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** Builds the Intent to start for a result; RESULT_OK comes back once a user is signed in. */
    public static final class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        public Intent build() {
            return new Intent(SIGN_IN_ACTION);
        }
    }
}
