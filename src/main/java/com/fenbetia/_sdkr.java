/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.fenbetia;

public class _sdkr extends Exception {
    public _sdkr(String message) {
        super(message);
    }
}
