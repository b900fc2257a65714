package app.connection.transport;

import java.util.Locale;

/**
 * Brings a Bluetooth MAC address to the form Android expects, e.g. "0022583d6f1a" or
 * "00-22-58-3D-6F-1A" to "00:22:58:3D:6F:1A". Anything that is not twelve hex digits is
 * returned unchanged (Android then refuses it).
 */
public class AddressParser {

	public static String parse(String address) {
		if (address == null) {
			return null;
		}
		if (!address.trim().matches("[0-9A-Fa-f]{2}([:\\- ]?[0-9A-Fa-f]{2}){5}")) {
			return address;
		}
		String digits = address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < 12; i += 2) {
			if (i > 0) {
				mac.append(':');
			}
			mac.append(digits, i, i + 2);
		}
		return mac.toString();
	}
}
