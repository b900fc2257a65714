/*
 * Receives the exception that ended an operation.
 */
package app.taldatro.soap;

public interface ErrorCallback {
    void onError(Exception ex);
}
