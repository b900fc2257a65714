/*
 * Lets the user review, add and remove file attachments. filePaths is the working list that the
 * thumbnail RecyclerView adapter and the ViewPager adapter both read directly, and currentIndex is
 * the selection they keep in step; later adds and removes go through ThumbnailAdapter, which
 * notifies both. Picked files pass a content chooser, a 10 MiB size check and a copy to a unique
 * name under the attachment path before joining the list. Saving returns the working list as a
 * comma-joined extra; discarding deletes files added in this session and returns the original
 * list.
 */
package com.welvavex.urbanforestry.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welvavex.urbanforestry.R;

import app.dialog.AlertDialogFragment;
import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.formula.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FilePreviewActivity extends AppCompatActivity implements AlertDialogFragment.ResultListener {

	public ViewPager pager = null;
	public FilePagerAdapter pagerAdapter = null;
	/**
	 * Working list of paths shown by both adapters; it starts as a copy of originalPaths.
	 */
	public List<String> filePaths = new ArrayList<String>();
	/**
	 * Paths passed in by the caller; this activity deletes only files outside this list.
	 */
	public List<String> originalPaths = new ArrayList<String>();
	public RecyclerView thumbnailList = null;
	public ThumbnailAdapter thumbnailAdapter = null;
	public RecyclerView.LayoutManager layoutManager;
	/**
	 * Cap on the list size; onCreate lowers it to 1 when the intent does not ask for multiple
	 * attachments.
	 */
	public int maxFiles = 25;
	/**
	 * Index of the selected file in filePaths, or -1 when nothing is selected.
	 */
	public int currentIndex = -1;
	/**
	 * Starts as the add button but is reassigned to the retake button once the list is non-empty,
	 * so later visibility changes act on whichever button is in use.
	 */
	public ImageButton addButton = null;
	public FloatingActionButton saveButton = null;
	public boolean multiAttachment = false;
	public boolean previewMode = false;
	/**
	 * Set when a picked file is too large; the warning dialog is shown from onResume, which runs
	 * after onActivityResult.
	 */
	public boolean sizeExceeded = false;
	
	/**
	 * Copies the stream to filepath, or to the first free name made by adding _1, _2, and so on
	 * before the extension. For example, "/a/photo.jpg" becomes "/a/photo_1.jpg". A name like
	 * ".hidden" counts as having no extension, so it becomes ".hidden_1". Any failure is thrown
	 * as an IOException, so no path is returned for a file that was not written.
	 */
	public String writeUniqueFile(InputStream is, String filepath) throws IOException {
		int idx1 = 0;
		int idx2 = 0;
		String prefix = null;
		String postfix = null;
		File file = null;
		try {
			boolean hasExtension;
			idx1 = filepath.lastIndexOf(File.separator);
			idx2 = filepath.lastIndexOf('.');
			// At least one character must sit between the last separator and the last dot, and the
			// path must not end in a dot; for "/a/photo.jpg", idx1 is 2 and idx2 is 8, giving
			// prefix "/a/", postfix "photo" and ext "jpg".
			hasExtension = (idx2 - 1 > idx1) && !filepath.endsWith(".");
			
			prefix = filepath.substring(0, idx1 + 1);
			postfix = hasExtension ? filepath.substring(idx1 + 1, idx2) : filepath.substring(idx1 + 1);
			String ext = hasExtension ? filepath.substring(idx2 + 1) : null;
			file = new File(filepath);
			int count = 1;
			// Each probe rebuilds from the base name, so a taken "photo_1.jpg" leads to
			// "photo_2.jpg", not "photo_1_1.jpg".
			while (file.exists()) {
				filepath = prefix + postfix + "_" + count;
				if(ext != null) {
					filepath += "." + ext;
				}
				file = new File(filepath);
				count++;
			}
			// Only the output stream is closed here; the caller opened is and closes it.
			try (OutputStream os = new FileOutputStream(filepath)) {
				byte[] buf = new byte[1024];
				int len;
				while((len = is.read(buf)) != -1){
					os.write(buf, 0, len);
				}
			}
		} catch(Exception e) {
			throw new IOException(e);
		}
		return filepath;
	}

	/**
	 * Always reports RESULT_OK, so the caller tells save from discard only by the list under
	 * "file_path_list". With originals [a] and working list [a, b], saving returns "a,b" while
	 * discarding deletes b and returns "a".
	 */
	public final void finishWithResult(boolean saveChanges) {
		Intent intent = new Intent();
		if(saveChanges) {
			intent.putExtra("file_path_list", TextUtils.join(",", filePaths));
			
		} else {
			// Delete all non original files
			for(String path : filePaths) {
				if(!originalPaths.contains(path)) {
					FileUtils.deleteFile(this, path);
				}
			}
			intent.putExtra("file_path_list", TextUtils.join(",", originalPaths));
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onResult(int requestCode, int result) {
		// 11 matches the tag given to the discard dialog in onBackPressed; only result 2 for it
		// discards, and any other result keeps the activity open.
		if(requestCode == 11 && result == 2) {
			finishWithResult(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 comes from the chooser launched in onPreviewClick; a cancelled pick or missing
		// data does nothing.
		if(requestCode == 1 && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			try {
				InputStream is = getContentResolver().openInputStream(uri);
				if(is != null) {
					int fileSize = 0;
					byte[] sizeBuf = new byte[8192];
					int n;
					// The stream is read only to count bytes and reading stops once the count
					// passes 10485760 (10 MiB), so oversized files are not read to the end; the
					// content is opened again below for the copy.
					while (fileSize <= 10485760 && (n = is.read(sizeBuf)) != -1) {
						fileSize += n;
					}
					is.close();
					// The early return leaves the list unchanged; onResume shows the warning.
					if (fileSize > 10485760) {
						sizeExceeded = true;
						return;
					}
					String fileName = null;
					Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
					// Prefers the provider's display name; without a cursor row it falls back to
					// the text after the last File.pathSeparator in the URI path.
					if (returnCursor != null && returnCursor.moveToFirst()) {
						fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						returnCursor.close();
					} else {
						if (returnCursor != null) {
							returnCursor.close();
						}
						fileName = uri.getPath();
						fileName = fileName.substring(fileName.lastIndexOf(File.pathSeparator) + 1);
					}
					if(fileName != null) {
						// getName drops any directory part so the copy lands directly under the
						// attachment path.
						fileName = new File(fileName).getName();
						try {
							InputStream attachmentFile = getContentResolver().openInputStream(uri);
							String newFile = writeUniqueFile(attachmentFile, FileUtils.getAttachmentPath(this, fileName));
							attachmentFile.close();
							thumbnailAdapter.addItem(newFile);
							thumbnailList.setVisibility(View.VISIBLE);
							// After the first file, the add button gives way to the retake button,
							// and the field follows it.
							if(filePaths.size() > 0) {
								addButton.setVisibility(View.INVISIBLE);
								addButton = (ImageButton) findViewById(R.id.btn_preview_retake);
								addButton.setVisibility(View.VISIBLE);
							}
							if(filePaths.size() >= maxFiles) {
								addButton.setVisibility(View.GONE);
							}
							saveButton.setVisibility(View.VISIBLE);
							final HorizontalScrollView bottomScrollView = (HorizontalScrollView) findViewById(R.id.bottomScrollView);
							// The new thumbnail is not laid out yet, so the strip scrolls to its
							// right end on the next layout pass, and the listener removes itself
							// so later layouts do not scroll again.
							bottomScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
								@Override
								public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
									bottomScrollView.removeOnLayoutChangeListener(this);
									bottomScrollView.fullScroll(View.FOCUS_RIGHT);
								}
							});
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Save is made visible after an add or a delete; while it shows, the user must confirm the
		// discard, otherwise the activity finishes with the original list.
		if(saveButton.getVisibility() == View.VISIBLE) {
			Bundle args = new Bundle();
			args.putInt("title", R.string.discard_changes);
			args.putString("messageText", getString(R.string.msg_discard_changes));
			args.putInt("pos", R.string.discard);
			args.putInt("neg", R.string.cancel);
			AlertDialogFragment dialog = new AlertDialogFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), String.valueOf(11));
		} else {
			finishWithResult(false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature and theme are set before setContentView, because requestWindowFeature
		// must precede content and the theme must be in place before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SettingsManager.getTheme(this).equalsIgnoreCase(
				getString(R.string.theme_dark))) {
			setTheme(R.style.AppTheme_Dark);
		} else {
			setTheme(R.style.AppTheme_Light);
		}
		setContentView(R.layout.file_preview);
		Bundle extras = getIntent().getExtras();
		// Without extras there is no path list to edit, so the activity closes without setting a
		// result.
		if(extras == null){
			finish();
			return;
		}
		
		previewMode = extras.getBoolean("is_preview_mode");
		String filePathList = extras.getString("file_path_list");
		// An empty extra means no files, since splitting "" would yield one empty path.
		if(!filePathList.equals("")) {
			originalPaths  = Arrays.asList(filePathList.split(","));
		}
		filePaths.addAll(originalPaths);
		multiAttachment = extras.getBoolean("is_multi_attachment");
		
		if(!multiAttachment) {
			maxFiles = 1;
		}

		pager = (ViewPager) findViewById(R.id.pager_file);
		pagerAdapter = new FilePagerAdapter(this);
		pager.setOffscreenPageLimit(10);
		pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
            	// Swiping the pager moves the selection, and the full refresh redraws the
            	// highlight on the thumbnails.
            	currentIndex = position;
            	thumbnailAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
        
        addButton = (ImageButton) findViewById(R.id.btn_add);
        saveButton = (FloatingActionButton) findViewById(R.id.btn_save);
        
        thumbnailList = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailAdapter = new ThumbnailAdapter();
        thumbnailList.setAdapter(thumbnailAdapter);
        // With files already present, the first is selected and the retake button replaces the add
        // button.
        if(filePaths.size() > 0) {
        	currentIndex = 0;
        	thumbnailList.setVisibility(View.VISIBLE);
        	addButton.setVisibility(View.INVISIBLE);
			addButton = (ImageButton) findViewById(R.id.btn_preview_retake);
			addButton.setVisibility(View.VISIBLE);
        }

		if(filePaths.size() >= maxFiles) {
			addButton.setVisibility(View.GONE);
		}
		
		if(previewMode) {
			findViewById(R.id.btn_preview_delete).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_preview_retake).setVisibility(View.INVISIBLE);
		}

	}
	
	public void onPreviewClick(View view) {
		switch(view.getId()) {
		case R.id.btn_preview_back:
			onBackPressed();
			break;
		// Retake and add launch the same chooser with request 1; retake appends the picked file
		// rather than replacing the current one.
		case R.id.btn_preview_retake:
		case R.id.btn_add:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(Intent.createChooser(intent, "Choose from"), 1);
			break;
		case R.id.btn_preview_delete:
			if(currentIndex != -1) {
				String path = filePaths.get(currentIndex);
				thumbnailAdapter.removeItem(currentIndex);
				addButton.refreshDrawableState();
				if(filePaths.size() < maxFiles) {
					addButton.setVisibility(View.VISIBLE);
				}
				// Files from the original list stay on disk so a later discard can still return
				// them.
				if(!originalPaths.contains(path)) {
					FileUtils.deleteFile(this, path);
				}
			}
			// Deleting the only file drops currentIndex from 0 to -1 in removeItem, and the
			// activity then ends as a save with an empty list; the same happens if delete is
			// pressed with nothing selected.
			if(currentIndex == -1) {
				finishWithResult(true);
			} else {
				saveButton.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_save:
			finishWithResult(true);
			break;
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared first so the warning appears once per oversized pick.
		if(sizeExceeded) {
			sizeExceeded = false;
			Bundle args = new Bundle();
			args.putInt("title",R.string.size_exceeded);
			args.putString("messageText", this.getString(R.string.attachment_size_exceeded));
			args.putInt("pos", R.string.ok);
			AlertDialogFragment dialog = new AlertDialogFragment();
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), String.valueOf(-1));
		}
	}

	/**
	 * Renders one numbered tile per entry in filePaths, labeled with the file extension and
	 * highlighted at currentIndex; clicking a tile selects it and moves the pager there.
	 */
	public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {
		
		@Override
	    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_grid_item, parent, false);
	        return new ThumbnailHolder(view);
	    }

	    @Override
	    public void onBindViewHolder(ThumbnailHolder holder, int position) {
	    	
	    	// Recycled views may carry an old highlight, so the background is cleared before the
	    	// selected tile is colored.
	    	holder.border.setBackgroundResource(0);
	    	if(position == currentIndex) {
		    	holder.border.setBackgroundColor(getResources().getColor(R.color.theme_color));
	    	}
	    	
	    	File file = new File(filePaths.get(position));
	    	if(file.exists()) {
	    		String fileName = file.getName();
	    		String fileExt = "";
				// A leading dot does not count as an extension, so "report.pdf" shows "pdf" while
				// ".hidden" or "notes." show "?".
				if(fileName.lastIndexOf(".") > 0 && !fileName.endsWith(".")){
					fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
				}
				
				holder.thumbnail.setText(fileExt.equals("") ? "?" : fileExt);
	    	}
	    	
	    	holder.numberView.setText(Integer.toString(position + 1));
	    	
	    }

	    @Override
	    public int getItemCount() {
	        return filePaths.size();
	    }
	    
	    public class ThumbnailHolder extends RecyclerView.ViewHolder {
	    	public View rootView = null;
	    	public TextView thumbnail = null;
	    	public RelativeLayout border = null;
	    	public TextView numberView = null;
	        public ThumbnailHolder(View itemView) {
	            super(itemView);
	            this.rootView = itemView;
	            thumbnail = (TextView) itemView.findViewById(R.id.thumbnail);
	            border = (RelativeLayout) itemView.findViewById(R.id.border);
	            numberView = (TextView) itemView.findViewById(R.id.tv_number);
	            this.rootView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The adapter position is read at click time, so it stays correct after
						// items are inserted or removed.
						int index = thumbnailList.getChildAdapterPosition(v);
						currentIndex = index;
						thumbnailAdapter.notifyDataSetChanged();
						pager.setCurrentItem(index);
					}
				});
	        }
	    }
	    
	    /**
	     * Its one caller passes currentIndex. When the last item is selected the index steps back
	     * one to stay in range, so size 3 and index 2 give index 1; otherwise the next item slides
	     * into the same index. The full range change renumbers the tiles, and the pager refresh
	     * rebuilds its pages.
	     */
	    public void removeItem(int index) {
	    	if(currentIndex == filePaths.size() - 1) {
	    		currentIndex--;
	    	}
	    	filePaths.remove(index);
	    	notifyItemRemoved(index);
	    	notifyItemRangeChanged(0, getItemCount());
	    	pagerAdapter.notifyDataSetChanged();
	    	pager.setCurrentItem(currentIndex);
	    }
	    
	    public void addItem(String path) {
	    	// The old size is the new item's index, so the added file becomes the selection in
	    	// both views.
	    	currentIndex = filePaths.size();
	    	filePaths.add(path);
	    	notifyItemInserted(filePaths.size() - 1);
	    	notifyItemRangeChanged(0, getItemCount());
	    	pagerAdapter.notifyDataSetChanged();
	    	pager.setCurrentItem(currentIndex);
	    }
	}

	/**
	 * Builds one detail page per path with name, modification time, size and a button that opens
	 * the file in another app.
	 */
	public class FilePagerAdapter extends PagerAdapter {

    	public Context context;

    	public FilePagerAdapter(Context context) {
    		this.context = context;
    	}

    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {
    		LayoutInflater inflater = LayoutInflater.from(context);
    		View layout = inflater.inflate(
    				R.layout.file_pager_item, container, false);
    		
        	TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
        	TextView tvModified = (TextView) layout.findViewById(R.id.tv_modified);
        	TextView tvSize = (TextView) layout.findViewById(R.id.tv_size);
        	Button btnView = (Button) layout.findViewById(R.id.btn_view);
        	btnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position captured here holds only while this page exists;
					// getItemPosition makes the pager rebuild pages after each change.
					Uri uri = Uri.parse(filePaths.get(position));
					File file = new File(uri.getPath());
					if (file.exists()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String ext = Utils.getFileExtension(uri.getPath()).substring(1);
						String type = mime.getMimeTypeFromExtension(ext);
						// Shares the file through a FileProvider content URI with a read grant,
						// its MIME type looked up from the extension.
						intent.setDataAndType(FileProvider.getUriForFile(context, "com.welvavex.urbanforestry.provider", file), type);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							FilePreviewActivity.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Bundle args = new Bundle();
							args.putInt("title",R.string.error);
							args.putString("messageText", FilePreviewActivity.this.getString(R.string.file_format_not_supported));
							args.putInt("pos", R.string.dismiss);
							AlertDialogFragment dialog = new AlertDialogFragment();
							dialog.setArguments(args);
							dialog.show(FilePreviewActivity.this.getSupportFragmentManager(), String.valueOf(-1));
						}
					}
				}
			});
        	
        	Uri uri = Uri.parse(filePaths.get(position));
        	File file = new File(uri.getPath());
        	if(file.exists()) {
        		tvName.setText(file.getName());
            	tvModified.setText(new Date(file.lastModified()).toString());
            	// Divides by 1024 while the value exceeds 1024, stepping B to KB to MB; 3,500,000
            	// bytes become about 3417.97 KB, then 3.34 MB, while exactly 1024 bytes stays
            	// "1024 B".
            	double size = (new Long(file.length())).doubleValue();
            	String unit = "B";
            	while(size > 1024) {
            		size /= 1024;
            		if(unit.equals("B")) {
            			unit = "KB";
            		} else if(unit.equals("KB")) {
            			unit = "MB";
            		}
            	}
            	
            	DecimalFormat df = new DecimalFormat(".##");   
            	tvSize.setText(df.format(size) + " " + unit);
        	}
        	
        	
        	// The id records the position this page was built for, and getItemPosition compares against it.
        	layout.setId(position);
        	
        	((ViewPager) container).addView(layout);
    		return layout;
    	}

    	/**
    	 * The cast assumes the file_pager_item root is a RelativeLayout, as getItemPosition and
    	 * isViewFromObject also do.
    	 */
    	@Override
    	public void destroyItem(ViewGroup container, int position, Object obj) {
            ((ViewPager) container).removeView((RelativeLayout) obj);
    	}

    	@Override
    	public int getItemPosition(Object object) {
    	    // The base getItemPosition returns POSITION_UNCHANGED, which is -1, and ids are
    	    // non-negative positions, so every page reports POSITION_NONE and is rebuilt on each
    	    // notifyDataSetChanged, keeping captured positions current.
    	    int id = ((RelativeLayout) object).getId();
    	    // A page whose stored id differs from the base result returns POSITION_NONE instead.
    	    int currentItem = super.getItemPosition(object);
    	    if (id != currentItem) 
    	        return PagerAdapter.POSITION_NONE;
    	    else 
    	        return super.getItemPosition(object); 
    	}

    	@Override
    	public int getCount() {
    		return filePaths.size();
    	}

    	@Override
    	public boolean isViewFromObject(View view, Object obj) {
    		// A page view matches only the exact object returned by instantiateItem.
    		return view == (RelativeLayout) obj;
    	}
    }

}
