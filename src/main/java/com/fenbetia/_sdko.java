/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.fenbetia;

public class _sdko extends Exception {
    public _sdko(String message) {
        super(message);
    }
}
