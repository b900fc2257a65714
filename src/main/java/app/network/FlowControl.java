package app.network;

/**
 * Control-flow state read by GeoMath; 0 lets its loops run to the end.
 */
public final class FlowControl {
  public static int state;
}
