/*
 * Stand-in for the barcode scanner screen of the ZXing "Barcode Scanner" app
 * (com.google.zxing.client.android.CaptureActivity), which no registry serves. There is no camera
 * here: the picture to scan is an image file named by the intent (data URI or the extra
 * "SCAN_IMAGE_PATH") or, failing that, by the default preference "scan_image_path". The code is
 * read with ZXing core, limited to the formats in "SCAN_FORMATS" (comma-separated names). A found
 * code returns RESULT_OK with "barcode_text" and the caller's "field_tag"; no file or no code
 * returns RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getData() != null ? intent.getData().getPath() : intent.getStringExtra("SCAN_IMAGE_PATH");
        if (path == null) {
            path = PreferenceManager.getDefaultSharedPreferences(this).getString("scan_image_path", null);
        }
        String text = path == null ? null : decode(path, intent.getStringExtra("SCAN_FORMATS"));
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("barcode_text", text);
            result.putExtra("field_tag", intent.getIntExtra("field_tag", 0));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** The text of the code in the image file, or null when there is none. */
    static String decode(String path, String formats) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats != null && !formats.trim().isEmpty()) {
            List<BarcodeFormat> possible = new ArrayList<BarcodeFormat>();
            for (String name : formats.split(",")) {
                possible.add(BarcodeFormat.valueOf(name.trim()));
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
