package com.welvavex.urbanforestry.zebrautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.urbanforestry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ZebraPrintActivityTest {

    /**
     * The printer's received data is compared with this text as it stands, so any change here also
     * changes the expected data in the remembered-address test.
     */
    private static final String LABEL = "^XA^POI^MNV^LL100^PW525^LH0,40\r\n^FO25,0\r\n^A0,N,25,25\r\n^FDSpecies^FS\r\n"
            + "^LH0,40\r\n^FO220,0\r\n^A0,N,25,25\r\n^FDQuercus robur^FS\r\n^XZ^";

    private PrinterStandIn printer;

    @Before
    public void startPrinter() throws Exception {
        // A new printer is created for each test and closed after it, so no label data or printer
        // state carries over between tests.
        printer = new PrinterStandIn(0);
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    /**
     * The page length goes in as a string extra. The tests use "6" and "-1", and in neither case
     * does the printer end up with a label length setting.
     */
    private ZebraPrintActivity open(String pageLength) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZebraPrintActivity.class);
        intent.putExtra("ZPL_STRING", LABEL);
        intent.putExtra("PAGE_LENGTH", pageLength);
        return Robolectric.buildActivity(ZebraPrintActivity.class, intent).setup().get();
    }

    /** Prints over TCP as the user does and returns the status lines shown on the way. */
    private List<String> printOverTcp(ZebraPrintActivity activity, String address, String port) throws Exception {
        // Picking Bluetooth first makes the TCP click a real change of selection, whichever radio
        // the screen chose beforehand.
        activity.findViewById(R.id.bluetoothRadio).performClick();
        activity.findViewById(R.id.tcpRadio).performClick();
        ((EditText) activity.findViewById(R.id.ipAddressInput)).setText(address);
        ((EditText) activity.findViewById(R.id.portInput)).setText(port);
        return pressPrint(activity);
    }

    private List<String> pressPrint(ZebraPrintActivity activity) throws Exception {
        Button print = activity.findViewById(R.id.testButton);
        TextView status = activity.findViewById(R.id.statusText);
        String waiting = activity.getString(R.string.printer_status_waiting_for_print_job);
        List<String> shown = new ArrayList<>();
        print.performClick();
        // Printing ends on another thread, so this waits up to 60 seconds of real time. Each round
        // idles the main looper so that posted status updates are applied, then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText().toString();
            // Adds a status only when it differs from the last one added, so the samples A, A, B,
            // B, A give [A, B, A].
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                shown.add(text);
            }
            // The size check keeps the first sample, taken right after the press, from ending the
            // wait when it still shows the waiting text. The wait ends only once the status has
            // changed and come back to waiting with print enabled again.
            if (shown.size() > 1 && text.equals(waiting) && print.isEnabled()) {
                return shown;
            }
            Thread.sleep(20);
        }
        // On timeout the failure message lists every status seen, to show where printing stopped.
        throw new AssertionError("printing did not end; shown: " + shown);
    }

    @Test
    public void headOpenOrPaperOutShowsTheErrorAndPrintsNothing() throws Exception {
        printer.setHeadOpen(true);
        ZebraPrintActivity activity = open("6");
        List<String> shown = printOverTcp(activity, "127.0.0.1", String.valueOf(printer.getPort()));
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.printer_cover_open)));

        // The same screen is used again: with the head closed and the paper out, only the paper
        // error should show.
        printer.setHeadOpen(false);
        printer.setPaperOut(true);
        shown = pressPrint(activity);
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.printer_paper_empty)));

        // Neither failed attempt sent anything to the printer or set its label length.
        assertEquals("", printer.getLabelData());
        assertEquals(null, printer.getSetting("zpl.label_length"));
        // Leaving with back reports RESULT_CANCELED to the caller.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theNextPrintUsesTheRememberedAddress() throws Exception {
        // The first print stores the address and port, and a new screen shows them filled in.
        printOverTcp(open("-1"), "127.0.0.1", String.valueOf(printer.getPort()));

        ZebraPrintActivity next = open("-1");
        assertEquals("127.0.0.1", ((EditText) next.findViewById(R.id.ipAddressInput)).getText().toString());
        assertEquals(String.valueOf(printer.getPort()), ((EditText) next.findViewById(R.id.portInput)).getText().toString());
        // The test picks TCP itself before printing again.
        next.findViewById(R.id.tcpRadio).performClick();
        pressPrint(next);

        // Both prints reached the printer, and the label arrived unchanged each time, one after
        // the other.
        assertEquals(LABEL + LABEL, printer.getLabelData());
        assertEquals(null, printer.getSetting("zpl.label_length"));
    }

    @Test
    public void aPortThatIsNoNumberIsRefused() throws Exception {
        ZebraPrintActivity activity = open("6");

        // "91OO" ends in two letter O's, so it is no number. The screen refuses it and sends
        // nothing.
        List<String> shown = printOverTcp(activity, "127.0.0.1", "91OO");

        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.printer_port_number_invalid)));
        assertEquals("", printer.getLabelData());
    }
}
