package app.dataset;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Puts an attachment image (photo, signature, QR code) into an image view, turned upright from
 * its EXIF orientation and scaled to the view's width.
 */
public class BitmapHelper {

    public Resources resources;
    public ImageView imageView;
    public ContentResolver resolver;
    public Uri uri;
    public Bitmap bitmap;

    public BitmapHelper(Resources resources, ImageView imageView, ContentResolver resolver) {
        this.resources = resources;
        this.imageView = imageView;
        this.resolver = resolver;
    }

    /**
     * Degrees (0, 90, 180 or 270) that the image file at path must be turned to stand upright.
     */
    public static int getOrientation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** The bitmap turned clockwise by degrees; the same bitmap for 0 degrees. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public void bindView(ImageView imageView) {
        this.imageView = imageView;
    }

    /** The image to show; when bitmap is null it is read from uri on refresh. */
    public void setBitmap(Uri uri, Bitmap bitmap) {
        this.uri = uri;
        this.bitmap = bitmap;
    }

    /** Shows the image in the bound view, scaled down to the view's width when it is wider. */
    public void refresh() {
        if (imageView == null) {
            return;
        }
        Bitmap image = bitmap;
        if (image == null && uri != null) {
            try (InputStream in = resolver.openInputStream(uri)) {
                String path = uri.getPath();
                image = rotate(BitmapFactory.decodeStream(in), path == null ? 0 : getOrientation(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (image == null) {
            return;
        }
        int width = imageView.getWidth();
        if (width > 0 && image.getWidth() > width) {
            int height = Math.max(1, image.getHeight() * width / image.getWidth());
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }
        imageView.setImageDrawable(new BitmapDrawable(resources, image));
    }
}
