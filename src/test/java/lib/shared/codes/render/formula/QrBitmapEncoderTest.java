package lib.shared.codes.render.formula;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The QR code bitmaps of the QR code fields read back as the text they were made from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QrBitmapEncoderTest {

    static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void bitmapOfTheGivenSideReadsBackAsTheText() throws Exception {
        Bitmap bitmap = new QrBitmapEncoder("Oak|12#", null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 240).encodeAsBitmap();
        assertEquals(240, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        assertEquals("Oak|12#", read(bitmap));
    }

    @Test
    public void textBeyondLatin1IsKeptWhole() throws Exception {
        String text = "Straße 7 – Ølstykke";
        assertEquals(text, read(new QrBitmapEncoder(text, null, "TEXT_TYPE", "QR_CODE", 300).encodeAsBitmap()));
    }
}
