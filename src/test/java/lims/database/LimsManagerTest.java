/*
 * Tests LimsManager's local database, filled from the parsed lims_config.json test resource.
 * Before each test, setUp sets the user id, resets HostFixture, takes the LimsManager instance and
 * syncs the parsed QueryData through four sync calls. The tests then look rows up by key and user
 * id, build an option list from SQL through OptionBuilder, sync again with small JSON texts to
 * check updates, deletions and skipped rows, and run a raw join query.
 */
package lims.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.core.HostFixture;
import app.core2.SettingsManager;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.lims.json.LimsConfigParser;
import app.lims.query.OptionBuilder;
import app.lims.query.QueryData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LimsManagerTest {

    private Context context;
    private LimsManager lims;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The user id is set before LimsManager is fetched. Rows in the test JSON carry
        // elinkUserId 7, and the lookups ask for user 7.
        SettingsManager.setUserId("7", context);
        HostFixture.reset();
        lims = LimsManager.getInstance(context);
        sync(LimsConfigParser.parseLimsConfig(readResource("/lims/lims_config.json")));
    }

    /**
     * Pairs each QueryData getter with the table it is synced into: getIndexes with states,
     * getTables with species groups, getGroups with species, and getOptions with sources.
     */
    private void sync(QueryData data) {
        lims.syncStates(data.getIndexes());
        lims.syncSpeciesGroups(data.getTables());
        lims.syncSpecies(data.getGroups());
        lims.syncSources(data.getOptions());
    }

    private static byte[] readResource(String name) throws Exception {
        // Reads the whole classpath resource, and try-with-resources closes the stream afterwards.
        try (InputStream in = LimsManagerTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void configJsonFillsTheDatabaseForLookupsAndOptionLists() {
        // The state's name is read through getCategory and a source's state id through getVendor,
        // as the later tests confirm with "Washington State" and "ID".
        assertEquals("Washington", lims.lookup.findState(lims.stateDao, "WA", 7).getCategory());
        assertEquals("Conifers", lims.lookup.findSpeciesGroup(lims.speciesGroupDao, "CONIF", 7).getTopic());
        assertEquals("WA", lims.lookup.findSource(lims.sourceDao, "S1", 7).getVendor());

        // The definition's default value "SPG" stands for the :spg placeholder, and the value list
        // beside it supplies "CONIF".
        AttributeDefinition group = new AttributeDefinition();
        group.setDefaultValue("SPG");
        ArrayList<Attribute> options = new OptionBuilder(context, null).buildOptions(
                "SELECT SPECIESID, NAME FROM ML_SPECIES WHERE SPECIES_GROUPID = :spg",
                new ArrayList<>(Arrays.asList(group)), new ArrayList<>(Arrays.asList("CONIF")), false, true);

        // only this user's enabled rows, sorted by title
        assertEquals(2, options.size());
        // The first selected column becomes the option's name and the second its title.
        assertEquals("PSME", options.get(0).getName());
        assertEquals("Douglas fir", options.get(0).getTitle());
        assertEquals("THPL", options.get(1).getName());
    }

    @Test
    public void resyncUpdatesMatchingRowAndDeletesFlaggedOne() {
        sync(LimsConfigParser.parseLimsConfig(("{\"state\":["
                + "{\"stateId\":\"WA\",\"elinkUserId\":7,\"name\":\"Washington State\",\"deleteOnDevice\":false},"
                + "{\"stateId\":\"OR\",\"elinkUserId\":7,\"deleteOnDevice\":true}]}").getBytes()));

        // WA for user 7 is updated, WA for user 8 is left as it was, and OR for user 7 is deleted,
        // which leaves 2 rows.
        assertEquals(2L, lims.stateDao.count());
        assertEquals("Washington State", lims.lookup.findState(lims.stateDao, "WA", 7).getCategory());
        // The resync JSON has no field for this value, so the "53" from the first sync is kept.
        assertEquals("53", lims.lookup.findState(lims.stateDao, "WA", 7).getForum());
        assertEquals("Washington", lims.lookup.findState(lims.stateDao, "WA", 8).getCategory());
        assertNull(lims.lookup.findState(lims.stateDao, "OR", 7));
    }

    @Test
    public void aSourceWithANullFieldIsLeftOutAndTheNextSourceIsStillRead() throws Exception {
        final byte[] json = ("{\"source\":["
                + "{\"sourceId\":\"S2\",\"elinkUserId\":7,\"description\":null,\"stateId\":\"OR\",\"enabled\":true},"
                + "{\"sourceId\":\"S3\",\"elinkUserId\":7,\"stateId\":\"ID\",\"enabled\":true,\"deleteOnDevice\":false}]}").getBytes();
        // Parses on a daemon thread and waits at most 10 seconds. A parse stuck on the null field
        // then fails the test instead of hanging it, and never blocks the JVM from exiting.
        final QueryData[] parsed = new QueryData[1];
        Thread parser = new Thread(() -> parsed[0] = LimsConfigParser.parseLimsConfig(json));
        parser.setDaemon(true);
        parser.start();
        parser.join(10000);
        assertNotNull("the parse did not end", parsed[0]);

        sync(parsed[0]);
        // S2 carries a null description and is skipped, yet S3, which comes after it, is still
        // stored.
        assertNull(lims.lookup.findSource(lims.sourceDao, "S2", 7));
        assertEquals("ID", lims.lookup.findSource(lims.sourceDao, "S3", 7).getVendor());
    }

    @Test
    public void queryAddsUserAndEnabledClausesForEveryAlias() {
        // The SQL has no user or enabled conditions of its own. The two expected rows are the same
        // enabled conifers that the option list returns for user 7.
        ArrayList<ArrayList<String>> rows = lims.query("SELECT S.SPECIESID, G.NAME FROM ML_SPECIES S"
                + " JOIN ML_SPECIES_GROUP G ON S.SPECIES_GROUPID = G.SPECIES_GROUPID");

        assertEquals(2, rows.size());
        assertTrue(rows.contains(Arrays.asList("PSME", "Conifers")));
        assertTrue(rows.contains(Arrays.asList("THPL", "Conifers")));
    }
}
