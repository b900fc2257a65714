// Stand-in for the Zebra Link-OS SDK (not served by any registry): thrown when the printer does
// not say which control language it runs.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {

    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
