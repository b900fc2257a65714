/*
 * Checks that installing the log exporter's crash handler wraps the default uncaught-exception
 * handler already in place, that installing twice does not wrap a crash handler inside another,
 * and that a crash is written to the log database and then handed on to the wrapped handler.
 * Before each test the host is started and the JVM-wide default handler is saved, and it is put
 * back afterwards, because the test replaces it.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.core.HostFixture;
import app.logdb.LogDatabase;
import app.logging2.LogExporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private Context context;
    /**
     * JVM-wide default handler from before the test; restoring it keeps later tests in the same
     * process from inheriting the crash handler or the collecting lambda.
     */
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        HostFixture.start(context);
        saved = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void anUncaughtExceptionIsRecordedThenPassedOn() {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        LogExporter.getInstance().installExceptionHandler();
        // The second install is deliberate: the defaultHandler check below requires that the
        // handler does not end up wrapping another CrashHandler.
        LogExporter.getInstance().installExceptionHandler();

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        assertFalse(((CrashHandler) handler).defaultHandler instanceof CrashHandler);

        IllegalStateException crash = new IllegalStateException("tree layer missing");
        // Called directly rather than by throwing, so the test thread keeps running and can check
        // both effects.
        handler.uncaughtException(Thread.currentThread(), crash);

        assertEquals(Collections.singletonList(crash), passedOn);
        LogDatabase logs = new LogDatabase(context).open();
        Cursor cursor = logs.queryAll();
        try {
            assertTrue(cursor.moveToFirst());
            String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
            assertTrue(message, message.startsWith("java.lang.IllegalStateException: tree layer missing"));
            // The crash must leave exactly one log row.
            assertFalse(cursor.moveToNext());
        } finally {
            cursor.close();
            logs.close();
        }
    }
}
