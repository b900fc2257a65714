package app.network;

/**
 * What ConnectivityMonitor knows of the network: nothing yet, connected, or not connected.
 */
public enum ConnectivityState {
  INITIAL, CONNECTED, DISCONNECTED
}
