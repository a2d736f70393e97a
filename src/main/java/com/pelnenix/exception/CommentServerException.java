package com.pelnenix.exception;

/**
 * A comment request that the hub answered with an error (or not at all). The title and message
 * are shown in the comment screen's error dialog; 404 means the post is gone.
 */
public class CommentServerException extends Exception {

    private final int statusCode;

    public CommentServerException() {
        this(0);
    }

    public CommentServerException(int statusCode) {
        super(statusCode == 404 ? "This post is no longer available."
                : "The comments could not be loaded or posted. Please try again later.");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTitle() {
        return statusCode == 404 ? "Post Removed" : "Error";
    }
}
