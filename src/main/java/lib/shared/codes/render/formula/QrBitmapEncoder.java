package lib.shared.codes.render.formula;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a square barcode bitmap (black modules on white) with ZXing's writers.
 */
public class QrBitmapEncoder {

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    /**
     * @param data the text to encode
     * @param extras further data for other content types; "TEXT_TYPE" needs none
     * @param type the content type, "TEXT_TYPE" for plain text
     * @param format a ZXing format name, such as "QR_CODE"
     * @param dimension the side of the bitmap in pixels
     */
    public QrBitmapEncoder(String data, Bundle extras, String type, String format, int dimension) {
        this.contents = data;
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null || contents.isEmpty()) {
            throw new WriterException("Nothing to encode");
        }
        Map<EncodeHintType, Object> hints = null;
        // Text outside ISO-8859-1 is written as UTF-8, and the code says so.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(contents)) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
