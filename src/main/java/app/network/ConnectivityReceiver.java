/*
 * Turns each connectivity broadcast into a CONNECTED or DISCONNECTED state and stores it in the
 * monitor. It logs and notifies the monitor only when the state actually changed, so repeated
 * broadcasts with the same state stay silent.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives the connectivity broadcasts for a ConnectivityMonitor and tells it when the state
 * changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
  public final ConnectivityMonitor monitor;

  public ConnectivityReceiver(ConnectivityMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing manager or no active network both count as disconnected.
    NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
    ConnectivityState state = network != null && network.isConnected()
        ? ConnectivityState.CONNECTED : ConnectivityState.DISCONNECTED;
    // The compare and the set run under the monitor's lock, so two broadcasts racing with the same
    // new state report only once; logging and notifying run after the lock is released.
    synchronized (monitor) {
      // Starting from INITIAL, the first broadcast always differs, since only CONNECTED or
      // DISCONNECTED is computed here.
      if (ConnectivityMonitor.accessState(monitor) == state) {
        return;
      }
      ConnectivityMonitor.accessSetState(monitor, state);
    }
    ConnectivityMonitor.accessLogger(monitor).debug(state.name());
    ConnectivityMonitor.accessNotify(monitor);
  }
}
