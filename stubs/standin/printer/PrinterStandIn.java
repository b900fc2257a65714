// Stand-in for a Zebra label printer on the network (a device, which can't be had here). It
// listens on 127.0.0.1 only, at the port that the system property "printer.port" gives (9100 when
// unset; 0 picks a free port), keeps the label data (ZPL) that it receives, and answers from its
// state: "! U1 getvar"/"! U1 setvar" settings (device.languages, head.resolution.in_dpi, ...) and
// the ZPL host status query "~HS" (paper out, head open).
// Run: java -cp target/classes -Dprinter.port=9100 [-Dprinter.headOpen=true] [-Dprinter.paperOut=true]
//      [-Dprinter.language=zpl|line_print] standin.printer.PrinterStandIn
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterStandIn implements Closeable {

    public static final String PORT_SETTING = "printer.port";

    private static final Pattern SGD_LINE = Pattern.compile("! U1 (setvar|getvar)\\s+\"([^\"]*)\"(?:\\s+\"([^\"]*)\")?");
    private static final String SGD_START = "! U1 ";
    private static final String HOST_STATUS = "~HS";

    private final ServerSocket server;
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream labelData = new ByteArrayOutputStream();
    private volatile boolean headOpen;
    private volatile boolean paperOut;

    public PrinterStandIn(int port) throws IOException {
        settings.put("device.languages", "zpl");
        settings.put("head.resolution.in_dpi", "203");
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptClients, "printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        PrinterStandIn printer = new PrinterStandIn(Integer.getInteger(PORT_SETTING, 9100));
        printer.setHeadOpen(Boolean.getBoolean("printer.headOpen"));
        printer.setPaperOut(Boolean.getBoolean("printer.paperOut"));
        printer.setLanguage(System.getProperty("printer.language", "zpl"));
        System.out.println("Printer stand-in listening on 127.0.0.1:" + printer.getPort());
        int printed = 0;
        while (true) {
            Thread.sleep(1000);
            String labels = printer.getLabelData();
            if (labels.length() > printed) {
                System.out.println(labels.substring(printed));
                printed = labels.length();
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setHeadOpen(boolean headOpen) {
        this.headOpen = headOpen;
    }

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    /** "zpl" for a ZPL printer, "line_print" for a CPCL one. */
    public void setLanguage(String languages) {
        settings.put("device.languages", languages);
    }

    public String getSetting(String key) {
        return settings.get(key);
    }

    /** Everything received that was neither a setting nor a status query, in the order it came. */
    public String getLabelData() {
        synchronized (labelData) {
            return new String(labelData.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread reader = new Thread(() -> serve(client), "printer-stand-in-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // ISO-8859-1 keeps one char per byte, so the label bytes are kept unchanged.
                pending.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
                process(pending, out, false);
            }
            process(pending, out, true);
        } catch (IOException e) {
            process(pending, null, true);
        }
    }

    /** Takes the complete commands and the label data out of pending; keeps a part that may still grow. */
    private void process(StringBuilder pending, OutputStream out, boolean ended) {
        while (true) {
            int sgd = pending.indexOf(SGD_START);
            int status = pending.indexOf(HOST_STATUS);
            int next = sgd < 0 ? status : (status < 0 ? sgd : Math.min(sgd, status));
            if (next < 0) {
                // The last few chars may be the start of a command that the next read completes.
                int keep = ended ? 0 : Math.min(pending.length(), SGD_START.length() - 1);
                keepLabel(pending.substring(0, pending.length() - keep));
                pending.delete(0, pending.length() - keep);
                return;
            }
            keepLabel(pending.substring(0, next));
            pending.delete(0, next);
            if (next == status) {
                pending.delete(0, HOST_STATUS.length());
                answer(out, hostStatus());
                continue;
            }
            int end = pending.indexOf("\n");
            if (end < 0) {
                if (ended) {
                    end = pending.length() - 1;
                } else {
                    return;
                }
            }
            String line = pending.substring(0, end + 1).trim();
            pending.delete(0, end + 1);
            Matcher matcher = SGD_LINE.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            if (matcher.group(1).equals("setvar")) {
                settings.put(matcher.group(2), matcher.group(3) == null ? "" : matcher.group(3));
            } else {
                String value = settings.get(matcher.group(2));
                answer(out, "\"" + (value == null ? "?" : value) + "\"");
            }
        }
    }

    /** The three lines of a ZPL host status: the paper out flag is field 2 of line 1, head up field 3 of line 2. */
    private String hostStatus() {
        String length = settings.getOrDefault("zpl.label_length", "0");
        int dots = length.matches("\\d{1,4}") ? Integer.parseInt(length) : 0;
        return "\u0002030," + (paperOut ? 1 : 0) + ",0," + String.format("%04d", dots) + ",000,0,0,0,000,0,0,0\u0003\r\n"
                + "\u0002001,0," + (headOpen ? 1 : 0) + ",0,0,2,6,0,00000000,1,000\u0003\r\n"
                + "\u00021234,0\u0003\r\n";
    }

    private void keepLabel(String data) {
        if (data.isEmpty()) {
            return;
        }
        byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
        synchronized (labelData) {
            labelData.write(bytes, 0, bytes.length);
        }
    }

    private static void answer(OutputStream out, String reply) {
        if (out == null) {
            return;
        }
        try {
            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            // The client went away; nothing to answer.
        }
    }
}
