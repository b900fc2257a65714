/*
 * Checks that SettingsManager keeps settings apart per user name and stores passwords in an
 * encrypted form that its getters turn back into clear text.
 */
package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import app.core.HostFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric has no device key store; the reset gives the host the stand-in and a new
        // cipher to open it.
        HostFixture.reset();
    }

    @Test
    public void aSettingSavedForOneUserIsReadBackForThatUserOnly() {
        SettingsManager.setUserName("Ann", context);
        SettingsManager.setAreaUnits("Hectares", context);

        // Switching to a user with nothing saved gives the default unit, Acres.
        SettingsManager.setUserName("Bob", context);
        assertEquals("Acres", SettingsManager.getAreaUnits(context));

        SettingsManager.setUserName("Ann", context);
        assertEquals("Hectares", SettingsManager.getAreaUnits(context));
        // User names are kept in lower case and joined by commas, in the order they were first
        // set.
        assertEquals("ann,bob", SettingsManager.getUserNameList(context));
    }

    @Test
    public void aSavedPasswordIsStoredEncryptedAndReadBackInClear() {
        SettingsManager.savePasswordText("s3cret", context);

        // With true, the getter returns the value as stored, which must be neither empty nor the
        // clear text.
        String stored = SettingsManager.getPasswordTextValue(context, true);
        assertFalse(stored, stored.isEmpty() || stored.contains("s3cret"));
        assertEquals("s3cret", SettingsManager.getPasswordText(context));

        SettingsManager.setPassword("login1", context);
        // The login password is read straight from the default preferences under the key
        // "password", to see its stored form.
        stored = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
        assertFalse(stored, stored.isEmpty() || stored.contains("login1"));
        assertEquals("login1", SettingsManager.getPassword(context));
    }
}
