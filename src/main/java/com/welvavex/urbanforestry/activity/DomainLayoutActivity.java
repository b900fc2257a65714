/*
 * Edits the repeating entries of one data set record against a form layout: the field definitions
 * of the first group go into fieldList, a FieldState for each field is kept in itemList at the
 * same index, and RecordAdapter renders one table row per field. The screen switches between a
 * summary view, a search result table and the entry form through applyViewMode. The shared fields
 * currentNumber and lastNumber decide whether the form holds a new entry or an existing position.
 * Field edits from the holders go through applyFieldValue and then refresh conditions,
 * calculations, validation rules and lookup dependents. Saving runs validateAndSave and
 * saveRecord, which rewrite the entry's items, flip usage flags on linked entries, persist
 * attachments and set the sync status; onCreate must run loadRecordData before setupSearch and
 * setupFields, and setupFields before the adapter is built.
 */
package com.welvavex.urbanforestry.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.datefilter.DrawerActivity;
import app.dataset.BitmapHelper;
import app.dataset.DataSetManager;
import app.dataset.ExpiringItemHolder;
import app.dataset.FieldState;
import app.dataset.FormController;
import app.dataset.GeoLocation;
import app.dataset.LookupCache;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.entity.Picklist;
import app.entity.Property;
import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.core2.SyncManager2;
import app.store2.DatabaseManager;
import app.formula.FormulaEvaluator;
import app.formula.LocationTracker;
import app.formula.Utils;
import app.dialog.AlertDialogFragment;
import app.location.GpsLocationProvider;
import geo.fix.LocationProvider;
import app.util.Logger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.client.android.CaptureActivity;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds all form state in public fields shared with the inner RecordAdapter and its holders. Most
 * methods read and write these fields directly instead of passing values, so the order of calls
 * matters.
 */
public class DomainLayoutActivity extends DrawerActivity {
	/**
	 * Request codes passed to startActivityForResult and dispatched by onActivityResult: lookup
	 * picker, signature capture and barcode scan.
	 */
	static final int DOMAIN_VALUE_RETURN_CODE = 1;
	static final int SIGNATURE_RETURN_CODE = 4;
	static final int BARCODE_RETURN_CODE = 29;

	/**
	 * Dialog ids used with showDialog and showConfirmDialog. onResult acts on the exit and delete
	 * ids and hands any other id, such as the warning id, to the superclass.
	 */
	static final int dialog_action_exit = 1;
	static final int dialog_unavailable_sequence = 2;
	static final int dialog_action_delete = 3;

	/**
	 * Request code for the fine location permission prompt issued by startLocationUpdates.
	 */
	static final int MY_PERMISSION_ACCESS_LOCATION = 101;

	/**
	 * View modes stored in viewMode, for which applyViewMode shows the matching views. MODE_RESULT
	 * doubles as a pendingAction value for the discard dialog.
	 */
	static final int MODE_MAIN = 1;
	static final int MODE_FORM = 2;
	static final int MODE_RESULT = 3;

	public RelativeLayout resultView;
	public RelativeLayout searchFrame;
	public TableLayout formTable;
	public TableLayout resultTable;
	public RecordAdapter recordAdapter;
	public FloatingActionButton addButton;
	public LinearLayout emptyView;
	public LinearLayout detailsView;
	public Spinner searchSpinner;
	public Context context;
	public Toolbar toolbar;
	public RelativeLayout defaultView;
	/**
	 * Current view mode, read by updateToolbar, updateDrawerLock, onCreateOptionsMenu,
	 * onBackPressed and the search bar logic.
	 */
	public int viewMode = MODE_MAIN;
	/**
	 * What the discard confirmation does next: 1 when set by onBackPressed from the form,
	 * MODE_RESULT when set by setSearchBarVisible. onResult treats any other value as leaving the
	 * activity.
	 */
	public int pendingAction = -1;
	/**
	 * Every GPS value view created by buildViews. showCoordinates updates their accuracy hints and
	 * looks up the manually requested field among them.
	 */
	public ArrayList<TextView> gpsTextViews = null;
	/**
	 * GPS value views whose field description is Automatic; showCoordinates writes fresh
	 * coordinates into each of them for a new entry.
	 */
	public ArrayList<TextView> autoGpsTextViews = null;
	/**
	 * Signature files queued for deletion. The list travels to the capture activity and back, and
	 * saveRecord deletes every path in it.
	 */
	public ArrayList<String> deletedImagePaths = new ArrayList<String>();
	/**
	 * Image files created during the current edit, deleted by onResult when an added entry is
	 * discarded. Null until an edit starts.
	 */
	public ArrayList<String> newImagePaths = null;
	/**
	 * Attachment rows of the record as currently edited; a signature field value is the title of
	 * one of these rows.
	 */
	public ArrayList<Inspection> imageRecords = null;
	/**
	 * Copies of the attachments as last loaded or saved, used by onResult to restore imageRecords
	 * when an edit is discarded.
	 */
	public ArrayList<Inspection> originalImageRecords = null;
	/**
	 * Attachments created by updateImageRecord during this edit, removed from imageRecords on
	 * discard; reset to null when a new entry starts.
	 */
	public ArrayList<Inspection> addedImageRecords = null;
	/**
	 * Data sets whose usage flag was changed by the last saveRecord; releaseRecordLocks starts
	 * background uploads for those marked to be uploaded.
	 */
	public List<DataSet> changedRecords = new ArrayList<DataSet>();
	/**
	 * Field groups of the layout. getRecordSet always uses index 0, and updateDetailsView may
	 * replace the list with the layout's sections.
	 */
	public List<Property> recordSets = new ArrayList<Property>();
	/**
	 * Field definitions of the first group in layout order, limited to the types loadRecordData
	 * accepts. itemList and the form rows use the same indexes, so fieldList.indexOf is how a
	 * FieldState or a row is found.
	 */
	public ArrayList<AttributeDefinition> fieldList = new ArrayList<AttributeDefinition>();
	public HashMap<String, AttributeDefinition> fieldsById = new HashMap<String, AttributeDefinition>();
	/**
	 * Per-field values and flags for the entry in the form, rebuilt in fieldList order by
	 * setupFields.
	 */
	public ArrayList<FieldState> itemList = new ArrayList<FieldState>();
	/**
	 * Values carried between entries for fields marked #GLOBAL#, keyed by the upper-cased default
	 * value; loaded from and saved to SettingsManager.
	 */
	public HashMap<String, String> globalValues = null;
	/**
	 * Lookup properties per style class value, filled by loadRecordData. saveRecord reads the USED
	 * entry to find the usage flag item of a linked entry.
	 */
	public HashMap<String, HashMap<String, String>> domainValueCache = new HashMap<String, HashMap<String, String>>();
	/**
	 * Items of each linked data set grouped by position, keyed by the DATASET_ID_DB string; each
	 * id is loaded only once.
	 */
	public HashMap<String, HashMap<Integer, List<DataSetItem>>> conditionValues = new HashMap<String, HashMap<Integer, List<DataSetItem>>>();
	/**
	 * Display value computed for each field by the last setupFields call; addNewRecord uses it to
	 * seed lookup dependents.
	 */
	public HashMap<AttributeDefinition, String> dataSetValues = new HashMap<AttributeDefinition, String>();
	/**
	 * Storage format for dates and times, set to UTC in onCreate. Stored values are parsed with
	 * it, and display formats are applied afterwards.
	 */
	public DateFormat dateTimeFormat = null;
	public DateFormat dateFormat = null;
	public SyncManager2 session = null;
	public DataSetManager fieldValueHelper = null;
	public FormController dataProvider = null;
	public LookupCache imageHelper = null;
	/**
	 * Database id of the data set, or -1 until an existing one is opened or saveRecord creates
	 * one.
	 */
	public long recordId = -1L;
	public String datasetId = "";
	public String layoutId = "";
	public String layoutTitle = "";
	public String searchQuery = "";
	public DataSet currentRecord = null;
	public View focusedView = null;
	/**
	 * Position of the entry in the form and the last position already stored; currentNumber
	 * greater than lastNumber means a new entry. For example, lastNumber 4 (five entries, as
	 * updateDetailsView counts lastNumber + 1) with currentNumber 5 is a new sixth entry.
	 */
	public int currentNumber = -1;
	public int lastNumber = -1;
	/**
	 * Set once the first shown field has been bound in a refreshAll pass, so later fields never
	 * take the focus; refreshAll clears it.
	 */
	public boolean focusRequested = false;
	/**
	 * When true, search result rows whose usage flag is true are left out of the table.
	 */
	public boolean usedFilter = true;
	/**
	 * Set once automatic tracking has started for this screen. showCoordinates fills automatic
	 * fields only while it is set and the entry is new, and onResume restarts updates when it is
	 * set.
	 */
	public boolean gpsRequested = false;
	/**
	 * Set by a tap on a GPS field. The next valid fix is written into the field named by
	 * focusedFieldId, after which both are cleared.
	 */
	public boolean manualGpsRequested = false;
	public boolean addingRecord = false;
	public String focusedFieldId = "";
	public LocationTracker locator = null;
	public LocationTracker.LocationCallback locationListener = null;
	public AlertDialog gpsDialog = null;
	/**
	 * Always six fraction digits, used after coordinates are rounded to 1E-6 degrees.
	 */
	public DecimalFormat decimalFormat = new DecimalFormat("#.000000");
	/**
	 * Scratch holder reused for every theme attribute lookup. Each resolveAttribute call
	 * overwrites it, so resourceId must be read right after resolving.
	 */
	public TypedValue typedValue = new TypedValue();
	public ProgressDialog progressDialog = null;

	/**
	 * Leaves the screen without saving the form. It clears the archived flag on the loaded record,
	 * unregisters the stale id, starts uploads pending from earlier saves and returns
	 * RESULT_CANCELED.
	 */
	public final void discardRecord() {
		if (currentRecord != null) {
			currentRecord.setArchived(false);
			currentRecord.save();
		}
		session.removeStaleId(datasetId);
		releaseRecordLocks();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Finds an attachment by its title, which is what a signature field stores. Returns null for a
	 * null or empty title, when imageRecords is null, or when nothing matches.
	 */
	public final Inspection findImageRecord(String defaultValue) {
		if (imageRecords != null && defaultValue != null && !defaultValue.equals("")) {
			for (Inspection record : imageRecords) {
				if (record.getTitle().equals(defaultValue)) {
					return record;
				}
			}
		}
		return null;
	}

	/**
	 * The group all reads and writes use; list.get(0) throws when recordSets is empty.
	 */
	public final Property getRecordSet() {
		return recordSets.get(0);
	}

	/**
	 * Fills fieldList, fieldsById, domainValueCache and conditionValues from the first group and
	 * sets the entry counters. Only the first group is read; the iterator only guards against an
	 * empty list.
	 */
	public final void loadRecordData() {
		// finish() only schedules the close. With no groups the method keeps running and the
		// iterator has nothing to read.
		if ((recordSets = dataProvider.getGroups()).size() == 0) {
			finish();
		}
		Iterator<Property> iterator = recordSets.iterator();
		if (iterator.hasNext()) {
			Property recordSet = iterator.next();
			for (AttributeDefinition field : dataProvider.getControlsInGroup(recordSet)) {
				// Only these types get a form row and a FieldState; every control is still checked
				// for a lookup link below.
				if (field.getType().equalsIgnoreCase("Text") || field.getType().equalsIgnoreCase("LargeText")
						|| field.getType().equalsIgnoreCase("Integer") || field.getType().equalsIgnoreCase("Decimal")
						|| field.getType().equalsIgnoreCase("Calculation") || field.getType().equalsIgnoreCase("Boolean")
						|| field.getType().equalsIgnoreCase("Date") || field.getType().equalsIgnoreCase("DateTime")
						|| field.getType().equalsIgnoreCase("LookupList") || field.getType().equalsIgnoreCase("MultiSelectList")
						|| field.getType().equalsIgnoreCase("GpsControl") || field.getType().equalsIgnoreCase("Signature")) {
					fieldList.add(field);
					fieldsById.put(field.getName(), field);
				}

				// A style class other than empty or "0" names a lookup whose properties are cached
				// here.
				String lookupField = field.getStyleClass();
				if (lookupField != null && !lookupField.equals("0") && !lookupField.equals("")) {
					HashMap<String, String> cachedResults = dataStore.getLookupProperties(lookupField);
					if (cachedResults != null) {
						domainValueCache.put(lookupField, cachedResults);

						// The DATASET_ID_DB property is parsed as a long, so it must hold a
						// numeric id. Items are grouped by position: items at positions 0, 0 and 1
						// become {0: [first, second], 1: [third]}.
						String domainName = cachedResults.get("DATASET_ID_DB");
						if (!conditionValues.containsKey(domainName)) {
							List<DataSetItem> domainValues = dataStore.getDataSetItems(Long.valueOf(domainName));
							HashMap<Integer, List<DataSetItem>> dataSetItems = new HashMap<Integer, List<DataSetItem>>();
							for (DataSetItem item : domainValues) {
								if (dataSetItems.containsKey(item.getPosition())) {
									dataSetItems.get(item.getPosition()).add(item);
									continue;
								}
								List<DataSetItem> dataSet = new ArrayList<DataSetItem>();
								dataSet.add(item);
								dataSetItems.put(item.getPosition(), dataSet);
							}
							conditionValues.put(domainName, dataSetItems);
						}
					}
				}
			}
			// lastNumber takes what getFilterPosition returns for this group and record, and the
			// rest of the class treats it as the last stored position. The form starts on the next
			// position.
			lastNumber = dataStore.getFilterPosition(recordSet.getTitle(), recordId);
			currentNumber = lastNumber + 1;
		}
	}

	/**
	 * Toolbar home action. In main mode it toggles the drawer, and in the other modes it behaves
	 * like the back key; the event is always reported as handled.
	 */
	public boolean handleBackNavigation() {
		if (viewMode == MODE_MAIN) {
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		} else {
			onBackPressed();
		}
		return true;
	}

	/**
	 * Searches the entries of the current group by the field chosen in the spinner and shows the
	 * matching positions in the result table. An empty query lists every entry, capped at 100
	 * rows.
	 */
	public final void runSearch(String query) {
		// Spinner positions match fieldList indexes because setupSearch builds the spinner from
		// fieldList in order; a spinner with no selection returns -1.
		int fieldIndex = searchSpinner.getSelectedItemPosition();

		HashMap<String, String> filter = new HashMap<String, String>();

		// Only the first field whose default value is USED is constrained, to "false". If the
		// spinner field is that same field, the query put below replaces this value.
		for (AttributeDefinition field : fieldList) {
			if (field.getDefaultValue().equalsIgnoreCase("USED")) {
				filter.put(field.getName(), "");
				filter.put(field.getName(), "false");
				break;
			}
		}
		filter.put(fieldList.get(fieldIndex).getName(), query);

		// Returns the positions of the matching entries for this record and group.
		ArrayList<Integer> recordIds = dataStore.filterRecords(recordId, getRecordSet().getTitle(), filter);

		// only the first 100 results are shown when listing all records
		ArrayList<Integer> displayRecordIds = new ArrayList<Integer>();
		Logger.log(1, "DomainLayoutActivity", "Filtered instance nos.: " + recordIds.toString());

		// Example: an empty query matching 250 positions shows the first 100 returned, and the
		// long toast reports 250. A non-empty query shows every match.
		if (query.equals("") && recordIds.size() > 100) {
			for (int j = 0; j < 100; j++) {
				displayRecordIds.add(recordIds.get(j));
			}
		} else {
			displayRecordIds = recordIds;
		}

		if (displayRecordIds.size() > 0) {
			showSearchResults(displayRecordIds);
			applyViewMode(MODE_RESULT);
		} else {
			Toast.makeText(context, getString(R.string.msg_no_results), Toast.LENGTH_SHORT).show();
			// With no hits while results are already shown, the table is rebuilt with just its
			// header row so stale rows disappear.
			if (viewMode == MODE_RESULT)
				showSearchResults(new ArrayList<Integer>());
		}

		if (query.equals("") && recordIds.size() > 100) {
			Toast.makeText(context, getString(R.string.msg_show_first_100).replace("{0}", String.valueOf(recordIds.size())), Toast.LENGTH_LONG).show();
		}
		// The <<ALL>> marker records that an empty search was run; onResult turns it back into an
		// empty query when it reruns the search.
		searchQuery = query.equals("") ? "<<ALL>>" : query;
	}

	/**
	 * Rebuilds the result table: a header row of field labels, then one row per position, whose
	 * values are loaded into itemList with applyRecordValues. This overwrites the form state, so a
	 * row click reloads the chosen entry before the form opens.
	 */
	public final void showSearchResults(ArrayList<Integer> results) {
		List<String> excludedFieldNames = new ArrayList<String>();

		resultTable.removeAllViews();

		TableRow row = new TableRow(context);
		for (AttributeDefinition layoutItem : fieldList) {
			// A field becomes a column only when neither its footer nor its hint is "false"; other
			// fields are excluded from every row.
			if (!layoutItem.getFooter().equalsIgnoreCase("false") && !layoutItem.getHint().equalsIgnoreCase("false")) {
				TextView label = createFieldView(true);
				label.setText(layoutItem.getDataType());
				label.setTag(layoutItem.getName());
				row.addView(label);
				continue;
			}
			if (!excludedFieldNames.contains(layoutItem.getName())) {
				excludedFieldNames.add(layoutItem.getName());
			}
		}

		resultTable.addView(row);

		for (Integer result : results) {
			int resultNumber = result;

			// Fills itemList with the stored values of this position; the loop below reads them
			// back as display text.
			applyRecordValues(dataStore.getDataSetItemsByGroup(getRecordSet().getTitle(), recordId, resultNumber));

			TableRow resultRow = new TableRow(context);
			// The tag carries the position so the click handler can reload this entry.
			resultRow.setTag(Integer.valueOf(resultNumber));

			// rows whose "USED" flag is set are not listed
			boolean usedSelected = true;
			for (FieldState field : itemList) {
				AttributeDefinition layoutItem = dataStore.getLayoutItemByName(field.getName());

				if (!excludedFieldNames.contains(field.getName())) {
					TextView label = createFieldView(false);

					// GPS cells show the coordinates rounded to six decimals on the first line and
					// the accuracy on a smaller second line, with '.' replaced by the locale's
					// decimal separator. For example, 45.1234567 becomes 45.123457, or 45,123457
					// where the separator is a comma.
					if (layoutItem.getType().equalsIgnoreCase("GpsControl")) {
						String coordinateVal = field.getDefaultValue();
						GeoLocation location = GeoLocation.fromLocationXml(coordinateVal, layoutItem);
						if (location != null) {
							String coordinateText = decimalFormat.format(Math.round(Double.valueOf(location.getLatitude()).doubleValue() * 1E06) / 1E06)
									.replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()))
									+ ", " + decimalFormat.format(Math.round(Double.valueOf(location.getLongitude()).doubleValue() * 1E06) / 1E06)
									.replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()))
									+ "\n" + getString(R.string.accuracy) + " "
									+ SettingsManager.formatDistance(getApplicationContext(), location.getAccuracy())
									.replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()));

							SpannableString coordinateSpan = new SpannableString(coordinateText);

							getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
							coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							coordinateSpan.setSpan(new RelativeSizeSpan(0.9f), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
							coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							label.setText(coordinateSpan);

						} else if (coordinateVal != null && !coordinateVal.equals("")) {

							SpannableString coordinateSpan = new SpannableString(coordinateVal);

							getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
							coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateVal.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							coordinateSpan.setSpan(new RelativeSizeSpan(0.9f), coordinateVal.indexOf("\n"), coordinateVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
							coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), coordinateVal.indexOf("\n"), coordinateVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							label.setText(coordinateSpan);

						} else {
							label.setText(coordinateVal);
						}
					} else if (layoutItem.getType().equalsIgnoreCase("Signature")) {
						String fileName = field.getDefaultValue();

						if (fileName != null && !fileName.equals("")) {
							label.setText(getString(R.string.yes));
						} else {
							label.setText(getString(R.string.no));
						}
					} else {
						label.setText(field.getDefaultValue());
					}

					label.setTag(field.getName());
					resultRow.addView(label);
				}

				// Once the usage flag reads true, the loop stops, the remaining cells are not
				// added and the row is skipped.
				if (usedFilter && layoutItem.getDefaultValue().equalsIgnoreCase("USED") && field.getDefaultValue() != null
						&& field.getDefaultValue().toString().equalsIgnoreCase("true")) {
					usedSelected = false;
					break;
				}
			}
			if (usedSelected) {
				resultTable.addView(resultRow);

				// Opening a result row edits that stored entry. The entry is marked as not new,
				// its values are reloaded, conditions and calculations are refreshed, the search
				// bar is toggled and the form is shown.
				resultRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addingRecord = false;
						newImagePaths = new ArrayList<String>();

						int selectionIndex = (Integer) v.getTag();
						List<DataSetItem> rowData = dataStore.getDataSetItemsByGroup(getRecordSet().getTitle(), recordId, selectionIndex);
						currentNumber = selectionIndex;
						applyRecordValues(rowData);

						refreshAllFields();
						recordAdapter.refreshItems();
						toggleSearch();
						applyViewMode(MODE_FORM);
						setHeaderTitle(getString(R.string.edit_record));
					}
				});
			}
		}
	}

	/**
	 * Stores a raw value in the field's FieldState. buildStoredMap yields a display string and a
	 * database string; the display string becomes the field's default value, and the database
	 * string is kept under the field's value key when the field has one. Views are not refreshed
	 * here.
	 */
	public final void applyFieldValue(AttributeDefinition layoutItem, String fieldValue, boolean updateEditConditions) {
		// fieldList and itemList share indexes, so the index of the definition locates its state.
		int i = fieldList.indexOf(layoutItem);
		FieldState field = itemList.get(i);
		HashMap<Integer, String> values = fieldValueHelper.buildStoredMap(layoutItem, fieldValue, imageHelper);
		field.setDefaultValue(values.get(R.string.DISPLAY_VALUE));
		int valueKey = fieldValueHelper.getValueKey(layoutItem);
		if (valueKey != -1) {
			field.putOptionValue(valueKey, values.get(R.string.DB_VALUE));
		}
	}

	/**
	 * Resets every FieldState to empty with setupFields(false), then applies each stored item
	 * whose key names a field in fieldsById. Items with other keys are ignored.
	 */
	public final void applyRecordValues(List<DataSetItem> rowData) {
		setupFields(false);
		for (DataSetItem datarecord : rowData) {
			AttributeDefinition layoutItem = fieldsById.get(datarecord.getKey());
			if (layoutItem == null) continue;

			applyFieldValue(layoutItem, datarecord.getValue(), true);
		}
	}

	/**
	 * Writes the form's items for the current position, updates everything tied to them, then
	 * returns to main mode and always reports true. The items must already carry keys, values and
	 * the position; for a new data set, their data set id is filled in here.
	 */
	public final boolean saveRecord(ArrayList<DataSetItem> datarecords) {
		// No data set yet: one is created for the layout and reloaded by its reference, and its id
		// is copied into every item before the items are stored.
		if (currentRecord == null) {
			datasetId = dataStore.createDataSet(layoutId, recordId);
			currentRecord = dataStore.getDataSetByRef(datasetId);
			recordId = currentRecord.getId();
			for (DataSetItem record : datarecords) {
				record.setDataSetId(recordId);
			}
			currentRecord.setLocked(false);
		} else {
			// Existing data set: the current date is formatted and parsed back with the storage
			// format, which drops any precision the format lacks. On a parse error the date is
			// cleared.
			try {
				currentRecord.setCreatedDate(dateTimeFormat.parse(dateTimeFormat.format(new Date())));
			} catch (ParseException e) {
				e.printStackTrace();
				currentRecord.setCreatedDate(null);
			}
		}

		currentRecord.setArchived(false);

		List<DataSetItem> storedRecords = new ArrayList<DataSetItem>();
		// Editing a stored position: its old items are kept for the comparison below and then
		// deleted, so the save replaces them instead of duplicating them.
		if (currentNumber <= lastNumber) {
			storedRecords = dataStore.getGroupItems(recordId, currentNumber, getRecordSet().getTitle());
			dataStore.deleteGroupItems(recordId, getRecordSet().getTitle(), currentNumber);
		}

		dataStore.saveDataSetItems(datarecords);

		// update the "USED" flag of records referenced by lookup fields
		changedRecords = new ArrayList<DataSet>();
		// For each item of a field linked to a lookup, the entry it referenced before has its
		// usage flag set to False, and the entry it references now has its flag set to True.
		// Example: changing the value from A to B clears the flag on A's entry and sets it on B's;
		// an unchanged value only sets the flag again on the same entry.
		for (DataSetItem record : datarecords) {
			AttributeDefinition layoutItem = dataStore.getLayoutItemByName(record.getKey());
			if (layoutItem.getStyleClass() != null && !layoutItem.getStyleClass().equals("") && !layoutItem.getStyleClass().equals("0")) {
				String sourceValue = "";
				DataSetItem sourceRecord = null;
				// Finds the value this field had before the save; it stays empty for a new
				// position.
				for (DataSetItem dataRecord : storedRecords) {
					if (dataRecord.getKey().equals(record.getKey())) {
						sourceValue = dataRecord.getValue();
						sourceRecord = dataRecord;
						break;
					}
				}
				ArrayList<DataSetItem> updateSet = new ArrayList<DataSetItem>();

				// the previously selected record is no longer used
				if (sourceValue != null && !sourceValue.equals("") && !sourceRecord.getValue().equalsIgnoreCase(record.getValue())) {
					// The linked entry is found by style class and old value, then its usage flag
					// item by data set, position, section title and the cached USED field name.
					// Its data set is marked for upload and checked out, and recorded in
					// changedRecords.
					DataSetItem selectedRecord = dataStore.findLookupItem(layoutItem.getStyleClass(), sourceRecord.getValue());
					if (selectedRecord != null) {
						AttributeDefinition itemData = dataStore.getLayoutItemByName(selectedRecord.getKey());
						DataSetItem selectedItem = dataStore.getDataSetItem(selectedRecord.getDataSetId(), selectedRecord.getPosition(), dataStore.getSectionTitleById(itemData.getPageIndex()), domainValueCache.get(layoutItem.getStyleClass()).get("USED"));
						if (selectedItem != null) {
							selectedItem.setValue("False");
							DataSet dataSet = dataStore.getDataSetById(selectedRecord.getDataSetId());
							if (dataSet != null) {
								dataSet.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());
								dataSet.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
								if (SettingsManager.isTrueForUserFalseForDemo(this))
									dataSet.setRank(0);
								dataSet.save();
								if (!changedRecords.contains(dataSet))
									changedRecords.add(dataSet);
								updateSet.add(selectedItem);
							}
						}
					}
				}
				DataSetItem selectedRecord = dataStore.findLookupItem(layoutItem.getStyleClass(), record.getValue());
				if (selectedRecord != null) {
					AttributeDefinition itemData = dataStore.getLayoutItemByName(selectedRecord.getKey());
					DataSetItem selectedItem = dataStore.getDataSetItem(selectedRecord.getDataSetId(), selectedRecord.getPosition(), dataStore.getSectionTitleById(itemData.getPageIndex()), domainValueCache.get(layoutItem.getStyleClass()).get("USED"));
					if (selectedItem != null) {
						selectedItem.setValue("True");
						DataSet dataSet = dataStore.getDataSetById(selectedRecord.getDataSetId());
						if (dataSet != null) {
							dataSet.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());
							dataSet.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
							if (SettingsManager.isTrueForUserFalseForDemo(this))
								dataSet.setRank(0);
							dataSet.save();
							if (!changedRecords.contains(dataSet))
								changedRecords.add(dataSet);
							updateSet.add(selectedItem);
						}
					}
				}
				// Both flag changes of one field are written in a single call.
				if (updateSet.size() > 0)
					dataStore.updateDataSetItems(updateSet);
			}
		}

		// The record's display text and the validity of this position are stored on the record;
		// validity then decides the sync status below.
		String status = Utils.buildRecordDisplayText(getApplicationContext(), layoutId, datasetId);
		Boolean valid = Utils.validateRecordAt(getApplicationContext(), currentRecord, currentNumber);

		currentRecord.setUpdatedBy(status);
		currentRecord.setEditable(valid);
		currentRecord.save();

		// Attachments are bound to the record id and saved, and fresh copies become the baseline
		// that a later discard restores.
		for (Inspection attachment : imageRecords) {
			attachment.setUserId(currentRecord.getId());
		}
		dataStore.saveAttachments(imageRecords);

		originalImageRecords = new ArrayList<Inspection>();
		for (Inspection attachment : imageRecords) {
			originalImageRecords.add(dataStore.copyAttachment(attachment));
		}
		// Files queued by the signature screen are deleted only now, after the save has gone
		// through.
		for (String path : deletedImagePaths)
			FileUtils.deleteFile(this, path);

		// A valid record is marked to be uploaded and an invalid one incomplete. In both cases a
		// locked record is marked checked out and an unlocked one device-new.
		if (valid) {
			currentRecord.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());

			if (currentRecord.getLocked())
				currentRecord.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
			else
				currentRecord.setCreatedBy(DatabaseManager.getDataSetStatusDeviceNew());

			if (SettingsManager.isTrueForUserFalseForDemo(this))
				currentRecord.setRank(0);
			else
				currentRecord.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());
		} else {
			currentRecord.setSortOrder(DatabaseManager.getSyncStatusIncomplete());

			if (currentRecord.getLocked())
				currentRecord.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
			else
				currentRecord.setCreatedBy(DatabaseManager.getDataSetStatusDeviceNew());
		}
		currentRecord.save();

		// Runs before lastNumber is advanced, so the flag tells whether this save appended a new
		// position.
		fieldValueHelper.updateStoredValues(currentRecord, datarecords, currentNumber > lastNumber);

		fieldValueHelper.saveValues();

		// Appending the next free position advances lastNumber: lastNumber 4 with currentNumber 5
		// leaves lastNumber at 5. Saving an older position leaves it unchanged.
		if (currentNumber == lastNumber + 1) {
			lastNumber++;
		}

		applyViewMode(MODE_MAIN);
		updateDetailsView();

		Toast.makeText(context, getString(R.string.msg_log_saved), Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * Checks every item of the form and saves only when nothing failed; otherwise it shows one
	 * warning listing all problems and returns false. Visible fields marked #GLOBAL# update
	 * globalValues during the check, even when the save is refused.
	 */
	public final boolean validateAndSave(ArrayList<DataSetItem> datarecords) {
		String errorMessage = "";
		String validationErrorMessage = "";

		for (DataSetItem record : datarecords) {
			String value = record.getValue();
			AttributeDefinition layoutItem = fieldsById.get(record.getKey());

			FieldState fieldState = null;
			for (FieldState field : itemList) {
				if (field.getName().equals(record.getKey())) {
					fieldState = field;
					break;
				}
			}
			// A signature item takes the FieldState's default value, which for signatures is the
			// attachment title.
			if (fieldState != null && layoutItem.getType().equals("Signature"))
				record.setValue(fieldState.getDefaultValue());

			// A field whose default value is ID_VALUE must not repeat a value stored at another
			// position of the same data set. This check runs whether or not the field is visible.
			if (layoutItem.getDefaultValue().equalsIgnoreCase("ID_VALUE")) {
				List<DataSetItem> lineItems = dataStore.getDataSetItemsByKey(datasetId, layoutItem.getName());
				for (DataSetItem item : lineItems) {
					if (item.getValue() != null && item.getValue().equals(value) && item.getPosition().intValue() != currentNumber) {
						validationErrorMessage += "\n" + getString(R.string.validation_unique_id_value).replace("{0}", layoutItem.getDataType());
						break;
					}
				}
			}

			// Hidden fields skip format validation and the required check.
			if (fieldState != null && fieldState.isVisible()) {
				String fieldValidationError = fieldValueHelper.validateValue(getRecordSet(), layoutItem, record.getValue());
				if (!fieldValidationError.equals("")) {
					validationErrorMessage += "\n" + layoutItem.getDataType() + " " + fieldValidationError;
				}
				// A required field is missing when its value is null or empty, and its label is
				// added to the mandatory list.
				if (fieldState.isRequired() && (value == null || value.equals(""))) {
					errorMessage += "\n" + layoutItem.getDataType();
				}

				if (layoutItem.getDescription() != null && layoutItem.getDescription().contains("#GLOBAL#")) {
					globalValues.put(layoutItem.getDefaultValue().toUpperCase(), value);
				}
			}
		}

		if (errorMessage.equals("") && validationErrorMessage.equals(""))
			return saveRecord(datarecords);

		// Message layout: the validation header and its lines, a blank line, then the mandatory
		// header and the missing labels. Either part is left out when it has nothing to report.
		String message;
		if (!validationErrorMessage.equals("")) {
			message = getString(R.string.validation_error_msg) + validationErrorMessage;
		} else {
			message = "";
		}
		if (!errorMessage.equals("")) {
			if (!message.equals(""))
				message += "\n\n";
			message += getString(R.string.please_fill_mandatory_fields) + errorMessage;
		}
		showDialog(dialog_unavailable_sequence, R.string.warning, message, R.string.dismiss);
		return false;
	}

	/**
	 * Sizes the signature image: 330 by 95 dp when an image was loaded for a signature request,
	 * and 330 by 40 dp when none was found. A found image under any other request code keeps its
	 * size.
	 */
	public final void resizeImageView(ImageView imageView, int requestCode, boolean signExists) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

		if (signExists) {
			if (requestCode == SIGNATURE_RETURN_CODE) {
				layoutParams.width = Utils.dpToPx(330, this);
				layoutParams.height = Utils.dpToPx(95, this);
			}
		} else {
			layoutParams.width = Utils.dpToPx(330, this);
			layoutParams.height = Utils.dpToPx(40, this);
		}

		imageView.setLayoutParams(layoutParams);
	}

	/**
	 * Target of the location callback, which may run off the UI thread, so every view change is
	 * posted with runOnUiThread. A latitude of -999 marks a failed fix. A valid fix is written
	 * only into automatic fields of a new entry or into the manually requested field, and the
	 * progress dialog is dismissed in every case.
	 */
	public final void showCoordinates(final double latitude, final double longitude, final float accuracy) {
		// Each GPS view's hint shows the latest accuracy. The part before the first newline is
		// coloured according to whether the view is enabled, and the rest is smaller and in the
		// secondary colour.
		if (gpsTextViews.size() > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (TextView valueView : gpsTextViews) {
						String accuracyText = getString(R.string.tap_to_choose_accuracy) + " " + SettingsManager.formatDistance(getApplicationContext(), accuracy).replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()));
						SpannableString accuracySpan = new SpannableString(accuracyText);

						if (valueView.isEnabled()) {
							getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
							accuracySpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, accuracyText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
							accuracySpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, accuracyText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						accuracySpan.setSpan(new RelativeSizeSpan(0.9f), accuracyText.indexOf("\n"), accuracyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
						accuracySpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), accuracyText.indexOf("\n"), accuracyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						valueView.setHint(accuracySpan);
					}
				}
			});
		}

		// The toast is posted to the UI thread from a short-lived worker thread.
		if (latitude == -999.0) {
			new Thread() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DomainLayoutActivity.this, getString(R.string.could_not_retrieve_coordinates), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}.start();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Writes happen only for a real fix, and only when automatic tracking applies
					// to a new entry or a manual request is pending.
					if (latitude != -999.0 && longitude != -999.0 && ((gpsRequested && currentNumber > lastNumber) || manualGpsRequested)) {

						// Rounds to six decimals: 12.34567891 becomes 12.345679.
						double lat = Math.round(latitude * 1E06) / 1E06;
						double lon = Math.round(longitude * 1E06) / 1E06;

						String coordinateText = decimalFormat.format(lat).replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator())) + ", " + decimalFormat.format(lon).replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator())) + "\n" + getString(R.string.accuracy) + " " + SettingsManager.formatDistance(getApplicationContext(), accuracy).replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()));

						SpannableString coordinateSpan = new SpannableString(coordinateText);

						// Every automatic field gets the same text; the colour of the first line
						// follows each view's enabled state.
						if (gpsRequested && currentNumber > lastNumber) {
							for (TextView valueView : autoGpsTextViews) {
								if (valueView.isEnabled()) {
									getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
									coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								} else {
									getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
									coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								coordinateSpan.setSpan(new RelativeSizeSpan(0.9f), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
								coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								valueView.setText(coordinateSpan);
								AttributeDefinition layoutItem = fieldsById.get(valueView.getTag().toString());

								String gpsValue;
								// The stored value is rebuilt from the displayed text. The
								// accuracy number is cut from the second line between the accuracy
								// label plus one space and the last space, its locale separator is
								// turned back into '.', and it is converted with convertFeetToUnit
								// for the display units. For a second line of '<label> 4,5 m' this
								// parses 4.5, and a missing second line gives accuracy -1.
								String[] coordinates = coordinateSpan.toString().split("\n");
								if (coordinates != null && !coordinates[0].equals("") && coordinates.length > 0) {
									double coordAccuracy;
									if (coordinates.length > 1) {
										double distValue = Double.parseDouble(coordinates[1].substring(coordinates[1].indexOf(getString(R.string.accuracy)) + getString(R.string.accuracy).length() + 1, coordinates[1].lastIndexOf(" ")).replace(String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()), "."));
										coordAccuracy = Utils.convertFeetToUnit(getApplicationContext(), distValue, SettingsManager.getDisplayUnits(getApplicationContext()), 2);
									} else {
										coordAccuracy = -1.0;
									}
									// The field stores the position XML of the GeoLocation, or an
									// empty string when no location can be built.
									GeoLocation location = GeoLocation.fromCoordinates(layoutItem, lat, lon, coordAccuracy);
									gpsValue = location != null ? location.toPositionXml() : "";
								} else {
									gpsValue = "";
								}

								applyFieldValue(layoutItem, gpsValue, false);
							}
						}

						// The manual request targets only the view whose tag equals
						// focusedFieldId. If none matches, the flags stay set for the next fix.
						if (manualGpsRequested) {
							TextView valueView = null;
							for (TextView gpsView : gpsTextViews) {
								if (gpsView.getTag().toString().equals(focusedFieldId)) {
									valueView = gpsView;
									break;
								}
							}
							if (valueView == null) {
								return;
							}
							// Clearing both flags stops later fixes from overwriting the manually
							// captured position.
							focusedFieldId = "";
							manualGpsRequested = false;

							if (valueView.isEnabled()) {
								getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
								coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							} else {
								getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
								coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							coordinateSpan.setSpan(new RelativeSizeSpan(0.9f), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
							coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							valueView.setText(coordinateSpan);
							AttributeDefinition layoutItem = fieldsById.get(valueView.getTag().toString());

							String gpsValue;
							String[] coordinates = coordinateSpan.toString().split("\n");
							if (coordinates != null && !coordinates[0].equals("") && coordinates.length > 0) {
								double coordAccuracy;
								if (coordinates.length > 1) {
									double distValue = Double.parseDouble(coordinates[1].substring(coordinates[1].indexOf(getString(R.string.accuracy)) + getString(R.string.accuracy).length() + 1, coordinates[1].lastIndexOf(" ")).replace(String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()), "."));
									coordAccuracy = Utils.convertFeetToUnit(getApplicationContext(), distValue, SettingsManager.getDisplayUnits(getApplicationContext()), 2);
								} else {
									coordAccuracy = -1.0;
								}
								GeoLocation location = GeoLocation.fromCoordinates(layoutItem, lat, lon, coordAccuracy);
								gpsValue = location != null ? location.toPositionXml() : "";
							} else {
								gpsValue = "";
							}

							applyFieldValue(layoutItem, gpsValue, false);
						}
					}
				}
			});
		}

		// Dismissal is skipped once the activity is finishing.
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}

	/**
	 * Creates the shared location callback on first use and starts updates when permission is
	 * granted. Without permission it only asks for it and returns. With no provider it shows the
	 * GPS settings dialog, and with only the network provider it warns about accuracy.
	 */
	public final void startLocationUpdates(TextView textView) {
		// One callback serves every GPS field. It forwards each fix to showCoordinates, or -999
		// coordinates with accuracy -1 when the location is null.
		if (locationListener == null) {
			locationListener = new LocationTracker.LocationCallback() {
				@Override
				public void onLocation(Location location) {
					float accuracy;
					if (location != null) {
						location.getLatitude();
						location.getLongitude();
						accuracy = location.getAccuracy();
					} else {
						accuracy = -1.0f;
					}
					if (location == null) {
						// -999 marks coordinates that could not be retrieved
						showCoordinates(-999.0, -999.0, accuracy);
						return;
					}
					showCoordinates(location.getLatitude(), location.getLongitude(), accuracy);
				}
			};
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_LOCATION);
			return;
		}
		locator.startUpdates(this, locationListener);

		// The dialog is shown only if it is not already on screen, so repeated calls do not stack
		// dialogs.
		if (locator.getProviderType() == LocationTracker.ProviderType.none) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!gpsDialog.isShowing())
						gpsDialog.show();
				}
			});
			return;
		}
		if (locator.getProviderType() == LocationTracker.ProviderType.network) {
			Toast.makeText(this, getString(R.string.limited_network_accuracy), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The form locks the drawer closed. Main and result modes unlock it and rebuild the drawer
	 * menu with setupMenu(-1).
	 */
	public final void updateDrawerLock() {
		if (viewMode != MODE_MAIN && viewMode != MODE_RESULT) {
			if (viewMode == MODE_FORM) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		} else {
			setupMenu(-1);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	/**
	 * Shows the image file at imagePath in a signature view that has a tag. The bitmap is decoded,
	 * rotated and handed to the BitmapHelper after the next layout pass. A missing or unreadable
	 * file leaves fileFound false, shows the default signature drawable and shrinks the view.
	 */
	public final void loadSignatureImage(int requestCode, String imagePath, final ImageView signatureImage) {
		if (signatureImage != null && signatureImage.getTag() != null) {
			signatureImage.setBackgroundColor(getResources().getColor(R.color.grey_medium));
			boolean fileFound = false;
			if (imagePath != null && !imagePath.equals("")) {
				ContentResolver resolver = getContentResolver();
				final BitmapHelper helper = new BitmapHelper(getResources(), signatureImage, resolver);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = false;

				InputStream imgStream = null;
				try {
					final Uri imgUri = Uri.fromFile(new File(imagePath));
					imgStream = getContentResolver().openInputStream(imgUri);
					// The rotation is read from the file path, and the decoded bitmap is rotated
					// before it is displayed.
					int rotation = BitmapHelper.getOrientation(imgUri.getPath());
					final Bitmap bm = BitmapHelper.rotate(BitmapFactory.decodeStream(imgStream, null, opts), rotation);
					helper.bindView(signatureImage);
					// The bitmap is set after layout so the helper works with the view's measured
					// size; the listener removes itself so it runs only once.
					signatureImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							signatureImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							helper.setBitmap(imgUri, bm);
							helper.refresh();
						}
					});
					// Reached only when decoding succeeded. Any exception, including
					// OutOfMemoryError, leaves fileFound false, and so does a failure to close the
					// stream.
					fileFound = true;
				} catch (Exception | OutOfMemoryError e) {
					e.printStackTrace();
				} finally {
					if (imgStream != null) {
						try {
							imgStream.close();
						} catch (IOException e) {
							e.printStackTrace();
							fileFound = false;
						}
					}
				}
			}

			if (!fileFound && requestCode == SIGNATURE_RETURN_CODE) {
				signatureImage.setImageDrawable(getResources().getDrawable(R.drawable.img_default_sig));
			}
			resizeImageView(signatureImage, requestCode, fileFound);
		}
	}

	/**
	 * Picks the navigation icon for the mode: drawer in main mode, clear in the form, back arrow
	 * in results. The icon is tinted black, and the options menu is rebuilt so save and delete
	 * follow the mode.
	 */
	public final void updateToolbar() {
		toolbar.setNavigationContentDescription(R.string.navigate_up);
		if (viewMode == MODE_MAIN) {
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_drawer));
			toolbar.setNavigationContentDescription(R.string.navigation_drawer);
		} else if (viewMode == MODE_FORM) {
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_clear));
		} else if (viewMode == MODE_RESULT) {
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
		}
		toolbar.getNavigationIcon().setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);
		invalidateOptionsMenu();
	}

	/**
	 * viewMode is set first because updateToolbar, updateDrawerLock and the rebuilt menu all read
	 * it. Main mode shows the summary and the add button, the form shows the field table, and
	 * results show the result view.
	 */
	public final void applyViewMode(int newViewMode) {
		viewMode = newViewMode;
		updateToolbar();
		updateDrawerLock();

		if (newViewMode == MODE_MAIN) {
			resultTable.removeAllViews();
			formTable.setVisibility(View.INVISIBLE);
			resultView.setVisibility(View.INVISIBLE);
			addButton.setVisibility(View.VISIBLE);
			defaultView.setVisibility(View.VISIBLE);
			setHeaderTitle(layoutTitle);
		} else if (newViewMode == MODE_FORM) {
			resultTable.removeAllViews();
			addButton.setVisibility(View.INVISIBLE);
			defaultView.setVisibility(View.INVISIBLE);
			resultView.setVisibility(View.INVISIBLE);
			formTable.setVisibility(View.VISIBLE);
		} else if (newViewMode == MODE_RESULT) {
			addButton.setVisibility(View.INVISIBLE);
			defaultView.setVisibility(View.INVISIBLE);
			resultView.setVisibility(View.VISIBLE);
			setHeaderTitle(getString(R.string.search_results));
		}
	}

	/**
	 * Wires the search bar: the clear button, barcode scanning into the search box, the keyboard
	 * search action, and a spinner of field labels in fieldList order. The field whose default
	 * value is ID_VALUE is preselected; if several qualify, the last one wins.
	 */
	public final void setupSearch() {
		searchFrame = (RelativeLayout) findViewById(R.id.search_frame);
		final EditText searchText = (EditText) searchFrame.findViewById(R.id.txt_search);
		ImageButton clearButton = (ImageButton) searchFrame.findViewById(R.id.btn_clear_search);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText(null);
				searchText.requestFocus();
				Utils.showKeyboard(DomainLayoutActivity.this);
			}
		});

		// The field_tag extra is the search button's own id. onActivityResult uses it to route the
		// scan result into the search box instead of a form field.
		ImageButton barcodeButton = (ImageButton) searchFrame.findViewById(R.id.barcode_search);
		barcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DomainLayoutActivity.this, CaptureActivity.class);
				intent.putExtra("field_tag", R.id.barcode_search);
				startActivityForResult(intent, BARCODE_RETURN_CODE);
			}
		});

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideKeyboard(DomainLayoutActivity.this);
					String text = searchText.getText().toString();
					runSearch(text);
				}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});

		List<String> fieldNames = new ArrayList<String>();
		int default_index = -1;
		for (AttributeDefinition layoutItem : fieldList) {
			fieldNames.add(layoutItem.getDataType());
			if (layoutItem.getDefaultValue() != null && layoutItem.getDefaultValue().equalsIgnoreCase("ID_VALUE"))
				default_index = fieldList.indexOf(layoutItem);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getLayoutInflater().getContext(), android.R.layout.simple_spinner_item, fieldNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchSpinner.setAdapter(adapter);
		// Changing the search field clears the query and switches the keyboard input type to suit
		// the field's type.
		searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				searchText.setText(null);
				searchText.setInputType(fieldValueHelper.getInputType(fieldList.get(i).getType()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		if (default_index != -1) {
			searchSpinner.setSelection(default_index);
			searchSpinner.setEnabled(true);
		}
	}

	/**
	 * Sets the toolbar title in bold across its whole length.
	 */
	public final void setHeaderTitle(String title) {
		SpannableString titleSpan = new SpannableString(title);
		titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, titleSpan.length(), 0);
		((TextView) findViewById(R.id.title)).setText(titleSpan);
	}

	public final void toggleSearch() {
		if (searchFrame.getVisibility() == View.VISIBLE) {
			showSearchBar(false);
		} else {
			showSearchBar(true);
		}
	}

	public final void showSearchBar(boolean visible) {
		setSearchBarVisible(visible, true);
	}

	/**
	 * Shows or hides the search bar. Showing it from the form first asks to discard the edit and
	 * returns, and onResult finishes the switch. Hiding it clears the query text, hides the
	 * keyboard and returns to main mode.
	 */
	public final void setSearchBarVisible(boolean visible, boolean showKeyboard) {
		EditText editText = (EditText) searchFrame.findViewById(R.id.txt_search);
		if (visible) {
			if (viewMode == MODE_FORM) {
				pendingAction = MODE_RESULT;
				showConfirmDialog(dialog_action_exit, R.string.discard_changes,
						R.string.msg_log_discard, R.string.discard, R.string.cancel);
				return;
			}
			searchFrame.setVisibility(View.VISIBLE);
			editText.requestFocus();
			if (showKeyboard) {
				Utils.showKeyboard(this);
			}
		} else {
			Utils.hideKeyboard(this);
			searchFrame.setVisibility(View.GONE);
			editText.setText(null);
			applyViewMode(MODE_MAIN);
		}
	}

	/**
	 * Recomputes the calculations that reference each field, without refreshing views.
	 */
	public final void updateAllDependentValues() {
		for (AttributeDefinition layoutItem : fieldList) {
			updateDependentValues(layoutItem, false);
		}
	}

	/**
	 * Re-evaluates every calculation field that references layoutItem and stores the results with
	 * applyFieldValue; with refresh set, their rows are rebound. rowData is collected once before
	 * the loop, so each calculation sees the values from before this pass.
	 */
	public final void updateDependentValues(AttributeDefinition layoutItem, boolean refresh) {
		ArrayList<AttributeDefinition> fields = dataProvider.getCalculationsReferencing(layoutItem);
		ArrayList<DataSetItem> rowData = collectFieldValues(getRecordSet());

		for (AttributeDefinition relatedField : fields) {
			FieldState item = itemList.get(fieldList.indexOf(relatedField));
			if (item == null) continue;

			DataSetItem record = buildFieldValue(item);
			applyFieldValue(relatedField, new FormulaEvaluator(this, dataProvider).evaluateField(record, rowData), false);
		}

		if (refresh) {
			for (AttributeDefinition item : fields) {
				recordAdapter.refreshItem(fieldList.indexOf(item));
			}
		}
	}

	/**
	 * Sets fields whose values are looked up in a domain from the source field's value, then
	 * follows them recursively to their own dependents. ID_VALUE takes the domain value's name, an
	 * empty or DISPLAY_VALUE attribute takes its title, and any other attribute takes the column
	 * whose name matches in the domain's '|'-separated options.
	 */
	public final void updateLookupDependents(AttributeDefinition source, String value, boolean refresh) {
		ArrayList<AttributeDefinition> dependentFields = dataProvider.getDependents(source);
		for (AttributeDefinition dependent : dependentFields) {
			// Only dependents with a domain name other than empty or "0" are filled.
			if (!dependent.getIconName().equals("") && !dependent.getIconName().equals("0")) {
				FieldState field = itemList.get(fieldList.indexOf(dependent));
				if (field == null) continue;

				Attribute lookupValue = dataStore.getDomainValue(dependent.getIconName(), value);
				String[] domainAttributes = null;
				if (lookupValue != null) {
					if (!dependent.getDomainAttribute().equals("") && !dependent.getDomainAttribute().equals("DISPLAY_VALUE")) {
						if (dependent.getDomainAttribute().equals("ID_VALUE")) {
							field.setDefaultValue(lookupValue.getName());
						}
					} else {
						field.setDefaultValue(lookupValue.getTitle());
					}

					// Example: options "Code|Genus" with domain attribute "Genus" match at j = 1.
					// The dependent then takes getValueAt(1), and its own dependents, conditions
					// and calculations are refreshed.
					Picklist domainEntry = dataStore.getDomain(dependent.getIconName());
					if (domainEntry.getOptions() != null)
						domainAttributes = domainEntry.getOptions().split("\\|");

					if (domainAttributes != null) {
						for (int j = 0; j < domainAttributes.length; j++) {
							String attributeValue = lookupValue.getValueAt(j);
							if (dependent.getDomainAttribute().equalsIgnoreCase(domainAttributes[j])) {
								field.setDefaultValue(attributeValue);
								updateLookupDependents(dependent, attributeValue, refresh);
								refreshFieldDependents(dependent, refresh);
							}
						}
					}
					continue;
				}
				// No domain value for this source value: the dependent is cleared, and the
				// clearing propagates down the chain.
				field.setDefaultValue(null);
				updateLookupDependents(dependent, null, refresh);
				refreshFieldDependents(dependent, refresh);
			}
		}

		if (refresh) {
			for (AttributeDefinition item : dependentFields) {
				recordAdapter.refreshItem(fieldList.indexOf(item));
			}
		}
	}

	public final void refreshAllConditions() {
		for (AttributeDefinition layoutItem : fieldList) {
			applyConditions(layoutItem, false);
		}
	}

	/**
	 * Evaluates the condition named by key for every field whose condition references layoutItem
	 * and stores the result on its FieldState, where bindViewHolder reads the resulting flags.
	 * With refresh set, those rows are rebound.
	 */
	public final void applyCondition(AttributeDefinition layoutItem, String key, boolean refresh) {
		ArrayList<AttributeDefinition> fields = dataProvider.getConditionTargets(layoutItem, key);
		ArrayList<DataSetItem> rowData = collectFieldValues(getRecordSet());
		FormulaEvaluator evaluator = new FormulaEvaluator(context, dataProvider);

		for (AttributeDefinition item : fields) {
			FieldState field = itemList.get(fieldList.indexOf(item));
			if (field == null) continue;

			field.setCondition(key, evaluator.checkConditionWithList(buildFieldValue(field), key, rowData));
		}

		if (refresh) {
			for (AttributeDefinition item : fields) {
				recordAdapter.refreshItem(fieldList.indexOf(item));
			}
		}
	}

	/**
	 * Evaluates the enabled, required and edit conditions, in that order, for the fields that
	 * depend on layoutItem.
	 */
	public final void applyConditions(AttributeDefinition layoutItem, boolean refresh) {
		applyCondition(layoutItem, "enabled_condition", refresh);
		applyCondition(layoutItem, "required_condition", refresh);
		applyCondition(layoutItem, "edit_condition", refresh);
	}

	// Shows the record summary and status info
	public final void updateDetailsView() {
		// Rebuilds the summary: entry count with a link that lists all entries, last modified date
		// and sync status label. With no record, the empty view shows and the status is blank.
		detailsView.removeAllViews();

		if (currentRecord != null) {
			emptyView.setVisibility(View.GONE);
			LinearLayout detailsRow = (LinearLayout) getLayoutInflater().inflate(R.layout.detail_item, null);
			TextView detailsLabel = (TextView) detailsRow.findViewById(R.id.tv_label);
			TextView detailsItem = (TextView) detailsRow.findViewById(R.id.tv_value);
			detailsLabel.setText(getString(R.string.record_count));
			// The count is lastNumber + 1 unless a field with default value USED exists, in which
			// case getItemCount supplies it. Example: lastNumber 9 with a count of 7 shows '7 of
			// 10 available', while equal counts show just the number.
			int recordCount = lastNumber + 1;
			for (AttributeDefinition layoutItem : fieldList) {
				if (!layoutItem.getDefaultValue().equalsIgnoreCase("USED")) {
					continue;
				}

				// recordSets is reassigned here to the sections of layoutId, so later
				// getRecordSet() calls use that list.
				if ((recordSets = dataStore.getSections(layoutId)).size() != 0) {
					recordCount = dataStore.getItemCount(recordSets.get(0).getTitle(), recordId, layoutItem.getName());
				}
				break;
			}
			if (recordCount != lastNumber + 1)
				detailsItem.setText(Integer.toString(recordCount) + " of " + (lastNumber + 1) + " available\n(" + getString(R.string.view) + ")");
			else
				detailsItem.setText(Integer.toString(recordCount) + "\n(" + getString(R.string.view_all) + ")");
			detailsItem.setGravity(Gravity.CENTER_HORIZONTAL);
			detailsItem.setTextColor(Color.BLUE);
			detailsItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ProgressDialog progDailog = new ProgressDialog(DomainLayoutActivity.this);
					progDailog.setCancelable(false);
					progDailog.setMessage(getResources().getText(R.string.please_wait));
					progDailog.show();

					// The worker waits 100 ms, then posts the search to the UI thread; the
					// progress dialog stays up until then.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(100L);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setSearchBarVisible(true, false);
									runSearch("");
								}
							});
							if (progDailog.isShowing())
								progDailog.dismiss();
						}
					}).start();
				}
			});

			detailsView.addView(detailsRow);

			LinearLayout detailsRow2 = (LinearLayout) getLayoutInflater().inflate(R.layout.detail_item, null);
			TextView detailsLabel2 = (TextView) detailsRow2.findViewById(R.id.tv_label);
			TextView detailsItem2 = (TextView) detailsRow2.findViewById(R.id.tv_value);
			detailsLabel2.setText(getString(R.string.last_modified));
			// Shows the date saveRecord last set on the record.
			detailsItem2.setText(currentRecord.getCreatedDate().toString());

			detailsView.addView(detailsRow2);

			// Pending, incomplete and failed sync states get a label; any other state shows
			// nothing.
			TextView tagTextView = (TextView) defaultView.findViewById(R.id.syncStatus);
			if (currentRecord.getSortOrder().intValue() == DatabaseManager.getSyncStatusToBeUploaded()) {
				tagTextView.setText(getString(R.string.sync_pending));
				return;
			}
			if (currentRecord.getSortOrder().intValue() == DatabaseManager.getSyncStatusIncomplete()) {
				tagTextView.setText(getString(R.string.sync_incomplete));
				return;
			}
			if (currentRecord.getSortOrder().intValue() == DatabaseManager.getSyncStatusUploadFailed()) {
				tagTextView.setText(getString(R.string.sync_failed));
				return;
			}
			tagTextView.setText("");
			return;
		}
		emptyView.setVisibility(View.VISIBLE);
		((TextView) defaultView.findViewById(R.id.syncStatus)).setText("");
	}

	/**
	 * Refreshes the conditions, and then the calculations, that depend on layoutItem.
	 */
	public final void refreshFieldDependents(AttributeDefinition layoutItem, boolean refresh) {
		applyConditions(layoutItem, refresh);
		updateDependentValues(layoutItem, refresh);
	}

	/**
	 * Full refresh used after loading or starting an entry: every field's conditions first, then
	 * every calculation.
	 */
	public final void refreshAllFields() {
		refreshAllConditions();
		updateAllDependentValues();
	}

	/**
	 * Checks the validation rule of each field whose rule references layoutItem and shows its
	 * message when the rule fails. The message text is passed to showAlertMessage unchanged.
	 */
	public final void validateFieldConditions(AttributeDefinition layoutItem, boolean refresh) {
		ArrayList<AttributeDefinition> fields = dataProvider.getConditionTargets(layoutItem, "validation_condition");
		FormulaEvaluator evaluator = new FormulaEvaluator(context, dataProvider);

		for (AttributeDefinition item : fields) {
			// Fields without a validation condition are skipped. The form values are collected
			// again for each checked field, so a value cleared earlier in the loop is seen.
			if (!item.getValidationCondition().equals("")) {
				ArrayList<DataSetItem> rowData = collectFieldValues(getRecordSet());
				FieldState field = itemList.get(fieldList.indexOf(item));
				if (field == null) return;

				if (!evaluator.checkConditionWithList(buildFieldValue(field), "validation_condition", rowData)) {
					// an "ERROR=" message also clears the invalid value
					if (item.getValidationMessage().toUpperCase().startsWith("ERROR=")) {
						applyFieldValue(item, "", false);
						updateDependentValues(item, refresh);
						if (refresh) {
							recordAdapter.refreshItem(fieldList.indexOf(item));
						}
					}
					showAlertMessage(item.getValidationMessage());
				}
			}
		}
	}

	/**
	 * Handles the exit and delete confirmations, acting only on resultCode 2. Exit with
	 * pendingAction 1 (back from the form) discards the edit and returns to main mode or reruns
	 * the last search. pendingAction MODE_RESULT discards the edit too and reopens the search bar,
	 * and anything else leaves the activity. Delete is honoured only in main mode.
	 */
	@Override
	public void onResult(int dialogAction, int resultCode) {
		if (dialogAction != dialog_action_exit) {
			if (dialogAction != dialog_action_delete) {
				super.onResult(dialogAction, resultCode);
			} else if (resultCode == 2 && viewMode == MODE_MAIN) {
				// Deletes the whole data set and clears the ids, so the summary shows the empty
				// state and the delete action disappears from the menu.
				resetRecord();
				updateDetailsView();
				invalidateOptionsMenu();
			}
		} else if (resultCode == 2) {
			Utils.hideKeyboard(this);
			if (pendingAction == 1 || pendingAction == MODE_RESULT) {
				if (pendingAction == MODE_RESULT) {
					applyViewMode(MODE_MAIN);
					toggleSearch();
				} else if (searchQuery.equals("")) {
					applyViewMode(MODE_MAIN);
				} else {
					// The stored <<ALL>> marker becomes an empty query, which lists every entry
					// again.
					if (searchQuery.equals("<<ALL>>"))
						searchQuery = "";
					applyViewMode(MODE_RESULT);
					setSearchBarVisible(true, false);
					searchFrame = (RelativeLayout) findViewById(R.id.search_frame);
					((EditText) searchFrame.findViewById(R.id.txt_search)).setText(searchQuery);
					runSearch(searchQuery);
				}
				// Image files captured for an entry that was never saved are deleted.
				if (addingRecord && newImagePaths != null) {
					for (String filePath : newImagePaths) {
						FileUtils.deleteFile(this, filePath);
					}
				}

				// Attachments created during the discarded edit are dropped, and an existing
				// attachment whose path changed has its new file deleted. The saved copies then
				// replace the list.
				if (addedImageRecords != null)
					imageRecords.removeAll(addedImageRecords);
				for (Inspection record : imageRecords) {
					for (Inspection origRecord : originalImageRecords) {
						if (record.getTitle().equalsIgnoreCase(origRecord.getTitle())) {
							if (!record.getCategory().equalsIgnoreCase(origRecord.getCategory())) {
								FileUtils.deleteFile(this, record.getCategory());
							}
							break;
						}
					}
				}
				// Each copy is copied again, so the baseline stays unchanged for the next discard.
				if (originalImageRecords != null) {
					imageRecords = new ArrayList<Inspection>();
					for (Inspection record : originalImageRecords) {
						imageRecords.add(dataStore.copyAttachment(record));
					}
				}
			} else {
				discardRecord();
			}
		}
	}

	/**
	 * Starts background uploads for the linked data sets changed by the last save and for the
	 * current record, each only when it is marked to be uploaded.
	 */
	public final void releaseRecordLocks() {
		for (DataSet record : changedRecords) {
			if (record != null && record.getSortOrder().intValue() == DatabaseManager.getSyncStatusToBeUploaded()) {
				SyncManager.getInstance(this).sendDataSetInBackground(record.getRef());
			}
		}

		if (currentRecord == null) return;
		if (currentRecord.getSortOrder().intValue() == DatabaseManager.getSyncStatusToBeUploaded()) {
			SyncManager.getInstance(this).sendDataSetInBackground(datasetId);
		}
	}

	/**
	 * Validates one value and shows a warning on failure. Returns true when the value passes,
	 * which lets the focus handlers release focusedView.
	 */
	public final boolean validateFieldValue(AttributeDefinition layoutItem, String value) {
		String errorMessage = fieldValueHelper.validateValue(getRecordSet(), layoutItem, value);
		if (errorMessage.equals("")) {
			return true;
		}
		String message = "\n" + layoutItem.getDataType() + " " + errorMessage;
		showDialog(dialog_unavailable_sequence, R.string.warning, getString(R.string.validation_error_msg) + message, R.string.dismiss);
		return false;
	}

	/**
	 * Applies results from the lookup picker, signature capture and barcode scanner to the form;
	 * cancelled results and missing extras change nothing. Other request codes go to the
	 * superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle;
		switch (requestCode) {
			case DOMAIN_VALUE_RETURN_CODE:
				if (resultCode == RESULT_OK) {
					bundle = data.getExtras();
					if (bundle != null) {
						// Releasing focus first commits any field being typed in, before the
						// picked value and its dependents are applied.
						clearFocusedView();
						String key = bundle.getString("LAYOUT_ITEM_ID");
						String value = bundle.getString("selected_ids");

						AttributeDefinition layoutItem = fieldsById.get(key);
						applyFieldValue(layoutItem, value, false);
						recordAdapter.refreshItem(fieldList.indexOf(layoutItem));

						// After the picked ids are stored, conditions, calculations, validation
						// and lookup dependents are refreshed in that order.
						refreshFieldDependents(layoutItem, true);
						validateFieldConditions(layoutItem, true);
						updateLookupDependents(layoutItem, value, true);
					}
				}
				break;
			case SIGNATURE_RETURN_CODE:
				if (resultCode == RESULT_OK) {
					bundle = data.getExtras();
					if (bundle != null) {
						// The capture screen returns the whole deletion queue it was given, plus
						// its own additions.
						deletedImagePaths.addAll(bundle.getStringArrayList("image_path_delete_list"));
						String imagePath = bundle.getString("image_path");
						String layoutItemId = bundle.getString("layout_item_id");

						// A new path is remembered once, so a discarded new entry can delete it.
						if (imagePath != null && !imagePath.equals("")) {
							if (newImagePaths != null && !newImagePaths.contains(imagePath)) {
								newImagePaths.add(imagePath);
							}
						}

						// the field stores the attachment name rather than the path
						AttributeDefinition layoutItem = fieldsById.get(layoutItemId);
						// updateImageRecord turns an image path into an attachment title; no path
						// clears the field.
						FieldState field = itemList.get(fieldList.indexOf(layoutItem));
						if (imagePath != null && !imagePath.equals("")) {
							applyFieldValue(layoutItem, updateImageRecord(field.getDefaultValue(), imagePath), false);
						} else {
							applyFieldValue(layoutItem, null, false);
						}
						recordAdapter.refreshItem(fieldList.indexOf(layoutItem));
					}
				}
				break;
			case BARCODE_RETURN_CODE:
				if (resultCode == RESULT_OK) {
					bundle = data.getExtras();
					if (bundle != null) {
						String barcodeText = bundle.getString("barcode_text");
						int resultId = bundle.getInt("field_tag");

						// Scans started from the search bar fill the search box and run a search.
						// Scans from a field carry the field name as an int, which is turned back
						// into a string to find the field, and the scanned text passes through
						// matchValuePattern before it is stored.
						if (resultId == R.id.barcode_search) {
							((EditText) searchFrame.findViewById(R.id.txt_search)).setText(barcodeText);
							runSearch(barcodeText);
						} else {
							AttributeDefinition layoutItem = fieldsById.get(Integer.toString(resultId));
							applyFieldValue(layoutItem, fieldValueHelper.matchValuePattern(barcodeText, layoutItem), false);
							recordAdapter.refreshItem(fieldList.indexOf(layoutItem));
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Back closes an open drawer first. In the form it asks before discarding, in results it
	 * closes the search and forgets the query, and in main mode it leaves the screen without
	 * saving.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
			return;
		}
		if (viewMode == MODE_FORM) {
			pendingAction = 1;
			showConfirmDialog(dialog_action_exit, R.string.discard_changes,
					R.string.msg_log_discard, R.string.discard, R.string.cancel);
		} else if (viewMode == MODE_RESULT) {
			toggleSearch();
			searchQuery = "";
		} else {
			searchQuery = "";
			discardRecord();
		}
	}

	/**
	 * The add button closes the search bar, which also returns to main mode, then starts a new
	 * entry.
	 */
	public void onButtonClick(View v) {
		if (v.getId() == R.id.fab) {
			showSearchBar(false);
			addNewRecord();
		}
	}

	/**
	 * Builds the screen in dependency order: dialogs and location tracker, then views and formats,
	 * then the record from the intent extras with its attachments and fields, the search bar, the
	 * summary, the FieldStates and finally the form rows. Without extras the activity finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before any holder exists, because GpsHolder views are added to these lists
		// during buildViews.
		gpsTextViews = new ArrayList<TextView>();
		autoGpsTextViews = new ArrayList<TextView>();

		setContentView(R.layout.domain_layout);

		progressDialog = new ProgressDialog(this);

		locator = new LocationTracker();

		// Dialog shown by startLocationUpdates when no location provider is available; Enable
		// opens the system location settings.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.gps_title).setMessage(R.string.gps_disabled).setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				Intent settings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(settings);
			}
		});

		gpsDialog = alertDialogBuilder.create();

		context = this;
		session = SyncManager2.getInstance(this);
		SyncManager.getInstance(context);

		toolbar = (Toolbar) findViewById(R.id.header_toolbar);
		setSupportActionBar(toolbar);

		defaultView = (RelativeLayout) findViewById(R.id.defaultView);
		emptyView = (LinearLayout) findViewById(R.id.emptyView);
		detailsView = (LinearLayout) findViewById(R.id.detailsView);
		resultView = (RelativeLayout) findViewById(R.id.resultView);
		addButton = (FloatingActionButton) findViewById(R.id.fab);
		searchSpinner = (Spinner) findViewById(R.id.searchSpinner);
		formTable = (TableLayout) findViewById(R.id.tableLayout);
		resultTable = (TableLayout) findViewById(R.id.resultTableLayout);
		// Stored dates use this format in UTC, while displayed dates use the device format or the
		// field's own format.
		dateTimeFormat = new SimpleDateFormat(getString(R.string.simple_datetime_format));
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		globalValues = SettingsManager.getGlobalValuesMap(getApplicationContext());

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		menuList = (ExpandableListView) findViewById(R.id.left_drawer);
		navigationView = (NavigationView) findViewById(R.id.navigationView);
		TextView userLabel = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_title);
		String domainUserName = SettingsManager.getUserName(this);
		// A user name containing a backslash shows only the part after it, so "A\B" becomes "B".
		userLabel.setText(domainUserName.contains("\\") ? domainUserName.split("\\\\")[1] : domainUserName);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
			return;
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		layoutId = bundle.getString("layout_id");
		datasetId = bundle.getString("dataset_id");
		// An existing record supplies recordId and is registered with session.addStaleId;
		// discardRecord, resetRecord and onDestroy remove the id again.
		DataSet defaultRecord = dataStore.getDataSetByRef(datasetId);
		currentRecord = defaultRecord;
		if (defaultRecord != null) {
			recordId = defaultRecord.getId();
			session.addStaleId(datasetId);
		}

		fieldValueHelper = new DataSetManager(context);
		dataProvider = new FormController(context, layoutId, datasetId);
		imageHelper = new LookupCache(context);

		// copies are kept to undo attachment changes that are discarded
		if ((imageRecords = (ArrayList<Inspection>) dataStore.getAttachments(recordId)) != null) {
			originalImageRecords = new ArrayList<Inspection>();
			for (Inspection record : imageRecords) {
				originalImageRecords.add(dataStore.copyAttachment(record));
			}
		}

		layoutTitle = dataStore.getLayoutByName(layoutId).getTitle();
		setHeaderTitle(layoutTitle);
		// loadRecordData must run before setupSearch, which builds the spinner from fieldList, and
		// setupFields must run before the adapter binds itemList.
		loadRecordData();
		setupSearch();
		applyViewMode(MODE_MAIN);
		updateDetailsView();
		// cached is true, so default values, globals and date formatting are applied to the first
		// form state.
		setupFields(true);
		refreshAllFields();
		recordAdapter = new RecordAdapter(itemList);
		recordAdapter.buildViews();
	}

	/**
	 * Tints the search and delete icons black and shows actions by mode: delete only in main mode
	 * with a loaded record, and save only in the form.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.domain_layout, menu);

		Drawable searchMenuIcon = menu.findItem(R.id.action_search).getIcon();
		if (searchMenuIcon != null) {
			Drawable wrappedIcon = DrawableCompat.wrap(searchMenuIcon);
			DrawableCompat.setTint(wrappedIcon, ContextCompat.getColor(this, R.color.black_color));
			menu.findItem(R.id.action_search).setIcon(wrappedIcon);
		}

		Drawable deleteMenuIcon = menu.findItem(R.id.action_delete).getIcon();
		if (deleteMenuIcon != null) {
			Drawable wrappedIcon = DrawableCompat.wrap(deleteMenuIcon);
			DrawableCompat.setTint(wrappedIcon, ContextCompat.getColor(this, R.color.black_color));
			menu.findItem(R.id.action_delete).setIcon(wrappedIcon);
		}

		menu.findItem(R.id.action_delete).setVisible(false);
		if (viewMode == MODE_MAIN) {
			if (currentRecord != null)
				menu.findItem(R.id.action_delete).setVisible(true);
			menu.findItem(R.id.action_save).setVisible(false);
		} else if (viewMode == MODE_FORM) {
			menu.findItem(R.id.action_save).setVisible(true);
		} else if (viewMode == MODE_RESULT) {
			menu.findItem(R.id.action_save).setVisible(false);
		}
		return true;
	}

	/**
	 * Unregisters the record id from the session whenever the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		session.removeStaleId(datasetId);
	}

	/**
	 * Save first forces the focused field to commit its value. The save runs only when no field
	 * stays focused afterwards, which happens when that value passed validation; globalValues are
	 * stored either way.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				return handleBackNavigation();
			case R.id.action_delete:
				showConfirmDialog(dialog_action_delete, R.string.warning, R.string.msg_logs_delete, R.string.delete, R.string.cancel);
				return true;
			case R.id.action_save:
				Utils.hideKeyboard(this);
				if (clearFocusedView())
					validateAndSave(collectFieldValues(getRecordSet()));

				SettingsManager.setGlobalValuesMap(globalValues, context);
				return true;
			case R.id.action_search:
				toggleSearch();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Location updates and the GPS provider are stopped while the screen is not in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (locator != null) {
			locator.stopUpdates();
		}
		((GpsLocationProvider) LocationProvider.getCurrent()).stop();
	}

	/**
	 * Tracking resumes only if it was started for this screen and the callback exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (gpsRequested) {
			((GpsLocationProvider) LocationProvider.getCurrent()).setMode(0);
			if (locationListener != null) {
				locator.startUpdates(this, locationListener);
			}
		}
	}

	/**
	 * Starts a new entry at the next free position with default values. If setupFields refuses
	 * because no ticket number is available, the flags and position are rolled back. Otherwise
	 * lookup dependents are seeded from the defaults and the form is shown.
	 */
	public final void addNewRecord() {
		addingRecord = true;

		newImagePaths = new ArrayList<String>();
		// Example: lastNumber 4 puts the new entry at position 5, and a refusal sets it back to 4.
		currentNumber = lastNumber + 1;
		addedImageRecords = null;
		if (!setupFields(true)) {
			addingRecord = false;
			currentNumber--;
			return;
		}

		for (AttributeDefinition layoutItem : dataSetValues.keySet()) {
			updateLookupDependents(layoutItem, dataSetValues.get(layoutItem), true);
		}

		refreshAllFields();
		recordAdapter.refreshItems();
		applyViewMode(MODE_FORM);
		setHeaderTitle(getString(R.string.new_record));
	}

	/**
	 * Forces the focused field to give up focus, which runs its commit handler. Returns true when
	 * no field remains focused afterwards.
	 */
	public final boolean clearFocusedView() {
		if (focusedView != null) {
			focusedView.requestFocus();
			focusedView.clearFocus();
		}
		return focusedView == null;
	}

	/**
	 * Links an image file to a signature field, whose value is the title of an attachment; the
	 * attachment's category holds the path and its type holds the file name. Without a matching
	 * attachment, a new one with a generated GUID title is added and tracked as added; a different
	 * path updates the existing one, and the same path changes nothing. Returns the title to
	 * store.
	 */
	public final String updateImageRecord(String defaultValue, String imagePath) {
		Boolean baseline = false;

		imagePath.substring(imagePath.lastIndexOf("/") + 1);

		// Example: /data/sig/abc.png gives the file name abc.png.
		String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
		Inspection imageRecord = findImageRecord(defaultValue);
		if (imageRecord == null) {
			String guid = Utils.generateGuid("");
			Inspection record = new Inspection();
			record.setTitle(guid);
			record.setCategory(imagePath);
			record.setType(fileName);
			record.setComments("");
			record.setCompleted(baseline);
			record.setUserId(recordId);
			try {
				// Stamped with the current time, truncated by the storage format.
				record.setInspectionDate(dateTimeFormat.parse(dateTimeFormat.format(new Date())));
			} catch (ParseException e1) {
				record.setInspectionDate(null);
				e1.printStackTrace();
			}
			defaultValue = record.getTitle();
			imageRecords.add(record);

			if (addedImageRecords == null)
				addedImageRecords = new ArrayList<Inspection>();

			if (!addedImageRecords.contains(record))
				addedImageRecords.add(record);
		} else if (!imagePath.equals(imageRecord.getCategory())) {
			imageRecord.setCategory(imagePath);
			try {
				imageRecord.setInspectionDate(dateTimeFormat.parse(dateTimeFormat.format(new Date())));
			} catch (ParseException e1) {
				imageRecord.setInspectionDate(null);
				e1.printStackTrace();
			}
			imageRecord.setType(fileName);
			imageRecord.setComments("");
			imageRecord.setCompleted(baseline);
		}
		return defaultValue;
	}

	/**
	 * Rebuilds itemList with one FieldState per field at currentNumber and records each field's
	 * default display value in dataSetValues. With cached false the states stay empty; with cached
	 * true, defaults, globals, GPS values and date formatting are applied. Returns false when a
	 * new entry needs a ticket number that is not available, leaving itemList only partly rebuilt.
	 */
	public final boolean setupFields(boolean cached) {
		dataSetValues = new HashMap<AttributeDefinition, String>();
		itemList.clear();

		for (AttributeDefinition layoutItem : fieldList) {
			// The footer, caption and nameAlias strings become booleans; Boolean.valueOf is true
			// only for "true" in any case.
			FieldState field = new FieldState(layoutItem.getName(), Boolean.valueOf(layoutItem.getFooter()).booleanValue(), Boolean.valueOf(layoutItem.getCaption()).booleanValue(), Boolean.valueOf(layoutItem.getNameAlias()).booleanValue(), currentNumber);
			String displayValue = fieldValueHelper.getDisplayValue(layoutItem);

			if (cached) {
				if (addingRecord && layoutItem.getDescription() != null && layoutItem.getDescription().equals("#NEXTTICKETSEQ#") && (displayValue == null || displayValue.equals(""))) {
					((DrawerActivity) context).showErrorDialog(R.string.warning, R.string.msg_ticket_sequence_unavailable, R.string.ok);
					return false;
				}

				if (displayValue != null) {
					if (layoutItem.getType().equalsIgnoreCase("GpsControl")) {
						// An Automatic or Manual mode name means no position is stored. The field
						// starts empty, and for a new entry the retrieving-coordinates progress
						// dialog is shown if a provider exists.
						if (!displayValue.equalsIgnoreCase(Utils.MapControlMode.Automatic.name()) && !displayValue.equalsIgnoreCase(Utils.MapControlMode.Manual.name())) {
							if (!displayValue.equals("")) {
								GeoLocation location = GeoLocation.fromLocationXml(displayValue, layoutItem);
								if (location != null)
									displayValue = location.toPositionXml();
							}
						} else {
							if (addingRecord) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (locator.getProviderType() != LocationTracker.ProviderType.none) {
											progressDialog.setMessage(getResources().getString(R.string.retrieving_coordinates));
											progressDialog.show();
										}
									}
								});
							}
							displayValue = "";
						}
					} else if (displayValue.contains("#GLOBAL#")) {
						// A #GLOBAL# default takes the remembered value under the upper-cased
						// default value. A list field keeps it only if the domain entry exists and
						// its group reads "true"; otherwise the field starts empty.
						if (globalValues.containsKey(layoutItem.getDefaultValue().toUpperCase())) {
							displayValue = globalValues.get(layoutItem.getDefaultValue().toUpperCase());

							if (!displayValue.equals("") && (layoutItem.getType().equalsIgnoreCase("LookupList") || layoutItem.getType().equalsIgnoreCase("MultiSelectList"))) {
								Attribute attributeList = dataStore.getDomainValue(layoutItem.getIconName(), displayValue);
								if (attributeList == null || !attributeList.getGroup().equals("true")) {
									displayValue = "";
								}
							}
						} else {
							displayValue = "";
						}
					}
				}

				// Fields other than dates store the display and database strings from
				// buildStoredMap.
				if (!layoutItem.getType().equals("Date") && !layoutItem.getType().equals("DateTime")) {
					if (layoutItem.getType().equals("Signature")) {
						HashMap<Integer, String> values = fieldValueHelper.buildStoredMap(layoutItem, displayValue, imageHelper);
						field.setDefaultValue(values.get(R.string.DISPLAY_VALUE));
						int valueKey = fieldValueHelper.getValueKey(layoutItem);
						if (valueKey != -1) {
							field.putOptionValue(valueKey, values.get(R.string.DB_VALUE));
						}
					} else {
						HashMap<Integer, String> values = fieldValueHelper.buildStoredMap(layoutItem, displayValue, imageHelper);
						field.setDefaultValue(values.get(R.string.DISPLAY_VALUE));
						int valueKey = fieldValueHelper.getValueKey(layoutItem);
						if (valueKey != -1) {
							field.putOptionValue(valueKey, values.get(R.string.DB_VALUE));
						}
					}
				} else {
					// Dates are parsed from the storage format. A value that fails to parse is
					// dropped, leaving the field empty.
					String dateTimeText = null;
					Date date;
					if (displayValue != null) {
						try {
							date = dateTimeFormat.parse(displayValue);
						} catch (ParseException e1) {
							e1.printStackTrace();
							displayValue = null;
							date = null;
						}
					} else {
						date = null;
					}

					DateFormat dateFormatter = dateFormat;
					// A field format is converted by replacing "tt" with "a", the SimpleDateFormat
					// AM/PM letter, so "MM/dd/yyyy hh:mm tt" becomes "MM/dd/yyyy hh:mm a". An
					// invalid pattern falls back to the device date format.
					if (layoutItem.getFormat() != null && !layoutItem.getFormat().equals("")) {
						try {
							dateFormatter = new SimpleDateFormat(layoutItem.getFormat().replace("tt", "a"));
						} catch (Exception ex) {
							ex.printStackTrace();
							dateFormatter = dateFormat;
						}
					}

					HashMap<Integer, String> values = fieldValueHelper.buildStoredMap(layoutItem, displayValue, imageHelper);
					int valueKey = fieldValueHelper.getValueKey(layoutItem);
					if (valueKey != -1) {
						field.putOptionValue(valueKey, values.get(R.string.DB_VALUE));
					}
					try {
						field.setDefaultValue(date != null ? dateFormatter.format(date) : null);
					} catch (Exception ex) {
						ex.printStackTrace();
						// If formatting fails, a date-time shows the device date and time formats
						// joined by a space, and a date shows the device date format.
						DateFormat fallbackFormatter = dateFormat;
						if (layoutItem.getType().equals("DateTime")) {
							DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
							if (date != null) {
								dateTimeText = fallbackFormatter.format(date) + " " + timeFormatter.format(date);
							}
							field.setDefaultValue(dateTimeText);
						} else {
							field.setDefaultValue(fallbackFormatter.format(date));
						}
					}
				}
			}

			// Recorded even when cached is false, so dataSetValues always reflects the latest
			// rebuild.
			dataSetValues.put(layoutItem, displayValue);
			itemList.add(field);
		}
		return true;
	}

	/**
	 * Builds the item to store or evaluate for one field. The value comes from the key that
	 * matches the field type: numeric, domain or date-time value, the GPS value key, or the
	 * display value for other types. The item carries the group title, the field name,
	 * currentNumber and recordId.
	 */
	public final DataSetItem buildFieldValue(FieldState field) {
		AttributeDefinition layoutItem = fieldsById.get(field.getName());
		String value;
		if (layoutItem.getType().equalsIgnoreCase("Integer") || layoutItem.getType().equalsIgnoreCase("Decimal") || layoutItem.getType().equalsIgnoreCase("Calculation")) {
			value = field.getOptionValue(R.string.NUMERIC_VALUE_KEY);
		} else if (layoutItem.getType().equalsIgnoreCase("LookupList") || layoutItem.getType().equalsIgnoreCase("MultiSelectList")) {
			value = field.getOptionValue(R.string.DOMAIN_VALUE_KEY);
		} else if (layoutItem.getType().equalsIgnoreCase("Date") || layoutItem.getType().equalsIgnoreCase("DateTime")) {
			value = field.getOptionValue(R.string.DATETIME_VALUE_KEY);
		} else if (layoutItem.getType().equalsIgnoreCase("GpsControl")) {
			// A null stored GPS value is treated as empty.
			String storedValue = field.getOptionValue(fieldValueHelper.getValueKey(layoutItem));
			value = "";
			if (storedValue == null) storedValue = "";

			// automatic GPS fields start tracking once for a record without coordinates
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& layoutItem.getDescription() != null && layoutItem.getDescription().equalsIgnoreCase("Automatic")
					&& (dataStore.getDataSetByRef(datasetId) == null || storedValue == null || storedValue.equals("")) && !gpsRequested) {
				// Building a value can also start tracking. Every form-wide collection of values
				// passes through here, so the first evaluation after loading starts automatic GPS,
				// once.
				gpsRequested = true;
				((GpsLocationProvider) LocationProvider.getCurrent()).setMode(0);
			}
			// Mode names are not coordinates, so they yield an empty value.
			if (!storedValue.equalsIgnoreCase(Utils.MapControlMode.Automatic.name()) && !storedValue.equalsIgnoreCase(Utils.MapControlMode.Manual.name()))
				value = storedValue;
		} else {
			value = field.getDefaultValue();
		}

		DataSetItem record = fieldValueHelper.createFieldValue(getRecordSet().getTitle(), field.getName(), currentNumber, value);
		record.setDataSetId(recordId);
		return record;
	}

	/**
	 * One item per FieldState, in itemList order.
	 */
	public final ArrayList<DataSetItem> collectFieldValues(Property recordSet) {
		ArrayList<DataSetItem> userFields = new ArrayList<DataSetItem>();
		for (FieldState field : itemList) {
			userFields.add(buildFieldValue(field));
		}
		return userFields;
	}

	/**
	 * Makes a table cell: at most 75% of the screen width (810 px on a 1080 px screen), two lines
	 * with an ellipsis, primary text colour, a bordered background with a 2 px stroke in the
	 * secondary colour, and bold italic for headers. The cast requires table_cell to inflate as a
	 * GradientDrawable.
	 */
	public final TextView createFieldView(boolean header) {
		TextView label = new TextView(this);
		label.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
		label.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels
				- getResources().getDisplayMetrics().widthPixels * 0.25));
		label.setMaxLines(2);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setText("");
		label.setGravity(Gravity.START);
		getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
		label.setTextColor(getResources().getColor(typedValue.resourceId));
		if (header) {
			label.setTypeface(label.getTypeface(), Typeface.BOLD_ITALIC);
		}
		label.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_cell));
		GradientDrawable background = (GradientDrawable) label.getBackground();
		getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
		background.setStroke(2, getResources().getColor(typedValue.resourceId));
		return label;
	}

	/**
	 * Deletes the whole data set and clears ids and positions, so the next entry starts at
	 * position 0 and the next save creates a new data set.
	 */
	public final void resetRecord() {
		if (currentRecord == null) return;
		dataStore.deleteDataSet(recordId);
		session.removeStaleId(datasetId);
		datasetId = "";
		currentRecord = null;
		recordId = -1L;
		currentNumber = -1;
		lastNumber = -1;
	}

	/**
	 * Renders itemList into formTable, one TableRow per field index, and binds each FieldState's
	 * value and flags to its view holder. Holders keep the view and its label; the typed
	 * subclasses add the listeners that write edits back through applyFieldValue.
	 */
	public class RecordAdapter {

		/**
		 * Holds the same list object as itemList, so when setupFields refills itemList it changes
		 * what is bound.
		 */
		public ArrayList<FieldState> items = new ArrayList<FieldState>();

		/**
		 * Help text toast; the previous one is cancelled before another is shown.
		 */
		public Toast toast = null;

		public RecordAdapter(ArrayList<FieldState> items) {
			this.items = items;
		}

		/**
		 * Inflates one row per FieldState by field type, records the field name as the row tag and
		 * the holder under the VIEW_HOLDER tag, then binds every row.
		 */
		public void buildViews() {
			formTable.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(context);
			for (int i = 0; i < items.size(); i++) {
				FieldState item = items.get(i);
				AttributeDefinition layoutItem = fieldsById.get(item.getName());
				// The full-width layout follows the placeholder flag, is never used on tablets and
				// is always used for LargeText.
				boolean showLabel = Boolean.valueOf(layoutItem.getPlaceholder());
				if (context.getResources().getBoolean(R.bool.IS_TABLET)) showLabel = false;
				if (layoutItem.getType().equalsIgnoreCase("LargeText")) showLabel = true;

				View convertView;
				if (layoutItem.getType().equals("Text")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_input_full_width : R.layout.record_item_input, null);
					convertView.setTag(layoutItem.getName());

					EditTextHolder holder = new EditTextHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.editText.setContentDescription(layoutItem.getDataType());
					holder.editText.setHint("Enter " + layoutItem.getDataType());
					holder.editText.setEllipsize(TextUtils.TruncateAt.END);
				} else if (layoutItem.getType().equals("LargeText")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_input_full_width : R.layout.record_item_input, null);
					convertView.setTag(layoutItem.getName());

					EditTextHolder holder = new EditTextHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.editText.setContentDescription(layoutItem.getDataType());
					// Large text boxes are 17% of the screen height, so 1920 px gives 326 px.
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					int desiredHeight = (int) (displayMetrics.heightPixels * 0.17f);
					holder.editText.setGravity(Gravity.TOP);
					holder.editText.setHeight(desiredHeight);
					holder.editText.setMaxHeight(desiredHeight);
					holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					holder.editText.setHint("Enter " + layoutItem.getDataType());
					holder.editText.setEllipsize(TextUtils.TruncateAt.END);
				} else if (layoutItem.getType().equals("Signature")) {
					convertView = inflater.inflate(R.layout.record_item_image_full_width, null);
					convertView.setTag(layoutItem.getName());

					SignatureHolder holder = new SignatureHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.imageView.setContentDescription(layoutItem.getDataType());
					holder.imageView.setTag(layoutItem.getName());
				} else if (layoutItem.getType().equals("Integer")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_input_full_width : R.layout.record_item_input, null);
					convertView.setTag(layoutItem.getName());

					// Integer, decimal and calculation fields use EditTextHolder subclasses that
					// show the raw numeric value while focused.
					EditTextHolder holder = new IntegerHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.editText.setContentDescription(layoutItem.getDataType());
					holder.editText.setHint("Enter " + layoutItem.getDataType());
					holder.editText.setEllipsize(TextUtils.TruncateAt.END);
				} else if (layoutItem.getType().equals("Decimal")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_input_full_width : R.layout.record_item_input, null);
					convertView.setTag(layoutItem.getName());

					EditTextHolder holder = new DecimalHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.editText.setContentDescription(layoutItem.getDataType());
					holder.editText.setHint("Enter " + layoutItem.getDataType());
					holder.editText.setEllipsize(TextUtils.TruncateAt.END);
				} else if (layoutItem.getType().equals("Calculation")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_input_full_width : R.layout.record_item_input, null);
					convertView.setTag(layoutItem.getName());

					EditTextHolder holder = new CalculationHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.editText.setContentDescription(layoutItem.getDataType());
					holder.editText.setHint("Enter " + layoutItem.getDataType());
					holder.editText.setEllipsize(TextUtils.TruncateAt.END);
				} else if (layoutItem.getType().equals("Boolean")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_checkbox_full_width : R.layout.record_item_checkbox, null);
					convertView.setTag(layoutItem.getName());

					CheckBoxHolder holder = new CheckBoxHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.checkBox.setContentDescription(layoutItem.getDataType());
				} else if (layoutItem.getType().equals("Date")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_view_full_width : R.layout.record_item_view, null);
					convertView.setTag(layoutItem.getName());

					DateHolder holder = new DateHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.valueView.setContentDescription(layoutItem.getDataType());
					holder.valueView.setHint(R.string.tap_to_choose);
				} else if (layoutItem.getType().equals("DateTime")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_view_full_width : R.layout.record_item_view, null);
					convertView.setTag(layoutItem.getName());

					DateTimeHolder holder = new DateTimeHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.valueView.setContentDescription(layoutItem.getDataType());
					holder.valueView.setHint(R.string.tap_to_choose);
				} else if (layoutItem.getType().equals("GpsControl")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_view_full_width : R.layout.record_item_view, null);
					convertView.setTag(layoutItem.getName());

					GpsHolder holder = new GpsHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.valueView.setContentDescription(layoutItem.getDataType());
					holder.valueView.setHint(R.string.tap_to_choose);
					// every GPS view shows the accuracy hint, automatic ones also receive coordinates
					gpsTextViews.add(holder.valueView);
					if (layoutItem.getDescription() != null && layoutItem.getDescription().equalsIgnoreCase("Automatic")) {
						autoGpsTextViews.add(holder.valueView);
					}
				} else if (layoutItem.getType().equals("LookupList")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_view_full_width : R.layout.record_item_view, null);
					convertView.setTag(layoutItem.getName());

					TextHolder holder = new LookupHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.valueView.setContentDescription(layoutItem.getDataType());
					holder.valueView.setHint(R.string.tap_to_choose);
					// A list field with a parent field starts disabled, with a prompt naming the
					// parent, until the parent has a value; bindViewHolder enables it later.
					if (layoutItem.getGroup() != null && !layoutItem.getGroup().equals("") && !layoutItem.getGroup().equals("0")) {
						AttributeDefinition depItem = fieldsById.get(layoutItem.getGroup());
						if (depItem != null) {
							FieldState field = items.get(fieldList.indexOf(depItem));
							if (field != null && (field.getDefaultValue() == null || field.getDefaultValue().equals(""))) {
								holder.valueView.setHint(getString(R.string.choose) + " '" + depItem.getDataType() + "' ");
								holder.valueView.setEnabled(false);
								holder.valueView.setClickable(false);
								getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
								holder.valueView.setTextColor(getResources().getColor(typedValue.resourceId));
								holder.valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
								holder.valueView.setText("");
								holder.valueView.setTag(R.string.DOMAIN_VALUE_KEY, null);
							}
						}
					}
				} else if (layoutItem.getType().equals("MultiSelectList")) {
					convertView = inflater.inflate(showLabel ? R.layout.record_item_view_full_width : R.layout.record_item_view, null);
					convertView.setTag(layoutItem.getName());

					TextHolder holder = new MultiSelectHolder(convertView);
					convertView.setTag(R.string.VIEW_HOLDER, holder);
					holder.valueView.setContentDescription(layoutItem.getDataType());
					holder.valueView.setHint(R.string.tap_to_choose);
					if (layoutItem.getGroup() != null && !layoutItem.getGroup().equals("") && !layoutItem.getGroup().equals("0")) {
						AttributeDefinition depItem = fieldsById.get(layoutItem.getGroup());
						if (depItem != null) {
							FieldState field = items.get(fieldList.indexOf(depItem));
							if (field != null && (field.getDefaultValue() == null || field.getDefaultValue().equals(""))) {
								holder.valueView.setHint(getString(R.string.choose) + " '" + depItem.getDataType() + "' ");
								holder.valueView.setEnabled(false);
								holder.valueView.setClickable(false);
								getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
								holder.valueView.setTextColor(getResources().getColor(typedValue.resourceId));
								holder.valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
								holder.valueView.setText("");
								holder.valueView.setTag(R.string.DOMAIN_VALUE_KEY, null);
							}
						}
					}
				} else {
					convertView = null;
				}

				// The row index equals the field index, one field per row, which bindViewHolder
				// and the next-field navigation rely on.
				if (convertView != null) {
					int row = i / 1;
					if (formTable.getChildAt(row) == null) {
						TableRow rowLayout = new TableRow(context);
						rowLayout.addView(convertView);
						formTable.addView(rowLayout);
					} else {
						((TableRow) formTable.getChildAt(row)).addView(convertView);
					}
				}
			}
			refreshAll();
		}

		/**
		 * Rebinds every row after itemList has been rebuilt.
		 */
		public void refreshItems() {
			items = itemList;
			refreshAll();
		}

		public void refreshItem(int index) {
			bindViewHolder(index);
		}

		/**
		 * Colours a holder's text and hint in the primary colour when enabled and in the secondary
		 * colour otherwise. Calculation, Decimal and Integer holders match the EditTextHolder
		 * branch, which gives them the same result.
		 */
		public final void applyTextColor(BaseHolder holder, boolean enabled) {
			if (enabled)
				getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
			else
				getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);

			if (holder instanceof CheckBoxHolder) {
				((CheckBoxHolder) holder).checkBox.setTextColor(getResources().getColor(typedValue.resourceId));
				((CheckBoxHolder) holder).checkBox.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof DateHolder) {
				((DateHolder) holder).valueView.setTextColor(getResources().getColor(typedValue.resourceId));
				((DateHolder) holder).valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof EditTextHolder) {
				((EditTextHolder) holder).editText.setTextColor(getResources().getColor(typedValue.resourceId));
				((EditTextHolder) holder).editText.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof DateTimeHolder) {
				((DateTimeHolder) holder).valueView.setTextColor(getResources().getColor(typedValue.resourceId));
				((DateTimeHolder) holder).valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof CalculationHolder) {
				((CalculationHolder) holder).editText.setTextColor(getResources().getColor(typedValue.resourceId));
				((CalculationHolder) holder).editText.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof DecimalHolder) {
				((DecimalHolder) holder).editText.setTextColor(getResources().getColor(typedValue.resourceId));
				((DecimalHolder) holder).editText.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof GpsHolder) {
				((GpsHolder) holder).valueView.setTextColor(getResources().getColor(typedValue.resourceId));
				((GpsHolder) holder).valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof IntegerHolder) {
				((IntegerHolder) holder).editText.setTextColor(getResources().getColor(typedValue.resourceId));
				((IntegerHolder) holder).editText.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof LookupHolder) {
				((LookupHolder) holder).valueView.setTextColor(getResources().getColor(typedValue.resourceId));
				((LookupHolder) holder).valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof MultiSelectHolder) {
				((MultiSelectHolder) holder).valueView.setTextColor(getResources().getColor(typedValue.resourceId));
				((MultiSelectHolder) holder).valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
			} else if (holder instanceof TextHolder) {
				((TextHolder) holder).valueView.setTextColor(getResources().getColor(typedValue.resourceId));
				((TextHolder) holder).valueView.setHintTextColor(getResources().getColor(typedValue.resourceId));
			}
		}

		/**
		 * Binds one field: enabled state from the edit flag, value text, tag, required marker,
		 * help toast and visibility. The view is found in formTable at the row for this position,
		 * column 0.
		 */
		public void bindViewHolder(int position) {
			int row = position / 1;
			int col = position % 1;
			TableRow fromRow = (TableRow) formTable.getChildAt(row);
			View convertView = fromRow.getChildAt(col);

			FieldState model = items.get(position);
			BaseHolder holder = (BaseHolder) convertView.getTag(R.string.VIEW_HOLDER);
			final AttributeDefinition layoutItem = fieldsById.get(convertView.getTag().toString());

			boolean isEditText = holder instanceof EditTextHolder;
			if (isEditText) {
				EditTextHolder editHolder = (EditTextHolder) holder;
				if (model.isEditable()) {
					editHolder.editText.setEnabled(true);
				} else {
					editHolder.editText.setEnabled(false);
				}
				applyTextColor(editHolder, editHolder.editText.isEnabled());
				editHolder.editText.setText(model.getDefaultValue());
				editHolder.editText.setTag(model.getName());
				// The keyboard action is Next, unless this is the last field or
				// Utils.shouldHideNext says so, in which case it is Done.
				boolean hideNext = Utils.shouldHideNext(items, dataProvider, layoutItem);
				editHolder.editText.setImeOptions(position != items.size() - 1 && !hideNext ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
				// The scan button shows only for enabled fields configured to scan.
				if (layoutItem.isShowScan() && editHolder.editText.isEnabled()) {
					editHolder.scanButton.setVisibility(View.VISIBLE);
				} else {
					editHolder.scanButton.setVisibility(View.GONE);
				}
			} else if (holder instanceof CheckBoxHolder) {
				CheckBoxHolder checkBoxHolder = (CheckBoxHolder) holder;
				if (model.isEditable()) {
					checkBoxHolder.checkBox.setEnabled(true);
				} else {
					checkBoxHolder.checkBox.setEnabled(false);
				}
				applyTextColor(checkBoxHolder, checkBoxHolder.checkBox.isEnabled());
				// The checkbox is ticked only when the value parses as true, ignoring case.
				boolean value = Boolean.parseBoolean(model.getDefaultValue());
				checkBoxHolder.checkBox.setChecked(value);
			} else if (holder instanceof GpsHolder) {
				GpsHolder gpsHolder = (GpsHolder) holder;
				if (model.isEditable()) {
					gpsHolder.valueView.setEnabled(true);
				} else {
					gpsHolder.valueView.setEnabled(false);
				}
				applyTextColor(gpsHolder, gpsHolder.valueView.isEnabled());
				String coordinateVal = model.getDefaultValue();

				// Same coordinate formatting as in the result table.
				GeoLocation location = GeoLocation.fromLocationXml(coordinateVal, layoutItem);
				if (location != null) {
					String coordinateText = decimalFormat.format(Math.round(Double.valueOf(location.getLatitude()).doubleValue() * 1E06) / 1E06)
							.replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()))
							+ ", " + decimalFormat.format(Math.round(Double.valueOf(location.getLongitude()).doubleValue() * 1E06) / 1E06)
							.replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()))
							+ "\n" + getString(R.string.accuracy) + " "
							+ SettingsManager.formatDistance(getApplicationContext(), location.getAccuracy())
							.replace(".", String.valueOf((new DecimalFormatSymbols()).getDecimalSeparator()));

					SpannableString coordinateSpan = new SpannableString(coordinateText);

					getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
					coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateText.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					coordinateSpan.setSpan(new RelativeSizeSpan(0.9f), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
					coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), coordinateText.indexOf("\n"), coordinateText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					gpsHolder.valueView.setText(coordinateSpan);
				} else if (coordinateVal != null && !coordinateVal.equals("")) {

					SpannableString coordinateSpan = new SpannableString(coordinateVal);

					getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
					coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 0, coordinateVal.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					coordinateSpan.setSpan(new RelativeSizeSpan(0.9f), coordinateVal.indexOf("\n"), coordinateVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
					coordinateSpan.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), coordinateVal.indexOf("\n"), coordinateVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					gpsHolder.valueView.setText(coordinateSpan);

				} else {
					gpsHolder.valueView.setText(coordinateVal);
				}
				gpsHolder.valueView.setTag(model.getName());
			} else if (holder instanceof DateHolder) {
				DateHolder dateHolder = (DateHolder) holder;
				if (model.isEditable()) {
					dateHolder.valueView.setEnabled(true);
				} else {
					dateHolder.valueView.setEnabled(false);
				}
				applyTextColor(dateHolder, dateHolder.valueView.isEnabled());
				dateHolder.valueView.setText(model.getDefaultValue());
				dateHolder.valueView.setTag(model.getName());
			} else if (holder instanceof DateTimeHolder) {
				DateTimeHolder dateTimeHolder = (DateTimeHolder) holder;
				if (model.isEditable()) {
					dateTimeHolder.valueView.setEnabled(true);
				} else {
					dateTimeHolder.valueView.setEnabled(false);
				}
				applyTextColor(dateTimeHolder, dateTimeHolder.valueView.isEnabled());
				dateTimeHolder.valueView.setText(model.getDefaultValue());
				dateTimeHolder.valueView.setTag(model.getName());
			} else if (holder instanceof LookupHolder) {
				TextHolder lookupHolder = (LookupHolder) holder;
				if (model.isEditable()) {
					lookupHolder.valueView.setEnabled(true);
				} else {
					lookupHolder.valueView.setEnabled(false);
				}
				applyTextColor(lookupHolder, lookupHolder.valueView.isEnabled());
				lookupHolder.valueView.setText(model.getDefaultValue());
				lookupHolder.valueView.setTag(model.getName());
				// A list field with a parent is enabled only while the parent has a value, which
				// overrides the edit flag applied above.
				if (layoutItem.getGroup() != null && !layoutItem.getGroup().equals("") && !layoutItem.getGroup().equals("0")) {
					AttributeDefinition depItem = fieldsById.get(layoutItem.getGroup());
					FieldState field = items.get(fieldList.indexOf(depItem));
					String fieldString = field.getDefaultValue() == null ? "" : field.getDefaultValue();
					if (fieldString != null && !fieldString.equals("")) {
						lookupHolder.valueView.setHint(R.string.tap_to_choose);
						lookupHolder.valueView.setEnabled(true);
						lookupHolder.valueView.setClickable(true);
					} else {
						lookupHolder.valueView.setEnabled(false);
						lookupHolder.valueView.setClickable(false);
					}
					applyTextColor(lookupHolder, lookupHolder.valueView.isEnabled());
				}
			} else if (holder instanceof MultiSelectHolder) {
				TextHolder multiSelectHolder = (MultiSelectHolder) holder;
				if (model.isEditable()) {
					multiSelectHolder.valueView.setEnabled(true);
				} else {
					multiSelectHolder.valueView.setEnabled(false);
				}
				applyTextColor(multiSelectHolder, multiSelectHolder.valueView.isEnabled());
				multiSelectHolder.valueView.setText(model.getDefaultValue());
				multiSelectHolder.valueView.setTag(model.getName());
			} else if (holder instanceof SignatureHolder) {
				SignatureHolder signatureHolder = (SignatureHolder) holder;
				if (model.isEditable()) {
					signatureHolder.imageView.setEnabled(true);
				} else {
					signatureHolder.imageView.setEnabled(false);
				}
				// the field value names the attachment holding the image path
				Inspection signatureRecord = findImageRecord(model.getDefaultValue());
				// A missing attachment passes a null path, which shows the default signature
				// image.
				String imgPath = signatureRecord != null ? signatureRecord.getCategory() : null;
				loadSignatureImage(SIGNATURE_RETURN_CODE, imgPath, signatureHolder.imageView);
			}

			if (model.isRequired()) {
				// required fields are marked with an asterisk
				Spannable mandatoryLabel = new SpannableString("* " + layoutItem.getDataType());
				// The asterisk and space are the first two characters, coloured with the theme
				// colour and enlarged 1.2 times; the label text that follows is in the secondary
				// colour.
				mandatoryLabel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_color)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mandatoryLabel.setSpan(new RelativeSizeSpan(1.2f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
				mandatoryLabel.setSpan(new ForegroundColorSpan(getResources().getColor(typedValue.resourceId)), 2, mandatoryLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.label.setText(mandatoryLabel);
			} else {
				holder.label.setText(layoutItem.getDataType());
			}

			if (layoutItem.getHelpText() != null && !layoutItem.getHelpText().equals("")) {
				holder.label.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (toast != null)
							toast.cancel();
						toast = Toast.makeText(DomainLayoutActivity.this, layoutItem.getHelpText(), Toast.LENGTH_LONG);

						int[] loc = new int[2];
						((ScrollView) formTable.getParent()).getLocationOnScreen(loc);
						int top = loc[1];

						v.getLocationOnScreen(loc);
						// If the label lies near the top of the scroll view, the toast appears at
						// the label itself; otherwise it is placed above the label by the label's
						// height plus 70 px.
						if (top > loc[1] - v.getHeight() - 20)
							toast.setGravity(Gravity.TOP | Gravity.LEFT, loc[0], loc[1]);
						else
							toast.setGravity(Gravity.TOP | Gravity.LEFT, loc[0], loc[1] - v.getHeight() - 70);
						toast.getView().setBackground(getResources().getDrawable(R.drawable.custom_toast));
						toast.show();
					}
				});
			}

			// A field is shown only when it is visible and its prompt is "true".
			if (model.isVisible() && layoutItem.getPrompt().equalsIgnoreCase("true")) {
				holder.view.setVisibility(View.VISIBLE);
				// only the first visible editable text field takes the focus
				if (!focusRequested && model.isEditable() && isEditText && !(holder instanceof CalculationHolder)) {
					((EditTextHolder) holder).editText.requestFocus();
					Utils.showKeyboard(DomainLayoutActivity.this);
				}
				// Set after the first shown field whatever its type, so only that field can
				// request focus during this pass.
				focusRequested = true;
			} else {
				holder.view.setVisibility(View.GONE);
			}
		}

		/**
		 * Clears focusRequested so the pass can focus its first shown field, then binds every
		 * position.
		 */
		public void refreshAll() {
			focusRequested = false;
			for (int position = 0; position < items.size(); position++) {
				bindViewHolder(position);
			}
		}

		/**
		 * Marker subclass for multi-select lists. TextHolder supplies the behaviour, and the type
		 * tells the two list kinds apart in instanceof checks.
		 */
		public class MultiSelectHolder extends TextHolder {
			public MultiSelectHolder(View view) {
				super(view);
			}
		}

		/**
		 * Marker subclass for single-select lists, with the behaviour of TextHolder.
		 */
		public class LookupHolder extends TextHolder {
			public LookupHolder(View view) {
				super(view);
			}
		}

		/**
		 * Signature row. Tapping the image opens the capture screen with the current image path,
		 * the field name and the shared deletion queue; the result returns through
		 * SIGNATURE_RETURN_CODE.
		 */
		public class SignatureHolder extends BaseHolder {

			public ImageView imageView = null;

			public SignatureHolder(final View view) {
				super(view);
				imageView = (ImageView) view.findViewById(R.id.img_photo);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideKeyboard(DomainLayoutActivity.this);
						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
						FieldState field = items.get(fieldList.indexOf(layoutItem));
						Inspection imageRecord = findImageRecord(field.getDefaultValue());

						String imgPath = imageRecord != null ? imageRecord.getCategory() : "";
						Intent intent = new Intent(DomainLayoutActivity.this, CaptureSignatureActivity.class);
						intent.putExtra("image_path", imgPath);
						intent.putExtra("layout_item_id", imageView.getTag().toString());
						intent.putExtra("view_id", imageView.getId());
						intent.putExtra("image_path_delete_list", deletedImagePaths);
						startActivityForResult(intent, SIGNATURE_RETURN_CODE);
					}
				});
			}
		}

		/**
		 * Lookup row. Tapping prepares the choice list and opens the picker with the field name
		 * and the currently selected ids; the selection returns through DOMAIN_VALUE_RETURN_CODE.
		 */
		public class TextHolder extends BaseHolder {

			public TextView valueView = null;

			public TextHolder(final View view) {
				super(view);
				valueView = (TextView) view.findViewById(R.id.tv_value);
				valueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideKeyboard(DomainLayoutActivity.this);
						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
						String parentId = layoutItem.getGroup();
						String emptyValue = "";
						List data;
						// With a parent field, the list is filtered by the parent's value: its
						// domain value for list fields, its numeric value for number fields and
						// its display text otherwise.
						if (!parentId.equals("") && !layoutItem.getGroup().equals("0")) {
							// the list is filtered by the value of the parent field
							AttributeDefinition depItem = fieldsById.get(layoutItem.getGroup());
							FieldState depField = items.get(fieldList.indexOf(depItem));
							String filterValue;
							if (!depItem.getType().equalsIgnoreCase("Text") && !depItem.getType().equalsIgnoreCase("LargeText")
									&& !depItem.getType().equalsIgnoreCase("Integer") && !depItem.getType().equalsIgnoreCase("Decimal")) {
								filterValue = depField.getDefaultValue() == null ? "" : depField.getDefaultValue();
								if (depItem.getType().equalsIgnoreCase("LookupList") || depItem.getType().equalsIgnoreCase("MultiSelectList")) {
									filterValue = depField.getOptionValue(R.string.DOMAIN_VALUE_KEY) != null ? depField.getOptionValue(R.string.DOMAIN_VALUE_KEY) : "";
								}
							} else {
								filterValue = depField.getDefaultValue() == null ? "" : depField.getDefaultValue();
								if (depItem.getType().equalsIgnoreCase("Integer") || depItem.getType().equalsIgnoreCase("Decimal")) {
									filterValue = depField.getOptionValue(R.string.NUMERIC_VALUE_KEY) != null ? depField.getOptionValue(R.string.NUMERIC_VALUE_KEY) : "";
								}
							}

							// A field with list SQL uses the filtered query, a field with a parent
							// but no SQL uses the linked rows for the filter value, and a field
							// without a parent gets all rows of its domain.
							if (layoutItem.getLookupListSql() != null && !layoutItem.getLookupListSql().equals("")) {
								data = imageHelper.getLinkedRowsFiltered(layoutItem, filterValue, true);
							} else {
								data = imageHelper.getLinkedRows(layoutItem, filterValue);
							}
						} else {
							data = imageHelper.getAllRowsFrom(layoutItem.getIconName(), false);
						}

						// The list is not put in the intent; a copy is handed to
						// ExpiringItemHolder with an expiry argument of 10.
						ArrayList domainList = data != null ? new ArrayList(data) : null;
						ExpiringItemHolder.getInstance().scheduleExpiry(domainList, 10L);

						FieldState field = items.get(fieldList.indexOf(layoutItem));
						String selectedIDs = field.getOptionValue(R.string.DOMAIN_VALUE_KEY) != null ? field.getOptionValue(R.string.DOMAIN_VALUE_KEY) : emptyValue;

						Intent returnIntent = new Intent(context, DomainValuePickerActivity.class);
						returnIntent.putExtra("LAYOUT_ITEM_ID", layoutItem.getName());
						returnIntent.putExtra("selected_ids", selectedIDs);
						startActivityForResult(returnIntent, DOMAIN_VALUE_RETURN_CODE);
					}
				});
			}
		}

		/**
		 * Date-time row. The picked values are kept in fields across the date dialog and the time
		 * dialog, then combined and stored in the storage format.
		 */
		public class DateTimeHolder extends BaseHolder {

			public int yearField;
			public int monthField;
			public int dayField;
			public int hourField;
			public int minuteField;
			public TextView valueView = null;
			public DateFormat dateFormat;
			public DateFormat timeFormat;

			public DateTimeHolder(View view) {
				super(view);
				valueView = (TextView) view.findViewById(R.id.tv_value);
				dateFormat = android.text.format.DateFormat.getDateFormat(context);
				timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				valueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar cal = Calendar.getInstance();
						Utils.hideKeyboard(DomainLayoutActivity.this);

						String val = valueView.getText().toString();
						AttributeDefinition layoutItem = dataStore.getLayoutItemByName(valueView.getTag().toString());
						// The dialogs start at the shown value parsed with the field format. They
						// start at the current time when there is no value, no format, or parsing
						// fails.
						if (!val.equals("") && layoutItem != null && layoutItem.getFormat() != null && !layoutItem.getFormat().equals("")) {
							try {
								cal.setTime(new SimpleDateFormat(layoutItem.getFormat().replace("tt", "a")).parse(val));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						yearField = cal.get(Calendar.YEAR);
						monthField = cal.get(Calendar.MONTH);
						dayField = cal.get(Calendar.DAY_OF_MONTH);
						hourField = cal.get(Calendar.HOUR_OF_DAY);
						minuteField = cal.get(Calendar.MINUTE);

						// the date is picked first, then the time
						DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
								yearField = year;
								monthField = monthOfYear;
								dayField = dayOfMonth;
								new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
										hourField = hourOfDay;
										minuteField = minute;
										Calendar selected = Calendar.getInstance();
										// Calendar months run from 0, as the date dialog reports
										// them. Seconds and milliseconds keep the values of the
										// current time.
										selected.set(yearField, monthField, dayField, hourField, minuteField);

										clearFocusedView();
										AttributeDefinition item = fieldsById.get(DateTimeHolder.this.view.getTag().toString());
										// The display text is read back from the FieldState, so
										// the view shows the field's formatted value.
										applyFieldValue(item, dateTimeFormat.format(selected.getTime()), false);
										FieldState field = items.get(fieldList.indexOf(item));
										valueView.setText(field.getDefaultValue());
										refreshFieldDependents(item, true);
										validateFieldConditions(item, true);
									}
								}, hourField, minuteField, android.text.format.DateFormat.is24HourFormat(context)).show();
							}
						}, yearField, monthField, dayField);
						dialog.setCancelable(true);
						dialog.show();
					}
				});
			}
		}

		/**
		 * Date row. A picked date is stored in the storage format and shown as formatted by the
		 * FieldState, and the neutral Clear button stores null.
		 */
		public class DateHolder extends BaseHolder {

			public TextView valueView = null;
			public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
					Calendar cal = Calendar.getInstance();
					// The time of day comes from the current clock, since only year, month and day
					// are set.
					cal.set(year, monthOfYear, dayOfMonth);
					Date date = cal.getTime();

					clearFocusedView();

					AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
					String value = dateTimeFormat.format(date);
					applyFieldValue(layoutItem, value, false);

					FieldState field = items.get(fieldList.indexOf(layoutItem));
					valueView.setText(field.getDefaultValue());

					refreshFieldDependents(layoutItem, true);
					validateFieldConditions(layoutItem, true);
				}
			};
			public DateFormat dateFormat;

			public DateHolder(final View view) {
				super(view);
				valueView = (TextView) view.findViewById(R.id.tv_value);
				dateFormat = android.text.format.DateFormat.getDateFormat(context);
				valueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Calendar cal = Calendar.getInstance();
						Utils.hideKeyboard(DomainLayoutActivity.this);

						String val = valueView.getText().toString();
						// The dialog starts at the shown date, parsed with the field format when
						// one is set and with the device date format otherwise. A parse failure
						// leaves today's date.
						AttributeDefinition layoutItem = dataStore.getLayoutItemByName(valueView.getTag().toString());
						DateFormat format = dateFormat;
						if (!val.equals("")) {
							if (layoutItem != null && layoutItem.getFormat() != null && !layoutItem.getFormat().equals("")) {
								try {
									format = new SimpleDateFormat(layoutItem.getFormat().replace("tt", "a"));
								} catch (Exception ex) {
									ex.printStackTrace();
									format = dateFormat;
								}
							}
							try {
								cal.setTime(format.parse(val));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						int mYear = cal.get(Calendar.YEAR);
						int mMonth = cal.get(Calendar.MONTH);
						int mDay = cal.get(Calendar.DAY_OF_MONTH);

						DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener, mYear, mMonth, mDay);
						dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (which == DialogInterface.BUTTON_NEUTRAL) {
									dialogInterface.cancel();
									clearFocusedView();

									AttributeDefinition item = fieldsById.get(view.getTag().toString());
									applyFieldValue(item, null, false);
									valueView.setText("");
									refreshFieldDependents(item, true);
									validateFieldConditions(item, true);
								}
							}
						});
						dialog.setCancelable(true);
						dialog.show();
					}
				});
			}
		}

		/**
		 * GPS row. It shows the stored value and starts location updates as soon as the row is
		 * built. A tap requests a manual fix for this field and shows a progress dialog.
		 */
		public class GpsHolder extends BaseHolder {

			public TextView valueView = null;

			public GpsHolder(View view) {
				super(view);
				valueView = (TextView) view.findViewById(R.id.tv_value);
				// The value view carries the field name, which showCoordinates matches against
				// focusedFieldId and uses to look up fieldsById.
				valueView.setTag(view.getTag());

				AttributeDefinition layoutItem = fieldsById.get(this.view.getTag().toString());
				FieldState field = items.get(fieldList.indexOf(layoutItem));
				valueView.setText(field.getDefaultValue());
				startLocationUpdates(valueView);

				valueView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						manualGpsRequested = true;
						focusedFieldId = valueView.getTag().toString();
						startLocationUpdates(valueView);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (locator.getProviderType() != LocationTracker.ProviderType.none) {
									progressDialog.setMessage(getResources().getString(R.string.retrieving_coordinates));
									progressDialog.show();
								}
							}
						});
					}
				});
			}
		}

		/**
		 * Check box row. Each change stores "True" or "False", resets the box from the stored
		 * value, then refreshes dependents and validation.
		 */
		public class CheckBoxHolder extends BaseHolder {

			public CheckBox checkBox = null;

			public CheckBoxHolder(final View view) {
				super(view);
				checkBox = (CheckBox) view.findViewById(R.id.cb_value);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						clearFocusedView();
						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
						applyFieldValue(layoutItem, isChecked ? "True" : "False", false);

						FieldState field = items.get(fieldList.indexOf(layoutItem));
						// Setting the same checked state does not fire the listener again, since
						// CompoundButton reports only changes.
						checkBox.setChecked(Boolean.parseBoolean(field.getDefaultValue()));

						refreshFieldDependents(layoutItem, true);
						validateFieldConditions(layoutItem, true);
					}
				});
			}
		}

		/**
		 * Calculation row. While focused it shows the raw numeric value. On losing focus it
		 * commits the trimmed text, shows the formatted value, refreshes dependents, then checks
		 * uniqueness and validation.
		 */
		public class CalculationHolder extends EditTextHolder {

			public CalculationHolder(final View view) {
				super(view);
				editText.setInputType(fieldValueHelper.getInputType(fieldsById.get(view.getTag().toString()).getType()));
				editText.setGravity(fieldValueHelper.getAlignment(fieldsById.get(view.getTag().toString())));
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && v.isEnabled()) {
							// Only one field holds focusedView at a time: focus arriving at a
							// second field is refused and clears focusedView.
							if (focusedView != null && focusedView != v) {
								focusedView = null;
								v.clearFocus();
								Utils.hideKeyboard(DomainLayoutActivity.this);
								return;
							}
							focusedView = v;
							String value = items.get(fieldList.indexOf(fieldsById.get(view.getTag().toString()))).getOptionValue(R.string.NUMERIC_VALUE_KEY);
							editText.setText(value == null ? "" : value);
							return;
						}
						// A field that loses focus without being focusedView only hides the
						// keyboard.
						if (v != focusedView) {
							Utils.hideKeyboard(DomainLayoutActivity.this);
							return;
						}

						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
						String val = editText.getText().toString().trim();

						applyFieldValue(layoutItem, val, false);

						FieldState field = items.get(fieldList.indexOf(layoutItem));
						editText.setText(field.getDefaultValue());

						refreshFieldDependents(layoutItem, true);
						validateFieldConditions(layoutItem, true);
						updateLookupDependents(layoutItem, field.getDefaultValue(), true);

						// A duplicate identifier shows an alert and keeps focusedView set.
						if (layoutItem.getDefaultValue().equalsIgnoreCase("ID_VALUE")) {
							for (DataSetItem item : dataStore.getDataSetItemsByKey(datasetId, layoutItem.getName())) {
								if (item.getValue() != null && item.getValue().equals(val) && item.getPosition().intValue() != currentNumber) {
									showAlertMessage(getString(R.string.validation_unique_id_value).replace("{0}", layoutItem.getDataType()));
									return;
								}
							}
						}

						// focusedView is released only when validation passes, so a failed value
						// keeps the save blocked.
						if (validateFieldValue(layoutItem, val))
							focusedView = null;
					}
				});
			}
		}

		/**
		 * Decimal row, with the same commit cycle as the calculation row, except that a trailing
		 * decimal point is removed first.
		 */
		public class DecimalHolder extends EditTextHolder {

			public DecimalHolder(final View view) {
				super(view);
				editText.setInputType(fieldValueHelper.getInputType(fieldsById.get(view.getTag().toString()).getType()));
				editText.setGravity(fieldValueHelper.getAlignment(fieldsById.get(view.getTag().toString())));
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && v.isEnabled()) {
							if (focusedView != null && focusedView != v) {
								focusedView = null;
								v.clearFocus();
								Utils.hideKeyboard(DomainLayoutActivity.this);
								return;
							}
							focusedView = v;
							String value = items.get(fieldList.indexOf(fieldsById.get(view.getTag().toString()))).getOptionValue(R.string.NUMERIC_VALUE_KEY);
							editText.setText(value == null ? "" : value);
							return;
						}
						if (v != focusedView) {
							Utils.hideKeyboard(DomainLayoutActivity.this);
							return;
						}

						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
						// a trailing "." is dropped from the decimal value
						String val = editText.getText().toString().trim();
						// Example: "12." is stored as "12".
						if (val.endsWith("."))
							val = val.substring(0, val.length() - 1);

						applyFieldValue(layoutItem, val, false);

						FieldState field = items.get(fieldList.indexOf(layoutItem));
						editText.setText(field.getDefaultValue());

						refreshFieldDependents(layoutItem, true);
						validateFieldConditions(layoutItem, true);
						updateLookupDependents(layoutItem, field.getDefaultValue(), true);

						if (layoutItem.getDefaultValue().equalsIgnoreCase("ID_VALUE")) {
							for (DataSetItem item : dataStore.getDataSetItemsByKey(datasetId, layoutItem.getName())) {
								if (item.getValue() != null && item.getValue().equals(val) && item.getPosition().intValue() != currentNumber) {
									showAlertMessage(getString(R.string.validation_unique_id_value).replace("{0}", layoutItem.getDataType()));
									return;
								}
							}
						}

						if (validateFieldValue(layoutItem, val))
							focusedView = null;
					}
				});
			}
		}

		/**
		 * Integer row, with the same commit cycle as the calculation row and the raw numeric value
		 * shown while focused.
		 */
		public class IntegerHolder extends EditTextHolder {

			public IntegerHolder(final View view) {
				super(view);
				editText.setInputType(fieldValueHelper.getInputType(fieldsById.get(view.getTag().toString()).getType()));
				editText.setGravity(fieldValueHelper.getAlignment(fieldsById.get(view.getTag().toString())));
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && v.isEnabled()) {
							if (focusedView != null && focusedView != v) {
								focusedView = null;
								v.clearFocus();
								Utils.hideKeyboard(DomainLayoutActivity.this);
								return;
							}
							focusedView = v;
							String value = items.get(fieldList.indexOf(fieldsById.get(view.getTag().toString()))).getOptionValue(R.string.NUMERIC_VALUE_KEY);
							editText.setText(value == null ? "" : value);
							return;
						}
						if (v != focusedView) {
							Utils.hideKeyboard(DomainLayoutActivity.this);
							return;
						}

						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
						String val = editText.getText().toString().trim();

						applyFieldValue(layoutItem, val, false);

						FieldState field = items.get(fieldList.indexOf(layoutItem));
						editText.setText(field.getDefaultValue());

						refreshFieldDependents(layoutItem, true);
						validateFieldConditions(layoutItem, true);
						updateLookupDependents(layoutItem, field.getDefaultValue(), true);

						if (layoutItem.getDefaultValue().equalsIgnoreCase("ID_VALUE")) {
							for (DataSetItem item : dataStore.getDataSetItemsByKey(datasetId, layoutItem.getName())) {
								if (item.getValue() != null && item.getValue().equals(val) && item.getPosition().intValue() != currentNumber) {
									showAlertMessage(getString(R.string.validation_unique_id_value).replace("{0}", layoutItem.getDataType()));
									return;
								}
							}
						}

						if (validateFieldValue(layoutItem, val))
							focusedView = null;
					}
				});
			}
		}

		/**
		 * Plain text row and base of the numeric rows. It commits the trimmed text on losing
		 * focus, adds a scan button, and moves to list and date fields on the keyboard's Next
		 * action.
		 */
		public class EditTextHolder extends BaseHolder {

			public EditText editText = null;
			public ImageButton scanButton = null;

			public EditTextHolder(final View view) {
				super(view);

				scanButton = (ImageButton) view.findViewById(R.id.btn_scan);
				scanButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Scanning starts only if the text box can take focus.
						if (!editText.requestFocus()) {
							return;
						}
						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());

						Intent intent = new Intent(DomainLayoutActivity.this, CaptureActivity.class);
						// The field name is sent as an Integer, so scanning needs a numeric field
						// name; onActivityResult turns it back into a string.
						intent.putExtra("field_tag", Integer.valueOf(layoutItem.getName()));
						startActivityForResult(intent, BARCODE_RETURN_CODE);
					}
				});

				editText = (EditText) view.findViewById(R.id.et_value);
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && v.isEnabled()) {
							if (focusedView != null && focusedView != v) {
								focusedView = null;
								v.clearFocus();
								Utils.hideKeyboard(DomainLayoutActivity.this);
								return;
							}
							// Plain text is edited as displayed, so nothing is swapped in on
							// focus.
							focusedView = v;
							return;
						}
						if (v != focusedView) {
							Utils.hideKeyboard(DomainLayoutActivity.this);
							return;
						}

						AttributeDefinition layoutItem = fieldsById.get(view.getTag().toString());
						String val = editText.getText().toString().trim();

						applyFieldValue(layoutItem, val, false);
						refreshFieldDependents(layoutItem, true);
						validateFieldConditions(layoutItem, true);
						updateLookupDependents(layoutItem, val, true);

						if (layoutItem.getDefaultValue().equalsIgnoreCase("ID_VALUE")) {
							for (DataSetItem item : dataStore.getDataSetItemsByKey(datasetId, layoutItem.getName())) {
								if (item.getValue() != null && item.getValue().equals(val) && item.getPosition().intValue() != currentNumber) {
									showAlertMessage(getString(R.string.validation_unique_id_value).replace("{0}", layoutItem.getDataType()));
									return;
								}
							}
						}

						if (validateFieldValue(layoutItem, val))
							focusedView = null;
					}
				});

				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Next clears focus to commit the value, and an open dialog awaiting an
						// answer stops the move. The following fields are checked in order, and
						// the first whose footer and nameAlias both read "true" and whose enabled
						// and edit conditions hold decides: a list or date field is opened by
						// clicking it, and any other type leaves the default Next handling.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							String fieldName = v.getTag().toString();
							((EditText) v).clearFocus();
							AlertDialogFragment dialogFragment = messageDialog;
							if (dialogFragment != null && dialogFragment.isAwaitingResult()) {
								return false;
							}
							FormulaEvaluator engine = new FormulaEvaluator(context, dataProvider);
							for (int i = 0; i < fieldList.size(); i++) {
								AttributeDefinition layoutItem = fieldList.get(i);
								if (layoutItem.getName().equals(fieldName)) {
									// list and date fields following this one are opened directly
									while (i < fieldList.size() - 1) {
										i++;
										AttributeDefinition nextItem = fieldList.get(i);
										if (nextItem.getFooter().equalsIgnoreCase("true") && nextItem.getNameAlias().equalsIgnoreCase("true")) {
											FieldState field = itemList.get(fieldList.indexOf(nextItem));
											if (field != null) {
												DataSetItem record = buildFieldValue(field);
												ArrayList<DataSetItem> rowData = collectFieldValues(getRecordSet());
												if (engine.checkConditionWithList(record, "enabled_condition", rowData) ? engine.checkConditionWithList(record, "edit_condition", rowData) : false) {
													if (!nextItem.getType().equalsIgnoreCase("LookupList")
															&& !nextItem.getType().equalsIgnoreCase("MultiSelectList")
															&& !nextItem.getType().equalsIgnoreCase("Date")
															&& !nextItem.getType().equalsIgnoreCase("DateTime")) {
														return false;
													}
													Utils.hideKeyboard(DomainLayoutActivity.this);
													int row = i / 1;
													int col = i % 1;
													BaseHolder holder = (BaseHolder) ((TableRow) formTable.getChildAt(row)).getChildAt(col).getTag(R.string.VIEW_HOLDER);
													// The TextHolder test comes first and also catches
													// lookup and multi-select holders.
													if (holder instanceof TextHolder) {
														((TextHolder) holder).valueView.performClick();
													} else if (holder instanceof LookupHolder) {
														((LookupHolder) holder).valueView.performClick();
													} else if (holder instanceof MultiSelectHolder) {
														((MultiSelectHolder) holder).valueView.performClick();
													} else if (holder instanceof DateHolder) {
														((DateHolder) holder).valueView.performClick();
													} else if (holder instanceof DateTimeHolder) {
														((DateTimeHolder) holder).valueView.performClick();
													}
													return true;
												}
											}
										}
									}
									return false;
								}
							}
							return false;
						}
						// Done hides the keyboard and clears focus, which commits the value.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							Utils.hideKeyboard(DomainLayoutActivity.this);
							editText.clearFocus();
						}
						return false;
					}
				});
			}
		}

		/**
		 * Common holder: the row's root view and its label.
		 */
		public class BaseHolder {

			public View view = null;
			public TextView label = null;

			public BaseHolder(View view) {
				this.view = view;
				label = (TextView) view.findViewById(R.id.tv_label);
			}
		}
	}
}
