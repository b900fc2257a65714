package app.crash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import app.core.AppHost;
import app.geo.strings.StringTable;
import app.logdb.DebugLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public Thread.UncaughtExceptionHandler defaultHandler;
	public Context context;

	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Shows the out-of-memory message on a separate looper thread, then waits six seconds so it
	 * can be read and exits the process with code 10. It never returns to the caller.
	 */
	public final void showOutOfMemoryDialog() {
		// show the dialog from its own looper thread
		new Thread() {
			@Override
			public void run() {

				// A Dialog needs a Looper on the thread that builds and shows it. Without prepare
				// and loop, this new thread could not make, show or run the dialog.
				Looper.prepare();
				// pop up a dialog indicating fatal out of memory error.
				final Dialog dialog = new AlertDialog.Builder(context).setMessage(StringTable.lookup("error_outOfMemory_fatal")).create();
				dialog.show();
				Looper.loop();
			}
		}.start();
		try {
			Thread.sleep(6000);
		} catch (InterruptedException ignore) {
		}

		// fatal error, exit with an error code
		System.exit(10);

	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);

		String stackTrace = stringWriter.toString();
		DebugLog.writeToDb(stackTrace);

		AppHost host = AppHost.getInstance();
		if (host != null && !host.isDevMode())
			System.out.println("Uncaught exception, skipping hprof file generation.");

		// The dialog is used only when a Context has been set. Every other case goes to the
		// default handler.
		if (e instanceof OutOfMemoryError && context != null) {
			// out of memory: tell the user, then exit
			showOutOfMemoryDialog();
		} else {
			defaultHandler.uncaughtException(t, e);
		}

	}

}
