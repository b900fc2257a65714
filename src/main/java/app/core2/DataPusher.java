/*
 * Takes a possibly gzip-compressed layout blob and uses LayoutParser to pull section, layout item,
 * print layout, print attachment and layout filter lists out of it. It then writes those lists to
 * the shared DatabaseManager in a fixed order. The writes run even when nothing could be
 * decompressed, and the boolean result reflects only the section parse.
 */
package app.core2;

import android.content.Context;

import app.entity.AttributeDefinition;
import app.entity.Inspection;
import app.entity.IconSetting;
import app.entity.LayoutFilter;
import app.entity.Photo;
import app.entity.Profile;
import app.entity.Property;
import app.export.xml.LayoutParser;
import app.formula.Utils;
import app.store2.DatabaseManager;
import app.util.Logger;

import java.util.ArrayList;

public class DataPusher {

	public static final String			TAG			= DataPusher.class.getSimpleName();

	public DatabaseManager		database	= null;
	public Context				context		= null;

	public DataPusher (Context context) {
		this.context = context;
		database = DatabaseManager.getInstance(context);
	}

	public boolean pushLayoutData (byte[] rawLayout, String userName, ArrayList<AttributeDefinition> layoutItems) {
		ArrayList<String> userNames = new ArrayList<String>();
		ArrayList<Property> layoutSections = new ArrayList<Property>();
		// A null list is replaced by an empty one so the size check and save below can run. Items
		// the caller passes in are handed to parseSectionList and saved later, so they reach the
		// database even when the blob cannot be decompressed.
		if (null == layoutItems) {
			layoutItems = new ArrayList<AttributeDefinition>();
		}
		ArrayList<Profile> printLayout = new ArrayList<Profile>();
		ArrayList<IconSetting> printLayoutItems = new ArrayList<IconSetting>();
		ArrayList<String> defaultPrintLayoutIDsAry = new ArrayList<String>();
		ArrayList<Inspection> printLayoutAttachments = new ArrayList<Inspection>();
		ArrayList<LayoutFilter> layoutFilters = new ArrayList<LayoutFilter>();
		ArrayList<Photo> filterItems = new ArrayList<Photo>();

		LayoutParser layoutParser = new LayoutParser(context);
		// Stays false when decompression yields null, because no parsing happens in that case.
		boolean result = false;

		// Decompress if possible
		final byte[] layoutBytes = Utils.gzipDecompress(rawLayout);

		// Pull data from the provided Layout
		if (layoutBytes != null) {
			layoutParser.setXmlData(null);
			layoutParser.setXmlData(layoutBytes);

			// A one-element list holding the given user, passed to the print layout and layout
			// filter saves.
			userNames.add(userName);

			// Parse Layout
			result = layoutParser.parseSectionList(layoutSections, layoutItems, false);
			// Parse Print Layouts
			layoutParser.parsePrintLayoutList(printLayout, printLayoutItems, defaultPrintLayoutIDsAry);
			// Print Layout Attachments
			layoutParser.parsePrintAttachment(printLayoutAttachments);
			// Parse Layout Filters
			layoutParser.parseLayoutFilterList(layoutFilters, filterItems);
		}

		// ufDB_pushLayoutSectionsToDb()
		if (layoutSections.size() > 0) {
			Logger.log(1, TAG, "ufDB_pushLayoutSectionsToDb() started");
			// Sections, layout items and print layout items are saved only when non-empty. Print
			// layouts, layout filters and filter items below are saved unconditionally, so those
			// calls also run with empty lists.
			database.saveSections(layoutSections);
			Logger.log(1, TAG, "ufDB_pushLayoutSectionsToDb() completed");
		}

		// ufDB_pushLayoutItemsToDb()
		if (layoutItems.size() > 0) {
			Logger.log(1, TAG, "ufDB_pushLayoutItemsToDb() started");
			database.saveLayoutItems(layoutItems);
			Logger.log(1, TAG, "ufDB_pushLayoutItemsToDb() completed");
		}

		// ufDB_pushPrintLayoutsToDb()
		Logger.log(1, TAG, "ufDB_pushPrintLayoutsToDb() started");
		// Print layouts are stored with the user name list, not on their own.
		database.saveLayoutItemsForOrg(printLayout, userNames);
		Logger.log(1, TAG, "ufDB_pushPrintLayoutsToDb() completed");

		// ufDB_pushPrintLayoutItemsToDb()
		if (printLayoutItems.size() > 0) {
			Logger.log(1, TAG, "ufDB_pushPrintLayoutItemsToDb() started");
			database.savePrintLayoutItems(printLayoutItems);
			Logger.log(1, TAG, "ufDB_pushPrintLayoutItemsToDb() completed");
		}

		// ufDB_pushPrintLayoutAttachmentsToDb()
		if (!printLayoutAttachments.isEmpty()) {
			// Attachments are saved one at a time, and each is logged by name.
			for (Inspection attachment : printLayoutAttachments) {
				database.saveAttachment(attachment);
				Logger.log(1, TAG, "Print Attachment " + attachment.getName() + " pushed to DB");
			}
		}

		// ufDB_pushLayoutFiltersToDb()
		Logger.log(1, TAG, "ufDB_pushLayoutFiltersToDb() started");
		database.saveLayoutFilters(layoutFilters, userNames);
		Logger.log(1, TAG, "ufDB_pushLayoutFiltersToDb() completed");

		// ufDB_pushFilterItemsToDb()
		Logger.log(1, TAG, "ufDB_pushFilterItemsToDb() started");
		database.saveFilterItems(filterItems);
		Logger.log(1, TAG, "ufDB_pushFilterItemsToDb() completed");

		// Only the parseSectionList outcome is returned; the later parse and save steps do not
		// change it.
		return (result);
	}
}
