/*
 * Reads a JSON object of configuration lists from a byte array and fills a QueryData with one list
 * of store records for each top-level key it knows. parseLimsConfig walks the top-level keys and
 * hands each array to a list reader. The list reader calls its per-entry reader once per element
 * and keeps only the entries that came back non-null. Each per-entry reader copies JSON fields
 * onto record setters whose names differ from the JSON keys, so the switch statements are the only
 * mapping between the two. All methods share the one JsonReader passed down the calls, so each
 * reader has to leave the stream just past its own value for its caller to go on. Exceptions
 * inside the try blocks are printed and swallowed at every level: a bad entry is dropped, a bad
 * list is left partial or empty, and a broken document leaves the QueryData with whatever was set
 * before the break.
 */
package app.lims.json;

import app.lims.query.QueryData;
import app.store.records.AccountRecord;
import app.store.records.ChannelRecord;
import app.store.records.EventRecord;
import app.store.records.GroupRecord;
import app.store.records.InvoiceRecord;
import app.store.records.MessageRecord;
import app.store.records.NoteRecord;
import app.store.records.OrderRecord;
import app.store.records.ProfileRecord;
import app.store.records.ReportRecord;
import app.store.records.SensorRecord;
import app.store.records.ShipmentRecord;
import app.store.records.TicketRecord;
import app.store.records.ThreadRecord;
import app.util.Logger;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Parses the LIMS configuration JSON into a {@link QueryData}.
 */
public class LimsConfigParser {

    /**
     * Tag passed to Logger.log in this class; only the start and end messages of parseLimsConfig
     * use it.
     */
    public static final String LOG_TAG = "b";

    /**
     * Skips the value that could not be read and the remaining fields of the current entry, so the
     * following endObject() closes it and the list can go on to the next entry.
     */
    private static void skipEntry(JsonReader reader) {
        // Every step is inside one try, so a failure part way through ends the skipping early, and
        // the caller's finally block still runs afterwards.
        try {
            // skipValue() takes a nested object or array in one call, so a bad field holding
            // {"a":[1,2]} is passed over whole.
            reader.skipValue();
            // hasNext() turns false at the closing brace and leaves that brace unread for the
            // caller's endObject(). For an entry with fields a, b and c where a failed, this loop
            // reads the names b and c and skips their values.
            while (reader.hasNext()) {
                reader.nextName();
                reader.skipValue();
            }
        } catch (Exception e) {
            // Failures are printed and not rethrown, so skipEntry never throws, and the calling
            // catch block goes on to set its record to null.
            e.printStackTrace();
        }
    }

    /**
     * Parses the whole document in source and returns the filled QueryData, which is a fresh
     * non-null object even for empty or invalid input. source must not be null: the
     * ByteArrayInputStream and the JsonReader are built before the try, so a failure there reaches
     * the caller instead of being printed. Zero bytes make beginObject() throw an EOFException,
     * which is printed, and the caller gets a QueryData on which no setter was called.
     */
    public static QueryData parseLimsConfig(byte[] source) {

        Logger.log(1, LOG_TAG, "parseLimsConfig() started");

        // Created before the try so it can be returned whatever happens below; every list set
        // before a failure stays on it.
        QueryData queryData = new QueryData();

        // Setup reader.

        ByteArrayInputStream is = new ByteArrayInputStream(source);
        // The bytes are decoded as UTF-8 whatever the platform default charset is.
        JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));

        // Get parameters.

        try {

            // beginObject() comes before the loop, and endObject() and close() run in the finally
            // block even after an exception.
            reader.beginObject();

            // Each pass reads one key and has to consume that key's whole value, through a list
            // reader or skipValue(), so that the next nextName() call finds a name.
            while (reader.hasNext()) {

                // nextName() fails if the reader is not at a name, and that exception ends the
                // whole loop in the catch below.
                String name = reader.nextName();

                // Keys match case-sensitively. A repeated key is read again and its setter or add
                // method is called again with the new list. Unknown keys go to reader.skipValue().
                switch (name) {
                    case "county":
                        // The list is fully built before the setter receives it. It is empty when
                        // the value was an empty array or not an array at all.
                        queryData.setLabels(LimsConfigParser.readCounties(reader));
                        break;
                    case "state":
                        queryData.setIndexes(LimsConfigParser.readStates(reader));
                        break;
                    case "form":
                        queryData.setTags(LimsConfigParser.readForms(reader));
                        break;
                    case "product":
                        queryData.setSortOrders(LimsConfigParser.readProducts(reader));
                        break;
                    case "sortCode":
                        queryData.setRules(LimsConfigParser.readSortCodes(reader));
                        break;
                    case "source":
                        // source, destination and sourceDestination go through add methods, while
                        // the other keys use set methods; what each one does with an earlier list
                        // is decided inside QueryData.
                        queryData.addOptions(LimsConfigParser.readSources(reader));
                        break;
                    case "destination":
                        queryData.addConditions(LimsConfigParser.readDestinations(reader));
                        break;
                    case "sourceDestination":
                        queryData.addExpressions(LimsConfigParser.readSourceDestinations(reader));
                        break;
                    case "sourceDetail":
                        queryData.setColumns(LimsConfigParser.readSourceDetails(reader));
                        break;
                    case "speciesGroup":
                        // The setter names do not follow the keys; for example, speciesGroup goes
                        // to setTables and species goes to setGroups.
                        queryData.setTables(LimsConfigParser.readSpeciesGroups(reader));
                        break;
                    case "species":
                        queryData.setGroups(LimsConfigParser.readSpeciesList(reader));
                        break;
                    case "transport":
                        queryData.setEntries(LimsConfigParser.readTransports(reader));
                        break;
                    case "condition":
                        queryData.setLayouts(LimsConfigParser.readConditions(reader));
                        break;
                    case "usx":
                        // usx is the only list whose records get a preset value before their
                        // fields are read; see readUsx.
                        queryData.setLinks(LimsConfigParser.readUsxList(reader));
                        break;
                    default:
                        // Any other top-level key is skipped with its whole value, nested objects
                        // and arrays included, so added keys do not stop the parse.
                        reader.skipValue();
                }
            }

        } catch (Exception e) {
            // Reached when the top-level structure breaks, for example when the input is cut off
            // before the closing brace. Later keys are not read, but lists set before the failure
            // stay on queryData.
            e.printStackTrace();
        } finally {
            // If beginObject() itself failed, endObject() throws here as well, and that second
            // exception is printed by the catch below.
            try {
                // close() shares this try with endObject(), so it runs only if endObject() returns normally.
                reader.endObject();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Logged on every path that returns, including after a printed parse error, so this
        // message alone does not show that parsing succeeded.
        Logger.log(1, LOG_TAG, "parseLimsConfig() completed");

        // Nothing in the return value tells the caller whether any entries, lists or keys were
        // dropped on the way.
        return queryData;

    }

    /**
     * Reads a JSON array of county objects into AccountRecord instances with one readCounty call
     * per element, and returns the ones that parsed without error, in array order. The list is
     * never null. An empty array gives an empty list, and a value that is not an array makes
     * beginArray() throw, which is printed, so the list stays empty.
     */
    public static ArrayList<AccountRecord> readCounties(JsonReader reader) {

        ArrayList<AccountRecord> accounts = new ArrayList<>();

        try {

            // beginArray() comes before the loop and endArray() runs in finally even after an exception.
            // The record readers use beginObject() and endObject() instead.
            reader.beginArray();

            // hasNext() is false at the closing bracket, so for [] the loop body never runs and
            // endArray() consumes the bracket.
            while (reader.hasNext()) {

                // readCounty catches its own errors and tries to consume the rest of its element
                // through skipEntry and endObject(), so the loop can move on to the next element.
                AccountRecord account = readCounty(reader);
                // A null marks an entry that failed. Three counties where the second has
                // "enabled": "yes" give a list of two, because nextBoolean() rejects the string.
                if (account != null) {
                    accounts.add(account);
                }

            }

        } catch (Exception e) {
            // readCounty handles its own errors, so only failures of beginArray() or hasNext()
            // land here; the loop stops and the records gathered so far are kept.
            e.printStackTrace();
        } finally {
            try {
                // After a failed beginArray() this call throws again, and that exception is
                // printed below.
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return accounts;

    }


    /**
     * Maps one county object onto an AccountRecord: elinkUserId to level, countyId to name, name
     * to phone, stateId to email, fipsCode to address, enabled to verified and deleteOnDevice to
     * enabled. Returns null if beginObject() or any field read throws. A failure in the closing
     * endObject() is only printed, and the record is still returned. Keys missing from the JSON
     * leave those fields at the values a new AccountRecord starts with.
     */
    public static AccountRecord readCounty(JsonReader reader) {

        AccountRecord account = new AccountRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // nextInt() takes a JSON number or a numeric string, so 12 and "12" both
                        // give 12. A value of 3.5, or 3000000000 (beyond int range), throws
                        // NumberFormatException and the county is dropped.
                        account.setLevel(reader.nextInt());
                        break;
                    case "countyId":
                        // nextString() also accepts a JSON number and returns its text, so
                        // "countyId": 42 is stored as "42". A JSON null or a nested object makes
                        // it throw, which drops the county.
                        value = reader.nextString();
                        // An empty string leaves the name unset instead of storing it, so it
                        // cannot overwrite an earlier value for a repeated key.
                        if (value != null && !value.equals("")) {
                            account.setName(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            account.setPhone(value);
                        }
                        break;
                    case "stateId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            account.setEmail(value);
                        }
                        break;
                    case "fipsCode":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            account.setAddress(value);
                        }
                        break;
                    case "enabled":
                        // nextBoolean() accepts only the literals true and false. The string
                        // "true" or the number 1 throws IllegalStateException and drops the
                        // county.
                        boolean enabled = reader.nextBoolean();
                        account.setVerified(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        // enabled goes to setVerified and deleteOnDevice goes to setEnabled, so
                        // the record's enabled flag holds the JSON deleteOnDevice value.
                        account.setEnabled(deleteOnDevice);
                        break;
                    default:
                        // Keys not listed are skipped with their whole value, so extra well-formed
                        // fields do not cause a county to be dropped.
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            // After the first failure, skipEntry passes over the rest of the object, so later
            // fields are not copied into the record even when they are valid.
            e.printStackTrace();
            skipEntry(reader);
            // The partly filled record is discarded rather than returned, and readCounties leaves
            // the null out of its list.
            account = null;
        } finally {
            try {
                // endObject() runs even when beginObject() or a field read threw, so it is called once for every
                // call of this method.
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return account;

    }

    /**
     * Reads an array of state objects into ThreadRecord instances through readState. It follows
     * the readCounties rules: failed entries are left out, and a value that is not an array gives
     * an empty list.
     */
    public static ArrayList<ThreadRecord> readStates(JsonReader reader) {

        ArrayList<ThreadRecord> threads = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                ThreadRecord thread = readState(reader);
                // The list can be shorter than the array. Four states where one has "elinkUserId":
                // "x" give three records, because "x" is not numeric and nextInt() throws.
                if (thread != null) {
                    threads.add(thread);
                }

            }

        } catch (Exception e) {
            // Only failures outside readState reach here; the states read before the failure are
            // returned.
            e.printStackTrace();
        } finally {
            try {
                // Throws again when beginArray() failed, for example on a JSON null; that
                // exception is only printed.
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return threads;

    }


    /**
     * Maps one state entry onto a ThreadRecord. name goes to category, elinkUserId to replies,
     * country to lastPoster, fipsCode to forum, stateId to topic, enabled to pinned and
     * deleteOnDevice to locked. Empty strings are skipped as in readCounty. Returns null on any
     * exception.
     */
    public static ThreadRecord readState(JsonReader reader) {

        ThreadRecord thread = new ThreadRecord();

        try {

            // If the element is not an object, beginObject() throws, and the catch returns null
            // for this element.
            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            thread.setCategory(value);
                        }
                        break;
                    case "elinkUserId":
                        // nextInt() accepts 2.0 as 2, but 2.5 throws, and the state is dropped.
                        thread.setReplies(reader.nextInt());
                        break;
                    case "country":
                        // country is handled only in this reader; the other entry readers skip it
                        // as an unknown key.
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            thread.setLastPoster(value);
                        }
                        break;
                    case "fipsCode":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            thread.setForum(value);
                        }
                        break;
                    case "stateId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            thread.setTopic(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        thread.setPinned(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        thread.setLocked(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // skipEntry consumes the rest of this state so that the endObject() in the finally
            // block meets the closing brace.
            skipEntry(reader);
            thread = null;
        } finally {
            try {
                // After a failed beginObject() this throws as well and is only printed; the method
                // still returns null from the catch.
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return thread;

    }


    /**
     * Reads an array of form objects into NoteRecord instances through readForm, dropping failed
     * entries and returning an empty list for an empty or non-array value.
     */
    public static ArrayList<NoteRecord> readForms(JsonReader reader) {

        ArrayList<NoteRecord> notes = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                NoteRecord note = readForm(reader);
                // Failed forms are left out, and the remaining forms keep their array order.
                if (note != null) {
                    notes.add(note);
                }

            }

        } catch (Exception e) {
            // Reached only for failures outside readForm; forms gathered so far are kept.
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return notes;

    }


    /**
     * Maps one form object onto a NoteRecord: elinkUserId to priority, formId to text, name to
     * title, enabled to pinned and deleteOnDevice to archived. Returns null when beginObject() or
     * any field read throws. Empty strings leave their field unset.
     */
    public static NoteRecord readForm(JsonReader reader) {

        NoteRecord note = new NoteRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // A quoted number such as "5" is accepted by nextInt() and stored as 5.
                        note.setPriority(reader.nextInt());
                        break;
                    case "formId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // formId is stored as text, so a numeric id of 7 arrives as "7".
                            note.setText(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            note.setTitle(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        // The JSON enabled flag ends up in pinned, so an enabled form gives a note
                        // with pinned true.
                        note.setPinned(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        note.setArchived(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Once a field fails, the remaining fields of this form are skipped unread and the
            // note is discarded.
            skipEntry(reader);
            note = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return note;

    }

    /**
     * Reads an array of product objects into TicketRecord instances through readProduct. Failed
     * entries are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<TicketRecord> readProducts(JsonReader reader) {

        ArrayList<TicketRecord> tickets = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                TicketRecord ticket = readProduct(reader);
                // A product that failed to parse is left out, so the list index no longer matches
                // the array index after a drop.
                if (ticket != null) {
                    tickets.add(ticket);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tickets;

    }


    /**
     * Maps one product object onto a TicketRecord: elinkUserId to severity, name to assignee,
     * productId to subject, productType to resolution, productCategory to component, enabled to
     * closed and deleteOnDevice to reopened. Returns null when beginObject() or any field read
     * throws.
     */
    public static TicketRecord readProduct(JsonReader reader) {

        TicketRecord ticket = new TicketRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // severity takes the int elinkUserId. A JSON null throws from nextInt()
                        // and drops the product.
                        ticket.setSeverity(reader.nextInt());
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            ticket.setAssignee(value);
                        }
                        break;
                    case "productId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            ticket.setSubject(value);
                        }
                        break;
                    case "productType":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // productType and productCategory are taken as given; nothing here
                            // checks them against a set of allowed values.
                            ticket.setResolution(value);
                        }
                        break;
                    case "productCategory":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            ticket.setComponent(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        // Stored through setClosed, so an enabled product gives a ticket whose
                        // closed flag is true.
                        ticket.setClosed(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        ticket.setReopened(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // The product is dropped as a whole; none of the fields read before the failure reach
            // the list.
            skipEntry(reader);
            ticket = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ticket;

    }


    /**
     * Reads an array of sort code objects into ShipmentRecord instances through readSortCode.
     * Failed entries are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<ShipmentRecord> readSortCodes(JsonReader reader) {

        ArrayList<ShipmentRecord> shipments = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                ShipmentRecord shipment = readSortCode(reader);
                // Only successfully parsed sort codes reach the list.
                if (shipment != null) {
                    shipments.add(shipment);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return shipments;

    }


    /**
     * Maps one sort code object onto a ShipmentRecord: elinkUserId to weight, sortCodeId to
     * destination, name to carrier, enabled to delivered and deleteOnDevice to express. Returns
     * null when beginObject() or any field read throws.
     */
    public static ShipmentRecord readSortCode(JsonReader reader) {

        ShipmentRecord shipment = new ShipmentRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // weight receives elinkUserId as an int. A value of 1.5 is not a whole
                        // number, so nextInt() throws and the sort code is dropped.
                        shipment.setWeight(reader.nextInt());
                        break;
                    case "sortCodeId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // The sort code id is kept as text, so 120 in the JSON becomes "120".
                            shipment.setDestination(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            shipment.setCarrier(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        // delivered holds the JSON enabled value, and express holds
                        // deleteOnDevice.
                        shipment.setDelivered(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        shipment.setExpress(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Skips what is left of this sort code so the array loop in readSortCodes can reach
            // the next element.
            skipEntry(reader);
            shipment = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return shipment;

    }


    /**
     * Reads an array of source objects into InvoiceRecord instances through readSource. Failed
     * entries are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<InvoiceRecord> readSources(JsonReader reader) {

        ArrayList<InvoiceRecord> invoices = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                InvoiceRecord invoice = readSource(reader);
                // A null from readSource is left out, so a source with one unreadable field does
                // not appear in the result.
                if (invoice != null) {
                    invoices.add(invoice);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return invoices;

    }


    /**
     * Maps one source entry onto an InvoiceRecord. All keys except elinkUserId and the two
     * booleans are read with nextString() and stored as strings. This includes latitude and longitude,
     * which go to taxCode and terms unchanged. Returns null on any exception, so one bad field
     * drops the whole source.
     */
    public static InvoiceRecord readSource(JsonReader reader) {

        InvoiceRecord invoice = new InvoiceRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // lineCount takes elinkUserId as an int; a numeric string such as "4" is
                        // accepted as 4.
                        invoice.setLineCount(reader.nextInt());
                        break;
                    case "sourceId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setPayer(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setCurrency(value);
                        }
                        break;
                    case "description":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setMemo(value);
                        }
                        break;
                    case "sourceType":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setDueDate(value);
                        }
                        break;
                    case "latitude":
                        // A JSON null latitude throws from nextString() and drops the source; an
                        // empty string only leaves taxCode unset.
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setTaxCode(value);
                        }
                        break;
                    case "longitude":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setTerms(value);
                        }
                        break;
                    case "stateId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // stateId and countyId go to vendor and region as text and are not
                            // checked against the state or county lists parsed elsewhere in the
                            // document.
                            invoice.setVendor(value);
                        }
                        break;
                    case "countyId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setRegion(value);
                        }
                        break;
                    case "businessUnitId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setReference(value);
                        }
                        break;
                    case "supervisorId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            invoice.setNotes(value);
                        }
                        break;
                    case "rmCategory":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // rmCategory is stored in poNumber as given.
                            invoice.setPoNumber(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        invoice.setPaid(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        invoice.setOverdue(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // After the failure, the remaining source fields are skipped unread.
            skipEntry(reader);
            invoice = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return invoice;

    }


    /**
     * Reads an array of destination objects into OrderRecord instances through readDestination.
     * Failed entries are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<OrderRecord> readDestinations(JsonReader reader) {

        ArrayList<OrderRecord> orders = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                OrderRecord order = readDestination(reader);
                // Destinations that failed are left out; the rest keep their array order.
                if (order != null) {
                    orders.add(order);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return orders;

    }


    /**
     * Maps one destination entry onto an OrderRecord. productList, spgList and speciesList are
     * each read with a single nextString() call and stored as one string in product, color and size.
     * latitude and longitude are stored as strings in city and region. Returns null on any
     * exception.
     */
    public static OrderRecord readDestination(JsonReader reader) {

        OrderRecord order = new OrderRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // quantity takes elinkUserId. A value beyond int range, such as
                        // 3000000000, throws and drops the destination.
                        order.setQuantity(reader.nextInt());
                        break;
                    case "destinationId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setCustomer(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setSku(value);
                        }
                        break;
                    case "destinationType":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // destinationType is kept as text in carrier, with no check on its
                            // value.
                            order.setCarrier(value);
                        }
                        break;
                    case "latitude":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setCity(value);
                        }
                        break;
                    case "longitude":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setRegion(value);
                        }
                        break;
                    case "stateId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setPostal(value);
                        }
                        break;
                    case "countyId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setStreet(value);
                        }
                        break;
                    case "productList":
                        // Because this is a single nextString() call, a JSON array such as [1,2]
                        // makes it throw and the whole destination is dropped, while a
                        // comma-separated string like "1,2" is stored as is.
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setProduct(value);
                        }
                        break;
                    case "spgList":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // spgList has the same rule: it is stored only when it is a non-empty
                            // string or a number.
                            order.setColor(value);
                        }
                        break;
                    case "speciesList":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            order.setSize(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        order.setGiftWrapped(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        order.setShipped(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Skips the rest of this destination so the closing endObject() in finally can match
            // its brace.
            skipEntry(reader);
            order = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return order;

    }


    /**
     * Reads an array of source-destination objects into SensorRecord instances through
     * readSourceDestination. Failed entries are dropped, and an empty or non-array value gives an
     * empty list.
     */
    public static ArrayList<SensorRecord> readSourceDestinations(JsonReader reader) {

        ArrayList<SensorRecord> sensors = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                SensorRecord sensor = readSourceDestination(reader);
                // Entries that returned null are left out.
                if (sensor != null) {
                    sensors.add(sensor);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sensors;

    }


    /**
     * Maps one source-destination entry onto a SensorRecord. elinkUserId and sourceDestinationId
     * are both read with nextInt(), into samples and channel. distance is the only key here read with
     * nextDouble(), into reading. The remaining strings skip null or empty values. Returns null on any
     * exception.
     */
    public static SensorRecord readSourceDestination(JsonReader reader) {

        SensorRecord sensor = new SensorRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        sensor.setSamples(reader.nextInt());
                        break;
                    case "sourceDestinationId":
                        // sourceDestinationId must fit in an int. An id of 3000000000 throws
                        // NumberFormatException and the entry is lost.
                        sensor.setChannel(reader.nextInt());
                        break;
                    case "sourceId":
                        // sourceId and destinationId here are text while sourceDestinationId is an
                        // int, so a sourceId of 12 is kept as "12".
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            sensor.setUnit(value);
                        }
                        break;
                    case "destinationId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            sensor.setLabel(value);
                        }
                        break;
                    case "distance":
                        // nextDouble() accepts numbers and numeric strings, so 12.5 and "12.5"
                        // both give 12.5. A non-numeric string such as "far" throws and drops the
                        // entry.
                        sensor.setReading(reader.nextDouble());
                        break;
                    case "zone":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            sensor.setLocation(value);
                        }
                        break;
                    case "authorization":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // authorization goes to status unchanged; an empty string leaves
                            // status unset.
                            sensor.setStatus(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        sensor.setValid(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        sensor.setCalibrated(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // The rest of the entry is skipped, so a bad distance also discards the zone and
            // authorization that follow it.
            skipEntry(reader);
            sensor = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sensor;

    }


    /**
     * Reads an array of source detail objects into ReportRecord instances through
     * readSourceDetail. Failed entries are dropped, and an empty or non-array value gives an empty
     * list.
     */
    public static ArrayList<ReportRecord> readSourceDetails(JsonReader reader) {

        ArrayList<ReportRecord> reports = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                ReportRecord report = readSourceDetail(reader);
                // Only source details that parsed without an exception are added.
                if (report != null) {
                    reports.add(report);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return reports;

    }


    /**
     * Maps one source detail entry onto a ReportRecord. elinkUserId goes to copies and
     * sourceDetailId to pages, both read with nextInt(). The id keys sourceId, speciesGroupId,
     * speciesId, productId, formId and destinationId go to title, author, department, format,
     * period and summary. Returns null on any exception.
     */
    public static ReportRecord readSourceDetail(JsonReader reader) {

        ReportRecord report = new ReportRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        report.setCopies(reader.nextInt());
                        break;
                    case "sourceDetailId":
                        // pages takes sourceDetailId as an int; "8" and 8 both give 8, and 8.5
                        // throws.
                        report.setPages(reader.nextInt());
                        break;
                    case "sourceId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // The id fields from here on are stored as text and are not matched
                            // against the lists they refer to.
                            report.setTitle(value);
                        }
                        break;
                    case "speciesGroupId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            report.setAuthor(value);
                        }
                        break;
                    case "speciesId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            report.setDepartment(value);
                        }
                        break;
                    case "productId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            report.setFormat(value);
                        }
                        break;
                    case "formId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            report.setPeriod(value);
                        }
                        break;
                    case "destinationId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            report.setSummary(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        // published holds the JSON enabled flag, and draft holds deleteOnDevice.
                        report.setPublished(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        report.setDraft(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // One bad id discards the whole source detail, including the fields already read.
            skipEntry(reader);
            report = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return report;

    }


    /**
     * Reads the array under the species key into MessageRecord instances through readSpecies.
     * Failed entries are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<MessageRecord> readSpeciesList(JsonReader reader) {

        ArrayList<MessageRecord> messages = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                MessageRecord message = readSpecies(reader);
                // A species that failed to parse is left out.
                if (message != null) {
                    messages.add(message);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return messages;

    }


    /**
     * Maps one species object onto a MessageRecord: elinkUserId to priority, speciesId to subject,
     * speciesGroupId to sender, name to recipient, enabled to read and deleteOnDevice to starred.
     * Returns null when beginObject() or any field read throws.
     */
    public static MessageRecord readSpecies(JsonReader reader) {

        MessageRecord message = new MessageRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // priority takes elinkUserId; 4.0 is accepted as 4, and 4.5 drops the
                        // species.
                        message.setPriority(reader.nextInt());
                        break;
                    case "speciesId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            message.setSubject(value);
                        }
                        break;
                    case "speciesGroupId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // speciesGroupId is kept as text and is not looked up in the
                            // speciesGroup list, even when that list was parsed earlier in the
                            // same document.
                            message.setSender(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            message.setRecipient(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        message.setRead(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        // starred holds the JSON deleteOnDevice flag; a non-boolean value there
                        // drops the species.
                        message.setStarred(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // The rest of this species is skipped so that the array loop can continue with the
            // next one.
            skipEntry(reader);
            message = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return message;

    }


    /**
     * Reads an array of species group objects into ChannelRecord instances through
     * readSpeciesGroup. Failed entries are dropped, and an empty or non-array value gives an empty
     * list.
     */
    public static ArrayList<ChannelRecord> readSpeciesGroups(JsonReader reader) {

        ArrayList<ChannelRecord> channels = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                ChannelRecord channel = readSpeciesGroup(reader);
                // Only species groups that parsed cleanly are kept.
                if (channel != null) {
                    channels.add(channel);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return channels;

    }


    /**
     * Maps one species group entry onto a ChannelRecord. elinkUserId goes to capacity,
     * speciesGroupId to name, name to topic, enabled to muted and deleteOnDevice to public. Returns
     * null on any exception.
     */
    public static ChannelRecord readSpeciesGroup(JsonReader reader) {

        ChannelRecord channel = new ChannelRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // capacity takes elinkUserId as an int; a JSON null throws and drops the
                        // group.
                        channel.setCapacity(reader.nextInt());
                        break;
                    case "speciesGroupId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // A numeric speciesGroupId such as 5 is stored in name as "5".
                            channel.setName(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            channel.setTopic(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        channel.setMuted(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        // The JSON deleteOnDevice flag is stored through setPublic.
                        channel.setPublic(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Discards the species group once any field fails, after skipping its remaining
            // fields.
            skipEntry(reader);
            channel = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return channel;

    }


    /**
     * Reads an array of transport objects into EventRecord instances through readTransport. Failed
     * entries are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<EventRecord> readTransports(JsonReader reader) {

        ArrayList<EventRecord> events = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                EventRecord event = readTransport(reader);
                // Transports that failed are left out of the returned list.
                if (event != null) {
                    events.add(event);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return events;

    }


    /**
     * Maps one transport object onto an EventRecord: elinkUserId to attendees, truckId to title,
     * name to location, owner to organizer, licenseNumber to timezone, currentTransportConfigId to
     * category, businessUnitId to description, enabled to cancelled and deleteOnDevice to
     * recurring. Returns null when beginObject() or any field read throws.
     */
    public static EventRecord readTransport(JsonReader reader) {

        EventRecord event = new EventRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // attendees takes elinkUserId as an int; "3" is accepted as 3.
                        event.setAttendees(reader.nextInt());
                        break;
                    case "truckId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            event.setTitle(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            event.setLocation(value);
                        }
                        break;
                    case "owner":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            event.setOrganizer(value);
                        }
                        break;
                    case "licenseNumber":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // licenseNumber is kept as text even when written as a number, so 1234
                            // becomes "1234".
                            event.setTimezone(value);
                        }
                        break;
                    case "currentTransportConfigId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // currentTransportConfigId is stored as text in category and is not
                            // resolved here.
                            event.setCategory(value);
                        }
                        break;
                    case "businessUnitId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            event.setDescription(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        event.setCancelled(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        // recurring holds the JSON deleteOnDevice flag, and cancelled holds
                        // enabled.
                        event.setRecurring(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // One unreadable field drops the whole transport after the rest of it is skipped.
            skipEntry(reader);
            event = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return event;

    }


    /**
     * Reads an array of condition objects into ProfileRecord instances through readCondition.
     * Failed entries are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<ProfileRecord> readConditions(JsonReader reader) {

        ArrayList<ProfileRecord> profiles = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                ProfileRecord profile = readCondition(reader);
                // Conditions that returned null are not added.
                if (profile != null) {
                    profiles.add(profile);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return profiles;

    }


    /**
     * Maps one condition object onto a ProfileRecord: elinkUserId to rank, conditionId to title,
     * name to summary, enabled to flagged and deleteOnDevice to active. Returns null when
     * beginObject() or any field read throws.
     */
    public static ProfileRecord readCondition(JsonReader reader) {

        ProfileRecord profile = new ProfileRecord();

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // rank takes elinkUserId; a value outside int range throws and drops the
                        // condition.
                        profile.setRank(reader.nextInt());
                        break;
                    case "conditionId":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            // A numeric conditionId such as 2 is stored in title as "2"; an empty
                            // string leaves title unset.
                            profile.setTitle(value);
                        }
                        break;
                    case "name":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            profile.setSummary(value);
                        }
                        break;
                    case "enabled":
                        boolean enabled = reader.nextBoolean();
                        profile.setFlagged(enabled);
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        // active holds the JSON deleteOnDevice flag.
                        profile.setActive(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // The rest of this condition is skipped before it is discarded, so the next array
            // element starts at a fresh object.
            skipEntry(reader);
            profile = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return profile;

    }


    /**
     * Reads the array under the usx key into GroupRecord instances through readUsx. Failed entries
     * are dropped, and an empty or non-array value gives an empty list.
     */
    public static ArrayList<GroupRecord> readUsxList(JsonReader reader) {

        ArrayList<GroupRecord> groups = new ArrayList<>();

        try {

            reader.beginArray();

            while (reader.hasNext()) {

                GroupRecord group = readUsx(reader);
                // Only groups that parsed without an exception are added, each with open already
                // set.
                if (group != null) {
                    groups.add(group);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return groups;

    }


    /**
     * Maps one usx entry onto a GroupRecord. elinkUserId goes to memberCount and usxId to
     * maxMembers, both read with nextInt(). fieldName, description, value and value2 go to name,
     * description, owner and region. deleteOnDevice goes to private. Returns null on any
     * exception, and then the preset open flag is lost with the record.
     */
    public static GroupRecord readUsx(JsonReader reader) {

        GroupRecord group = new GroupRecord();
        // Open is set before parsing and no case below changes it, so every group this method
        // returns has open set to TRUE. An "enabled" key is not handled here and goes to
        // reader.skipValue() like any unknown key.
        group.setOpen(Boolean.TRUE);

        try {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();
                String value;

                switch (name) {
                    case "elinkUserId":
                        // memberCount takes elinkUserId as an int; a JSON null throws and drops
                        // the group.
                        group.setMemberCount(reader.nextInt());
                        break;
                    case "usxId":
                        // usxId is read as an int, unlike the text ids of most other entries;
                        // "usxId": "9" still works because nextInt() accepts numeric strings.
                        group.setMaxMembers(reader.nextInt());
                        break;
                    case "fieldName":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            group.setName(value);
                        }
                        break;
                    case "description":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            group.setDescription(value);
                        }
                        break;
                    case "value":
                        // The case label is the JSON key "value", and the local variable of the
                        // same name holds what nextString() returned.
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            group.setOwner(value);
                        }
                        break;
                    case "value2":
                        value = reader.nextString();
                        if (value != null && !value.equals("")) {
                            group.setRegion(value);
                        }
                        break;
                    case "deleteOnDevice":
                        boolean deleteOnDevice = reader.nextBoolean();
                        // private holds the JSON deleteOnDevice flag; a non-boolean value drops
                        // the whole group.
                        group.setPrivate(deleteOnDevice);
                        break;
                    default:
                        reader.skipValue();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // The remaining fields of this usx entry are skipped so that endObject() in the
            // finally block can close it.
            skipEntry(reader);
            group = null;
        } finally {
            try {
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return group;

    }

}
