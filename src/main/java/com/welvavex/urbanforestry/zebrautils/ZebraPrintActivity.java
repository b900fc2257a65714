/*
 * Activity that sends a ZPL text, passed in as an intent extra together with an optional page
 * length, to a label printer over Bluetooth or TCP. The user picks the connection type and
 * address, with bonded Bluetooth devices offered in a spinner. The test button starts a worker
 * thread that runs printTestLabel: connect opens a connection and identifies the printer,
 * printLabel checks language and status, sets printer settings and calls sendZpl, and disconnect
 * closes the connection and re-enables the button. The connection, the printer and the printed
 * flag are fields shared by these steps, and printed decides the result returned when the user
 * presses back. Status messages are posted to the UI thread while the worker pauses after each
 * one.
 */
package com.welvavex.urbanforestry.zebrautils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.printer.support.AddressStore;
import app.printer.support.SleepUtil;

import app.connection.BluetoothConnection;
import app.connection.Connection;
import app.connection.TcpConnection;

import com.welvavex.urbanforestry.R;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class provides all the functionality related to printing using zebra printer
 */

public class ZebraPrintActivity extends Activity
{
	/**
	 * Opened by connect and closed by disconnect; null before the first attempt and after an
	 * invalid port.
	 */
	private Connection printerConnection;
	private EditText macAddressInput;
	private EditText ipAddressInput;
	private EditText portInput;
	private BluetoothAdapter bluetoothAdapter;
	private Set<BluetoothDevice> bondedDevices;
	private RadioButton bluetoothRadio;
	/**
	 * Printer returned by the last connect call, or null when that call failed.
	 */
	private ZebraPrinter printerController;
	/**
	 * ZPL text from the ZPL_STRING extra; stays empty when no extras were passed.
	 */
	private String zplString = "";
	/**
	 * Label length in inches as text, from the PAGE_LENGTH extra; '-1' or null leaves the
	 * printer's label length alone.
	 */
	private String pageLength = "";
	/**
	 * Set only after sendZpl writes the data without error.
	 */
	private boolean printed = false;
	
	/**
	 * Sets up the connection inputs, the connection type selection and the list of
	 * bonded Bluetooth printers.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.connection_screen_with_status);

        Bundle extrasBundle = this.getIntent().getExtras();
        if (extrasBundle != null)
		{
            this.zplString = extrasBundle.getString("ZPL_STRING");
            this.pageLength = extrasBundle.getString("PAGE_LENGTH");
        }
		
		// The Bluetooth address saved under this key is used only to preselect the matching bonded
		// device in the spinner.
		final SharedPreferences prefs = getSharedPreferences("OurSavedAddress", 0);

		ipAddressInput = (EditText) this.findViewById(R.id.ipAddressInput);
		ipAddressInput.setText(AddressStore.getTcpAddress(this));
		portInput = (EditText) this.findViewById(R.id.portInput);
		portInput.setText(AddressStore.getTcpPort(this));
		macAddressInput = (EditText) this.findViewById(R.id.macInput);
		macAddressInput.setText(AddressStore.getBluetoothAddress(this));
		String printerName = prefs.getString("ZEBRA_DEMO_BLUETOOTH_ADDRESS", "");
		statusText = (TextView) this.findViewById(R.id.statusText);
		bluetoothRadio = (RadioButton) this.findViewById(R.id.bluetoothRadio);
		printerSpinner = ((Spinner) this.findViewById(R.id.printerSpinner));
		testButton = (Button) this.findViewById(R.id.testButton);
		testButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Thread printThread = new Thread(new Runnable(){

					@Override
					public void run() {
						// Disabled here and re-enabled by disconnect at the end of the print
						// attempt.
						setTestButtonEnabled(false);
						// Prepares a looper for this worker thread. The looper is quit before
						// loop() so that loop() returns and the thread ends.
						Looper.prepare();
						printTestLabel();
						Looper.myLooper().quit();
						Looper.loop();
					}

				});
				printThread.start();
			}

		});
		
		RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The Bluetooth choice shows the MAC address and the device spinner; any other
				// choice shows the IP address and port.
				if (checkedId == R.id.bluetoothRadio) {
					ZebraPrintActivity.this.findViewById(R.id.macAddressLayout).setVisibility(View.VISIBLE);
					ZebraPrintActivity.this.findViewById(R.id.printerLayout).setVisibility(View.VISIBLE);
					ZebraPrintActivity.this.findViewById(R.id.ipAddressLayout).setVisibility(View.GONE);
					ZebraPrintActivity.this.findViewById(R.id.portLayout).setVisibility(View.GONE);
				} else {
					ZebraPrintActivity.this.findViewById(R.id.macAddressLayout).setVisibility(View.GONE);
					ZebraPrintActivity.this.findViewById(R.id.printerLayout).setVisibility(View.GONE);
					ZebraPrintActivity.this.findViewById(R.id.ipAddressLayout).setVisibility(View.VISIBLE);
					ZebraPrintActivity.this.findViewById(R.id.portLayout).setVisibility(View.VISIBLE);
				}
			}
		});
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Spinner entries follow this set's iteration order, and onItemSelected walks the same set
		// to map a position back to a device.
		bondedDevices = bluetoothAdapter.getBondedDevices();
		List<String> items = new ArrayList<String>();
		String selectedPrinter = "";
		for (BluetoothDevice device : bondedDevices) {
			items.add(device.getName());
			// The saved address is matched against each device's address, but the match is
			// remembered by device name, and the spinner is later set by name. If several devices
			// share that name, the last one in the list is selected.
			if (printerName.equalsIgnoreCase(device.getAddress())) {
				selectedPrinter = device.getName();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		printerSpinner.setAdapter(adapter);

        if (!selectedPrinter.equals(""))
		{
		    for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).equalsIgnoreCase(selectedPrinter))
                {
                    printerSpinner.setSelection(i);
                }
            }
        }

		printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Counts through the bonded devices up to the selected position and copies that
				// device's MAC address into the input that connect reads.
				int i = 0;
				for (BluetoothDevice device : bondedDevices) {
					if (i == position) {
						macAddressInput.setText(device.getAddress());
						return;
					}
					i++;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

    @Override
    public void onBackPressed()
    {
        // If we did print the label, send success back to the other activity.
        if (printed)
        {
            setResult(Activity.RESULT_OK);
        }
        // If we did not print cancel out of this activity.
        else
        {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

	/**
	 * Closes the printer connection if it is still open when the activity stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (printerConnection != null && printerConnection.isConnected()) {
			disconnect();
		}
	}
	
	/**
	 * Builds a connection from the chosen type and inputs, saves the inputs, opens the connection
	 * and asks the printer for its control language. Returns the printer when every step works.
	 * Returns null after showing the reason when the port is not numeric (for example '91a0'), the
	 * connect fails or the language is unknown. Each status message pauses the calling thread for
	 * one second; this is called from the print thread.
	 */
	public ZebraPrinter connect() {
		showStatus(this.getString(R.string.connecting), Color.YELLOW);
		printerConnection = null;
		ZebraPrinter printer = null;

		if (isBluetoothSelected()) {
			printerConnection  = new BluetoothConnection(getMacAddress());
			AddressStore.setBluetoothAddress(this, getMacAddress());
		} else {
			try {
				// Parsing before creating the connection means an invalid port returns early and
				// leaves printerConnection null.
				int port = Integer.parseInt(getPort());
				printerConnection = new TcpConnection(getIpAddress(), port);
				AddressStore.setTcpAddress(this, getIpAddress());
				AddressStore.setTcpPort(this, getPort());
			} catch (NumberFormatException e) {
				showStatus(this.getString(R.string.printer_port_number_invalid), Color.RED);
				return null;
			}
		}

		try {
			printerConnection.connect();
            showStatus(this.getString(R.string.connected), Color.GREEN);
		} catch (ConnectionException e) {
			showStatus(this.getString(R.string.printer_com_error_disconnecting), Color.YELLOW);
			SleepUtil.sleep(1000);
			disconnect();
		}

		if (printerConnection.isConnected()) {
			try {
				ZebraPrinter connectedPrinter = ZebraPrinterFactory.getInstance(printerConnection);

                showStatus(this.getString(R.string.printer_determining_language), Color.YELLOW);
				PrinterLanguage printerLanguage = connectedPrinter.getPrinterControlLanguage();

                showStatus(this.getString(R.string.printer_language) + " " + printerLanguage, Color.BLUE);
				printer = connectedPrinter;
			} catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
				showStatus(this.getString(R.string.printer_unknown_language), Color.RED);
				SleepUtil.sleep(1000);
				disconnect();
			}
		}

		return printer;
	}

	/**
	 * Closes the connection if there is one and shows the waiting status. The finally block
	 * re-enables the test button even when closing fails, so an attempt that ends here lets the
	 * user try again.
	 */
	public void disconnect() {
		try {
			showStatus(this.getString(R.string.disconnecting), Color.YELLOW);
			if (printerConnection != null) {
				printerConnection.close();
			}

            showStatus(this.getString(R.string.printer_status_waiting_for_print_job),
                this.getResources().getColor(R.color.grey_medium));
		} catch (ConnectionException e) {
            showStatus(this.getString(R.string.printer_com_error_disconnected), Color.RED);
		} finally {
			setTestButtonEnabled(true);
		}
	}

	/**
	 * When connect returns null, disconnect still runs so that the test button comes back.
	 */
	private void printTestLabel() {
		printerController = connect();

		if (printerController != null) {
			printLabel();
		} else {
			disconnect();
		}
	}

	/**
	 * Changes the button on the UI thread because the callers here run on the print thread.
	 */
	private void setTestButtonEnabled(final boolean isEnabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				testButton.setEnabled(isEnabled);
			}
		});
	}

	private String getMacAddress() {
		return macAddressInput.getText().toString();
	}

	private String getIpAddress() {
		return ipAddressInput.getText().toString();
	}

	private String getPort() {
		return portInput.getText().toString();
	}

	private boolean isBluetoothSelected() {
		return bluetoothRadio.isChecked();
	}

	/**
	 * Checks the printer language and status, configures the printer over SGD
	 * ("device.languages", "head.resolution.in_dpi", "zpl.label_length" in dots, "ezpl.media_type")
	 * and sends the ZPL data.
	 */
	private void printLabel() {
		try {
			// This language is read before device.languages is set below, so the switch acts on
			// the language the printer reported first.
			PrinterLanguage printerLanguage = printerController.getPrinterControlLanguage();

			if (printerLanguage == PrinterLanguage.CPCL) {
                showStatus(this.getString(R.string.printer_cpcl_not_supported), Color.RED);
				disconnect();
			} else {
				// Check paper and other status prior to printing
				if (printerController.getCurrentStatus().isHeadOpen) {
                    showStatus(this.getString(R.string.printer_cover_open), Color.RED);
					disconnect();
				} else if (printerController.getCurrentStatus().isPaperOut) {
                    showStatus(this.getString(R.string.printer_paper_empty), Color.RED);
					disconnect();
				} else {
					String cpclConfigKey = "device.languages";
					String pl_zpl = "zpl";
					// Make sure to configure the printer to ZPL
					SGD.SET(cpclConfigKey, pl_zpl, printerConnection);

					switch(printerLanguage) {
						case ZPL:
						{
							String key = "head.resolution.in_dpi";
							String dpiAsString = SGD.GET(key, printerConnection);
							// 203 dots per inch is used when the printer returns no resolution.
							int dpi = 203;
							
							if (dpiAsString != null && !dpiAsString.equals("")) {
								dpi = Integer.valueOf(dpiAsString);
							}

							// Label length of 11 inches, replaced by the requested page length in inches
							int dpBottom = 11 * dpi;

							// With dpi 203 and page length '6', the label length is first set to
							// 2233 dots (11 inches), then to 1218. With '0' or an empty page
							// length the 2233 remains, and with '-1' or no extra no label length
							// is sent. The second setting is skipped when dpi is outside 1 to
							// 2000.
							if (pageLength != null && !pageLength.equals("-1"))
							{
								SGD.SET("zpl.label_length", dpBottom, printerConnection);
								if (dpi > 0 && dpi <= 2000 && pageLength != null && !pageLength.equals("") && !pageLength.equals("0"))
								{
									SGD.SET("zpl.label_length", dpi * Integer.valueOf(pageLength), printerConnection);
								}
							}

							// Continuous media is set for every ZPL job, whatever the page length.
							SGD.SET("ezpl.media_type", "continuous", printerConnection);
							String statementToPrint = sendZpl();
							// sendZpl returns "" on success, or an error message when writing fails.
							if (!statementToPrint.isEmpty())
                            {
                                showStatus(statementToPrint, Color.RED);
                            }
                            else
                            {
                                this.printed = true;
                            }
						}

						break;

						// Languages other than ZPL and CPCL end up here and are not printed.
						default:
							showStatus(this.getString(R.string.printer_zpl), Color.RED);
							disconnect();
							break;
					}
				}
			}

			// Runs after every path that raised no ConnectionException, so the inputs are saved
			// even when printing was refused.
			saveAddresses();
		} catch (ConnectionException e) {
			showStatus(e.getMessage(), Color.RED);
			disconnect();
		}
	}

	private void saveAddresses() {
		AddressStore.setBluetoothAddress(this, getMacAddress());
		AddressStore.setTcpAddress(this, getIpAddress());
		AddressStore.setTcpPort(this, getPort());
	}

	/**
	 * Writes the ZPL bytes in the platform default charset, then shows progress and, for
	 * Bluetooth, the device name. The finally block always disconnects. Returns an empty string on
	 * success or the disconnected error text when writing fails; printLabel uses this to decide
	 * whether to set printed.
	 */
	private String sendZpl() {
		try {
			// A missing extra is sent as an empty write instead of failing.
			if (zplString == null)
				zplString = "";
			byte[] imageBytes = zplString.getBytes();
			printerConnection.write(imageBytes);
			showStatus(this.getString(R.string.sending_data), Color.BLUE);
			SleepUtil.sleep(1500);
			
			if (printerConnection instanceof BluetoothConnection) {
				String friendlyName = ((BluetoothConnection) printerConnection).getDeviceName();
				showStatus(friendlyName, Color.MAGENTA);
				SleepUtil.sleep(500);
			}
		} catch (ConnectionException e) {
			showStatus(e.getMessage(), Color.RED);
			return this.getString(R.string.printer_com_error_disconnected);
		} finally {
			disconnect();
		}

		return "";
	}

	/**
	 * Posts the message to the UI thread; a blue background gets white text and any other colour
	 * gets black. The one-second sleep runs on the calling thread, so every status message delays
	 * the caller by a second.
	 */
	private void showStatus(final String statusMessage, final int color) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setBackgroundColor(color);
				if(color == Color.BLUE) {

					statusText.setTextColor(Color.WHITE);
				} else {
					statusText.setTextColor(Color.BLACK);
				}
				
				statusText.setText(statusMessage);
			}
		});
		SleepUtil.sleep(1000);
	}

	/**
	 * Status line, Bluetooth device spinner and test button, all looked up in onCreate.
	 */
	private TextView statusText;
	private Spinner printerSpinner;
	private Button testButton;
}
