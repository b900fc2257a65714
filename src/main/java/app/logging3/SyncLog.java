/*
 * Appends timestamped lines to syncLog.txt in the logs directory, and can read the whole file back
 * or delete it. One shared instance is used, and its context is refreshed on each getInstance
 * call. Before each write the file is recreated empty once it grows past 512 KB.
 */
package app.logging3;

import android.content.Context;
import android.util.Log;

import app.core2.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public class SyncLog {
	
	public static final String	TAG			= SyncLog.class.getSimpleName();

	public Context			context		= null;
	public static SyncLog	instance	= null;
	public String			path		= null;
	
	public SyncLog (Context context) {
		setContext(context);
		// The path is fixed from the first context and is not recomputed when setContext changes
		// it.
		path = FileUtils.getLogsDir(this.context) + File.separator + "syncLog.txt";
	}

	public static synchronized SyncLog getInstance (Context context) {
		
		if (instance == null) {
			instance = new SyncLog(context);
		} else {
			// Later calls swap only the context; the file path stays as first computed.
			instance.setContext(context);
		}

		return (instance);
	}
	
	public final boolean rotateIfLarge (File file) {
		// log files during high data syncs can become fairly large
		// to avoid this, we wipe out the logs once a certain limit on size of file is reached
		long bytesInFile = file.length();
		// The limit is 524288 bytes; a file of 524289 bytes is deleted and recreated empty, so the
		// whole history is dropped rather than trimmed.
		if (bytesInFile > 512 * 1024) {
			boolean deleted = file.delete();
			Log.d(TAG, "File deleted: " + deleted);

			try {
				Log.d(TAG, "After file delete new file created: " + file.createNewFile());
			} catch (IOException ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}

		// Reports whether the file exists afterwards; append ignores this result.
		return (file.exists());
	}

	public void clear () {
		File clearMe = new File(path);

		// A missing file is a no-op.
		if (clearMe.exists()) {
			boolean deleted = clearMe.delete();

			if (!deleted) {
				Log.e(TAG, "Failed to delete file at " + clearMe.getAbsolutePath());
			}
		}
	}

	public String read () {
		// Returned unchanged when the file is missing or unreadable, since FileNotFoundException
		// is an IOException.
		String returnString = "";

		File readMe = new File(path);

		try {
			BufferedReader br = new BufferedReader(new FileReader(readMe));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line);
				// Every line, including the last, gets a trailing newline.
				sb.append("\n");
				line = br.readLine();
			}

			returnString = sb.toString();

			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return (returnString);
	}

	public final void setContext (Context context) {
		this.context = context;
	}
	
	public void append (String logMessage) {
		// The timestamp is Date.toString in the device's default time zone.
		String message = "[" + Calendar.getInstance().getTime() + "] " + logMessage;
		
		File file = new File(path);

		try {
			file.getParentFile().mkdirs(); // create all dirs down to 'file'

			boolean createdNew = file.createNewFile();
			if (createdNew) {
				Log.i(TAG, "Sync log file created at " + file.getAbsolutePath());
			}
			// Rotation runs before the write, so after a rotation the new message becomes the
			// file's first line.
			rotateIfLarge(file);

			// Opened in append mode.
			FileWriter fw = new FileWriter(file, true);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter out = new PrintWriter(bw, true);
			out.println(message);
			out.close();
			bw.close();
			fw.close();
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage(), ioe);
			ioe.printStackTrace();
		}
	}
}
