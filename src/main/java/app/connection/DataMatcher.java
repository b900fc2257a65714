/*
 * Decides whether received bytes match; transceiveWithMatcher takes one.
 */
package app.connection;

public interface DataMatcher {

	boolean matches(byte[] data);
}
