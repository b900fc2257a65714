/*
 * IOException subtype whose no-argument constructor delegates to one taking a Transport.
 */
package com.fenbetia.wps;

import app.cache.location.Transport;

import java.io.IOException;

public final class _sdkc extends IOException {

    public _sdkc() {
        this(null);
    }


    public _sdkc(Transport cause) {
    }

}
