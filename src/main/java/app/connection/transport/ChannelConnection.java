/*
 * Opens a Bluetooth RFCOMM link to the serial port profile of one device address on each create()
 * call, and hands it back as a ConnectedChannel whose streams come from that socket. create()
 * builds the channel and opens it before returning, so callers only ever get a connected socket.
 */
package app.connection.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import app.connection.Channel;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Opens Bluetooth serial port (SPP) channels to the printer with the given MAC address, through
 * Android's Bluetooth service.
 */
public class ChannelConnection implements ConnectionFactory {

	/** The Bluetooth serial port profile. */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final String macAddress;

	/** The printing and the status channel both run over the serial port profile. */
	public ChannelConnection(String macAddress, Channel channel) {
		this.macAddress = macAddress;
	}

	@Override
	public ConnectedChannel create() {
		try {
			ConnectedChannel bluetoothChannel = new BluetoothChannel(macAddress);
			bluetoothChannel.open();
			return bluetoothChannel;
		} catch (IOException | RuntimeException e) {
			// ConnectionException is checked and create() declares nothing, so sneakyThrow throws
			// it unchecked; only the cause's message is kept.
			throw sneakyThrow(new ConnectionException(e.getMessage()));
		}
	}

	private static class BluetoothChannel implements ConnectedChannel {

		private final String macAddress;
		private BluetoothSocket socket;

		BluetoothChannel(String macAddress) {
			this.macAddress = macAddress;
		}

		@Override
		public void open() throws IOException {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				throw new IOException("Bluetooth is not available");
			}
			// An insecure socket connects without an authenticated link; getRemoteDevice throws
			// IllegalArgumentException for a malformed address, which create() turns into a
			// ConnectionException.
			socket = adapter.getRemoteDevice(macAddress).createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
			try {
				socket.connect();
			} catch (IOException e) {
				// Closing after a failed connect releases the socket; a failure to close is
				// dropped so the connect error is the one thrown.
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				throw e;
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public void close() throws IOException {
			if (socket != null) {
				socket.close();
			}
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
