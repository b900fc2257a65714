// Stand-in for the Zebra Link-OS SDK (not served by any registry): a printer reached over one of
// the app's own connections, with the control language found by ZebraPrinterFactory.
package com.zebra.sdk.printer;

import app.connection.Connection;
import app.connection.DataMatcher;

import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

public class ZebraPrinter {

    private final Connection connection;
    private final PrinterLanguage language;

    ZebraPrinter(Connection connection, PrinterLanguage language) {
        this.connection = connection;
        this.language = language;
    }

    public PrinterLanguage getPrinterControlLanguage() {
        return language;
    }

    /** Asks the printer for its host status ("~HS") and reads the answer's three lines. */
    public PrinterStatus getCurrentStatus() throws ConnectionException {
        byte[] reply = connection.transceiveWithMatcher("~HS".getBytes(StandardCharsets.ISO_8859_1), 5000, 1024,
                new DataMatcher() {
                    @Override
                    public boolean matches(byte[] data) {
                        int ends = 0;
                        for (byte b : data) {
                            if (b == 3) {
                                ends++;
                            }
                        }
                        return ends >= 3;
                    }
                });
        return new PrinterStatus(new String(reply, StandardCharsets.ISO_8859_1));
    }
}
