// Stand-in for the Zebra Link-OS SDK (not served by any registry): finds the control language of
// the printer on a connection from its "device.languages" setting.
package com.zebra.sdk.printer;

import app.connection.Connection;

import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {

    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        String languages = SGD.GET("device.languages", connection).toLowerCase();
        PrinterLanguage language;
        if (languages.contains("zpl")) {
            language = PrinterLanguage.ZPL;
        } else if (languages.contains("line_print") || languages.contains("cpcl")) {
            language = PrinterLanguage.CPCL;
        } else {
            throw new ZebraPrinterLanguageUnknownException("Unknown printer language: " + languages);
        }
        return new ZebraPrinter(connection, language);
    }
}
