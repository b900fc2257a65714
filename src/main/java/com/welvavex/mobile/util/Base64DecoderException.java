package com.welvavex.mobile.util;

/**
 * Thrown by Base64Codec when a payload is not valid Base64 text.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
