/*
 * Maps attribute definitions to numeric form types and shows the matching image in an ImageView.
 * getFormType turns the definition's type text, and for actions its description marker, into a
 * code. loadImage decodes the image from a file path, rotates it and hands it to a BitmapHelper
 * after the next layout pass. When nothing loads it falls back to a default drawable for the type,
 * or hides the view. It always finishes with applyImageSize, which sets the view's dimensions.
 */
package app.formula;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import app.dataset.BitmapHelper;
import app.entity.AttributeDefinition;

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// Form types: 3 sketch, 4 signature, 5 attachment, 6 lookup list, 7 QR code,
// 8 action, 9 print action, 10 send-to-device action.
public class ImageLoader {

  public Context context = null;

  public ImageLoader(Context context) {
    this.context = context;
  }

  /**
   * Comparisons ignore case, and an unrecognised type gives -1, which makes loadImage return false
   * at once. Actions start as 8 and become 9 or 10 only for the exact description markers.
   */
  public int getFormType(AttributeDefinition def) {
    int type = -1;
    if (def.getType().equalsIgnoreCase("Sketch")) {
      type = 3;
    } else if (def.getType().equalsIgnoreCase("Signature")) {
      type = 4;
    } else if (def.getType().equalsIgnoreCase("File")) {
      type = 5;
    } else  if (def.getType().equalsIgnoreCase("QRCode")) {
      type = 7; 
    } else if (def.getType().equalsIgnoreCase("LookupList")) {
      type = 6;
    } else if (def.getType().equalsIgnoreCase("Action")) {
      type = 8;
      if (def.getDescription() != null) {
        if (def.getDescription().equalsIgnoreCase("#PRINT#")) {
          type = 9;
        } else if (def.getDescription().equalsIgnoreCase("#SEND_TO_DEVICE#")) {
          type = 10;
        }          
      }
    }
    return type;
  }

  /**
   * On success, sketch, signature and lookup types get a 95dp height and QR codes an 80dp square,
   * while other types keep their layout size. On failure the view fills its parent's width at 40dp
   * high.
   */
  public final void applyImageSize(ImageView item, int formType, boolean loadSuccess) {
    ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
    if (loadSuccess) {
      if (formType == 3 || formType == 4
          || formType == 6) {
        layoutParams.height = Utils.dpToPx(95, context);
      } else if (formType == 7) {
        layoutParams.width = Utils.dpToPx(80, context);;
        layoutParams.height = Utils.dpToPx(80, context);;
      }
    } else {
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = Utils.dpToPx(40, context);
    }
    item.setLayoutParams(layoutParams);
  }

  public boolean loadImage(int formType, String imageURI, ImageView item) {
    if (formType == -1 || item == null)
      return false;
    boolean loadSuccess = true;
    // A null or empty URI skips decoding and goes straight to the default drawable branch.
    if (imageURI == null || imageURI.equals("")) {
      loadSuccess = false;
    } else if (formType != 5) {
      ContentResolver cr = context.getContentResolver();
      BitmapHelper loader = new BitmapHelper(context.getResources(), item, cr);
      InputStream is = null;
      try {
        String picturePath = imageURI;
        // For example, "id,/data/img.png" yields "/data/img.png", and a path without commas is
        // used whole.
        if (imageURI.contains(",")) {
          // The file path is the last comma-separated part.
          String[] brokenString = imageURI.split(",");
          picturePath = brokenString[brokenString.length - 1];
        }

        Uri uri = Uri.fromFile(new File(picturePath));
        is = context.getContentResolver().openInputStream(uri);
        try {
          // The orientation is read from the file path so the decoded bitmap can be rotated by it
          // before display.
          int orientation = BitmapHelper.getOrientation(uri.getPath());

          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inJustDecodeBounds = false;
          Bitmap bitmap = BitmapHelper
              .rotate(BitmapFactory.decodeStream(is, null, opts), orientation);

          loader.bindView(item);
          ViewTreeObserver vto = item.getViewTreeObserver();
          // The bitmap is set on the first layout pass only. The listener removes itself so that
          // later layouts do not reload the image.
          vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              loader.setBitmap(uri, bitmap);
              loader.refresh();
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
          loadSuccess = false;
        } catch(OutOfMemoryError e) {
          e.printStackTrace();
          loadSuccess = false;          
        }
      } catch (Exception | OutOfMemoryError e) {
        e.printStackTrace();
        loadSuccess = false;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
            // A failed close also counts as a failed load.
            loadSuccess = false;
          }
        }
      }
    }

    if (loadSuccess == false) {
      if (formType == 3) {
        item.setImageDrawable(context.getResources().getDrawable(R.drawable.img_default_photo));  
      } else if (formType == 4) {
        item.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.img_default_sig));
      } else if (formType == 5) {
        item.setImageDrawable(context.getResources()
          .getDrawable(R.drawable.img_default_attach_empty));
        item.setVisibility(View.VISIBLE);
      } else if (formType == 7) {
        item.setImageDrawable(context.getResources()
          .getDrawable(R.drawable.make_qr_code));
      } else if (formType == 6) {
        // Lookup lists without an image collapse entirely instead of showing a placeholder.
        item.setVisibility(View.GONE);
        item.setImageDrawable(null);
      } else if (formType == 9) {
        item.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_print));
      } else if (formType == 10) {
        item.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_reassign_offline));
      }
    } else {
      // After a successful load, attachments are hidden and lookup lists shown, the reverse of the
      // failure case.
      if (formType == 5) {
        item.setVisibility(View.GONE);
      } else if (formType == 6) {
        item.setVisibility(View.VISIBLE);
      }
    }

    applyImageSize(item, formType, loadSuccess);

    return loadSuccess;
  }

}
