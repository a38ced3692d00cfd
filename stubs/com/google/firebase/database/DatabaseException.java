// Stand-in for the Realtime Database's exception: thrown for bad paths and values that can't be
// stored or converted, and what DatabaseError.toException() hands back.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
