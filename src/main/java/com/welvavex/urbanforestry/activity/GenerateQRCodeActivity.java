package com.welvavex.urbanforestry.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.welvavex.urbanforestry.R;

import app.core2.FileUtils;
import app.dialog.AlertDialogFragment;
import lib.shared.codes.render.formula.QrBitmapEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows a QR code for the passed-in text, either newly generated or loaded from a given path. It
 * returns "image_path" and "image_uri_delete_list" to the caller. Every path this screen has seen
 * is added to that list so the caller can remove the files later.
 */
public class GenerateQRCodeActivity extends AppCompatActivity implements AlertDialogFragment.ResultListener
{
    public ArrayList<String> mediaNames = new ArrayList<String>();
    public Uri imageUri = null;
    public ImageView previewView = null;
    public String imagePath = "";
    public String savedPath = "";
    public String originalPath = "";
    public String qrText = "";
    public ArrayList<String> deleteUriList = null;
    public boolean editable = true;
    public File tempFile = null;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle inputData = this.getIntent().getExtras();
        // No Bundle extras
        if (inputData == null)
        {
            finish();
            return;
        }
        loadMediaNames();
        this.deleteUriList = inputData.getStringArrayList("image_uri_delete_list");
        if (deleteUriList == null) this.deleteUriList = new ArrayList<String>();
        imagePath = inputData.getString("image_path");
        qrText = inputData.getString("text_value");
        editable = inputData.getBoolean("is_editable");

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.preview_qrcode);
        previewView = (ImageView) this.findViewById(R.id.img_preview_photo);
        final TextView title = (TextView) this.findViewById(R.id.lbl_preview_title);
        ((ImageButton) this.findViewById(R.id.btn_preview_retake)).setBackgroundResource(R.drawable.button_createqrcode);
        ((ImageButton) this.findViewById(R.id.btn_preview_retake)).setVisibility(View.GONE);
        ((ImageButton) this.findViewById(R.id.btn_preview_delete)).setVisibility(View.GONE);
        title.setText(R.string.qr_code);
        if (imagePath != null && !deleteUriList.contains(imagePath))
            // adding passed in uri to deleteUriList
        {
            deleteUriList.add(imagePath);
        }
        // regenerate the QR code when editable
        if (editable)
        {
            imageUri = null;
            generateQrCode();
        }
        else if (imagePath != null && imagePath.length() != 0)
        {
            savedPath = imagePath;
            originalPath = savedPath;
            imageUri = Uri.parse(imagePath);
            loadPreview();
        }
        if (imageUri != null && !deleteUriList.contains(imageUri.toString()))
            // adding newly created image to deleteUriList
        {
            deleteUriList.add(imageUri.toString());
        }
        // Posted so the preview is decoded after layout, because loadScaledPreview sizes the
        // bitmap from the view's measured width and height, which are not known yet in onCreate.
        previewView.post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    loadPreview();
                }
            });
    }

    /**
     * Obtains the names of all media in the gallery so we can make sure when we go to save media in the future we
     * can ensure we aren't duplicating files.
     */
    public final void loadMediaNames() {
        this.mediaNames.clear();
        String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
        // The cursor is handed to the activity through managedQuery, which is why it is not closed
        // here.
        Cursor cursor = (MediaStore.Images.Media.EXTERNAL_CONTENT_URI == null) ? null : this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        //Load the media names from the cursor
        if (cursor != null && cursor.moveToFirst()) {
            do {
                this.mediaNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
    }

    /**
     * Looks for a gallery entry whose name was not among the names loaded at start. If that
     * gallery file is larger than the temp file, its contents replace the temp file; the entry
     * is then removed from the media store.
     */
    public void replaceDuplicateMedia() {
        String[] projection = {MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Skips the query when there is no temp file or it is empty, since nothing could be
        // compared or replaced.
        Cursor cursor = (MediaStore.Images.Media.EXTERNAL_CONTENT_URI == null || this.tempFile == null || this.tempFile.length() <= 0) ? null : this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        //Find a name in the cursor that was not known before
        if (cursor != null && cursor.moveToFirst()) {
            do {
                boolean known = false;
                Iterator<String> iterator = this.mediaNames.iterator();
                while (iterator.hasNext()) {
                    // Names are compared case-insensitively, so "A.PNG" and "a.png" count as the
                    // same entry.
                    if (iterator.next().equalsIgnoreCase(cursor.getString(1))) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    //New gallery entry - test if our temp file is smaller
                    File f = new File(cursor.getString(2));
                    // The temp file is deleted last in this condition, so it survives unless the
                    // gallery file exists and is strictly larger.
                    if (f.exists() && this.tempFile.length() < cursor.getLong(0) && this.tempFile.delete()) {
                        //Delete our temp version of the file and move the larger gallery version over
                        try {
                            if (!this.tempFile.createNewFile()) {
                                Log.e("GenerateQRCodeActivity", "File already exists at " + this.tempFile.getAbsolutePath());
                            }
                            FileChannel src = null;
                            FileChannel dst = null;
                            try {
                                src = new FileInputStream(f).getChannel();
                                dst = new FileOutputStream(this.tempFile).getChannel();
                                dst.transferFrom(src, 0, src.size());
                            } finally {
                                if (src != null) {
                                    src.close();
                                }
                                if (dst != null) {
                                    dst.close();
                                }
                            }
                        } catch (IOException e) {
                            // copy failures are ignored; the entry is still removed below
                        }
                    }
                    //now delete the duplicate from the media store
                    this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + cursor.getString(3), null);
                    // Only the first entry whose name was not known at start is handled.
                    break;
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A repeat count of 0 means a held back key returns the result only once. Returning true
        // stops the default back handling, which would finish without a result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            returnResult();
            return true;
        }
        return false;
    }

    public void onPreviewClick(View view)
    {
        switch (view.getId())
        {
        case R.id.btn_preview_back:
            if (imageUri != null)
            {
                imagePath = imageUri.toString();
                savedPath = imagePath;
            }
            returnResult();
            break;
        case R.id.btn_preview_delete:
            // If the saved file is the one on screen, it is deleted and the empty path is
            // returned. Otherwise the current file is deleted and the screen falls back to the
            // saved path.
            if (savedPath != null && !savedPath.equals("")
                    && imageUri.toString() != null && !imageUri.toString().equals("")
                    && savedPath.equals(imageUri.toString())){
                // if saved path not empty and from current taken
                FileUtils.deleteFile(this, savedPath);
                imageUri = null;
            }
            else{
                FileUtils.deleteFile(this, imageUri.toString());
                imageUri = Uri.parse(savedPath);
            }
            returnResult();
            break;
        case R.id.btn_preview_retake:
            imageUri = null;
            generateQrCode();
            break;
        default:
            break;
        }
    }

    /**
     * Returns the result to the calling Activity and finishes.
     */
    public final void returnResult()
    {
        final Intent intent = new Intent();
        // With no current image, the caller receives an empty path rather than a missing extra.
        if (imageUri != null)
        {
            intent.putExtra("image_path", imagePath);
        }
        else
        {
            intent.putExtra("image_path", "");
        }
        if (deleteUriList != null && imageUri != null && !deleteUriList.contains(imageUri.toString()))
        {// added current uri to deletelist for activity later
            deleteUriList.add(imageUri.toString());
        }
        intent.putStringArrayListExtra("image_uri_delete_list", deleteUriList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * @See android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        // The key must match the one written in onSaveInstanceState.
        imageUri = (Uri) savedInstanceState.get("com.welvavex.android.mic.media.URI");
    }

    /**
     * @See android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        savedInstanceState.putParcelable("com.welvavex.android.mic.media.URI", imageUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * @See android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Load the scaled image into the image view.
     */
    public final void loadScaledPreview()
    {
        if (imageUri == null)
        {
            return;
        }
        final int targetW = previewView.getWidth();
        final int targetH = previewView.getHeight();
        int scaleFactor = 1;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode reads only the dimensions and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        final String path = imageUri.getPath();
        BitmapFactory.decodeFile(path, bmOptions);
        final int photoW = bmOptions.outWidth;
        final int photoH = bmOptions.outHeight;
        // Determine how much to scale down the image
        if ((photoH > targetH) || (photoW > targetW))
        {
            // Example: a 1080x1080 image in a 540x360 view gives factors 3 (height) and 2 (width).
            // The minimum, 2, decodes at 540x540, which covers the whole view. BitmapFactory
            // rounds inSampleSize down to a power of two.
            final int scaleFactorH = Math.round((float) photoH / (float) targetH);
            final int scaleFactorW = Math.round((float) photoW / (float) targetW);
            // Pick the smallest scaling factor so we can get the full image
            scaleFactor = Math.min(scaleFactorH, scaleFactorW);
        }
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
        previewView.setImageBitmap(bitmap);
    }

    /**
     * Loads the preview bitmap, ignoring out-of-memory errors.
     */
    public final void loadPreview()
    {
        try
        {
            // An out-of-memory error leaves the preview unchanged instead of closing the screen.
            loadScaledPreview();
        }
        catch (OutOfMemoryError e)
        {
        }
    }

    /**
     * Generates a QR code image for the text, saves it as a PNG attachment and shows it in the preview.
     */
    public final void generateQrCode()
    {
        // The file name is the current time in milliseconds. If the file already exists,
        // createNewFile returns false and the screen finishes with the storage error.
        final String file = FileUtils.getAttachmentPath(getApplicationContext(), (System.currentTimeMillis() + ".png"));
        File photoFile = new File(file);
        try
        {
            if (photoFile.createNewFile())
            {
                Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                Point displaySize = new Point();
                display.getSize(displaySize);
                int width = displaySize.x;
                int height = displaySize.y;

                // The QR code side is three quarters of the shorter display side, e.g. 1080x1920
                // gives 810 pixels.
                int smallerDimension = width < height ? width : height;
                smallerDimension = smallerDimension * 3/4;

                QrBitmapEncoder qrCodeEncoder = new QrBitmapEncoder(qrText,  null,  "TEXT_TYPE",
                        BarcodeFormat.QR_CODE.toString(), smallerDimension);
                Bitmap bitmap;
                try
                {
                    bitmap = qrCodeEncoder.encodeAsBitmap();
                    FileOutputStream fOut = new FileOutputStream(file);
                    try
                    {
                        // PNG is lossless, so the quality value of 100 is ignored.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    }
                    finally
                    {
                        fOut.close();
                    }
                    // Only a file within the limit becomes the current image. Otherwise
                    // checkFileSizeLimit has already shown the dialog and reset the paths.
                    if (checkFileSizeLimit(file))
                    {
                        // save file only if the size is below limit - otherwise show dialog
                        replaceDuplicateMedia();
                        imagePath = file;
                        savedPath = imagePath;
                        imageUri = Uri.parse(file);
                        loadPreview();
                    }
                }
                catch (Exception e)
                {
                    // Any failure while encoding or writing removes the file created above.
                    e.printStackTrace();
                    FileUtils.deleteFile(this, file);
                    Toast.makeText(this, getString(R.string.error_msg_sdcard), Toast.LENGTH_SHORT).show();
                    this.setResult(RESULT_CANCELED);
                    this.finish();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.error_msg_sdcard), Toast.LENGTH_SHORT).show();
                this.setResult(RESULT_CANCELED);
                this.finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.setResult(RESULT_CANCELED);
            this.finish();
            return;
        }
    }

    /**
     * Checks if the file size exceeds the limit. If it does, shows a dialog and
     * restores the original image.
     *
     * @param file - The path of the generated image
     * @return true if the file could be read and is within the limit
     */
    public final boolean checkFileSizeLimit(final String file)
    {
        FileInputStream fis = null;
        boolean result = true;
        try
        {
            fis = new FileInputStream(new File(file));
            // available() is taken as the file size here.
            final int size = fis.available();
            // The limit is 10 MiB (10 * 1024 * 1024 = 10485760 bytes).
            if (size > 10485760)
            {
                // file size exceeds the file limit -> show size exceeded dialog
                final Bundle resInput = new Bundle();
                resInput.putInt("title", R.string.size_exceeded);
                resInput.putString("messageText", this.getString(R.string.attachment_size_exceeded));
                resInput.putInt("pos", R.string.ok);
                final AlertDialogFragment ad = new AlertDialogFragment();
                ad.setArguments(resInput);
                ad.show(getSupportFragmentManager(), String.valueOf(-1));
                // Falls back to the path the screen was opened with, so the oversized image is not
                // returned.
                this.imageUri = Uri.parse(this.imagePath = this.originalPath);
                result = false;
            }
        }
        catch (final FileNotFoundException e)
        {
            e.printStackTrace();
            result = false;
        }
        catch (final IOException e)
        {
            Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            result = false;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                    fis = null;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * The size-exceeded dialog only informs the user, so its result needs no action.
     */
    @Override
    public void onResult(final int requestCode, final int resultCode)
    {
    }
}
