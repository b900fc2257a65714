/*
 * Checked exception built with no message and no cause.
 */
package com.fenbetia;

public class _sdkq extends Exception {
    public _sdkq() {
        super();
    }
}
