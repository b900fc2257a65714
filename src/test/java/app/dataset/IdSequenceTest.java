/*
 * Feeds field definitions whose description holds a generator expression to
 * DataSetManager.resolveDisplayValue, and checks the values it hands out against counters seeded
 * in settings or in the database. Each test seeds its counters, resolves values on one
 * DataSetManager, saves with saveValues, then resolves again on a new manager to show the counters
 * were kept. Ticket numbers come from an issued range parsed from XML. Parent sequences go through
 * NextParentSeqManager, which counts separately for each parent domain value, within limits held
 * in that value's attributes.
 */
package app.dataset;

import static app.export.xml.LayoutParserTest.parser;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.core.HostFixture;
import app.core2.SettingsManager;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.Option;
import app.entity.Picklist;
import app.entity.Property;
import app.store2.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Generated default values as a new record's fields receive them: global ids, custom ids, ticket
 * numbers and per-parent sequences come out in order and carry on after a save.
 */
@RunWith(RobolectricTestRunner.class)
public class IdSequenceTest {

    final Context context = RuntimeEnvironment.getApplication();
    DatabaseManager db;

    @Before
    public void setUp() {
        db = HostFixture.database();
    }

    /**
     * The generator expression goes in the description, and the default value is simply the field
     * name.
     */
    static AttributeDefinition field(String name, String type, String expression) {
        AttributeDefinition field = new AttributeDefinition();
        field.setName(name);
        field.setDefaultValue(name);
        field.setType(type);
        field.setDescription(expression);
        return field;
    }

    @Test
    public void globalAndCustomIdsAreIssuedInOrderAndRollOverToTheQueuedPrefix() {
        String custom = "#NEXTCUSTOMID(8,3)#";
        SettingsManager.setNextServerGlobalId("AB", context);
        // Client counter 41 makes the next global id 42, written after the server prefix as
        // AB0042.
        SettingsManager.setClientGlobalId(41, context);
        SettingsManager.saveCustomIdKey(custom, "TR", context);
        // Custom counter at 998: the next value is TR999, and the one after that switches to the
        // queued prefix XY and starts again at 001.
        SettingsManager.setClientId(custom, 998, context);
        SettingsManager.setQueuedValue(custom, "XY", context);
        AttributeDefinition globalId = field("GID", "Text", "#NEXTGLOBALID#");
        AttributeDefinition customId = field("CID", "Text", custom);
        DataSetManager values = new DataSetManager(context);
        LookupCache lookup = new LookupCache(context);

        // Passing false only previews the id, because the next call, with true, returns the same
        // AB0042 and consumes it.
        assertEquals("AB0042", values.resolveDisplayValue(globalId, lookup, false));
        assertEquals("AB0042", values.resolveDisplayValue(globalId, lookup, true));
        assertEquals("AB0043", values.resolveDisplayValue(globalId, lookup, true));
        assertEquals("TR999", values.resolveDisplayValue(customId, lookup, true));
        assertEquals("XY001", values.resolveDisplayValue(customId, lookup, true));
        // The new manager going on with AB0044 and XY002 shows that the counters used here were
        // saved.
        values.saveValues();

        DataSetManager next = new DataSetManager(context);
        assertEquals("AB0044", next.resolveDisplayValue(globalId, lookup, true));
        assertEquals("XY002", next.resolveDisplayValue(customId, lookup, true));
    }

    @Test
    public void ticketNumbersComeFromTheIssuedRangeUntilItIsUsedUp() {
        ArrayList<Option> ranges = new ArrayList<>();
        // One issued range from T0001 to T0003 with T0001 already used, so two tickets remain.
        parser("<Tickets><TicketSequenceIssued id=\"60\" orgUnitId=\"10\" enabled=\"true\"><ticketStart>T0001</ticketStart><ticketEnd>T0003</ticketEnd>"
                + "<lastUsedTicket>T0001</lastUsedTicket><updated>2024-01-15T10:00:00</updated></TicketSequenceIssued></Tickets>").parseSequenceRangeList(ranges);
        db.saveTicketSequences(ranges, true);
        AttributeDefinition ticket = field("TICKET", "Text", "#NEXTTICKETSEQ#");

        DataSetManager values = new DataSetManager(context);
        String first = values.resolveDisplayValue(ticket, new LookupCache(context), true);
        // Each issued ticket is marked as last used and saved before the next manager resolves,
        // which is how the second value moves on to T0003.
        values.getTicketSequence().updateLastUsedSequence(first);
        values.saveValues();
        DataSetManager next = new DataSetManager(context);
        String second = next.resolveDisplayValue(ticket, new LookupCache(context), true);
        next.getTicketSequence().updateLastUsedSequence(second);
        next.saveValues();

        assertEquals("T0002", first);
        assertEquals("T0003", second);
        // With T0003 used the range is exhausted: an empty value comes back, and the stored
        // range's tag becomes false.
        assertEquals("", new DataSetManager(context).resolveDisplayValue(ticket, new LookupCache(context), true));
        assertEquals("false", db.getTicketSequences().get(0).getTag());
    }

    @Test
    public void ticketNumbersKeepTheDigitsOfTheirPrefix() {
        ArrayList<Option> ranges = new ArrayList<>();
        // The last-used ticket is empty, so the first ticket issued is the start of the range
        // itself.
        parser("<Tickets><TicketSequenceIssued id=\"61\" orgUnitId=\"10\" enabled=\"true\"><ticketStart>T1-1</ticketStart><ticketEnd>T1-9</ticketEnd>"
                + "<lastUsedTicket></lastUsedTicket><updated>2024-01-15T10:00:00</updated></TicketSequenceIssued></Tickets>").parseSequenceRangeList(ranges);
        db.saveTicketSequences(ranges, true);
        AttributeDefinition ticket = field("TICKET", "Text", "#NEXTTICKETSEQ#");

        DataSetManager values = new DataSetManager(context);
        String first = values.resolveDisplayValue(ticket, new LookupCache(context), true);
        values.getTicketSequence().updateLastUsedSequence(first);
        values.saveValues();

        // The 1 inside the T1- prefix stays as it is; only the trailing number advances.
        assertEquals("T1-1", first);
        assertEquals("T1-2", new DataSetManager(context).resolveDisplayValue(ticket, new LookupCache(context), true));
    }

    @Test
    public void parentSequencesCountPerParentWithinTheParentsRange() {
        ArrayList<Picklist> domains = new ArrayList<>();
        // Domain 9 has one value, P1, whose SEQUENCE_MIN and SEQUENCE_MAX attributes are 1 and 2.
        String domain = "<Domain id=\"9\" showIcon=\"false\" parentId=\"0\" orgUnitId=\"10\"><name>Plots</name><descr>Plots</descr><updated>1</updated>"
                + "<attrNames>SEQUENCE_MIN|SEQUENCE_MAX</attrNames><Values>"
                + "<DomainValue idVal=\"P1\" dtypeId=\"9\" parentIdVal=\"0\" descriptor=\"\" enabled=\"true\" order=\"1\">Plot 1<values>1|2</values><photo></photo></DomainValue>"
                + "</Values></Domain>";
        // The same XML is parsed twice: as a domain list for saveDomains and as that domain's
        // values for replaceDomainValues.
        parser("<Domains>" + domain + "</Domains>").parseDomainList(domains);
        db.saveDomains(domains, true);
        ArrayList<Attribute> plots = new ArrayList<>();
        parser(domain).parseDomainValuesList(plots);
        db.replaceDomainValues("9", plots);
        AttributeDefinition tree = field("TREE_NO", "Integer", "#NEXTPARENTSEQ#");
        // The icon name carries domain 9's id, which ties this field to the plots domain.
        tree.setIconName("9");
        HashMap<String, AttributeDefinition> fields = new HashMap<>();
        fields.put(tree.getName(), tree);

        ArrayList<String> issued = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each pass uses a new cache and a new sequence manager, so each value has to build on
            // what the previous pass saved.
            LookupCache lookup = new LookupCache(context);
            Attribute plot = lookup.getAllRowsFrom("9", true).get(0);
            NextParentSeqManager sequences = new NextParentSeqManager(context, "rec", new ArrayList<Property>(), fields);
            String value = new DataSetManager(context).formatValue(tree, sequences.nextSequenceValue(tree, plot, lookup), false);
            sequences.updateSavedSequence(tree, value, plot.getName());
            sequences.saveParentSequences();
            issued.add(value);
        }

        // 1, then 2, which reaches the maximum, so the third value goes back to the minimum of 1.
        assertEquals("[1, 2, 1]", issued.toString());
    }
}
