package app.network;

import app.cache.location.FetchPayload;

/**
 * The fix an earlier query gave, with the moment it was made.
 */
public final class QueryRecord implements Observation {
  public final Context2 time;
  public final FetchPayload fix;

  public QueryRecord(Context2 time, FetchPayload fix) {
    this.time = time;
    this.fix = fix;
  }

  @Override
  public Context2 getSource() {
    return time;
  }
}
