/*
 * Builds the app's on-disk layout under the context's internal files directory and copies, moves
 * and deletes files within it. The path getters append fixed folder names to getFilesDirPath:
 * AppData holds domain icons, basemaps, GeoDB and print output, UserData holds attachments, and
 * Temp, Logs and MapCache sit beside them. The get...Path variants go through getOrCreateFile,
 * which makes the folder if needed and keeps only the last segment of the given name. Deletion
 * walks directories children-first, and moveFile falls back to copyFile plus delete when a rename
 * fails. Failed deletes are logged rather than thrown.
 */
package app.core2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * 
 * Helper class that encapsulates static methods for file operations and helper methods to retrieve file paths
 *
 */
public class FileUtils {

	/**
	 * Tag passed to every Log.e call in this class.
	 */
	public final static String logTag = "i";

	/**
	 * Copies source byte-for-byte over destination and returns false only when source does not
	 * exist; I/O errors propagate as IOException. FileOutputStream without append truncates an
	 * existing destination, so copying a 10-byte file over a 50-byte one leaves exactly 10 bytes.
	 */
	public static boolean copyFile(File source, File destination) throws IOException {

		if(!source.exists()) return false;
		// A false return from createNewFile is only logged; the copy still goes ahead, and the
		// output stream below creates or truncates the file either way.
		if (!destination.exists()) {
			if (!destination.createNewFile()) {
				Log.e(logTag, "File already exists at " + destination.getAbsolutePath());
			}
		}

		try (FileInputStream in = new FileInputStream(source);
				FileOutputStream out = new FileOutputStream(destination)) {

			FileChannel inChannel = in.getChannel();
			FileChannel outChannel = out.getChannel();

			if (outChannel != null && inChannel != null) {
				// Writes from offset 0 of the freshly truncated output, requesting the whole input
				// size in a single call.
				outChannel.transferFrom(inChannel, 0, inChannel.size());
			}

			// try-with-resources closes out and in again on exit; closing an already closed stream
			// has no effect.
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}

			in.close();
			out.close();
		}
	
		return true;
	}

	/**
	 * Creates the destination folder with any missing parents, then copies the file into it under
	 * its own name, e.g. /a/b.txt into /c gives /c/b.txt. Returns false if the folder cannot be
	 * made, otherwise copyFile's result.
	 */
	public static boolean copyFileToDir(File fileToCopy, String destination) throws IOException {
		File destFile = new File(destination);
		if (!destFile.exists()) {
			if (!destFile.mkdirs()) {
				return false;
			}
		}
		return copyFile(fileToCopy, new File(destination + File.separator + fileToCopy.getName()));
	}
	
	/**
	 * Removes the whole internal files directory including the directory itself, so AppData,
	 * UserData, Temp, Logs and MapCache all go at once.
	 */
	public static void clearCache(Context context) {
		deleteRecursive(FileUtils.getFilesDirPath(context));
	}

	/**
	 * Children are deleted before the directory itself because File.delete fails on a non-empty
	 * directory. A missing path is a no-op; for a plain file listFiles returns null, the loop is
	 * skipped and the file is deleted directly. Each failure is logged and the walk continues.
	 */
	public static void deleteRecursive(String path) {
		File f = new File(path);

		if (!f.exists())
			return;

		File[] files = f.listFiles();
		if(files != null){
			for (File child : files) {
				if (child.isDirectory()) {
					deleteRecursive(child.getAbsolutePath());
				} else if(!child.delete()){
					Log.e(logTag, "Failed to delete file at " + child.getAbsolutePath());
				}
			}
		}

		if (!f.delete()) {
			Log.e(logTag, "Failed to delete directory at " + f.getAbsolutePath());
		}

	}
	
	public static void deleteFile(Context context, String path) {
		if (path == null) return;

		if (path.startsWith("content://")) {
			ContentResolver resolver = context.getContentResolver();
			try {
				resolver.delete(Uri.parse(path), null, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			File file = new File(path);
			if (file.isDirectory()) {
				FileUtils.deleteRecursive(path);
			} else {
				if (!file.delete()) {
					Log.e(logTag, "Failed to delete file at " + file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Takes a path relative to the attachments folder and recurses with relative paths so every
	 * child resolves under the same root, e.g. "job1" removes attachments/job1/photo.jpg before
	 * attachments/job1.
	 */
	public static void deleteAttachment(Context context, String path){
		File file = new File(FileUtils.getAttachmentsPath(context) + File.separator+ path);
		if(file.isDirectory()){
			File[] subFiles = file.listFiles();
			for(File subFile : subFiles){
				deleteAttachment(context, path + File.separator + subFile.getName());
			}
		}
		// Runs after the children are gone, so a directory is already empty when it is deleted.
		if(!file.delete()){
			Log.e(logTag, "Failed to delete file at " + file.getAbsolutePath());
		}
	}

	public static String getAppDataPath(Context context) {
		return FileUtils.getFilesDirPath(context) + File.separator + "AppData";
	}

	/**
	 * The folder name comes from a string resource, so the attachments path follows the app's
	 * resources rather than a constant.
	 */
	public static String getAttachmentsPath(Context context) {
		String attachments = context.getString(R.string.attachments);
		return FileUtils.getUserDataDir(context) + File.separator + attachments;
	}
	
	public static String getAttachmentPath(Context context, String attachmentPath) {
		return getOrCreateFile(FileUtils.getAttachmentsPath(context), attachmentPath).getPath();
	}
	
	public static String getDomainIconDir(Context context) {
		return getAppDataPath(context) + File.separator + "DomainIcon";
	}
	
	public static String getDomainIconPath(Context context, String domainIconPath) {
		return getOrCreateFile(getDomainIconDir(context), domainIconPath).getPath();
	}
	
	public static String getBasemapDir(Context context) {
		return FileUtils.getAppDataPath(context) + File.separator + "EsriBasemap";
	}
	
	public static String getBasemapPath(Context context, String basemapPath) {
		return getOrCreateFile(getBasemapDir(context), basemapPath).getPath();
	}
	
	/**
	 * Creates the directory when missing and returns a File for the last '/'-separated segment of
	 * filePath inside it; the file itself is not created. With no '/', lastIndexOf gives -1 and
	 * the whole string is kept, so "x/y/map.tpk" and "map.tpk" both map to directory/map.tpk.
	 */
	public static File getOrCreateFile(String directory, String filePath) {
		File dir = new File(directory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		int startIndex = filePath.lastIndexOf("/");
		String name = filePath.substring(startIndex + 1);
		return new File(dir, name);
	}

	public static String getGeoDbDir(Context context) {
		return getAppDataPath(context) + File.separator + "GeoDB";
	}

	public static String getGeoDbPath(Context context, String geoDbPath) {
		return getOrCreateFile(getGeoDbDir(context), geoDbPath).getPath();
	}
	
	public static String getLogsDir(Context context) {
		return FileUtils.getFilesDirPath(context) + File.separator + "Logs";
	}

	public static String getMapCacheDir(Context context) {
		return FileUtils.getFilesDirPath(context) + File.separator + "MapCache";
	}

	public static String getOsmdroidDir(Context context) {
		return getMapCacheDir(context) + File.separator + "osmdroid";
	}

	public static String getPrintDir(Context context) {
		return getAppDataPath(context) + File.separator + "Print";
	}

	public static String getPrintPath(Context context, String printPath) {
		return getOrCreateFile(getPrintDir(context), printPath).getPath();
	}

	/**
	 * Root of every path this class builds.
	 */
	public static String getFilesDirPath(Context context){
		return context.getFilesDir().getAbsolutePath();
	}

	public static String getTempDir(Context context) {
		return FileUtils.getFilesDirPath(context) + File.separator + "Temp";
	}
	
	public static String getTempPath(Context context, String tempPath) {
		return getOrCreateFile(getTempDir(context), tempPath).getPath();
	}

	public static String getUserDataDir(Context context){
		return getFilesDirPath(context) + File.separator + "UserData";
	}

	/**
	 * Returns false when oldF does not exist or the fallback copy throws, and true otherwise. A
	 * directory is recreated at newF and each child is moved into it recursively.
	 */
	public static boolean moveFile(File oldF, File newF) {
		if (!oldF.exists())
			return false;

		if (!oldF.isDirectory()) {
			// renameTo can fail, for instance across filesystems; the fallback copies first and
			// then deletes, so a failed delete leaves the file in both places.
			if (!oldF.renameTo(newF)) {
				// rename failed, copy and delete after
				try {
					FileUtils.copyFile(oldF, newF);
					if (!oldF.delete()) {
						Log.e(logTag, "Failed to delete file at " + oldF.getAbsolutePath());
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		} else {
			// oldFile is a directory, create newFile and recurse
			newF.mkdirs();
			File[] files = oldF.listFiles();

			// listFiles returns null on an I/O error; the move then reports success with only the
			// destination folder created.
			if (files == null)
				return true;

			for (File file : files) {
				// avoid missing separators
				String filePath = newF.getAbsolutePath() + 
						File.separator + file.getName();
				// Each child, file or subfolder, goes through the same rename-or-copy logic, e.g.
				// /src/a.txt moved into /d becomes /d/a.txt.
				FileUtils.moveFile(file, new File(filePath));
			}
		}

		return true;
	}

}
