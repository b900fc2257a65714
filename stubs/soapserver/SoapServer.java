// Stand-in for the app's sync server (which cannot be had): a small SOAP 1.1 server on
// 127.0.0.1 that answers every operation the app's MobileSoapClient calls, in the namespace and
// form it expects, from the plain files of a data folder (stubs/server-data) and a store folder
// where the records and attachments sent to it are kept. Start:
//   mvn -q compile exec:java -Dexec.args="PORT [DATA_DIR] [STORE_DIR]"
package soapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class SoapServer {

    public static final String NS = "http://api.sync.example/";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /** Operations that answer without a session token. */
    static final Set<String> OPEN = new HashSet<String>(Arrays.asList(
            "Logon", "LogonWithSsoIdToken", "GetUrls", "VerifyToken", "DeleteAllTokensByUsername"));

    final HttpServer http;
    final ServerStore store;
    /** Session token to user name. */
    final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public SoapServer(int port, File dataDir, File storeDir) throws IOException {
        store = new ServerStore(dataDir, storeDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File data = new File(args.length > 1 ? args[1] : "stubs/server-data");
        File storeDir = new File(args.length > 2 ? args[2] : "target/server-store");
        SoapServer server = new SoapServer(port, data, storeDir);
        server.start();
        System.out.println("SOAP server stand-in on http://127.0.0.1:" + server.getPort() + "/ (data " + data + ", store " + storeDir + ")");
    }

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "").trim();
        try {
            Map<String, String> params = readParams(ex.getRequestBody());
            String op = action.startsWith(NS) ? action.substring(NS.length()) : "";
            if (!store.offers(op)) {
                throw new Fault("soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
            }
            if (store.inMaintenance()) {
                throw new Fault("soap:Server", "The server is in maintenance. Try again later.");
            }
            if (!OPEN.contains(op) && !tokens.containsKey(String.valueOf(params.get("token")))) {
                throw new Fault("soap:Server", "Invalid or expired token.");
            }
            body = answer(op, call(op, params, ex));
        } catch (Fault f) {
            status = 500;
            body = "<soap:Fault><faultcode>" + f.code + "</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring><detail /></soap:Fault>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring><detail /></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The result text of one operation; null for operations that answer nothing. */
    String call(String op, Map<String, String> p, HttpExchange ex) throws Exception {
        String user = tokens.get(String.valueOf(p.get("token")));
        switch (op) {
            case "Logon": {
                String name = p.get("username");
                if (!store.checkPassword(name, p.get("password"))) {
                    throw new Fault("soap:Server", "Invalid user name or password.");
                }
                return newToken(name);
            }
            case "LogonWithSsoIdToken": {
                String name = store.ssoUser(p.get("idTokenEncrypted"));
                if (name == null) throw new Fault("soap:Server", "Invalid SSO token.");
                return "{\"username\":\"" + name + "\",\"token\":\"" + newToken(name) + "\"}";
            }
            case "VerifyToken": return String.valueOf(tokens.containsKey(String.valueOf(p.get("token"))));
            case "Logoff": tokens.remove(p.get("token")); return null;
            case "DeleteAllTokensByUsername": tokens.values().removeIf(v -> v.equalsIgnoreCase(p.get("username"))); return null;
            case "SsoChangePassword": return "true";
            case "GetUrls": return store.text("urls.xml");
            case "GetTransferToken": return UUID.randomUUID().toString();
            case "GetSettings": return store.text("settings.xml");
            case "GetNextServerGlobalID": return String.valueOf(store.nextNumber("global"));
            case "GetNextServerCustomID": return String.valueOf(store.nextNumber("custom-" + p.get("seqKeyword")));
            case "GetDatasetListCompressed": return b64(store.datasetList());
            case "GetDatasetCompressed": return b64(store.dataset(p.get("datasetId")));
            case "GetDatasetItemAttachmentsCompressed": return b64(store.attachmentList());
            case "GetAttachmentCompressed": return b64(store.attachment(p.get("attachmentId")));
            case "GetLayoutListCompressed":
            case "GetAllLayoutListCompressed": return b64(store.text("layouts.xml"));
            case "GetLayoutCompressed": return b64(store.layouts(p.get("layoutId")));
            case "GetLayoutBatchCompressed": return b64(store.layouts(p.get("layoutIdBatch")));
            case "GetDomainListCompressed": return b64(store.domains(null));
            case "GetDomainCompressed": return b64(store.domains(p.get("domainTypeId")));
            case "GetDomainBatchCompressed": return b64(store.domains(p.get("domainTypeIdBatch")));
            case "GetLimsConfigurationCompressed": return b64(store.text("lims.json"));
            case "GetOrgUnitListCompressed": return b64(store.text("orgunits.xml"));
            case "GetSecurityUserListCompressed": return b64(store.text("users.xml"));
            case "GetApplicationListCompressed": return b64(store.text("applications.xml"));
            case "GetAllImportTypeListCompressed": return b64(store.text("importtypes.xml"));
            case "GetBasemapListCompressed": return b64(store.text("basemaps.xml"));
            case "GetBasemapAttachmentCompressed": return b64(store.basemap(p.get("basemapId")));
            case "GetTicketSequencesCompressed": return b64(store.text("tickets.xml"));
            case "SendDatasetCompressed": return String.valueOf(store.saveDataset(unb64(p.get("datasetBytes")), user));
            case "SendAttachmentCompressed": return String.valueOf(store.saveAttachment(unb64(p.get("attachmentData"))));
            case "SendDeviceLogFile": store.saveLog(user, ServerStore.gunzipOrRaw(ServerStore.decode(p.get("fileBytes")))); return "true";
            case "ResetSynchronizationLog": return "true";
            case "DeviceDataCleared": return null;
            case "DatasetReceived": store.datasetReceived(p.get("datasetId")); return null;
            case "AttachmentReceived": store.attachmentReceived(p.get("attachmentId")); return null;
            case "LayoutReceived":
            case "LayoutBatchReceived":
            case "DomainReceived":
            case "DomainBatchReceived":
            case "LimsConfigurationReceived": return null;
            default: throw new Fault("soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + NS + op + ".");
        }
    }

    String newToken(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    static String answer(String op, String result) {
        if (result == null) {
            return "<" + op + "Response xmlns=\"" + NS + "\" />";
        }
        return "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + esc(result) + "</" + op + "Result></" + op + "Response>";
    }

    /** Base64 of the gzipped text. */
    static String b64(String text) throws IOException {
        if (text == null) throw new Fault("soap:Server", "No such item.");
        return java.util.Base64.getEncoder().encodeToString(ServerStore.gzip(text));
    }

    static String unb64(String b64) throws IOException {
        return new String(ServerStore.gunzipOrRaw(ServerStore.decode(b64)), StandardCharsets.UTF_8);
    }

    /** The children of the operation element, by local name. */
    static Map<String, String> readParams(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        Map<String, String> params = new LinkedHashMap<String, String>();
        KXmlParser xp = new KXmlParser();
        xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xp.setInput(new java.io.ByteArrayInputStream(buf.toByteArray()), null);
        int depth = -1;
        for (int ev = xp.next(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
            if (ev == XmlPullParser.START_TAG) {
                if (depth < 0 && xp.getName().equals("Body") && ENV.equals(xp.getNamespace())) depth = xp.getDepth() + 1;
                else if (depth > 0 && xp.getDepth() == depth + 1) params.put(xp.getName(), xp.nextText());
            }
        }
        return params;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static class Fault extends IOException {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
