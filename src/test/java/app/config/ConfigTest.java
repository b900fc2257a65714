/*
 * Checks that Config answers from its bundled asset and that values set on it outlive the
 * instance, so a Config built again by init sees them, while a value set to null falls back to the
 * asset.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import app.core.HostFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Before
    public void startHost() throws Exception {
        // start clears every singleton first, so each test begins with a Config loaded fresh from
        // the asset.
        HostFixture.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsTheAssetAndKeepsAChangedValueAcrossANewConfig() throws Exception {
        assertEquals("Urban Forestry", Config.getValue("applicationName"));

        Config.username.setValue("ann");
        Config.getInstance().set("applicationName", "Street Trees");
        // The second set replaces the first, and only the last value is read back later.
        Config.getInstance().set("applicationName", "Park Trees");

        // Clearing instance makes init build a new Config instead of returning the old one.
        Config.instance = null;
        Config.init("GPSAPP_CONFIG");

        assertEquals("ann", Config.getValue("Username"));
        assertEquals("Park Trees", Config.getValue("applicationName"));
        assertEquals("1.0", Config.getValue("appVersion"));
    }

    @Test
    public void aRemovedValueFallsBackToTheAssetInANewConfig() throws Exception {
        Config.getInstance().set("applicationName", "Street Trees");
        // Setting null drops the stored value, so the asset's value shows through again.
        Config.getInstance().set("applicationName", null);

        Config.instance = null;
        Config.init("GPSAPP_CONFIG");

        assertEquals("Urban Forestry", Config.getValue("applicationName"));
    }
}
