/*
 * WelvavexException subtype whose only constructor leaves the message null.
 */
package com.welvavex.mobile;

public class WelvavexNetworkException extends WelvavexException {

	public WelvavexNetworkException() {}
}
