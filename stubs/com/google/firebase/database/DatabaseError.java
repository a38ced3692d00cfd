// Stand-in for the Realtime Database's error, passed to onCancelled. The in-memory database
// never cancels a listener, so none is ever made; FirebaseUI calls toException() on it.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
