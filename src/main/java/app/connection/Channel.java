/*
 * Names the two channels a connection can be opened on.
 */
package app.connection;

public enum Channel {
	STATUS_CHANNEL, PRINTING_CHANNEL;
}
