/*
 * Forwards three telephony callbacks unchanged to the static entry points of CellLocationTracker,
 * passing the tracker held here. It keeps no state of its own, so every reading and any conversion
 * happen in the tracker, on whatever thread the platform delivers the callbacks on.
 */
package app.network;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * Hands the phone's signal strength, cell location and service state changes to a
 * CellLocationTracker.
 */
public class CellStateListener extends PhoneStateListener {
  public final CellLocationTracker tracker;

  public CellStateListener(CellLocationTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onSignalStrengthChanged(int asu) {
    CellLocationTracker.invokeSignalStrength(tracker, asu);
  }

  @Override
  public void onCellLocationChanged(CellLocation location) {
    CellLocationTracker.invokeCellLocation(tracker, location);
  }

  @Override
  public void onServiceStateChanged(ServiceState serviceState) {
    CellLocationTracker.invokeServiceState(tracker, serviceState);
  }
}
