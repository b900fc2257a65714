/*
 * Fills XML text templates from the app's assets with values read from the local database and
 * returns the result as strings: a full layout, layout and domain summaries, one dataset, one
 * attachment, one domain with its values, and ticket sequences. Every export loads a fresh
 * template copy with loadTemplate for each element and swaps each "^name" marker for a value with
 * replacePlaceholder. Nested parts such as items inside sections or groups are built into their
 * own buffers first and inserted into the parent's marker last. The exports for layout, dataset,
 * attachment and domain reset the shared database field, and the dataset and attachment exports
 * reset the shared dateFormat field. Files named by stored paths are read and embedded as Base64
 * text.
 */
package app.export.xml;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.dataset.GeoLocation;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.AppSettings;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.IconSetting;
import app.entity.Inspection;
import app.entity.LayoutFilter;
import app.entity.Option;
import app.entity.Photo;
import app.entity.Picklist;
import app.entity.Profile;
import app.entity.Property;
import app.core2.SettingsManager;
import app.formula.Utils;
import app.geo.magnetic.Base64Codec;
import app.storage.BitmapUtil;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each export method returns null when its main input or record is missing, and otherwise returns
 * a complete XML string.
 */
public class XmlExporter {

	/**
	 * Holds the stream of the most recent asset template; loadTemplate reopens it and closes it
	 * again on every call.
	 */
	public InputStream stream = null;
	/**
	 * Set to a UTC formatter built from a string resource by exportDataset and exportAttachment
	 * before either one formats a date.
	 */
	public DateFormat dateFormat = null;
	/**
	 * Replaced with DatabaseManager.getInstance(context) at the start of exportLayout,
	 * exportDataset, exportAttachment and exportDomain, so those calls do not depend on a value
	 * set earlier.
	 */
	public DatabaseManager database = null;
	/**
	 * Used for asset access, string resources, the database instance and device details; it must
	 * be non-null before any export runs.
	 */
	public Context context = null;

	public XmlExporter(Context context) {
		this.context = context;
	}

	/**
	 * Reads a whole asset file into a new buffer, decoding its bytes with the default charset, so
	 * each caller gets its own copy to fill. If the asset cannot be opened or read, the trace is
	 * printed and null is returned.
	 */
	public final StringBuffer loadTemplate(String filePath) {

		AssetManager ams = context.getAssets();
		StringBuffer textBuffer = null;

		try {

			stream = ams.open(filePath);
			// The array is sized from available() and filled with a single read call, which relies
			// on the asset stream reporting its full length at once.
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();

			String templateString = new String(buffer);
			textBuffer = new StringBuffer(templateString);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return textBuffer;
	}

	/**
	 * Replaces only the first occurrence of the marker, so each marker in a template copy is
	 * filled once, in call order. A null value becomes an empty string. The marker must be
	 * present: if it is absent, indexOf gives -1 and replace throws
	 * StringIndexOutOfBoundsException.
	 */
	public final void replacePlaceholder(StringBuffer txtBuffer,
			String placeholder, String value) {

		int index = txtBuffer.indexOf(placeholder);
		int len = placeholder.length();

		if (value != null)
			txtBuffer.replace(index, index + len, value);
		else
			txtBuffer.replace(index, index + len, "");
	}

	/**
	 * Builds the XML for one layout in four passes: sections with their layout items, print
	 * layouts with their print items, filters with their filter items, and then the Layout.xml
	 * shell that receives all three. It returns null when no layout is stored under the given id.
	 */
	public String exportLayout(String layoutUID) {

		database = DatabaseManager.getInstance(context);

		AppSettings layout = database.getLayoutByName(layoutUID);
		if (layout == null) {
			return null;
		}

		// Section XML builds up here across loop passes and is inserted into Layout.xml as one
		// block; a null section list leaves it empty.
		StringBuffer sections = new StringBuffer();
		List<Property> items = database.getSections(layoutUID);
		if (items != null) {

			for (Property item : items) {

				// Each section gets its own item buffer, so a section's items are never mixed into
				// another section's ^items marker.
				StringBuffer secItems = new StringBuffer();
				List<AttributeDefinition> elements = database
						.getLayoutItems(item.getTitle());
				if (elements != null) {

					for (AttributeDefinition element : elements) {

						// The getters on the right do not match the marker names (for example
						// ^item_order takes getTooltip), so this mapping decides where each stored
						// column appears in the XML.
						StringBuffer secItem = new StringBuffer(
								loadTemplate("LayoutItem.xml"));

						replacePlaceholder(secItem, "^item_id",
								element.getName());
						replacePlaceholder(secItem, "^item_sectionId",
								item.getTitle());
						replacePlaceholder(secItem, "^item_code",
								element.getDefaultValue());
						replacePlaceholder(secItem, "^item_order",
								element.getTooltip());
						replacePlaceholder(secItem, "^item_required",
								element.getCaption());
						replacePlaceholder(secItem, "^item_canEdit",
								element.getNameAlias());
						replacePlaceholder(secItem, "^item_isDescriptor",
								element.getSubtitle());
						replacePlaceholder(secItem, "^item_fullWidth",
								element.getPlaceholder());
						replacePlaceholder(secItem, "^item_autoPopulate",
								element.getHelpText());
						replacePlaceholder(secItem, "^item_hasInst",
								element.getKey());
						replacePlaceholder(secItem, "^item_enabled",
								element.getFooter());
						replacePlaceholder(secItem, "^item_type",
								element.getType());
						replacePlaceholder(secItem, "^item_parentId",
								element.getGroup());
						replacePlaceholder(secItem,
								"^item_displayInGridViewInd",
								element.getHint());
						replacePlaceholder(secItem,
								"^item_displayInDetailViewInd",
								element.getPrompt());
						replacePlaceholder(secItem, "^item_parentDataId",
								element.getParentKey());
						replacePlaceholder(secItem, "^item_uniqueValueInd",
								element.getUnique());

						replacePlaceholder(secItem, "^item_label",
								element.getDataType());
						replacePlaceholder(secItem, "^item_default",
								element.getDescription());
						replacePlaceholder(secItem, "^item_descr",
								element.getLabel());
						replacePlaceholder(secItem, "^item_dtypeId",
								element.getIconName());
						replacePlaceholder(secItem, "^item_lookupLayoutId",
								element.getStyleClass());
						replacePlaceholder(secItem, "^item_properties",
								element.getConfiguration());

						secItems.append(secItem);
					}
				}

				// The section's own markers are filled before ^items, because the first-occurrence
				// search could otherwise land on marker-like text inside the inserted items.
				StringBuffer section = new StringBuffer(
						loadTemplate("Section.xml"));

				replacePlaceholder(section, "^section_id", item.getTitle());
				replacePlaceholder(section, "^section_code",
						item.getSubtitle());
				replacePlaceholder(section, "^section_label",
						item.getCategory());
				replacePlaceholder(section, "^section_order",
						item.getCaption());
				replacePlaceholder(section, "^section_layoutId", layoutUID);
				replacePlaceholder(section, "^section_hasInst",
						item.getGroup());
				replacePlaceholder(section, "^section_enabled",
						item.getOwner());
				replacePlaceholder(section, "^section_defaultToGridView",
						item.getScope());
				replacePlaceholder(section, "^section_allowNull",
						item.getStatus());
				replacePlaceholder(section, "^section_maxInstances",
						item.getParentId());
				replacePlaceholder(section, "^section_editCondition",
						item.getDetail());
				replacePlaceholder(section, "^section_descr",
						item.getCode());

				replacePlaceholder(section, "^items", new String(secItems));

				sections.append(section);
			}
		}

		// Print layouts are fetched with the filter argument "all" and are built the same way as
		// sections: items first, then the PrintLayout.xml shell.
		StringBuffer prints = new StringBuffer();
		List<Profile> printLayouts = database
				.getPrintLayouts(layoutUID, "all");

		if (printLayouts != null) {

			for (Profile printLayout : printLayouts) {

				StringBuffer printItems = new StringBuffer();
				List<IconSetting> attcomments = database.getPrintLayoutItems(printLayout.getTitle());

				if (attcomments != null) {

					for (IconSetting attcomment : attcomments) {

						StringBuffer printItem = new StringBuffer(
								loadTemplate("PrintItem.xml"));

						replacePlaceholder(printItem, "^item_id",
								attcomment.getName());
						replacePlaceholder(printItem, "^item_printLayoutId",
								attcomment.getKind());
						replacePlaceholder(printItem, "^item_displayType",
								attcomment.getSummary());
						// The GROUP_CRITERIA marker goes out as groupItem below, not in the style.
						replacePlaceholder(printItem, "^item_displayStyle",
								attcomment.getFileName() == null ? null : attcomment.getFileName().replaceFirst("^GROUP_CRITERIA,?", ""));
						replacePlaceholder(printItem, "^item_order",
								attcomment.getPath());
						replacePlaceholder(printItem, "^item_labelText",
								attcomment.getColor());
						replacePlaceholder(printItem, "^item_valueExpression",
								attcomment.getTag());

						String base64Image = "";

						// An image is embedded only when an attachment exists under the print
						// item's name and its user id equals the item's kind parsed as a long.
						// Parsing happens only when the attachment is found and throws
						// NumberFormatException if kind is not numeric.
						Inspection a = database.getAttachment(attcomment.getName());
						if (a != null
								&& a.getUserId() == Long.parseLong(attcomment.getKind())) {

							// The attachment's category is used as a file path; a missing file or
							// empty path gives null here, so ^item_printLayoutImageBase64 stays an
							// empty string.
							byte[] fileData = readFileBytes(a.getCategory());
							if (fileData != null) {

								base64Image = Base64Codec.encode(fileData);
							}
						}

						replacePlaceholder(printItem,
								"^item_printLayoutImageBase64", base64Image);
						replacePlaceholder(printItem, "^item_properties",
								attcomment.getSource());

						replacePlaceholder(
								printItem,
								"^item_groupItem",
								attcomment.getFileName() != null && attcomment
										.getFileName().contains(
												"GROUP_CRITERIA") ? "true"
										: "false");

						// ^item_groupItem is "true" when the style contains GROUP_CRITERIA
						// anywhere, while the displayStyle strip above removes it only at the very
						// start. For example, "GROUP_CRITERIA,bold" gives style "bold" and
						// groupItem "true", but "bold,GROUP_CRITERIA" keeps its style text
						// unchanged and is still marked "true".
						printItems.append(printItem);
					}
				}

				StringBuffer pl = new StringBuffer(
						loadTemplate("PrintLayout.xml"));

				replacePlaceholder(pl, "^print_id", printLayout.getTitle());
				replacePlaceholder(pl, "^print_layoutId",
						printLayout.getCode());
				replacePlaceholder(pl, "^print_enabled",
						printLayout.getSummary());
				replacePlaceholder(pl, "^print_printWidth",
						printLayout.getDetail());
				replacePlaceholder(pl, "^print_summary",
						printLayout.getNotes());
				replacePlaceholder(pl, "^print_displayName",
						printLayout.getLabel());

				replacePlaceholder(pl, "^items", new String(printItems));

				prints.append(pl);
			}
		}

		StringBuffer filters = new StringBuffer();
		List<LayoutFilter> allFilters = database.getLayoutFilters(layoutUID);

		if (allFilters != null) {

			for (LayoutFilter filter : allFilters) {

				StringBuffer filterItems = new StringBuffer();
				// Filter items are looked up by the filter's getId(), while the XML id written for
				// the filter and its items comes from getFilterId().
				List<Photo> filterItemList = database.getFilterItems(filter.getId());
				if (filterItemList != null) {

					for (Photo item : filterItemList) {

						StringBuffer filterItem = new StringBuffer(
								loadTemplate("FilterItem.xml"));

						replacePlaceholder(filterItem, "^item_id",
								item.getName());
						replacePlaceholder(filterItem, "^item_filterId",
								filter.getFilterId());
						replacePlaceholder(filterItem, "^item_layoutItemId",
								item.getPath());
						replacePlaceholder(filterItem, "^item_editable",
								item.getRemarks());
						replacePlaceholder(filterItem, "^item_itemValue",
								item.getMimeType());

						filterItems.append(filterItem);
					}
				}

				StringBuffer f = new StringBuffer(loadTemplate("Filter.xml"));

				replacePlaceholder(f, "^filter_id", filter.getFilterId());
				replacePlaceholder(f, "^filter_layoutId",
						filter.getLayoutId());
				replacePlaceholder(f, "^filter_enabled",
						filter.isEnabled());
				replacePlaceholder(f, "^filter_name", filter.getName());
				replacePlaceholder(f, "^filter_descr", filter.getDescription());

				replacePlaceholder(f, "^items", new String(filterItems));

				filters.append(f);
			}
		}

		// The layout's own fields go in first, and the three child blocks are inserted last into
		// ^sections, ^prints and ^filters, for the same first-occurrence reason as in the
		// sections.
		StringBuffer layoutbuffer = new StringBuffer(loadTemplate("Layout.xml"));

		replacePlaceholder(layoutbuffer, "^layout_id", layout.getTitle());
		replacePlaceholder(layoutbuffer, "^layout_appId", layout.getName());
		replacePlaceholder(layoutbuffer, "^layout_orgUnitId", layout.getLocale());
		replacePlaceholder(layoutbuffer, "^layout_enabled", layout.getMode());
		replacePlaceholder(layoutbuffer, "^layout_canCreate", layout.getUnits());
		replacePlaceholder(layoutbuffer, "^layout_canPrint", layout.getTimezone());
		replacePlaceholder(layoutbuffer, "^layout_canDelete", layout.getProjection());
		replacePlaceholder(layoutbuffer, "^layout_name", layout.getOwner());
		replacePlaceholder(layoutbuffer, "^layout_descr", layout.getRegion());
		replacePlaceholder(layoutbuffer, "^layout_updated", layout.getVersion());
		replacePlaceholder(layoutbuffer, "^layout_properties", layout.getRawSettings());

		replacePlaceholder(layoutbuffer, "^sections", new String(sections));
		replacePlaceholder(layoutbuffer, "^prints", new String(prints));
		replacePlaceholder(layoutbuffer, "^filters", new String(filters));

		return layoutbuffer.toString();
	}

	/**
	 * Wraps one MobileLayoutSummary.xml entry per layout inside LayoutList.xml. A null list gives
	 * null, and an empty list gives the list shell with an empty ^layouts marker.
	 */
	public String exportLayouts(List<AppSettings> layouts) {

		if (layouts == null) {
			return null;
		}

		StringBuffer layoutsbuffer = new StringBuffer(
				loadTemplate("LayoutList.xml"));

		StringBuffer lays = new StringBuffer();
		for (AppSettings item : layouts) {

			StringBuffer layout = new StringBuffer(
					loadTemplate("MobileLayoutSummary.xml"));

			replacePlaceholder(layout, "^layout_id", item.getTitle());
			replacePlaceholder(layout, "^layout_appId", item.getName());
			replacePlaceholder(layout, "^layout_orgUnitId", item.getLocale());
			replacePlaceholder(layout, "^layout_enabled",item.getMode());
			replacePlaceholder(layout, "^layout_canCreate",item.getUnits());
			replacePlaceholder(layout, "^layout_canPrint",item.getTimezone());
			replacePlaceholder(layout, "^layout_canDelete",item.getProjection());
			
			// Boolean flags are written as the literal text "true" or "false".
			replacePlaceholder(layout, "^layout_isLookupLayout", Boolean.toString(item.isActive()));
			replacePlaceholder(layout, "^layout_allowImport", Boolean.toString(item.isReadOnly()));			
			replacePlaceholder(layout, "^layout_name", item.getOwner());
			replacePlaceholder(layout, "^layout_descr", item.getRegion());
			replacePlaceholder(layout, "^layout_updated", item.getVersion());
			replacePlaceholder(layout, "^layout_properties", item.getRawSettings());

			lays.append(layout);
		}

		replacePlaceholder(layoutsbuffer, "^layouts", new String(lays));

		return layoutsbuffer.toString();
	}

	/**
	 * Builds MobileDataset.xml for one dataset: for each section of its layout, dataset items are
	 * grouped by their position (group number), turned into group item XML, and then wrapped in
	 * group XML. Sections with no layout items and groups with no written items are left out. It
	 * returns null when the dataset or its section list is missing.
	 */
	public String exportDataset(String datasetId) {

		StringBuffer content = new StringBuffer();
		// Read cursor into the sorted allDsItemsList. It is reset to 0 each time a new batch is
		// loaded and moves forward as items are consumed group by group.
		int updatedDsItemId = 0;
		StringBuffer allDsItems = new StringBuffer();
		List<DataSetItem> allDsItemsList = null;

		database = DatabaseManager.getInstance(context);

		// Get the dataset
		DataSet dataSet = database.getDataSetByRef(datasetId);
		// A missing dataset is logged through Utils.logException with a resource message and not
		// thrown, so callers only see the null result.
		if (dataSet == null) {
			Utils.logException(
					new Exception(context.getString(R.string.error_dataset_not_found)));
			return null;
		}

		// Get current date Format
		dateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
		// Dates are formatted in UTC, so the same stored time gives the same text on any device
		// time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		android.text.format.DateFormat.getDateFormat(context);

		// The dataset's tag holds the layout id, so the sections and layout items come from the
		// layout this dataset was recorded against.
		String layoutId = dataSet.getTag();
		List<Property> sections = database.getSections(layoutId, true);

		StringBuffer datasets = new StringBuffer(
				loadTemplate("MobileDataset.xml"));

		// The MobileDataset.xml template is already loaded at this point, but a null section list
		// still ends the export with null.
		if (sections == null)
			return null;

		for (Property section : sections) {

			String sectionId = section.getTitle();

			List<AttributeDefinition> layoutItems = database.getLayoutItems(sectionId);

			// Maps layout items by name so that each dataset item's key can find its definition;
			// dataset items whose key has no match are skipped further down.
			Map<String, AttributeDefinition> itemsMap = new HashMap<String, AttributeDefinition>();
			for (AttributeDefinition item : layoutItems) {
				itemsMap.put(item.getName(), item);
			}

			// skip this section if it has no page items
			if (layoutItems.size() == 0) {
				continue;
			}

			// The highest position among this section's dataset items sets the last group number;
			// with no items it stays -1 and the group loop does not run.
			int maxGroupNumber = -1;
			for (DataSetItem sectionItem : database.getDataSetItemsByParent(dataSet.getId(), sectionId))
				maxGroupNumber = Math.max(maxGroupNumber, sectionItem.getPosition());
			// The highest group number served by the current batch, -1 before the first load.
			int lastGroupLoaded = -1;

			// Group numbers are visited in order from 0, so the sorted batch and the forward-only
			// cursor line up with i.
			for (int i = 0; i <= maxGroupNumber; i++) {

				StringBuffer datasetgroup = new StringBuffer(
						loadTemplate("MobileDatasetGroup.xml"));
				StringBuffer groupItems = new StringBuffer();
				// load the next batch of items once this group lies past the loaded range
				if (lastGroupLoaded < i) {
					// A new batch is fetched only when i passes the range covered by the last
					// fetch, and the range advances in steps of 50. For example, at i=0 the value
					// goes from -1 to 49 and groups 0 to 49 are read from that list; at i=50 it
					// goes to 99 and a new list is fetched starting at 50.
					lastGroupLoaded += 50;
					allDsItemsList = database.getDataSetItemsInGroupRange(sectionId, dataSet.getId(), i);

					if (allDsItemsList != null)
						Collections.sort(allDsItemsList, new Comparator<DataSetItem>() {
							@Override
							public int compare(DataSetItem item1, DataSetItem item2) {
								return item1.getPosition().compareTo(item2.getPosition());
							}
						});
					updatedDsItemId = 0;
				}

				// With no batch, every group up to the next refetch point is skipped.
				if (allDsItemsList == null) {
					continue;
				}

				// Consumes items from the cursor while their position equals i and stops at the
				// first item of another group, leaving the cursor there for the next i. If the
				// cursor item belongs to a later group, nothing is consumed and this group stays
				// empty.
				for (int j = updatedDsItemId; j < allDsItemsList.size(); j++) {
					DataSetItem dsi = allDsItemsList.get(j);
					if (!dsi.getPosition().equals(i)) {
						break;
					}

					// The cursor advances before the layout lookup, so an item with no matching
					// definition is still consumed and does not stall later groups.
					updatedDsItemId++;
					AttributeDefinition layoutItem = itemsMap.get(dsi.getKey());
					if (layoutItem == null) {
						continue;
					}

					StringBuffer datasetgroupitem = new StringBuffer(
							loadTemplate("MobileDatasetGroupItem.xml"));

					fillItem(datasetgroupitem, layoutItem, i);

					// By default the stored value is written as it is; the branches below rewrite
					// it only for location-type controls.
					String itemValue = dsi.getValue();

					// For GpsControl and MapControl, a non-empty stored value is parsed with
					// GeoLocation.fromLocationXml; if parsing gives null, the stored text is kept.
					if (layoutItem.getType().equalsIgnoreCase("GpsControl")
							|| layoutItem.getType().equalsIgnoreCase(
									"MapControl")) {
						if (itemValue != null && !itemValue.equals("")) {
							GeoLocation geoLocation = GeoLocation.fromLocationXml(itemValue, layoutItem);
							if (geoLocation != null) {
								if (layoutItem.getType().equalsIgnoreCase(
										"GpsControl")) {
									// A GpsControl whose description is "ManualGml" (any case) is
									// written as point map XML using "lat lon" and accuracy, with
									// -1 accuracy written as empty. Any other GpsControl uses the
									// location's position XML.
									if (layoutItem.getDescription() != null
											&& layoutItem.getDescription().equalsIgnoreCase(
													"ManualGml")) {
										itemValue = Utils.buildMapControlXml(context, dataSet.getUpdatedBy(),
												geoLocation.getLatitude() + " " + geoLocation.getLongitude(),
												geoLocation.getAccuracy()==-1 ? "" : Double.toString(geoLocation.getAccuracy()), "", "",
												Utils.GeometryType2.Point, geoLocation.getUnit());
									} else {
										itemValue = geoLocation.toPositionXml();
									}
								} else if (layoutItem.getType().equalsIgnoreCase(
										"MapControl")) {
									// A MapControl with no description, or with Point, is written
									// as a point with "lat lon" and accuracy. Line adds its length.
									// Polygon adds length and area. Any other description
									// leaves the stored value unchanged.
									if (layoutItem.getDescription() != null && !layoutItem.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
										if (layoutItem.getDescription().equalsIgnoreCase(
												Utils.GeometryType2.Line.name())) {
											itemValue = Utils.buildMapControlXml(context, dataSet.getUpdatedBy(),
													geoLocation.getCoordinateText(), "",
													geoLocation.getDistance() == -1 ? "" : Double.toString(geoLocation.getDistance()), "",
													Utils.GeometryType2.Line, geoLocation.getUnit());
										} else if (layoutItem.getDescription().equalsIgnoreCase(
												Utils.GeometryType2.Polygon.name())) {
											itemValue = Utils.buildMapControlXml(context, dataSet.getUpdatedBy(),
													geoLocation.getCoordinateText(), "", geoLocation.getDistance()==-1 ? "" : Double.toString(geoLocation.getDistance()),
													geoLocation.getAltitude()==-1 ? "" : Double.toString(geoLocation.getAltitude()),
													Utils.GeometryType2.Polygon, geoLocation.getUnit());
										}
									} else {
										itemValue = Utils.buildMapControlXml(context, dataSet.getUpdatedBy(),
												geoLocation.getLatitude() + " " + geoLocation.getLongitude(),
												geoLocation.getAccuracy()==-1 ? "" : Double.toString(geoLocation.getAccuracy()), "", "",
												Utils.GeometryType2.Point, geoLocation.getUnit());
									}
								}
							}
						}
					} else if ((layoutItem.getType().equalsIgnoreCase(
							"XCoord") || layoutItem.getType().equalsIgnoreCase(
							"YCoord"))
							&& itemValue != null && !itemValue.equals("")) {

						// XCoord and YCoord keep only one coordinate from the parsed location:
						// longitude for X and latitude for Y. If parsing fails, the stored text
						// stays.
						GeoLocation geoLocation = GeoLocation.fromLocationXml(dsi.getValue(), layoutItem);
						if (geoLocation != null) {
							if (layoutItem.getType().equalsIgnoreCase(
									"XCoord"))
								itemValue = geoLocation.getLongitude();
							else if (layoutItem.getType().equalsIgnoreCase(
									"YCoord"))
								itemValue = geoLocation.getLatitude();
						}
					}

					// Bind the record fields
					if (itemValue == null) {
						// The value is HTML-encoded so that characters such as '<' and '&' in
						// record data cannot break the XML around it; a null value leaves the
						// marker empty.
						replacePlaceholder(datasetgroupitem, "^itemValue", null);
					} else {
						replacePlaceholder(datasetgroupitem, "^itemValue", TextUtils.htmlEncode(itemValue));
					}

					groupItems.append(datasetgroupitem);
				}

				// Every group is written with dataset id "-1", and the section label and
				// descriptor are HTML-encoded like item values.
				replacePlaceholder(datasetgroup, "^grp_dsId", "-1");
				replacePlaceholder(datasetgroup, "^grp_sectId", sectionId);
				replacePlaceholder(datasetgroup, "^grp_nbr", String.valueOf(i));
				replacePlaceholder(datasetgroup, "^grp_label",TextUtils.htmlEncode(section.getCategory()));
				replacePlaceholder(datasetgroup, "^grp_descriptor",TextUtils.htmlEncode(section.getSubtitle()));
				replacePlaceholder(datasetgroup, "^items", new String(groupItems));

				// The group template is filled even for empty groups but is dropped here, so only
				// groups that wrote at least one item reach the output.
				if (groupItems.toString().equals("")) {
					continue;
				}

				content.append(datasetgroup);
			}
		}

		// A dataset with a null name is written with id "-1".
		String datasetUid = dataSet.getName();
		replacePlaceholder(
				datasets,
				"^dataset_id",
				datasetUid==null ? Integer.toString(-1) : datasetUid);
		replacePlaceholder(datasets, "^dataset_uid", dataSet.getNotes());
		replacePlaceholder(datasets, "^dataset_layout_id",dataSet.getTag());
		replacePlaceholder(datasets, "^dataset_status", dataSet.getCreatedBy());

		// ^dataset_created takes the dataset's modified date, and a value of 0 ms (the epoch) is
		// replaced by the current time. ^dataset_updated below takes getCreatedDate.
		Date createdDate = dataSet.getModifiedDate();

		String strCreatedDate = String.valueOf(dateFormat.format(dataSet.getModifiedDate()));
		if (createdDate.getTime() == 0) {
			strCreatedDate = dateFormat.format(new Date());
		}

		replacePlaceholder(datasets, "^dataset_created", strCreatedDate);
		String strUpdatedDate = String.valueOf(dateFormat.format(dataSet.getCreatedDate()));
		replacePlaceholder(datasets, "^dataset_updated", strUpdatedDate);
		replacePlaceholder(datasets, "^os", "Android");
		replacePlaceholder(datasets, "^os_build",
				Utils.getAndroidVersion());
		replacePlaceholder(datasets, "^app_version",
				Utils.getAppVersionName(context));
		replacePlaceholder(datasets, "^dataset_device",
				Utils.getAndroidId(context));
		replacePlaceholder(datasets, "^dataset_user",
				SettingsManager.getUserName(context));

		// The descriptor comes from getUpdatedBy, which is also the value passed to the map XML
		// builders above; null leaves the marker empty, and any other value is HTML-encoded.
		if (dataSet.getUpdatedBy() == null) {
			replacePlaceholder(datasets, "^dataset_descriptor", null);
		} else {
			replacePlaceholder(datasets, "^dataset_descriptor",TextUtils.htmlEncode(dataSet.getUpdatedBy()));
		}

		if (!content.toString().equals("")) {
			replacePlaceholder(datasets, "^groups", new String(content));
		} else {
			replacePlaceholder(datasets, "^groups", "");
		}

		return allDsItems.append(datasets).toString();
	}

	/**
	 * Exports one stored attachment as MobileAttachment.xml with id "-1", its UTC update time and
	 * the file at its category path as Base64 text. It returns null if no attachment has the given
	 * id.
	 */
	public String exportAttachment(String attUID) {

		dateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		database = DatabaseManager.getInstance(context);
		Inspection attachment = database.getAttachment(attUID);
		if (attachment == null) {
			return null;
		}

		StringBuffer attachments = new StringBuffer(loadTemplate("MobileAttachment.xml"));

		replacePlaceholder(attachments, "^att_id", Integer.toString(-1));
		replacePlaceholder(attachments, "^att_uid", attachment.getTitle());
		replacePlaceholder(attachments, "^att_comment_string", attachment.getType());
		replacePlaceholder(attachments, "^att_properties", attachment.getComments());
		
		
		String strUpdatedDate = String.valueOf(dateFormat.format(attachment.getInspectionDate()));
		replacePlaceholder(attachments, "^att_updated_ts", strUpdatedDate);

		String base64Image = "";

		// Any failure while reading or encoding the file, including OutOfMemoryError, is caught
		// and printed, so ^att_base64_string stays empty and the rest of the XML is still
		// returned.
		try {
			File f = new File(attachment.getCategory());
			String ext = Utils.getFileExtension(f.getPath());
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The first character of the extension is cut off before the MIME lookup; an empty
			// extension makes substring throw, and that falls into the catch below.
			String type = mime.getMimeTypeFromExtension(ext.substring(1));

			// shrink large images before encoding
			if (type != null && type.startsWith("image") && f.length() > 10 * 1024 * 1024) {
				// Image files larger than 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes) are
				// compressed back to the same path before they are read, so the stored file itself
				// is replaced by the smaller copy.
				BitmapUtil.compressImageToFile(f, f.getPath());
			}

			byte[] fileData = Utils.readFileBytes(f);
			base64Image = Base64Codec.encode(fileData);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		replacePlaceholder(attachments, "^att_base64_string", base64Image);

		return attachments.toString();
	}

	/**
	 * Wraps one DomainSummary.xml entry per picklist inside DomainList.xml. A null list gives
	 * null, and an empty list gives an empty ^domains marker.
	 */
	public String exportDomains(List<Picklist> lookups) {

		if (lookups == null) {
			return null;
		}

		StringBuffer domainsbuffer = new StringBuffer(
				loadTemplate("DomainList.xml"));

		StringBuffer domains = new StringBuffer();
		for (Picklist domain : lookups) {
			StringBuffer domainsummary = new StringBuffer(
					loadTemplate("DomainSummary.xml"));

			replacePlaceholder(domainsummary, "^domain_id", domain.getName());
			replacePlaceholder(domainsummary, "^domain_orgUnitId", domain.getGroup());
			replacePlaceholder(domainsummary, "^domain_parentId", domain.getAlias());
			replacePlaceholder(domainsummary, "^domain_showIcon",domain.getPrefix());
			replacePlaceholder(domainsummary, "^domain_parentItems",domain.getSuffix());

			replacePlaceholder(domainsummary, "^domain_name", domain.getLabel());
			replacePlaceholder(domainsummary, "^domain_descr", domain.getHint());
			replacePlaceholder(domainsummary, "^domain_updated", domain.getDefaultValue());
			replacePlaceholder(domainsummary, "^domain_attrNames",domain.getOptions());

			domains.append(domainsummary);
		}

		replacePlaceholder(domainsbuffer, "^domains", new String(domains));

		return domainsbuffer.toString();
	}

	/**
	 * Exports one picklist with its values: each value becomes DomainValue.xml with an optional
	 * Base64 icon, and the joined values go into Domain.xml under ^values after the domain's own
	 * fields.
	 */
	public String exportDomain(Picklist lookup) {

		if (lookup == null) {
			return null;
		}

		database = DatabaseManager.getInstance(context);
		StringBuffer domainValues = new StringBuffer();

		List<Attribute> values = database.getDomainValues(lookup.getName());

		if (values != null) {

			for (Attribute value : values) {

				StringBuffer domainValue = new StringBuffer(loadTemplate("DomainValue.xml"));

				replacePlaceholder(domainValue, "^value_dtypeId", lookup.getName());
				replacePlaceholder(domainValue, "^value_idVal", value.getName());
				replacePlaceholder(domainValue, "^value_parentIdVal", value.getKey());
				replacePlaceholder(domainValue, "^value_descriptor", value.getDescription());
				replacePlaceholder(domainValue, "^value_enabled", value.getGroup());
				replacePlaceholder(domainValue, "^value_order", value.getFormat());
				replacePlaceholder(domainValue, "^value_domainValue", value.getTitle());
				replacePlaceholder(domainValue, "^value_attrValues", value.getValues());

				// The value's code is used as the icon file path; a null or empty path or a
				// missing file gives null, and the icon text stays empty.
				byte[] image = readFileBytes(value.getCode());

				String bitmapContentsBase64 = "";
				if (image != null) {
					bitmapContentsBase64 = Base64Codec.encode(image);
				}

				replacePlaceholder(domainValue, "^value_iconImageBase64",
						bitmapContentsBase64);

				domainValues.append(domainValue);
			}
		}

		StringBuffer lookupBuffer = new StringBuffer(loadTemplate("Domain.xml"));

		replacePlaceholder(lookupBuffer, "^domain_id", lookup.getName());
		replacePlaceholder(lookupBuffer, "^domain_orgUnitId", lookup.getGroup());
		replacePlaceholder(lookupBuffer, "^domain_parentId", lookup.getAlias());
		replacePlaceholder(lookupBuffer, "^domain_showIcon", lookup.getPrefix());
		replacePlaceholder(lookupBuffer, "^domain_parentItems",lookup.getSuffix());

		replacePlaceholder(lookupBuffer, "^domain_name", lookup.getLabel());
		replacePlaceholder(lookupBuffer, "^domain_descr", lookup.getHint());
		replacePlaceholder(lookupBuffer, "^domain_updated", lookup.getDefaultValue());
		replacePlaceholder(lookupBuffer, "^domain_attrNames", lookup.getOptions());

		replacePlaceholder(lookupBuffer, "^values", new String(domainValues));

		return lookupBuffer.toString();
	}

	/**
	 * Wraps one TicketSequenceIssued.xml entry per option inside TicketSequenceIssuedList.xml, and
	 * returns null for a null list.
	 */
	public String exportTicketSequences(List<Option> iss) {

		if (iss == null) {
			return null;
		}

		StringBuffer ticketsbuffer = new StringBuffer(
				loadTemplate("TicketSequenceIssuedList.xml"));

		StringBuffer tickets = new StringBuffer();
		for (Option ts : iss) {

			StringBuffer ticket = new StringBuffer(
					loadTemplate("TicketSequenceIssued.xml"));

			fillTicketSequence(ticket, ts);

			tickets.append(ticket);
		}

		replacePlaceholder(ticketsbuffer, "^ticket_sequences", new String(tickets));

		return ticketsbuffer.toString();
	}

	/**
	 * Fills the per-item markers of a dataset group item, except ^itemValue, which exportDataset
	 * fills afterwards. The dataset id is fixed at "-1", the item number at "0" and the parent
	 * item number at "-1".
	 */
	public final void fillItem(StringBuffer txtBuffer, AttributeDefinition element, Integer groupNumber) {

		replacePlaceholder(txtBuffer, "^item_dsId", "-1");
		// String.valueOf turns a null name into the text "null", unlike replacePlaceholder, which
		// writes an empty string for null.
		replacePlaceholder(txtBuffer, "^item_Id",String.valueOf(element.getName()));
		replacePlaceholder(txtBuffer, "^item_grpNbr",String.valueOf(groupNumber));

		// The label and descriptor are HTML-encoded, like item values, because they are inserted
		// into XML text.
		replacePlaceholder(txtBuffer, "^item_label", TextUtils.htmlEncode(element.getDataType()));
		replacePlaceholder(txtBuffer, "^item_descriptor",TextUtils.htmlEncode(element.getDefaultValue()));
		replacePlaceholder(txtBuffer, "^item_gpscontrol", element.getType());
		replacePlaceholder(txtBuffer, "^item_itemNbr", "0");
		replacePlaceholder(txtBuffer, "^item_parentItemNbr", "-1");
		replacePlaceholder(txtBuffer, "^item_parentItemId", element.getGroup());
	}

	/**
	 * Copies the seven option fields into their ticket sequence markers, each used once in the
	 * template.
	 */
	public final void fillTicketSequence(StringBuffer txtBuffer,Option ts) {

		replacePlaceholder(txtBuffer, "^ticket_sequence_id", ts.getName());
		replacePlaceholder(txtBuffer, "^org_unit_id", ts.getCode());
		replacePlaceholder(txtBuffer, "^enabled", ts.getTag());
		replacePlaceholder(txtBuffer, "^ticket_start", ts.getKind());
		replacePlaceholder(txtBuffer, "^ticket_end", ts.getValue());
		replacePlaceholder(txtBuffer, "^last_used_ticket", ts.getGroup());
		replacePlaceholder(txtBuffer, "^updated", ts.getNote());
	}

	/**
	 * Returns the whole content of the file at the given path, or null when the path is null or
	 * empty, the file does not exist, or reading fails.
	 */
	public final byte[] readFileBytes(String filePath) {

		byte[] value = null;

		if (filePath != null && !filePath.isEmpty()) {
			File file = new File(filePath);
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(file);
					// The array is sized from the file length cast to int and filled by one read
					// call.
					value = new byte[(int) file.length()];
					fis.read(value);
					fis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return value;
	}
}
