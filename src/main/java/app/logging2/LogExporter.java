/*
 * Exports stored log rows as an XML document and keeps one shared instance, created on first
 * request. The constructor opens a LogDatabase with the bridge's context. upload checks
 * connectivity and then works on a background thread that holds a lock on the store. That thread
 * either prunes old entries through markStartTime or queries every row and passes the cursor
 * through exportCursor to writeXml. installExceptionHandler wraps the current default handler in a
 * CrashHandler and passes it the context field, so setContext has to run first for the handler to
 * receive a context.
 */
package app.logging2;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Xml;

import app.config.Config;
import app.core.AppHost;
import app.crash.CrashHandler;
import app.logdb.LogDatabase;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class LogExporter {

    public LogDatabase store = null;
    /**
     * -1 means unset. markStartTime records the time only while the value is still -1, and later
     * calls reuse the stored value.
     */
    public long startTime = -1;
    public Context context = null;

    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    public static LogExporter instance = null;

    public static LogExporter getInstance() {
        if(LogExporter.instance == null) {
            LogExporter.instance = new LogExporter();
        }
        return LogExporter.instance;
    }

    public LogExporter() {
        // Requires the AppHost bridge to be set already, because the bridge supplies the database
        // context.
        store = new LogDatabase(AppHost.getBridge().getContext());
    }

    public void markStartTime() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }

        if(store != null) {
            // Removes entries older than startTime. Inside upload, startTime is the moment that
            // run began.
            store.deleteOlderThan(startTime);
        }
    }

    /**
     * Returns the XML; an empty cursor gives an empty string. Header elements are written once,
     * then one log element per row.
     */
    public final String writeXml(Cursor cursor, Context context) throws IOException {
        StringWriter writer = new StringWriter();
        if (cursor.moveToFirst()) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument(null /* encoding */, null /* standalone */);

            serializer.startTag(null, "logs");
            serializer.startTag(null, "appName");
            // The header values are read from Config and Build once per document, not once per
            // row.
            serializer.text(Config.applicationName.getString());
            serializer.endTag(null, "appName");

            serializer.startTag(null, "appVersion");
            serializer.text(AppHost.getInstance().getAppName());
            serializer.endTag(null, "appVersion");

            serializer.startTag(null, "device");
            serializer.text(Build.MANUFACTURER + " " + Build.MODEL);
            serializer.endTag(null, "device");

            serializer.startTag(null, "os");
            serializer.text("Android " + Build.VERSION.RELEASE);
            serializer.endTag(null, "os");

            serializer.startTag(null, "userId");
            serializer.text(Long.toString(Config.userId.getLong()));
            serializer.endTag(null, "userId");

            serializer.startTag(null, "username");
            serializer.text(Config.username.getString());
            serializer.endTag(null, "username");

            serializer.startTag(null, "email");
            serializer.text(Config.userEmail.getString());
            serializer.endTag(null, "email");

           // A do-while is used because moveToFirst has already positioned the cursor on the first
           // row.
           do {
                serializer.startTag(null, "log");

                // column 0 is skipped
                for(int i=1; i<cursor.getColumnCount(); i++) {
                    String columnName = cursor.getColumnName(i);

                    // Every column after index 0 gets a tag named after that column. Only date,
                    // message and type get text, so any other column becomes an empty element.
                    serializer.startTag(null, columnName);
                    if("date".equals(columnName)) {
                        Date dateTime = new Date(cursor.getLong(i));
                        // The date column holds epoch milliseconds. They are formatted in the
                        // device's default time zone, with no zone suffix.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        serializer.text(dateFormat.format(dateTime));
                    } else if("message".equals(columnName)) {
                        serializer.text(cursor.getString(i));
                    } else if("type".equals(columnName)) {
                        serializer.text(Integer.toString(cursor.getInt(i)));
                    }
                    serializer.endTag(null, columnName);
                }

                serializer.endTag(null, "log");
            } while (cursor.moveToNext());

            serializer.endTag(null, "logs");
            serializer.endDocument();
        }
        return writer.toString();
    }

    public static void exportCursor(LogExporter exp, Cursor cursor, Context context) throws IOException {
        exp.writeXml(cursor, context);
    }

    public void installExceptionHandler() {
        Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check stops repeated calls from wrapping one CrashHandler inside another.
        // A null existing handler also passes the check, so the wrapper then receives null.
        if( !(existingHandler instanceof CrashHandler) ) {
            CrashHandler handler = new CrashHandler(existingHandler);
            // This is null unless setContext was called before this method.
            handler.setContext(context);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void upload(final Context context, final boolean uploadAll, final boolean uploadMostRecent) {
        // The connectivity check runs on the caller's thread, before any thread is started.
        if(!AppHost.getBridge().isOnline()) {
            return; //do not upload logs if device is not online
        }

        new Thread() {
            @Override
            public void run() {
                // Locking on store serializes uploads that share this exporter's store, so one
                // run's open and close cannot interleave with another's.
                synchronized (store) {
                    Cursor cursor = null;
                    // Setting startTime here makes markStartTime skip its -1 guard. Its
                    // deleteOlderThan then prunes everything older than this run.
                    startTime = System.currentTimeMillis();
                    try {
                        store.open();
                        boolean hasData = store.hasErrors();
                        // Most recent only: mark the start time when there are errors
                        if (uploadMostRecent && !uploadAll) {
                            if(hasData) {
                                markStartTime();
                            }
                        }
                        // Otherwise export all logs when forced or when there are errors
                        else if (uploadAll || hasData) {
                            cursor = store.queryAll();
                            LogExporter.exportCursor(LogExporter.this, cursor, context);
                        }

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed before the store, even after a caught exception.
                        // Exceptions of other types still run this block and then end the thread.
                        if (cursor != null) {
                            cursor.close();
                        }
                        store.close();
                    }
                }
            }
        }.start();
    }
}
