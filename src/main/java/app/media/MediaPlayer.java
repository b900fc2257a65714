package app.media;

/**
 * Media player of the platform bridge. AndroidBridge loads its implementation by class name and
 * goes on without one when none is present.
 */
public interface MediaPlayer {
}
