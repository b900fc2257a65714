/*
 * Callback contract for receiving typed text messages and single FieldState items.
 */
package app.backup;

import app.dataset.FieldState;

public interface BackupListener {

    void onMessage(int type, String message);
    void onItem(FieldState item);

}
