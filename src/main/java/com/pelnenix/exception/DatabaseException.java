package com.pelnenix.exception;

/**
 * A local database operation that failed, for example on a table that does not exist yet.
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
