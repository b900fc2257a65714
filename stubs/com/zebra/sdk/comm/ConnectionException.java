// Stand-in for the Zebra Link-OS SDK (not served by any registry): the checked exception that
// the app's printer connections (app.connection) and the SDK calls report failures with.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
