package com.fenbetia;

/**
 * Unchecked exception of the positioning engine: a part it needs (such as the phone's cell
 * information) is not available.
 */
public class SourceUnavailableException extends RuntimeException {
    public SourceUnavailableException(String message) {
        super(message);
    }

    public SourceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
