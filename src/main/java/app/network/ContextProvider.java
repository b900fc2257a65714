package app.network;

import android.content.Context;

/**
 * Hands the Android context to the parts of the positioning engine that reach system services
 * (telephony, connectivity, Wi-Fi).
 */
public class ContextProvider {
  public final Context context;

  public ContextProvider(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
