/*
 * Writes one DebugLog entry and checks that LogExporter's store reports it as an error and that
 * the XML export holds the app name and the entry's type and message.
 */
package app.logging2;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.HostFixture;
import app.logdb.DebugLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogExporterTest {

    private Context context;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The host has to be started before DebugLog or the exporter can reach their database.
        HostFixture.start(context);
    }

    @Test
    public void aDebugLogEntryIsStoredAndWrittenOutAsXml() throws Exception {
        DebugLog.writeToDb("GPS fix lost");

        LogExporter exporter = LogExporter.getInstance();
        // The store is opened here and closed in finally, so a failed assert does not leave it
        // open.
        exporter.store.open();
        try {
            assertTrue(exporter.store.hasErrors());
            String xml = exporter.writeXml(exporter.store.queryAll(), context);
            assertTrue(xml, xml.contains("<appName>Urban Forestry</appName>"));
            assertTrue(xml, xml.contains("<type>1</type><message>GPS fix lost</message>"));
        } finally {
            exporter.store.close();
        }
    }
}
