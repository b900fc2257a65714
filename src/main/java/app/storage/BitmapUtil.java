package app.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.android.ResourceIds;
import app.core.AppHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    final static int MAX_IMAGE_SIZE = 1080;

    // Resolves the resource strings when the class is loaded.
    static {
        // This runs when the class is first used. AppHost's bridge must already be set, or class
        // initialisation fails.
        AppHost.getBridge().getContext().getString(ResourceIds.timeKey);
        AppHost.getBridge().getContext().getString(ResourceIds.versionKey);
        AppHost.getBridge().getContext().getString(ResourceIds.labelKey);
    }


    /**
     * Downsample an image and write it as JPEG into a file.
     */
    public static boolean compressImageToFile(File inputFile, String outputFile) {
        boolean result = true;

        // An IOException or an image that does not decode makes the result false; other exceptions
        // propagate to the caller.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(inputFile);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();


            int scale = 1;
            // The scale doubles while both halved sides stay at least 1080. For example, a
            // 4000x3000 image decodes at scale 2, giving 2000x1500.
            while (options.outWidth / scale / 2 >= MAX_IMAGE_SIZE && options.outHeight / scale / 2 >= MAX_IMAGE_SIZE) {
                scale *= 2;
            }


            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            stream = new FileInputStream(inputFile);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            // A file that does not decode as an image is left untouched.
            if (bitmap == null) {
                return false;
            }
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            try {
                // Quality 100 keeps full JPEG quality, so the file size is reduced only by sampling.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
