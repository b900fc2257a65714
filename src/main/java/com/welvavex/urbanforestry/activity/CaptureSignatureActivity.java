/*
 * Shows a drawing pad over the current signature image and, on Save, works out which file now
 * holds the signature. A new stroke writes a fresh PNG. An untouched pad keeps the old path, and a
 * cleared pad yields "". Any old file that is replaced or cleared is added to the delete list,
 * which comes in with the intent and is returned with the result, so repeated edits build up one
 * list.
 */
package com.welvavex.urbanforestry.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core2.FileUtils;

import com.welvavex.urbanforestry.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user sign with a finger. Takes the current signature file as "image_path" (may be
 * empty) and the field as "layout_item_id" (and an optional "view_id"); Save returns RESULT_OK
 * with "image_path" (a new PNG attachment, the unchanged file, or "" when cleared), the field,
 * and "image_path_delete_list", the files the caller may delete once the record is saved.
 */
public class CaptureSignatureActivity extends AppCompatActivity {

    /**
     * "" stands for no signature file at all, both on input and in the result.
     */
    public String imagePath = "";
    public String layoutItemId = null;
    public int viewId = -1;
    public ArrayList<String> deleteList = new ArrayList<String>();
    public SignaturePad signaturePad = null;

    /** A white pad that draws the finger's strokes in black over the current signature, if any. */
    public static class SignaturePad extends View {
        public final Path path = new Path();
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Bitmap background = null;
        /**
         * Set by any move or lift, so a single tap without movement also counts as signed.
         */
        public boolean signed = false;

        public SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Other actions, such as a second finger or a cancelled gesture, fall to default and
            // return false without drawing anything.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    signed = true;
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (background != null) {
                // Stretches the old signature to fill the view, so its aspect ratio is not kept.
                canvas.drawBitmap(background, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), null);
            }
            canvas.drawPath(path, paint);
        }

        public void clear() {
            path.reset();
            // Dropping the background too means that saving after a clear with no new strokes
            // returns "".
            background = null;
            signed = false;
            invalidate();
        }

        /** The pad as drawn, at least 1x1 pixels. */
        public Bitmap toBitmap() {
            // Math.max keeps both sides at least 1, since Bitmap.createBitmap rejects a zero size,
            // as before layout.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Filling with white first keeps the saved PNG from being transparent wherever nothing
            // was drawn.
            canvas.drawColor(Color.WHITE);
            if (background != null) {
                canvas.drawBitmap(background, null, new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            }
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing path becomes "", so later equals checks never meet null.
            imagePath = extras.getString("image_path") != null ? extras.getString("image_path") : "";
            layoutItemId = extras.getString("layout_item_id");
            viewId = extras.getInt("view_id", -1);
            // The caller's earlier list is carried forward, so files queued by previous edits are
            // not lost.
            ArrayList<String> previous = extras.getStringArrayList("image_path_delete_list");
            if (previous != null) {
                deleteList.addAll(previous);
            }
        }
        setContentView(R.layout.capture_signature);
        signaturePad = new SignaturePad(this);
        if (!imagePath.equals("")) {
            // decodeFile returns null for an unreadable file, and then the pad starts blank as if
            // it had been cleared.
            signaturePad.background = BitmapFactory.decodeFile(imagePath);
        }
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(signaturePad,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void onSignatureClick(View view) {
        switch (view.getId()) {
            case R.id.btn_clear:
                signaturePad.clear();
                break;
            case R.id.btn_save:
                saveSignature();
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    public final void saveSignature() {
        String resultPath = imagePath;
        // Only new strokes produce a file; it is named by the current milliseconds, for example
        // "<millis>.png", in the attachment folder.
        if (signaturePad.signed) {
            resultPath = FileUtils.getAttachmentPath(getApplicationContext(), System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(resultPath)) {
                signaturePad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // On a write failure the activity stays open and sets no result.
                e.printStackTrace();
                Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (signaturePad.background == null) {
            // cleared and not signed again: no signature
            resultPath = "";
        }
        // A replaced or cleared signature file may go once the record is saved.
        if (!imagePath.equals("") && !imagePath.equals(resultPath) && !deleteList.contains(imagePath)) {
            deleteList.add(imagePath);
        }
        Intent result = new Intent();
        result.putExtra("image_path", resultPath);
        result.putExtra("layout_item_id", layoutItemId);
        result.putExtra("view_id", viewId);
        // The list is returned even when unchanged, so the caller always gets the full set built
        // up so far.
        result.putStringArrayListExtra("image_path_delete_list", deleteList);
        setResult(RESULT_OK, result);
        finish();
    }
}
