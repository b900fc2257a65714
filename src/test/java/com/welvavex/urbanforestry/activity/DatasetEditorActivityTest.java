/*
 * Fills in a new tree record field by field, covering validation, calculated and conditional
 * fields, lookups, QR codes, barcodes, photos, signatures, files and GPS. setUp uses
 * RecordsFixture to open the trees list and a fresh record editor for each test. cell and value
 * read a field's state through the editor's instanceManager and formRepository. For fields with
 * their own editor, openEditor taps the field and returns the activity that tap started.
 * world.finish then hands that activity's result back to the record editor. Media fields store a
 * reference that resolveIds turns into a file path, and the file at that path is checked.
 */
package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.SettingsManager;
import app.datefilter.BaseRecordListActivity;
import app.datefilter.RecordsFixture;
import app.dataset.FieldState;
import app.dialog.AlertDialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A tree record in the record editor, field by field, as a user fills it in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class DatasetEditorActivityTest {

    /**
     * Files made here are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    RecordsFixture world;
    BaseRecordListActivity list;
    DatasetEditorActivity editor;

    @Before
    public void setUp() {
        world = new RecordsFixture();
        list = world.openList(RecordsFixture.TREES);
        editor = world.newRecord(list);
    }

    FieldState cell(String name) {
        // Finds the form control by its field key, then the state the instance keeps for it.
        return editor.instanceManager.getCellFor(editor.formRepository.findControlByKey(name));
    }

    String value(String name) {
        // Null while the field has no accepted value, as the validation test relies on.
        return editor.instanceManager.getValue(cell(name));
    }

    /** The field's editor that a tap opened, and the result it hands back to the record editor. */
    <T extends Activity> T openEditor(String name, int view) {
        // Taps the given view inside the field's row, then returns the activity that tap started.
        world.click(world.field(editor, name).findViewById(view));
        return world.next(editor);
    }

    /** The messages shown: the form's alert and the editor's message dialog. */
    String messages() {
        // Joins the latest alert's message and every AlertDialogFragment's messageText, each
        // followed by a newline. The result is empty when nothing is shown.
        String text = "";
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null) {
            text += shadowOf(alert).getMessage() + "\n";
        }
        for (Fragment shown : editor.getSupportFragmentManager().getFragments()) {
            if (shown instanceof AlertDialogFragment && shown.getArguments() != null) {
                text += shown.getArguments().getString("messageText") + "\n";
            }
        }
        return text;
    }

    static String decode(String imagePath) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // The pixels are copied row by row into an ARGB array as ZXing's luminance source expects.
        // decode throws if no code is found, failing the test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    File image() throws IOException {
        // Writes a 40 by 30 PNG of one solid colour. Each test can call this only once, because
        // newFile refuses a name that already exists.
        File file = tmp.newFile("leaf.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void valueFailingItsValidationIsRefusedWithTheFormsMessage() {
        world.type(editor, "7001", "Tall oak");
        world.type(editor, "7002", "150");
        // A height of 150 is refused with the form's message, and the field stays empty.
        assertTrue(messages().contains("Height must be under 100"));
        assertNull(value("7002"));

        // 80 passes validation, so saving finishes the editor and stores "80" under the first
        // record of the layout.
        world.type(editor, "7002", "80");
        world.save(editor);
        assertTrue(editor.isFinishing());
        String record = world.db.getRecordIdsForLayout(RecordsFixture.TREES).get(0);
        assertEquals("80", world.db.getDataSetItemsByKey(record, "7002").get(0).getValue());
    }

    @Test
    public void calculatedAndConditionalFieldsFollowTheValuesTheyDependOn() {
        world.type(editor, "7002", "12");
        // 7007 is twice 7002: 12 gives 24 and 5 gives 10. 7008 is shown at 12 and hidden at 5.
        assertEquals("24", value("7007"));
        assertEquals(View.VISIBLE, world.field(editor, "7008").getVisibility());

        world.type(editor, "7002", "5");
        assertEquals("10", value("7007"));
        assertEquals(View.GONE, world.field(editor, "7008").getVisibility());
    }

    @Test
    public void multiSelectLookupKeepsEveryChosenValue() {
        DomainValuePickerActivity picker = openEditor("7006", R.id.tv_value);
        RecyclerView values = picker.findViewById(R.id.recycler_view);
        // The list is measured and laid out so it creates view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        values.measure(0, 0);
        values.layout(0, 0, 1000, 1000);
        values.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Rows 0 and 2 are chosen, and the stored value joins both with a comma.
        values.findViewHolderForAdapterPosition(2).itemView.performClick();
        world.click(picker.findViewById(R.id.btn_done));
        world.finish(picker, editor);
        assertEquals("10,12", value("7006"));
    }

    @Test
    public void qrCodeOfTheRecordIsStoredAsAnImage() throws Exception {
        world.type(editor, "7001", "Oak");
        world.type(editor, "7002", "12");
        GenerateQRCodeActivity qr = openEditor("7010", R.id.img_photo);
        // Going back from the preview keeps the generated image and returns to the record editor.
        world.click(qr.findViewById(R.id.btn_preview_back));
        world.finish(qr, editor);
        String path = editor.instanceManager.resolveIds(cell("7010").getDefaultValue());
        assertTrue(new File(path).exists());
        // The code's text starts with the values of 7001 and 7002 joined by "|".
        assertTrue(decode(path).startsWith("Oak|12"));
    }

    @Test
    public void scannedBarcodeIsStored() {
        world.click(world.field(editor, "7009").findViewById(R.id.tv_value));
        // The scanner is started for a result, and field_tag carries the field key as a number so
        // the result can find its field again.
        Intent scan = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.CaptureActivity", scan.getComponent().getClassName());
        assertEquals(7009, scan.getIntExtra("field_tag", 0));
        shadowOf(editor).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("barcode_text", "TAG-0042").putExtra("field_tag", 7009));
        // Running the looper lets the editor store the scanned text.
        world.idle();
        assertEquals("TAG-0042", value("7009"));
    }

    @Test
    public void photoTakenWithTheCameraIsStored() throws Exception {
        // With the camera chosen as photo source, the photo editor starts a capture intent at
        // once.
        SettingsManager.setPhotoSource(editor.getString(R.string.camera), editor);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Registers an app for the capture action so resolving the intent finds one.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(capture, cameraApp);
        PreviewPhotoActivity photos = openEditor("7011", R.id.img_photo);
        ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes an image to the path the activity gave the camera, as a camera app would.
        java.nio.file.Files.copy(image().toPath(), new File(photos.currentPath).toPath());
        shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);
        world.idle();
        world.click(photos.findViewById(R.id.btn_save));
        world.finish(photos, editor);
        String path = editor.instanceManager.resolveIds(cell("7011").getDefaultValue());
        // The stored path is the file the camera wrote, not a copy.
        assertEquals(photos.currentPath, path);
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    @Test
    public void signatureDrawnIsStored() {
        CaptureSignatureActivity sign = openEditor("7012", R.id.img_photo);
        View pad = sign.signaturePad;
        // The pad is given a size so the stroke's points, from (10,10) through (100,80) to
        // (200,40), fall inside it.
        pad.layout(0, 0, 300, 150);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 40, 0));
        world.click(sign.findViewById(R.id.btn_save));
        world.finish(sign, editor);
        String path = editor.instanceManager.resolveIds(cell("7012").getDefaultValue());
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    @Test
    public void fileChosenIsStored() throws Exception {
        FilePreviewActivity files = openEditor("7013", R.id.tv_value);
        File doc = tmp.newFile("survey.txt");
        java.nio.file.Files.write(doc.toPath(), "bark beetle".getBytes());

        // A file where the attachments folder should be: the copy fails, is reported, and nothing
        // is added.
        File folder = new File(app.core2.FileUtils.getAttachmentsPath(files));
        // A plain file is put where the attachments folder belongs, and any real folder is moved
        // aside first. Copying the chosen file then fails.
        File aside = new File(folder.getPath() + ".aside");
        assertTrue(!folder.exists() || folder.renameTo(aside));
        assertTrue(folder.getParentFile().isDirectory() || folder.getParentFile().mkdirs());
        assertTrue(folder.createNewFile());
        world.click(files.findViewById(R.id.btn_add));
        Intent pick = shadowOf(files).getNextStartedActivityForResult().intent;
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        world.idle();
        // The failure is reported with the storage-unavailable message, and no path is added.
        assertEquals(files.getString(R.string.sdcard_not_available), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(files.filePaths.isEmpty());
        // The plain file is removed and the folder moved back, so the second attempt can copy.
        assertTrue(folder.delete());
        assertTrue(!aside.exists() || aside.renameTo(folder));

        world.click(files.findViewById(R.id.btn_add));
        pick = shadowOf(files).getNextStartedActivityForResult().intent;
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        world.idle();
        world.click(files.findViewById(R.id.btn_save));
        world.finish(files, editor);
        String path = editor.instanceManager.resolveIds(cell("7013").getDefaultValue());
        // The stored file must hold the chosen file's contents.
        assertEquals("bark beetle", new String(java.nio.file.Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void gpsPositionIsStored() {
        LocationManager locations = (LocationManager) editor.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the tap on the field starts listening for a fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        world.click(world.field(editor, "7014").findViewById(R.id.tv_value));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-37.8136);
        fix.setLongitude(144.9631);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches the field's listener. Once the looper runs, its coordinates
        // appear in the stored value.
        shadowOf(locations).simulateLocation(fix);
        world.idle();
        assertTrue(cell("7014").getDefaultValue().contains("-37.8136"));
        assertTrue(cell("7014").getDefaultValue().contains("144.9631"));
    }
}
