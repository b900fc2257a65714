/*
 * Prints one saved record through LayoutPrinter and follows the activity the print starts.
 * saveLayoutAndRecord stores a layout list entry, the gzipped layout with its print layout (one
 * bold field and one image), and a record with its field values, in the same order the app
 * receives them. printRecord starts the print and waits for the started activity. With a ZPL print
 * layout the test also drives the print screen over TCP to a printer listening locally and checks
 * what that printer receives. With a PDF print layout it checks the rendered file and the hand-off
 * to a print app once that app is installed.
 */
package app.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.core2.DataPusher;
import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.entity.AppSettings;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.export.xml.LayoutParser;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.zebrautils.ZebraPrintActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.printer.PrinterStandIn;

/**
 * Prints a saved record on its print layout, as the record editor does: the layout (with a print
 * layout of one field and one image) and the record come in as the server sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutPrinterTest {

    private Activity editor;
    private PrinterStandIn printer;

    @Before
    public void setUp() throws Exception {
        // A started activity stands in for the record editor. LayoutPrinter needs it to start the
        // print activity, and the tests read its shadow to see what was started.
        editor = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsManager.setUserId("7", editor);
        printer = new PrinterStandIn(0);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * pushLayoutData takes the layout as gzip-compressed bytes, so the test compresses the XML as
     * UTF-8 before handing it over.
     */
    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A 40 x 20 black PNG, in Base64. */
    private static String blackImage() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Stores layout 12 (section TREE with field SPECIES), its print layout 500 and record REC-1. */
    private void saveLayoutAndRecord(String renderLanguage) throws Exception {
        DatabaseManager database = DatabaseManager.getInstance(editor);
        LayoutParser layouts = new LayoutParser(editor);
        // The layout list entry for layout 12 is parsed and saved before the layout body is
        // pushed, so the body is stored under a layout the database already knows.
        layouts.setXmlData(("<ArrayOfMobileDatasetLayout><MobileDatasetLayout id=\"12\" appId=\"3\" enabled=\"true\""
                + " canCreate=\"true\" canPrint=\"true\" canDelete=\"true\" orgUnitId=\"4\"><name>Trees</name>"
                + "<descr>Street trees</descr><updated>2024-05-01T10:00:00</updated><properties></properties>"
                + "</MobileDatasetLayout></ArrayOfMobileDatasetLayout>").getBytes(StandardCharsets.UTF_8));
        ArrayList<AppSettings> layoutList = new ArrayList<>();
        assertTrue(layouts.parseLayoutList(layoutList));
        database.saveLayouts(layoutList, false);

        // printWidth 2 and pageHeight 6 set the label size. Item 5001 prints the SPECIES value in
        // bold under the label Species, and item 5002 prints the Base64 PNG. renderLanguage
        // chooses between ZPL and PDF output.
        String layout = "<layout id=\"12\">"
                + "<sections id=\"100\" code=\"TREE\" label=\"Tree\" order=\"1\" layoutId=\"12\" hasInst=\"false\" enabled=\"true\">"
                + "<descr>Tree</descr>"
                + "<items id=\"1001\" sectionId=\"100\" code=\"SPECIES\" order=\"1\" required=\"false\" canEdit=\"true\""
                + " enabled=\"true\" type=\"Text\" displayInGridViewInd=\"true\" displayInDetailViewInd=\"true\">"
                + "<label>Species</label><default></default><descr>Species</descr><dtypeId></dtypeId><properties></properties>"
                + "</items></sections>"
                + "<printLayouts id=\"500\" layoutId=\"12\" enabled=\"true\" printWidth=\"2\" summary=\"false\" pageHeight=\"6\""
                + " defaultFontSize=\"0\" showBlankRows=\"false\" renderLanguage=\"" + renderLanguage + "\">"
                + "<displayName>Tree tag</displayName>"
                + "<printLayoutItems id=\"5001\" printLayoutId=\"500\" displayType=\"LAYOUT_ITEM\" displayStyle=\"BOLD\" order=\"1\">"
                + "<labelText>Species</labelText><valueExpression>[SPECIES]</valueExpression>"
                + "<printLayoutImageBase64></printLayoutImageBase64><properties></properties></printLayoutItems>"
                + "<printLayoutItems id=\"5002\" printLayoutId=\"500\" displayType=\"IMAGE\" order=\"2\">"
                + "<labelText>Logo</labelText><valueExpression></valueExpression>"
                + "<printLayoutImageBase64>" + blackImage() + "</printLayoutImageBase64><properties></properties></printLayoutItems>"
                + "</printLayouts></layout>";
        new DataPusher(editor).pushLayoutData(gzip(layout), "anna", null);

        LayoutParser records = new LayoutParser(editor);
        records.setXmlData(("<MobileDataset id=\"1\" uid=\"REC-1\" layoutId=\"12\" status=\"Complete\">"
                + "<created>2024-05-02T09:00:00</created><updated>2024-05-02T09:05:00</updated><device>tablet</device>"
                + "<user>anna</user><descriptor>Oak by the school</descriptor>"
                + "<groups sectId=\"100\"><items itemId=\"1001\" grpNbr=\"0\">Quercus robur</items></groups>"
                + "</MobileDataset>").getBytes(StandardCharsets.UTF_8));
        DataSet record = new DataSet();
        // The record has to be saved first, because its values are parsed against the database id
        // that getDataSetByRef looks up from the uid REC-1.
        assertTrue(records.parseDataSet(record, editor));
        database.saveDataSet(record);
        ArrayList<DataSetItem> values = new ArrayList<>();
        records.parseDataSetItemList(database.getDataSetByRef("REC-1").getId(), values);
        database.saveDataSetItems(values);
    }

    /**
     * Prints REC-1 on layout 12. The activity it starts can arrive later than this call, so the
     * loop keeps running the main looper and polls for a started activity for up to 30 seconds,
     * sleeping 20 ms between tries. The test fails if nothing is started in that time.
     */
    private Intent printRecord() throws Exception {
        new LayoutPrinter(editor).printLayout("12", new ArrayList<>(Arrays.asList("REC-1")), editor.getString(R.string.editor));
        ShadowActivity shadow = shadowOf(editor);
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the print task started nothing");
    }

    @Test
    public void printsTheRecordAsZplWithItsImageToThePrinter() throws Exception {
        saveLayoutAndRecord("ZPL");

        Intent zebra = printRecord();

        assertEquals(ZebraPrintActivity.class.getName(), zebra.getComponent().getClassName());
        // The page length extra carries the print layout's pageHeight of 6 unchanged.
        assertEquals("6", zebra.getStringExtra("PAGE_LENGTH"));
        String zpl = zebra.getStringExtra("ZPL_STRING");
        // The label starts with ^PW406, which is the layout's printWidth of 2 times 203, just as
        // the 1218 label length checked at the end is its pageHeight of 6 times 203.
        assertTrue(zpl, zpl.startsWith("^XA^POI^MNV^PW406"));
        assertTrue(zpl, zpl.contains("^FDSpecies^FS"));
        // The value field is placed at x 220, beside its label, with a 25-dot font.
        assertTrue(zpl, zpl.contains("^FO220,0\r\n^A0,N,25,25\r\n^FDQuercus robur^FS"));
        // The 40 x 20 image becomes an ASCII graphic field: 40 pixels at 8 per byte make 5 bytes
        // per row, and 20 rows make 100 bytes.
        assertTrue(zpl, zpl.contains("^FO25,0^GFA,100,100,5, FFFFFFFFFF\n"));

        // Opens the print screen with the intent the print started, then sends the label over TCP
        // to the local printer's port using the test button.
        ZebraPrintActivity screen = Robolectric.buildActivity(ZebraPrintActivity.class, zebra).setup().get();
        screen.findViewById(R.id.tcpRadio).performClick();
        ((EditText) screen.findViewById(R.id.ipAddressInput)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.portInput)).setText(String.valueOf(printer.getPort()));
        screen.findViewById(R.id.testButton).performClick();
        TextView status = screen.findViewById(R.id.statusText);
        String sending = screen.getString(R.string.sending_data);
        String waiting = screen.getString(R.string.printer_status_waiting_for_print_job);
        // The status can show the sending text only briefly, so sent latches once it has been
        // seen. The loop stops only when the status has gone back to waiting after that, or after
        // 60 seconds.
        boolean sent = false;
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            sent |= status.getText().toString().equals(sending);
            if (sent && status.getText().toString().equals(waiting)) {
                break;
            }
            Thread.sleep(20);
        }
        // The printer has to receive exactly the ZPL carried in the intent, and the label length
        // it ends up with is 1218.
        assertEquals(zpl, printer.getLabelData());
        assertEquals("1218", printer.getSetting("zpl.label_length"));
    }

    @Test
    public void rendersTheRecordToAPdfFileAndHandsItToThePrintApp() throws Exception {
        saveLayoutAndRecord("PDF");

        Intent viewer = printRecord();

        // With no print app installed, the PDF is opened with a plain view intent.
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The rendered file is looked for in the app's temp directory, and there must be exactly
        // one PDF there.
        File[] pdfs = new File(FileUtils.getTempDir(editor)).listFiles((dir, name) -> name.endsWith(".pdf"));
        assertNotNull(pdfs);
        assertEquals(1, pdfs.length);
        byte[] pdf = Files.readAllBytes(pdfs[0].toPath());
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
        String text = com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(new com.itextpdf.text.pdf.PdfReader(pdf), 1);
        // Whitespace is collapsed because text extracted from a PDF can split or space words
        // differently from the source.
        assertTrue(text, text.replaceAll("\\s+", " ").contains("Quercus robur"));

        // Once the print app's package is installed, a second print goes to that app's send
        // activity instead. The file is passed as a content URI, both as the intent data and as
        // EXTRA_STREAM.
        android.content.pm.PackageInfo printApp = new android.content.pm.PackageInfo();
        printApp.packageName = "com.arrowhead.mobiprintpro.android";
        shadowOf(editor.getPackageManager()).installPackage(printApp);
        Intent send = printRecord();
        assertEquals("com.arrowhead.mobiprintpro.android.ActivitySend", send.getComponent().getClassName());
        assertEquals("application/pdf", send.getType());
        assertEquals("content", send.getData().getScheme());
        assertEquals(send.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
