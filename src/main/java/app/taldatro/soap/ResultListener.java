/*
 * Receives an operation's outcome as a success result or an error text.
 */
package app.taldatro.soap;

public interface ResultListener  {
    void onSuccess(String result);
    void onFailure(String error);
}
