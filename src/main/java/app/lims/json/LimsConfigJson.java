/*
 * Serializes a QueryData into one JSON object string using Gson's streaming JsonWriter.
 * getLimsConfigJson opens the top-level object and passes the same writer to fourteen list writers
 * in a fixed order. Each list writer emits a named array and hands every element to a matching
 * record writer, which emits a one-key object built from a single getter of that record. The
 * writer is the only shared state, so each list writer must run while the writer is inside an
 * object, and each record writer while it is inside an array. Empty lists and null records produce
 * nothing, and exceptions raised inside the writers' try blocks are printed rather than thrown.
 */
package app.lims.json;

import com.google.gson.stream.JsonWriter;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class LimsConfigJson {
	/**
	 * Tag passed to Logger.log for the start and end messages of getLimsConfigJson.
	 */
	public static final String logTag = "a";

	//------------------------------------------------------
	// trucks

	public static void writeTruck(JsonWriter writer, EventRecord truck) {
		// A null record returns before anything is written, so it leaves no entry in the
		// surrounding array; for example [t1, null, t2] yields two objects, not three.
		if (truck == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("truckId").value(truck.getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block ends the object even when writing the name or value throws, which
			// keeps the writer's nesting balanced for the next element and for the closing array.
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes trucks under the key "transport", not "truck". An empty list returns before the name
	 * is written, so the key is absent rather than an empty array. A null list throws from isEmpty
	 * outside the try, so that exception reaches getLimsConfigJson's catch.
	 */
	public static void writeTrucks(JsonWriter writer, ArrayList<EventRecord> trucks) {
		if (trucks.isEmpty()) {
			return;
		}

		try {
			writer.name("transport");
			writer.beginArray();

			for (EventRecord truck : trucks) {
				writeTruck(writer, truck);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after a failure part-way through the loop, so the array is closed before
			// control goes back to the caller and the next section can write its own name.
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	//------------------------------------------------------
	// usx

	public static void writeUsx(JsonWriter writer, GroupRecord usx) {
		if (usx == null) {
			return;
		}

		try {
			writer.beginObject();
			// The usxId value comes from getMaxMembers; Java selects the JsonWriter value overload
			// that matches that getter's return type.
			writer.name("usxId").value(usx.getMaxMembers());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Same pattern under the key "usx": an empty list writes nothing, and each non-null
	 * GroupRecord becomes one {"usxId": ...} object.
	 */
	public static void writeUsxes(JsonWriter writer, ArrayList<GroupRecord> usxes) {
		if (usxes.isEmpty()) {
			return;
		}

		try {
			writer.name("usx");
			writer.beginArray();

			for (GroupRecord usx : usxes) {
				writeUsx(writer, usx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Builds the whole document in memory and returns it as a String. If every list is empty, only
	 * the braces of the top-level object are written, giving "{}".
	 */
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static String getLimsConfigJson(QueryData config) {
		Logger.log(1, logTag, "getLimsConfigJson() started");

		// Bytes collect here. The OutputStreamWriter encodes with the platform default charset,
		// and toString below decodes with the same default.
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		JsonWriter writer = new JsonWriter(new OutputStreamWriter(output));

		try {
			// Every section key is written inside this object, and that is what lets the list
			// writers call writer.name.
			writer.beginObject();

			// Output key order follows this call sequence: source, destination, sourceDestination,
			// sourceDetail, product, species, speciesGroup, transport, state, county, usx,
			// condition, sortCode, form.
			writeSources(writer, config.getOptions());

			writeDestinations(writer, config.getConditions());

			writeSourceDestinations(writer, config.getExpressions());

			writeSourceDetails(writer, config.getColumns());

			writeProducts(writer, config.getSortOrders());

			writeSpeciesList(writer, config.getGroups());

			writeSpeciesGroups(writer, config.getTables());

			writeTrucks(writer, config.getEntries());

			writeStates(writer, config.getIndexes());

			writeCounties(writer, config.getLabels());

			writeUsxes(writer, config.getLinks());

			writeConditions(writer, config.getLayouts());

			writeSortCodes(writer, config.getRules());

			writeForms(writer, config.getTags());

		} catch (Exception e) {
			// An exception that escapes a list writer, such as a null list reaching isEmpty, skips
			// the remaining sections. Control still reaches the finally block, so the returned
			// string holds only the sections written before the failure.
			e.printStackTrace();
		} finally {
			try {
				// Ending the object before close completes the document, because JsonWriter
				// reports an unfinished document as an IOException when it is closed.
				writer.endObject();
				// Closing flushes the OutputStreamWriter's buffered characters into output;
				// without it, the returned string could be missing its tail.
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Logger.log(1, logTag, "getLimsConfigJson() completed");

		return output.toString();
	}

	/**
	 * Emits {"conditionId": title} for a ProfileRecord, and nothing for null.
	 */
	public static void writeCondition(JsonWriter writer, ProfileRecord condition) {
		if (condition == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("conditionId").value(condition.getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "condition" array. Null entries are dropped, and an empty list leaves the key
	 * out.
	 */
	public static void writeConditions(JsonWriter writer, ArrayList<ProfileRecord> conditions) {
		if (conditions.isEmpty()) {
			return;
		}

		try {
			writer.name("condition");
			writer.beginArray();

			for (ProfileRecord condition : conditions) {
				writeCondition(writer, condition);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"countyId": name} for an AccountRecord, and nothing for null.
	 */
	public static void writeCounty(JsonWriter writer, AccountRecord county) {
		if (county == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("countyId").value(county.getName());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "county" array from the AccountRecord list, with the same empty-list and
	 * null-element rules as the other list writers.
	 */
	public static void writeCounties(JsonWriter writer, ArrayList<AccountRecord> counties) {
		if (counties.isEmpty()) {
			return;
		}

		try {
			writer.name("county");
			writer.beginArray();

			for (AccountRecord county : counties) {
				writeCounty(writer, county);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"destinationId": customer} for an OrderRecord, and nothing for null.
	 */
	public static void writeDestination(JsonWriter writer, OrderRecord destination) {
		if (destination == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("destinationId").value(destination.getCustomer());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "destination" array, the second section of the top-level object.
	 */
	public static void writeDestinations(JsonWriter writer, ArrayList<OrderRecord> destinations) {
		if (destinations.isEmpty()) {
			return;
		}

		try {
			writer.name("destination");
			writer.beginArray();

			for (OrderRecord destination : destinations) {
				writeDestination(writer, destination);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"formId": text} for a NoteRecord, and nothing for null.
	 */
	public static void writeForm(JsonWriter writer, NoteRecord form) {
		if (form == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("formId").value(form.getText());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "form" array, the last section getLimsConfigJson writes before ending the object.
	 */
	public static void writeForms(JsonWriter writer, ArrayList<NoteRecord> forms) {
		if (forms.isEmpty()) {
			return;
		}

		try {
			writer.name("form");
			writer.beginArray();

			for (NoteRecord form : forms) {
				writeForm(writer, form);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"productId": subject} for a TicketRecord, and nothing for null.
	 */
	public static void writeProduct(JsonWriter writer, TicketRecord product) {
		if (product == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("productId").value(product.getSubject());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "product" array from the TicketRecord list.
	 */
	public static void writeProducts(JsonWriter writer, ArrayList<TicketRecord> products) {
		if (products.isEmpty()) {
			return;
		}

		try {
			writer.name("product");
			writer.beginArray();

			for (TicketRecord product : products) {
				writeProduct(writer, product);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"sortCodeId": destination} for a ShipmentRecord, and nothing for null.
	 */
	public static void writeSortCode(JsonWriter writer, ShipmentRecord sortCode) {
		if (sortCode == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("sortCodeId").value(sortCode.getDestination());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "sortCode" array from the ShipmentRecord list.
	 */
	public static void writeSortCodes(JsonWriter writer, ArrayList<ShipmentRecord> sortCodes) {
		if (sortCodes.isEmpty()) {
			return;
		}

		try {
			writer.name("sortCode");
			writer.beginArray();

			for (ShipmentRecord sortCode : sortCodes) {
				writeSortCode(writer, sortCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"sourceId": payer} for an InvoiceRecord, and nothing for null.
	 */
	public static void writeSource(JsonWriter writer, InvoiceRecord source) {
		if (source == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("sourceId").value(source.getPayer());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				writer.endObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Emits {"sourceDestinationId": channel} for a SensorRecord, and nothing for null.
	 */
	public static void writeSourceDestination(JsonWriter writer, SensorRecord sourceDestination) {
		if (sourceDestination == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("sourceDestinationId").value(sourceDestination.getChannel());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "sourceDestination" array from the SensorRecord list.
	 */
	public static void writeSourceDestinations(JsonWriter writer, ArrayList<SensorRecord> sourceDestinations) {
		if (sourceDestinations.isEmpty()) {
			return;
		}

		try {
			writer.name("sourceDestination");
			writer.beginArray();

			for (SensorRecord sourceDestination : sourceDestinations) {
				writeSourceDestination(writer, sourceDestination);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"sourceDetailId": ...} from getPages; as with usxId, the value overload follows that
	 * getter's return type.
	 */
	public static void writeSourceDetail(JsonWriter writer, ReportRecord sourceDetail) {
		if (sourceDetail == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("sourceDetailId").value(sourceDetail.getPages());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "sourceDetail" array from the ReportRecord list.
	 */
	public static void writeSourceDetails(JsonWriter writer, ArrayList<ReportRecord> sourceDetails) {
		if (sourceDetails.isEmpty()) {
			return;
		}

		try {
			writer.name("sourceDetail");
			writer.beginArray();

			for (ReportRecord sourceDetail : sourceDetails) {
				writeSourceDetail(writer, sourceDetail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "source" array, the first section of the document. Like every list writer, it
	 * needs the writer to be inside an object, because a name is not allowed inside an array.
	 */
	public static void writeSources(JsonWriter writer, ArrayList<InvoiceRecord> sources) {
		if (sources.isEmpty()) {
			return;
		}

		try {
			writer.name("source");
			writer.beginArray();

			for (InvoiceRecord source : sources) {
				writeSource(writer, source);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"speciesId": subject} for a MessageRecord, and nothing for null.
	 */
	public static void writeSpecies(JsonWriter writer, MessageRecord species) {
		if (species == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("speciesId").value(species.getSubject());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"speciesGroupId": name} for a ChannelRecord, and nothing for null.
	 */
	public static void writeSpeciesGroup(JsonWriter writer, ChannelRecord speciesGroup) {
		if (speciesGroup == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("speciesGroupId").value(speciesGroup.getName());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "speciesGroup" array from the ChannelRecord list.
	 */
	public static void writeSpeciesGroups(JsonWriter writer, ArrayList<ChannelRecord> speciesGroups) {
		if (speciesGroups.isEmpty()) {
			return;
		}

		try {
			writer.name("speciesGroup");
			writer.beginArray();

			for (ChannelRecord speciesGroup : speciesGroups) {
				writeSpeciesGroup(writer, speciesGroup);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the MessageRecord list under the singular key "species", delegating each element to
	 * writeSpecies.
	 */
	public static void writeSpeciesList(JsonWriter writer, ArrayList<MessageRecord> speciesList) {
		if (speciesList.isEmpty()) {
			return;
		}

		try {
			writer.name("species");
			writer.beginArray();

			for (MessageRecord species : speciesList) {
				writeSpecies(writer, species);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Emits {"stateId": topic} for a ThreadRecord, and nothing for null.
	 */
	public static void writeState(JsonWriter writer, ThreadRecord state) {
		if (state == null) {
			return;
		}

		try {
			writer.beginObject();
			writer.name("stateId").value(state.getTopic());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endObject(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes the "state" array. Its place in the output is set by the call order in
	 * getLimsConfigJson, not by where this method sits in the class.
	 */
	public static void writeStates(JsonWriter writer, ArrayList<ThreadRecord> states) {
		if (states.isEmpty()) {
			return;
		}

		try {
			writer.name("state");
			writer.beginArray();

			for (ThreadRecord state : states) {
				writeState(writer, state);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { writer.endArray(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
}
