package app.logging3;

import android.content.Context;
import android.util.Log;

import app.core2.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Runs logcat as a child process on its own thread and streams the app log into log.txt under the
 * logs directory, letting logcat rotate the file.
 */
public class LogcatRecorder {

	public static final String		TAG					= LogcatRecorder.class.getSimpleName();

	public Context			context				= null;
	public static LogcatRecorder	instance			= null;
	public Thread			thread				= null;
	public Process			process				= null;
	public Runnable		runnable			= null;
	public volatile boolean	running				= false;

	/**
	 * Passed to logcat -r, so the output file is rotated each time it reaches this many kilobytes,
	 * and RETAINED_FILES caps the rotated copies through -n.
	 */
	private static final int	RETENTION_SIZE_KB	= 1024;																		// 1
																																// Mb
	private static final int	RETAINED_FILES		= 9;																		// Maximum number of files to retain

	public LogcatRecorder (Context context)
	{
		this.context = context;

		runnable = new Runnable() {

			@Override
			public void run ()
			{
				recordLogs();
			}

		};
	}

	public static LogcatRecorder getInstance (Context context)
	{
		if (instance == null)
			instance = new LogcatRecorder(context);

		return instance;
	}

	public void start ()
	{
		thread = new Thread(runnable, TAG);
		thread.start();
	}

	/**
	 * Matches by prefix so that logcat's rotated copies (log.txt.1 and so on) are listed along
	 * with log.txt.
	 */
	public static ArrayList<String> listLogFiles (Context context)
	{
		ArrayList<String> files = new ArrayList<String>();

		// Get filepath of all files in logs folder
		File logsDirFile = new File(FileUtils.getLogsDir(context));

		// A missing folder gives an empty list.
		if (!logsDirFile.exists())
			return files;

		// Loop through and compile log file paths
		for (File file : logsDirFile.listFiles())
			if (file.getName().startsWith("log.txt"))
				files.add(file.getAbsolutePath());

		return files;
	}

	public final void recordLogs ()
	{
		// A second start call starts a thread that exits here while a recording is still running.
		synchronized (this) {
			if (running) return;

			running = true;
		}

		Log.e(TAG, "Starting.");

		try {
			// spawn the logging process
			File logsDir = new File(FileUtils.getLogsDir(context));
			File logFile = new File(logsDir, "log.txt");
			logFile.getParentFile().mkdirs();

			// An existing file is reused rather than treated as an error.
			if (!logFile.createNewFile())
				Log.e(TAG, "File already exists at " + logFile.getAbsolutePath());

			LinkedList<String> commandArgs = new LinkedList<String>();
			commandArgs.add("logcat");
			commandArgs.add("-v");
			commandArgs.add("time"); // output format
			commandArgs.add("-r");

			commandArgs.add(String.valueOf(RETENTION_SIZE_KB));
			commandArgs.add("-n");

			commandArgs.add(String.valueOf(RETAINED_FILES));
			commandArgs.add("-f"); // output file argument
			commandArgs.add(logFile.getAbsolutePath());

			String[] commandArray = new String[commandArgs.size()];
			process = Runtime.getRuntime().exec(commandArgs.toArray(commandArray));

			// Without -d logcat keeps streaming, so this blocks until the process ends or the
			// thread is interrupted.
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Cleared after failures too, so a later start can launch logcat again.
		running = false;

		Log.e(TAG, "Stopped.");
	}

}
