package com.fenbetia;

/**
 * Unchecked exception of the positioning engine: a part it needs (such as the phone's cell
 * information) is not available.
 */
public class _sdkhe extends RuntimeException {
    public _sdkhe(String message) {
        super(message);
    }

    public _sdkhe(String message, Throwable cause) {
        super(message, cause);
    }
}
