/*
 * Wraps a Bluetooth printing channel in the AbstractConnection lifecycle and adds the peer's
 * address and a cached device name. The address-only constructors parse the address twice: once
 * for the ChannelConnection and once for the stored field. They default to 5000 ms to open and 500
 * ms to wait for more data. connect stops discovery, opens the channel and then reads the name;
 * close waits while connected, clears the name and then closes.
 */
package app.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.connection.transport.AddressParser;
import app.connection.transport.ChannelConnection;
import app.connection.transport.ConnectionFactory;
import app.printer.support.SleepUtil;

import com.zebra.sdk.comm.ConnectionException;

public class BluetoothConnection extends AbstractConnection {

	public String bluetoothAddress;

	/**
	 * Empty until connect succeeds and reset by close, so toString ends in ':' while disconnected.
	 */
	public String deviceName = "";

	public BluetoothConnection(ConnectionFactory connectionFactory,
			String macAddress, int openTimeout, int timeToWaitForMoreData) {
		this.connectionFactory = connectionFactory;
		this.bluetoothAddress = macAddress;
		this.openTimeout = openTimeout;
		this.timeToWaitForMoreData = timeToWaitForMoreData;
	}

	public BluetoothConnection(String address) {
		this(address, 5000, 500);
	}

	public BluetoothConnection(String address, int openTimeout,
			int timeToWaitForMoreData) {
		this(new ChannelConnection(AddressParser.parse(address),
				Channel.PRINTING_CHANNEL), AddressParser.parse(address),
				openTimeout, timeToWaitForMoreData);
	}

	@Override
	public void connect() {
		cancelDiscovery();
		super.connect();
		// Runs only after the base connect returns, so a failed connect leaves deviceName
		// unchanged.
		this.deviceName = readDeviceName();
	}

	@Override
	public void close() {
		// While the base reports a connection, the calling thread blocks 5000 ms before closing.
		if (connected) {
			SleepUtil.sleep(5000);
		}
		this.deviceName = "";
		super.close();
	}

	public final void cancelDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public final String readDeviceName() {
		String deviceName;
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(this.bluetoothAddress);
			deviceName = device.getName();
		} catch (IllegalArgumentException e) {
			// getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
			// rethrown as an undeclared ConnectionException.
			throw sneakyThrow(new ConnectionException("Error reading from connection: "
					+ e.getMessage()));
		}
		return deviceName;
	}

	public String getBluetoothAddress() {
		return this.bluetoothAddress;
	}

	@Override
	public String toString() {
		return "Bluetooth:" + this.getBluetoothAddress() + ":"
				+ this.getDeviceName();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception passes through unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
