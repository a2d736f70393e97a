package com.zenlavo.pollingsdk.exception;

/**
 * Something the SDK keeps on the device could not be written.
 */
public class FailedToSave extends Exception {
    public FailedToSave(String message, Throwable cause) {
        super(message, cause);
    }
}
