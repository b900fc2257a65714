package app.source;

/**
 * A source of configuration handed to AppHost when the host is built; the Android host passes
 * none, and takes its configuration from Config.
 */
public interface ConfigSource {
}
