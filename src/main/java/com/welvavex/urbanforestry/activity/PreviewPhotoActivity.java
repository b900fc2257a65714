/*
 * Lets the user collect photos from the camera or the gallery, page through them full size, pick
 * them from a numbered thumbnail strip, and return their file paths joined by commas to the
 * caller. The incoming paths and delete list arrive as intent extras. New images come in through
 * onActivityResult and are added through ThumbnailAdapter.addItem, which also refreshes
 * PhotoPagerAdapter. Both adapters read the same imagePaths list and the shared currentIndex. The
 * shared currentPath field is the file that scaleBitmapInto decodes, and it is also where the
 * camera writes. finishWithResult either keeps the edited list or deletes files added in this
 * session and returns the original list.
 */
package com.welvavex.urbanforestry.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialog.AlertDialogFragment;
import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.storage.BitmapUtil;
import app.formula.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreviewPhotoActivity extends AppCompatActivity
		implements AlertDialogFragment.ResultListener, ActivityCompat.OnRequestPermissionsResultCallback {
	public RecyclerView.LayoutManager layoutManager;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell a camera
	 * capture from a gallery pick.
	 */
	private final int REQUEST_CAMERA = 1;
	private final int REQUEST_GALLERY = 0;
	/**
	 * Passed as the dialog's tag in onBackPressed and matched again in onResult.
	 */
	private final int ALERT_DIALOG_REQUEST_CODE_DISCARD_EXIT = 1;
	private final int REQUEST_PERMISSIONS = 200;
	/**
	 * 1048576 is 1024 × 1024 bytes, so TEN_MB is 10485760 bytes, the limit checked in
	 * isFileSizeAcceptable.
	 */
	private final int ONE_MB = 1048576;
	private final int TEN_MB = (ONE_MB*10);
	/**
	 * Set by launchCamera before capture, by the pager for each page it builds, and by a delete to
	 * follow the new selection; it is saved and restored across recreation under the key "PATH".
	 */
	public String currentPath = null;

	public boolean previewMode = false;
	public ImageView previewImage = null;
	public ViewPager viewPager = null;
	public PhotoPagerAdapter pagerAdapter = null;

	/**
	 * imagePaths is the working list and is the same List object the ThumbnailAdapter mutates.
	 * originalPaths holds the paths passed in, and files in it are never deleted here.
	 */
	public List<String> imagePaths = new ArrayList<>();
	public List<String> originalPaths = new ArrayList<>();

	public RecyclerView thumbnailRecycler = null;
	public ThumbnailAdapter thumbnailAdapter = null;
	/**
	 * Forced to 1 in onCreate when multi-attachment is off.
	 */
	public int maxImages = 25;
	/**
	 * -1 means no image is selected; otherwise it indexes imagePaths and matches the pager page
	 * and the highlighted thumbnail.
	 */
	public int currentIndex = -1;
	public ImageButton retakeButton = null;
	public FloatingActionButton saveButton = null;
	public boolean multiAttachment = false;

	/**
	 * The most recently added capture or pick; when it is replaced and is not in imagePaths, it is
	 * moved onto deleteList.
	 */
	public String lastPath = "";
	public String initialPath = "";
	/**
	 * Taken from the intent or created empty in onCreate, and always returned by finishWithResult.
	 */
	public ArrayList<String> deleteList = null;

	/**
	 * Display names of the gallery images, captured just before a photo source is launched, so
	 * that deleteFromMediaStore can spot entries added afterwards.
	 */
	public ArrayList<String> galleryNames = new ArrayList<String>();

	public File cacheFile = null;
	
	public static final String IS_MULTI_ATTACHMENT = "is_multi_attachment";
	public static final String IS_PREVIEW_MODE = "is_preview_mode";

	@Override
	public void onResult(int requestCode, int resultCode) {
		// Discard confirmed in the exit dialog: leave without saving
		if(requestCode == ALERT_DIALOG_REQUEST_CODE_DISCARD_EXIT && resultCode == 2) {
			finishWithResult(false);
		}
	}
	
	/**
	 * Scans the external image store for the first entry whose display name (compared ignoring
	 * case) is not in the galleryNames snapshot. If that entry's file exists and is larger than
	 * cacheFile, its bytes are copied into cacheFile; then the store row is deleted and the scan
	 * stops.
	 */
	public void deleteFromMediaStore() {
		String[] projection = new String[] { MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		Uri images = null;
		Cursor cursor = null;
		
		images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		
		// With no cacheFile, or a zero-length one, the cursor stays null and the method does
		// nothing.
		if (cacheFile != null && images != null && cacheFile.length() > 0) {
			cursor = managedQuery(images, projection, null, null, null);
		}
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				boolean isFound = false;
				
				for (String imgName : galleryNames) {
					// Column indices follow the projection: 0 is SIZE, 1 is DISPLAY_NAME, 2 is
					// DATA and 3 is _ID.
					if (imgName.equalsIgnoreCase(cursor.getString(1))) {
						isFound = true;
						break;
					}
				}
				
				if (isFound == false) {
					File tempFile = new File(cursor.getString(2));

					if (tempFile.exists()) {
						// Copies only when the store's entry is bigger; for example, a 200 KB
						// cacheFile is replaced by a 350 KB entry but kept against a 150 KB one.
						if (cacheFile.length() < cursor.getLong(0)) {
							// The file is deleted and recreated so the copy starts from an empty
							// file; transferFrom writes from position 0 up to the source's full
							// size.
							if (cacheFile.delete()) {
								try {
									if (!cacheFile.createNewFile()) {
										Log.e("PreviewPhotoActivity", "File already exists at " +
												cacheFile.getAbsolutePath());
									}
	
									FileChannel source = null;
									FileChannel destination = null;
									
									try {
										source = new FileInputStream(tempFile).getChannel();
										destination = new FileOutputStream(cacheFile).getChannel();
										destination.transferFrom(source, 0, source.size());
									}
									finally {
										if (source != null) {
											source.close();
										}
									
										if (destination != null) {
											destination.close();
										}
									}
								}
								catch (IOException e) {
									// copy errors are ignored
								}
							}
						}
					}
					
					// The row is deleted whether or not the copy ran; break limits the method to
					// the first unknown entry.
					getContentResolver().delete(images, MediaStore.Images.Media._ID + "=" + cursor.getString(3), null);
					break;
				}
			} while (cursor.moveToNext());
		}
		
	}
	
	/**
	 * Clears the list first so the snapshot reflects only what is in the store now;
	 * showPhotoSourceDialog calls this before opening either source.
	 */
	public final void refreshGalleryNames() {
		galleryNames.clear();
		
		String[] projection = new String[] { MediaStore.Images.Media.DISPLAY_NAME };
		Uri images = null;
		Cursor cursor = null;
		
		images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		
		if (images != null) {
			cursor = managedQuery(images, projection, null, null, null);
		}
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				galleryNames.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		
	}
	
	/**
	 * Reads the DATA column of the first row for the given content Uri; the gallery branch uses it
	 * only on API levels up to M.
	 */
	public final String getRealPathFromUri(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Without camera permission this only asks for it and returns; onRequestPermissionsResult
	 * calls back in here once it is granted.
	 */
	public final void launchCamera() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS);
			return;
		}

		if (!Utils.hasCameraApp(this)) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(R.string.camera_not_found)
			.setPositiveButton(getString(R.string.dismiss), null)
			.show();
			return;
		}

			// Start the camera app and listen for a return of the taken image
			// OK we pass a path to a picture we made up
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The file name is the current time in milliseconds plus ".jpg", under the attachment
			// directory.
			File imgFile = new File(FileUtils.getAttachmentPath(getApplicationContext(), (System.currentTimeMillis() + ".jpg")));

			// Stored before the camera starts because the camera result does not carry the path;
			// onActivityResult reads it from this field.
			currentPath = imgFile.getAbsolutePath();
			
			// FileProvider gives the camera app a content Uri for writing; this authority string
			// must match the app's declared provider.
			Uri contentUri = FileProvider.getUriForFile(this, "com.welvavex.urbanforestry.provider", imgFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
			
			startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * The picked image comes back in the REQUEST_GALLERY branch of onActivityResult.
	 */
	public final void launchGallery() {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
	}
	
	/**
	 * Both outcomes report RESULT_OK along with deleteList. Saving returns imagePaths. Discarding
	 * deletes every file not in originalPaths and returns the original list; for example,
	 * originals "a,b" plus a new c returns "a,b" and deletes c.
	 */
	public final void finishWithResult(boolean didSave) {
		Intent returnIntent = new Intent();
		
		if (didSave) {
			returnIntent.putExtra("image_path", android.text.TextUtils.join(",", imagePaths));
		}
		else {
			for (String path : imagePaths) {
				if (!originalPaths.contains(path)) {
					FileUtils.deleteFile(this, path);
				}
			}
			
			returnIntent.putExtra("image_path", android.text.TextUtils.join(",", originalPaths));
		}
		
		returnIntent.putStringArrayListExtra("image_uri_delete_list", deleteList);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Decodes in two passes: first bounds only, then a downsampled bitmap. The target size comes
	 * from previewImage, not from the image argument. The scale is the smaller of the two rounded
	 * ratios; for example, a 4000×3000 photo in a 1080×1920 view gives round(3.70)=4 and
	 * round(1.56)=2, so 2 is used.
	 */
	public final void scaleBitmapInto(ImageView image) {
		final int targetW = previewImage.getWidth();
		final int targetH = previewImage.getHeight();
		
		final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(currentPath, bmpFactoryOptions);
		final int decodedPhotoWidth = bmpFactoryOptions.outWidth;
		final int decodedPhotoHeight = bmpFactoryOptions.outHeight;

		//Determine how much to scale down the image
		int scaleFactor = 1;
		// Images that already fit keep a factor of 1, so they are decoded at full size.
		if (decodedPhotoHeight > targetH || decodedPhotoWidth > targetW) {
			final int heightRatio = Math.round((float) decodedPhotoHeight / (float) targetH);
			final int widthRatio = Math.round((float) decodedPhotoWidth / (float) targetW);
			scaleFactor = (heightRatio < widthRatio) ? heightRatio : widthRatio;
		}

		bmpFactoryOptions.inSampleSize = scaleFactor;
		bmpFactoryOptions.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(currentPath, bmpFactoryOptions);
		image.setImageBitmap(bitmap);
	}

	/**
	 * A decode that runs out of memory leaves the view without an image instead of crashing.
	 */
	public final void loadImageSafely(ImageView image) {
		try {
			// Load the image
			scaleBitmapInto(image);
		}
		catch (OutOfMemoryError oom) {
			// the image is left empty when memory runs out
		}
	}

	/**
	 * With no extras the activity finishes at once. An empty "image_path" leaves originalPaths
	 * empty; otherwise it is split on commas.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Bundle extras = getIntent().getExtras();
		
		if (extras == null) {
			finish();
			return;
		}

		String imageUris = extras.getString("image_path");

		if (!imageUris.equals("")) {
			originalPaths = Arrays.asList(imageUris.split(","));
		}

		// imagePaths is a separate copy, so adding and removing images leaves originalPaths
		// unchanged for a later discard; the list from Arrays.asList could not be resized anyway.
		imagePaths.addAll(originalPaths);
		
		extras.getString("db_uri");
		
		deleteList = extras.getStringArrayList("image_uri_delete_list");
		
		previewMode = extras.getBoolean(IS_PREVIEW_MODE);
		multiAttachment = extras.getBoolean(IS_MULTI_ATTACHMENT);
		
		if (multiAttachment == false) {
			maxImages = 1;
		}
		
		// Android requires requestWindowFeature before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_photo);
		previewImage = (ImageView)findViewById(R.id.img_preview_photo);
		viewPager = (ViewPager)findViewById(R.id.pager_image);
		pagerAdapter = new PhotoPagerAdapter(this);
		// Keeps up to 10 pages on each side of the current one built, so nearby pages are not
		// decoded again while swiping.
		viewPager.setOffscreenPageLimit(10);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps currentIndex in step with swipes and redraws the thumbnails so the border
				// follows.
				currentIndex = position;
				thumbnailAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		if (deleteList == null) {
			deleteList = new ArrayList<String>();
		}

		// Runs after the first layout, so previewImage has a real size when pages decode. With no
		// images and not in preview mode, it opens a photo source straight away.
		previewImage.post(new Runnable() {
				@Override
				public void run() {
					viewPager.setAdapter(pagerAdapter);
					if (!previewMode && imagePaths.size() == 0) {
						showPhotoSourceDialog();
					}
				}
		});
		
		retakeButton = (ImageButton)findViewById(R.id.btn_add);
		saveButton = (FloatingActionButton)findViewById(R.id.btn_save);
	
		// thumbnail strip
		thumbnailRecycler = (RecyclerView)findViewById(R.id.recyclerview);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

		thumbnailRecycler.setLayoutManager(layoutManager);

		// Adapter
		thumbnailAdapter = new ThumbnailAdapter(this.imagePaths);
		thumbnailRecycler.setAdapter(thumbnailAdapter);

		// Swaps the field from the add button to the retake button; later visibility changes act
		// on the retake button.
		if(imagePaths.size() > 0) {
			currentIndex = 0;
			thumbnailRecycler.setVisibility(View.VISIBLE);
			retakeButton.setVisibility(View.INVISIBLE);
			retakeButton = (ImageButton)findViewById(R.id.btn_preview_retake);
			retakeButton.setVisibility(View.VISIBLE);
		}

		// For example, in single mode with one image passed in, no further image can be added.
		if (imagePaths.size() >= maxImages) {
			retakeButton.setVisibility(View.GONE);
		}

		if(previewMode) {
			findViewById(R.id.btn_preview_delete).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_preview_retake).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A saved photo source setting of camera or gallery opens that source directly; any other
	 * value asks the user with a two-button dialog.
	 */
	public final void showPhotoSourceDialog() {
		refreshGalleryNames();
		
		if(SettingsManager.getPhotoSource(this).equals(this.getString(R.string.camera))) {
			launchCamera();
		}
		else if(SettingsManager.getPhotoSource(this).equals(this.getString(R.string.gallery))) {
			launchGallery();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.upload_pictures_title);
			builder.setMessage(R.string.upload_pictures_message);
			builder.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchGallery();
				}

			});
			builder.setNegativeButton(getString(R.string.camera), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchCamera();
				}

			});

			builder.show();
		}
	}
	
	/**
	 * Uses FileInputStream.available() as the file size; anything above 10485760 bytes fails. On
	 * failure currentPath is reset to initialPath, and with isResized set a size-exceeded dialog
	 * is shown. A missing file or a read error also returns false.
	 */
	public final boolean isFileSizeAcceptable(String path, boolean isResized) {
		File tempFile = new File(path);
		FileInputStream xmlStream = null;
		
		try {
			xmlStream = new FileInputStream(tempFile);
			int size = xmlStream.available();
			if (size > TEN_MB) {
				if (isResized) {
					Bundle dialogBundle = new Bundle();
				    dialogBundle.putInt("title", R.string.size_exceeded);
				    dialogBundle.putString("messageText", getString(R.string.attachment_size_exceeded));
				    dialogBundle.putInt("pos", R.string.ok);

				    AlertDialogFragment dialog = new AlertDialogFragment();
				    dialog.setArguments(dialogBundle);
				    dialog.show(getSupportFragmentManager(), String.valueOf(AlertDialog.BUTTON_POSITIVE));
				}
				
				currentPath = initialPath;
				return false;
			}
			else {
				return true;
			}
		}
		catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
		catch (IOException ioe) {
			// This may run on the gallery worker thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PreviewPhotoActivity.this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
				}
			});
			ioe.printStackTrace();
		}
		finally {
			if (xmlStream != null) {
				try {
					xmlStream.close();
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	// Gallery picks are copied into a new attachment file; camera shots are already written to currentPath
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_GALLERY) {
			if (resultCode == RESULT_OK) {
				// The dialog cannot be cancelled; each exit from the worker dismisses it, and so
				// does the UI update at the end.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.loading_image));
				progressDialog.show();
				
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The copy gets a new name made from the current time in milliseconds plus
						// ".png".
						String tempPath = FileUtils.getAttachmentPath(getApplicationContext(), (System.currentTimeMillis() + ".png"));
						// Above M, the picked Uri is opened through the content resolver and
						// copied in 1 KB chunks, without needing a file path.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
							try {
								ParcelFileDescriptor parcelFileDescriptor =
										getContentResolver().openFileDescriptor(data.getData(), "r");
								FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
								OutputStream os = null;

								try (InputStream is = new FileInputStream(fileDescriptor)) {
									os = new FileOutputStream(tempPath);
									try {
										byte[] buffer = new byte[1024];
										int length;
										while ((length = is.read(buffer)) > 0) {
											os.write(buffer, 0, length);
										}
									} finally {
										os.close();
									}

								} catch (Exception ex) {
									ex.printStackTrace();
									parcelFileDescriptor.close();
									new File(tempPath).delete();
									progressDialog.dismiss();
									return;
								} finally {
									if (os != null) {
										os.close();
									}
								}

								parcelFileDescriptor.close();
								File tempFile = new File(tempPath);

								// An oversized copy is compressed in place and checked again, this
								// time with the size dialog; if it is still too large nothing is
								// added.
								if (isFileSizeAcceptable(tempFile.getAbsolutePath(), false) == false) {
									if (!BitmapUtil.compressImageToFile(tempFile, tempPath)) {
										progressDialog.dismiss();
										return;
									}

									if (!isFileSizeAcceptable(tempPath, true)) {
										progressDialog.dismiss();
										return;
									}
								}
							} catch (IOException ioe) {
								ioe.printStackTrace();
								progressDialog.dismiss();
								return;
							}
						}
						else {

							// On older versions the source file is found through its DATA path.
							// Oversized files are compressed into tempPath; others are copied
							// unchanged.
							File tempFile = new File(tempPath);
							if (!tempFile.exists()) {
								try {
									File gallery = new File(getRealPathFromUri(data.getData()));
									if (isFileSizeAcceptable(gallery.getAbsolutePath(), false) == false) {
										if (!BitmapUtil.compressImageToFile(gallery, tempPath)) {
											progressDialog.dismiss();
											return;
										}

										if (!isFileSizeAcceptable(tempPath, true)) {
											progressDialog.dismiss();
											return;
										}
									}
									else {
										tempFile.createNewFile();
										FileUtils.copyFile(gallery, tempFile);
									}
								}
								catch (IOException ioe) {
									ioe.printStackTrace();
									progressDialog.dismiss();
									return;
								}
							}
							// On API 21 and below the result is compressed again with argument 2.
							if (Build.VERSION.SDK_INT <= 21) {
								Utils.compressImageToSize(tempPath, PreviewPhotoActivity.this, 2);
							}
						}

						// The previous pick goes on the delete list only if it is no longer in
						// imagePaths, is not the new file, and is not listed already.
						if(lastPath != null 
								&& !lastPath.equals("")
								&& !imagePaths.contains(lastPath)
								&& !tempPath.equals(lastPath)
								&& !deleteList.contains(lastPath)) {
							deleteList.add(lastPath);
						}

						lastPath = tempPath;
						// Adapters and views must be touched on the UI thread, so the rest runs
						// there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final String finalPath = tempPath;
								thumbnailAdapter.addItem(finalPath);
								thumbnailRecycler.setVisibility(View.VISIBLE);
								if (imagePaths.size() > 0) {
									retakeButton.setVisibility(View.INVISIBLE);
									retakeButton = (ImageButton) findViewById(R.id.btn_preview_retake);
									retakeButton.setVisibility(View.VISIBLE);
								}
								if (imagePaths.size() >= maxImages) {
									retakeButton.setVisibility(View.GONE);
								}
								saveButton.setVisibility(View.VISIBLE);
								HorizontalScrollView hScrollView = (HorizontalScrollView) findViewById(R.id.bottomScrollView);
								// Once the strip has laid out the new thumbnail, it scrolls to the
								// far right; the listener removes itself so this happens once.
								hScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

									@Override
									public void onLayoutChange(View v, int left, int top, int right, int bottom,
															   int oldLeft, int oldTop, int oldRight, int oldBottom) {
										v.removeOnLayoutChangeListener(this);
										hScrollView.fullScroll(View.FOCUS_RIGHT);
									}
								});


								progressDialog.dismiss();

							}
						});
					}
				}).start();
			}
			
		}
		else if (requestCode == REQUEST_CAMERA) {
			// currentPath is the file given to the camera; onRestoreInstanceState brings it back
			// if the activity was recreated while the camera was open.
			if (resultCode == RESULT_OK && currentPath != null) {
				if (data != null && data.getData() != null) {
					data.getData().getPath();
				}
				
				// Compression runs only when the camera quality setting is not 0.
				if (SettingsManager.getCamQuality(this) != 0) {
					Utils.compressImage(currentPath, this);
				}

				// The previous capture is queued for deletion when the new one replaces it and it
				// is neither kept in the list nor already queued.
				if (currentPath != null 
						&& lastPath != null
						&& !currentPath.toString().equals(lastPath) 
						&& !imagePaths.contains(lastPath)
						&& !deleteList.contains(lastPath)) {
					deleteList.add(lastPath);
				}
				
				// An oversized photo is not added; isFileSizeAcceptable has already reset
				// currentPath and shown the dialog.
				if (isFileSizeAcceptable(currentPath, true) == false) {
					return;
				}
				
				deleteFromMediaStore();
				
				lastPath = currentPath;
				thumbnailAdapter.addItem(currentPath);
				thumbnailRecycler.setVisibility(View.VISIBLE);
				if (imagePaths.size() > 0) {
					this.retakeButton.setVisibility(View.INVISIBLE);
					this.retakeButton = (ImageButton)findViewById(R.id.btn_preview_retake);
					this.retakeButton.setVisibility(View.VISIBLE);
				}
				
				if (imagePaths.size() >= maxImages) {
					this.retakeButton.setVisibility(View.GONE);
				}
				saveButton.setVisibility(View.VISIBLE);
				HorizontalScrollView hScrollView = (HorizontalScrollView)findViewById(R.id.bottomScrollView);
				hScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
											   int oldLeft, int oldTop, int oldRight, int oldBottom) {
						v.removeOnLayoutChangeListener(this);
						hScrollView.fullScroll(View.FOCUS_RIGHT);
					}
				});
			}
		}
	}

	/**
	 * A visible save button marks unsaved changes, so the user is asked before leaving; a
	 * confirmed discard arrives in onResult. Otherwise the activity closes and returns the
	 * original paths.
	 */
	@Override
	public void onBackPressed() {
		Bundle dialogBundle = null;
		
		if (this.saveButton.getVisibility() == View.VISIBLE) {
			dialogBundle = new Bundle();
			dialogBundle.putInt("title", R.string.discard_changes);
			dialogBundle.putString("messageText", getString(R.string.msg_discard_changes));
			dialogBundle.putInt("pos", R.string.discard);
			dialogBundle.putInt("neg", R.string.cancel);
			AlertDialogFragment discardDialog = new AlertDialogFragment();
			discardDialog.setArguments(dialogBundle);
			discardDialog.show(getSupportFragmentManager(), String.valueOf(ALERT_DIALOG_REQUEST_CODE_DISCARD_EXIT));
		}
		else {
			currentPath = initialPath;
			finishWithResult(false);
		}
	}
	
  @Override
  public void onDestroy() {
  	super.onDestroy();
  }
  
  @Override
  public void onRestoreInstanceState(Bundle inState) {
  	// Restores the path saved by onSaveInstanceState under the same key.
  	currentPath = inState.getString("PATH");
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("PATH", currentPath);
    super.onSaveInstanceState(outState);
  }
  
  //Function to decide which control is clicked
  public void onPreviewClick(View view) {
  	switch (view.getId()) {
	  	case R.id.btn_preview_back:
	  	  onBackPressed();
	  	  break;
	  	case R.id.btn_preview_delete:
	  		// lastPath and currentPath go on the delete list only when they are the selected image;
	  		// initialPath always does; no duplicates.
	  		// The selected image file is deleted only if it was not passed in.
	  		if (lastPath != null && !lastPath.equals("")
	  				&& currentIndex != -1 && lastPath.equals(imagePaths.get(currentIndex))) {
	  			if (!deleteList.contains(lastPath)) {
	  				deleteList.add(lastPath);
	  			}
	  		}
	  		
	  		if (currentPath != null && !currentPath.toString().equals("")
	  				&& currentIndex != -1 && currentPath.equals(imagePaths.get(currentIndex))) {
	  			if (!deleteList.contains(currentPath.toString())) {
	  				deleteList.add(currentPath.toString());
	  			}
	  		}

	  		if (initialPath != null && !initialPath.equals("")) {
	  			if (!deleteList.contains(initialPath)) {
	  				deleteList.add(initialPath);
	  			}
	  		}
	  		// removeItemAt also removes the entry from imagePaths, since the adapter holds the
	  		// same list.
	  		if (currentIndex != -1) {
				String removedImagePath = imagePaths.get(currentIndex);

				thumbnailAdapter.removeItemAt(currentIndex);

				retakeButton.refreshDrawableState();

				if (imagePaths.size() < maxImages) {
					retakeButton.setVisibility(View.VISIBLE);
				}

				// Only files created in this session are deleted from disk; files passed in are
				// left for the caller to handle through deleteList.
				if (!originalPaths.contains(removedImagePath)) {
					FileUtils.deleteFile(this, removedImagePath);
				}
	  		}

	  		// An index of -1 after removal means the list is empty, so the activity closes and
	  		// returns the now-empty list.
	  		if(currentIndex == -1) {
				finishWithResult(true);
	  		} else {
				saveButton.setVisibility(View.VISIBLE);
				currentPath = imagePaths.get(currentIndex);
			}
	  		break;
	  	case R.id.btn_add:
	  	case R.id.btn_preview_retake:
	  		showPhotoSourceDialog();
	  		
	  		break;
	  	case R.id.btn_save:
			// Commit results
			finishWithResult(true);
	  		break;
  	}
  	
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  	switch (requestCode) {
  		case REQUEST_PERMISSIONS:
  		// An empty grantResults array counts as a denial and shows the warning.
  		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
  			launchCamera();
  		} 
  		else {
  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			builder.setTitle(R.string.warning)
  			.setMessage(getString(R.string.permission_required).replace("{0}", "Camera"))
  			.setCancelable(false)
  			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
  										
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
  										
  			AlertDialog alert = builder.create();
  			alert.show();
  		}
  		break;
  	}
  }

	/**
	 * The Class PhotoPagerAdapter.
	 */
	public class PhotoPagerAdapter extends PagerAdapter {
		public Context context;

		public PhotoPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = LayoutInflater.from(context).inflate(R.layout.gallery_pager_item, container, false);
			ImageView previewImage = (ImageView) view.findViewById(R.id.img_preview_photo);
			// scaleBitmapInto decodes whatever currentPath names, so the field is set here;
			// afterwards it holds the path of the last page built, which may not be the page on
			// screen.
			currentPath = imagePaths.get(position);
			loadImageSafely(previewImage);

			// The page's id is its position, which getItemPosition compares against.
			view.setId(position);

			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// The base class always returns POSITION_UNCHANGED (-1), and page ids are positions of
			// 0 or more, so this always returns POSITION_NONE. Every notifyDataSetChanged
			// therefore rebuilds all pages.
			if (((RelativeLayout) object).getId() != super.getItemPosition(object)) {
				return PagerAdapter.POSITION_NONE;
			}

			return super.getItemPosition(object);
		}
	}

	// Create an adapter for the RecyclerView
	public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {
		public List<String> paths = null;
		public List<Bitmap> bitmaps = null;

		// Create a holder for the adapter
		public class ThumbnailHolder extends RecyclerView.ViewHolder {
			public View itemView;
			public ImageView thumbnail = null;
			public RelativeLayout border = null;
			public TextView numberText = null;

			public ThumbnailHolder(View v) {
				super(v);
				itemView = v;
				thumbnail = (ImageView)v.findViewById(R.id.thumbnail);
				border = (RelativeLayout)v.findViewById(R.id.border);
				numberText = (TextView)v.findViewById(R.id.tv_number);

				// Select the tapped thumbnail and show it in the pager
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Selects the tapped item, redraws the borders and moves the pager to
						// match.
						int position = thumbnailRecycler.getChildAdapterPosition(view);
						currentIndex = position;
						thumbnailAdapter.notifyDataSetChanged();
						viewPager.setCurrentItem(position);
					}
				});
			}
		}

		public ThumbnailAdapter(List<String> paths) {
			this.paths = paths;
			this.bitmaps = new ArrayList<>();
			for (int i = 0; i < this.paths.size(); i++) {
				this.bitmaps.add(null);
			}
		}

		/**
		 * The bound is checked before removal, so it uses the old size: with 3 items and index 2,
		 * the index becomes 1. With index 0 it stays 0 and now shows what was the second item.
		 */
		public void removeItemAt(int position) {
			if (currentIndex == imagePaths.size() - 1) {
				currentIndex--;
			}
			this.paths.remove(position);
			this.bitmaps.remove(position);
			notifyItemRemoved(position);
			// Rebinding every row renumbers the labels and moves the border.
			notifyItemRangeChanged(0, getItemCount());
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(currentIndex);
		}

		public void addItem(String path) {
			// Read before the add, the old size equals the index of the new last item, so the new
			// image becomes the selection.
			currentIndex = imagePaths.size();
			this.paths.add(path);
			this.bitmaps.add(null);
			notifyItemInserted(paths.size() - 1);
			notifyItemRangeChanged(0, getItemCount());
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(currentIndex);
		}

		@Override
		public int getItemCount() {
			return paths.size();
		}

		@Override
		public ThumbnailAdapter.ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Create a new view
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.gallery_grid_item, parent, false);
			return new ThumbnailAdapter.ThumbnailHolder(v);
		}

		@Override
		public void onBindViewHolder(ThumbnailAdapter.ThumbnailHolder holder, int position) {
			// Clears the recycled holder so an old image or border does not show through.
			holder.thumbnail.setImageBitmap(null);
			holder.border.setBackgroundResource(0);

			if (position == currentIndex) {
				holder.border.setBackgroundColor(getResources().getColor(R.color.theme_color));
			}

			// Decodes the whole file, center-crops it to 128×128, and caches the result so later
			// binds skip the decode.
			if (this.bitmaps.get(position) == null) {
				String tempPath = this.paths.get(position);

				final Uri uri = Uri.fromFile(new File(tempPath));
				try (InputStream thumbStream = PreviewPhotoActivity.this.getContentResolver().openInputStream(uri)) {
					Bitmap newBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(
							thumbStream), 128, 128);
					holder.thumbnail.setImageBitmap(newBitmap);
					this.bitmaps.set(position, newBitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					holder.thumbnail.setBackgroundColor(getResources().getColor(R.color.grey_medium));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				holder.thumbnail.setImageBitmap(this.bitmaps.get(position));
			}

			// Labels are 1-based; positions 0, 1 and 2 show "1", "2" and "3".
			holder.numberText.setText(Integer.toString(position + 1));
		}
	}
}
