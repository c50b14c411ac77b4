// Stand-in for the Firebase Realtime Database client: why a read was cancelled (the in-memory tree never cancels one).
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(mMessage);
    }
}
