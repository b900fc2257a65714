// Stand-in for the Zebra Link-OS SDK (not served by any registry): the printer's state as read
// from its answer to the ZPL host status query "~HS" (three <STX>...<ETX> lines; the paper out
// flag is field 2 of line 1, the head open flag field 3 of line 2).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public class PrinterStatus {

    public final boolean isPaperOut;
    public final boolean isHeadOpen;

    PrinterStatus(String hostStatus) throws ConnectionException {
        String[] lines = hostStatus.replace("\u0002", "").split("\u0003");
        String[] first = lines[0].trim().split(",");
        String[] second = lines.length > 1 ? lines[1].trim().split(",") : new String[0];
        if (lines.length < 3 || first.length < 3 || second.length < 3) {
            throw new ConnectionException("Could not read the printer status");
        }
        this.isPaperOut = "1".equals(first[1]);
        this.isHeadOpen = "1".equals(second[2]);
    }
}
