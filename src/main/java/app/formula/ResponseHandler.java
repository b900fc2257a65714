/*
 * Callback contract for received data with its parameter map and session, for start and stop, and
 * for running-state changes.
 */
package app.formula;

import java.util.HashMap;

public interface ResponseHandler {
    void onDataReceived(HashMap<String, String> parms, byte[] data, ClientSession session);
    void onStart();
    void onStop();
    void onRunningChanged(boolean isRunning);
}
