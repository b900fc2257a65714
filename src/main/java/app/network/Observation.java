package app.network;

import java.util.Comparator;

/**
 * Something observed at one moment: a scanned access point, a cell, a fix. Its moment answers
 * to all four names; an observation gives it as {@link #getSource()}.
 */
public interface Observation {
  /** Newest first. */
  Comparator<Observation> COMPARATOR = new Comparator<Observation>() {
    @Override
    public int compare(Observation a, Observation b) {
      return b.getSource().compareTo(a.getSource());
    }
  };

  /** The order in which the engine's lists keep observations: newest first. */
  Comparator<Observation> ORDER = COMPARATOR;

  Context2 getSource();

  default Context2 getTime() {
    return getSource();
  }

  default Context2 getTimestamp() {
    return getSource();
  }

  default Context2 getLocation() {
    return getSource();
  }
}
