/*
 * Checked exception with only the implicit default constructor.
 */
package com.welvavex.mcs.gnssdirect.internal;

public class UnknownContentException extends Exception {
}
