// Stand-in for the Zebra Link-OS SDK (not served by any registry): the printer control
// languages that ZebraPrintActivity tells apart.
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    ZPL, CPCL
}
