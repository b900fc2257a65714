// Stand-in for the app's sync server (which cannot be had): its data. The reference data are
// plain XML files of the data folder, in the form the app's LayoutParser reads; records and
// attachments live as XML files in records/ and attachments/ of the data folder (seed) and of the
// store folder (sent by the app, or changed on the server), the store winning.
package soapserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ServerStore {

    final File dataDir;
    final File storeDir;

    public ServerStore(File dataDir, File storeDir) {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        new File(storeDir, "records").mkdirs();
        new File(storeDir, "attachments").mkdirs();
    }

    /** server.properties, read anew on every call so that it can be changed while running. */
    synchronized Properties config() throws IOException {
        return load(new File(dataDir, "server.properties"));
    }

    boolean offers(String op) throws IOException {
        return !Arrays.asList(config().getProperty("notOffered", "").split(",")).contains(op);
    }

    boolean inMaintenance() throws IOException {
        return Boolean.parseBoolean(config().getProperty("maintenance", "false"));
    }

    boolean checkPassword(String user, String password) throws IOException {
        String expected = load(new File(dataDir, "passwords.properties")).getProperty(String.valueOf(user).toLowerCase());
        return expected != null && expected.equals(password);
    }

    String ssoUser(String idToken) throws IOException {
        return load(new File(dataDir, "sso.properties")).getProperty(String.valueOf(idToken));
    }

    String text(String name) throws IOException {
        File f = new File(dataDir, name);
        return f.exists() ? read(f) : null;
    }

    /** Numbers handed out once each, kept in the store. */
    synchronized long nextNumber(String key) throws IOException {
        File f = new File(storeDir, "numbers.properties");
        Properties p = load(f);
        long next = Long.parseLong(p.getProperty(key, config().getProperty("firstNumber", "100000"))) + 1;
        p.setProperty(key, String.valueOf(next));
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
        return next;
    }

    /** One layout file per id of the comma-separated list, under one root. */
    String layouts(String ids) throws IOException {
        return join("layouts", "layouts", ids);
    }

    /** The Domain files of the comma-separated ids (all of them for null). */
    String domains(String ids) throws IOException {
        return join("Domains", "domains", ids);
    }

    String join(String root, String dir, String ids) throws IOException {
        StringBuilder sb = new StringBuilder("<" + root + ">");
        File[] files = new File(dataDir, dir).listFiles();
        if (ids == null) {
            Arrays.sort(files);
            for (File f : files) sb.append(body(read(f)));
        } else {
            for (String id : ids.split(",")) {
                File f = new File(new File(dataDir, dir), id.trim() + ".xml");
                if (!f.exists()) return null;
                sb.append(body(read(f)));
            }
        }
        return sb.append("</" + root + ">").toString();
    }

    /** Every record, store copies over seed copies, keyed by uid. */
    synchronized Map<String, String> records(String dir) throws IOException {
        Map<String, String> all = new LinkedHashMap<String, String>();
        for (File base : new File[] { new File(dataDir, dir), new File(storeDir, dir) }) {
            File[] files = base.listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().endsWith(".xml")) all.put(f.getName(), read(f));
            }
        }
        return all;
    }

    String datasetList() throws IOException {
        StringBuilder sb = new StringBuilder("<ArrayOfMobileDataset>");
        for (String xml : records("records").values()) {
            sb.append("<MobileDataset id=\"").append(attr(xml, "MobileDataset", "id")).append("\" uid=\"")
                    .append(attr(xml, "MobileDataset", "uid")).append("\" layoutId=\"").append(attr(xml, "MobileDataset", "layoutId"))
                    .append("\" status=\"").append(attr(xml, "MobileDataset", "status")).append("\" />");
        }
        return sb.append("</ArrayOfMobileDataset>").toString();
    }

    String dataset(String id) throws IOException {
        for (String xml : records("records").values()) {
            if (id.equals(attr(xml, "MobileDataset", "id"))) return body(xml);
        }
        return null;
    }

    /**
     * Keeps a record the app sent (a new one gets a server id) and answers its id. The app holds
     * it now, so it is checked out.
     */
    synchronized long saveDataset(String xml, String user) throws IOException {
        String uid = attr(xml, "MobileDataset", "uid");
        if (uid == null || uid.equals("")) throw new IOException("The record has no uid.");
        String old = records("records").get(fileName(uid));
        String id = old != null ? attr(old, "MobileDataset", "id") : attr(xml, "MobileDataset", "id");
        if (id == null || id.equals("") || id.startsWith("-") || id.equals("0")) id = String.valueOf(nextNumber("dataset"));
        xml = setAttr(xml, "MobileDataset", "id", id);
        xml = setAttr(xml, "MobileDataset", "status", config().getProperty("checkedOutStatus", "CheckedOut"));
        write(new File(new File(storeDir, "records"), fileName(uid)), body(xml));
        return Long.parseLong(id);
    }

    synchronized void datasetReceived(String id) throws IOException {
        for (Map.Entry<String, String> e : records("records").entrySet()) {
            if (id.equals(attr(e.getValue(), "MobileDataset", "id"))) {
                String xml = setAttr(e.getValue(), "MobileDataset", "status", config().getProperty("checkedOutStatus", "CheckedOut"));
                write(new File(new File(storeDir, "records"), e.getKey()), xml);
            }
        }
    }

    /** Attachments not yet delivered to the app, each with the uid of its record. */
    String attachmentList() throws IOException {
        StringBuilder sb = new StringBuilder("<ArrayOfMobileAttachment>");
        for (String xml : records("attachments").values()) {
            if ("true".equals(attr(xml, "MobileAttachment", "delivered"))) continue;
            sb.append("<MobileAttachment id=\"").append(attr(xml, "MobileAttachment", "id")).append("\" uid=\"")
                    .append(recordOf(xml)).append("\" />");
        }
        return sb.append("</ArrayOfMobileAttachment>").toString();
    }

    String attachment(String id) throws IOException {
        for (String xml : records("attachments").values()) {
            if (id.equals(attr(xml, "MobileAttachment", "id"))) return body(xml);
        }
        return null;
    }

    /** Keeps an attachment the app sent; the app has it, so it is delivered already. */
    synchronized long saveAttachment(String xml) throws IOException {
        String uid = attr(xml, "MobileAttachment", "uid");
        if (uid == null || uid.equals("")) throw new IOException("The attachment has no uid.");
        String old = records("attachments").get(fileName(uid));
        String id = old != null ? attr(old, "MobileAttachment", "id") : String.valueOf(nextNumber("attachment"));
        xml = setAttr(setAttr(xml, "MobileAttachment", "id", id), "MobileAttachment", "delivered", "true");
        write(new File(new File(storeDir, "attachments"), fileName(uid)), body(xml));
        return Long.parseLong(id);
    }

    synchronized void attachmentReceived(String id) throws IOException {
        for (Map.Entry<String, String> e : records("attachments").entrySet()) {
            if (id.equals(attr(e.getValue(), "MobileAttachment", "id"))) {
                write(new File(new File(storeDir, "attachments"), e.getKey()), setAttr(e.getValue(), "MobileAttachment", "delivered", "true"));
            }
        }
    }

    /** The record an attachment belongs to: its datasetUid, else the record naming its uid. */
    String recordOf(String attachmentXml) throws IOException {
        String uid = attr(attachmentXml, "MobileAttachment", "datasetUid");
        if (uid != null) return uid;
        String attachmentUid = attr(attachmentXml, "MobileAttachment", "uid");
        for (String xml : records("records").values()) {
            if (xml.contains(attachmentUid)) return attr(xml, "MobileDataset", "uid");
        }
        return "";
    }

    /** The basemap's file (basemaps/ID.*) as Base64 inside its Basemap element. */
    String basemap(String id) throws IOException {
        File[] files = new File(dataDir, "basemaps").listFiles((d, n) -> n.startsWith(id + "."));
        if (files == null || files.length == 0) return null;
        return "<Basemap id=\"" + id + "\"><dataBase64>" + Base64.getEncoder().encodeToString(Files.readAllBytes(files[0].toPath()))
                + "</dataBase64></Basemap>";
    }

    synchronized void saveLog(String user, byte[] log) throws IOException {
        File dir = new File(storeDir, "logs");
        dir.mkdirs();
        Files.write(new File(dir, user + "-" + System.currentTimeMillis() + ".log").toPath(), log);
    }

    static String fileName(String uid) {
        return uid.replaceAll("[^A-Za-z0-9._-]", "_") + ".xml";
    }

    /** The value of an attribute of the first element of that name, or null. */
    static String attr(String xml, String element, String name) {
        Matcher tag = Pattern.compile("<" + element + "\\b[^>]*>").matcher(xml);
        if (!tag.find()) return null;
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag.group());
        return m.find() ? m.group(1) : null;
    }

    /** Sets (or adds) an attribute of the first element of that name. */
    static String setAttr(String xml, String element, String name, String value) {
        Matcher tag = Pattern.compile("<" + element + "\\b[^>]*>").matcher(xml);
        if (!tag.find()) return xml;
        String t = tag.group();
        String nt = t.matches("(?s).*\\s" + name + "=\"[^\"]*\".*")
                ? t.replaceFirst("\\s" + name + "=\"[^\"]*\"", Matcher.quoteReplacement(" " + name + "=\"" + value + "\""))
                : t.replaceFirst("^<" + element, Matcher.quoteReplacement("<" + element + " " + name + "=\"" + value + "\""));
        return xml.substring(0, tag.start()) + nt + xml.substring(tag.end());
    }

    /** The text without its XML declaration. */
    static String body(String xml) {
        return xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>\\s*", "").trim();
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    static byte[] decode(String b64) {
        return Base64.getMimeDecoder().decode(b64 == null ? "" : b64);
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static byte[] gunzipOrRaw(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) return data;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        }
    }
}
