package app.datefilter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.backup.ActivityResult;
import app.backup.BackupListener;
import app.backup.BackupManager;
import app.backup.FormController.EvalStep;
import app.backup.QueryFilter;
import app.backup.SelectionTracker;
import app.core2.SettingsManager;
import app.dataset.DataSetManager;
import app.dataset.ExpiringItemHolder;
import app.dataset.FeatureDataManager;
import app.dataset.FieldState;
import app.dataset.FormController;
import app.dataset.GeoLocation;
import app.dataset.IdGenerator;
import app.dataset.LookupCache;
import app.dataset.TicketSequenceManager;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.Picklist;
import app.entity.Property;
import app.formula.LocationTracker;
import app.formula.RecordSectionView;
import app.formula.Utils;
import app.formula.WizardSection;
import app.lims.query.OptionBuilder;
import app.location.GpsLocationProvider;
import geo.fix.LocationProvider;
import org.osmdroid.util.GeoPoint;

import com.google.zxing.client.android.CaptureActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.CaptureSignatureActivity;
import com.welvavex.urbanforestry.activity.DomainValuePickerActivity;
import com.welvavex.urbanforestry.activity.FilePreviewActivity;
import com.welvavex.urbanforestry.activity.GenerateQRCodeActivity;
import com.welvavex.urbanforestry.activity.PreviewPhotoActivity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabularFormActivity extends DrawerActivity {

    /** Log tag */
    public static final String TAG2 = TabularFormActivity.class.getSimpleName();

    /** View pending focus (or null if user is not in focus) */
    public View focusedField = null;

    /** Presents progress dialog while location fix is being retrieved */
    public ProgressDialog locationProgressDialog = null;

    /** Store of pending map edits */
    public FeatureDataManager valueStore = null;

    /** Layout groups and controls of the form */
    public FormController formRepository = null;

    /** Lookup tables for drop-down fields */
    public LookupCache domainSource = null;

    /** Option data passed to the data manager */
    public OptionBuilder dataSource = null;

    /** Session data with ID generators and value formats */
    public DataSetManager sessionData = null;

    /** Field value storer and processor for each field in each feature */
    public app.backup.FormController instanceManager = null;

    /** Backup helper started and stopped with the activity */
    public BackupManager lifecycleHelper = null;

    /** Saved state from bundle */
    public QueryFilter pendingState = null;

    /** Last GlobalID value */
    public long lastGlobalId = -1L;

    /** Indicates whether form should use ESRI map */
    public boolean useEsriMap = false;

    /** Indicates whether form is read-only */
    public boolean isReadOnly = false;

    /** Indicates whether the activity was recreated from saved state */
    public boolean isRestoring = false;

    /** Indicates whether location updates should be resumed */
    public boolean locationPending = false;

    public String lastMessage = "";

    /** Layout (data set type) name, record reference and CSV export name of the open record */
    public String layoutId = null, lastSavedId = null, exportName = null;

    /** Listener for record section view events */
    public RecordSectionView.RecordActionListener fieldListener = null;

    /** Record section views, one per group */
    public ArrayList<RecordSectionView> fieldViews = new ArrayList<RecordSectionView>();

    /** Listener for wizard section events */
    public WizardSection.WizardListener valueListener = null;

    /** Wizard sections, one per group */
    public ArrayList<WizardSection> valueViews = new ArrayList<WizardSection>();

    /** List of geography field items pending location */
    public ArrayList<FieldState> pendingLocationItems = new ArrayList<FieldState>();

    /** List of map field items excluded from automatic location collection */
    public ArrayList<FieldState> autoCollectBlacklist = new ArrayList<FieldState>();

    /** ID of layout item whose detail screen activity is pending a result */
    public String focusedLayoutItemId = null;

    /** Location client for determining current location */
    public LocationTracker locationProvider = null;

    /** Detail screen activity information for processing its onActivityResult method **/
    public ActivityResult pendingActivityResult = null;

    /**
     * ID of layout item whose detail screen activity is pending a result
     *
     * @return the ID of the focused layout item
     */
    public final String getFocusedLayoutItemId() {
        return this.focusedLayoutItemId;
    }

    /** Handles events of the wizard sections */
    public class ValueListener extends WizardSection.WizardListener {
        @Override
        public ArrayList<Attribute> getDomainValues(FieldState field) {
            return instanceManager.getLookupItems(field);
        }
        @Override
        public void onValueChanged(FieldState field, String newValue) {
            setItemValue(field, newValue);
        }
        @Override
        public void onItemOpened(FieldState item) {
            setFocusedLayoutItemId(item.getName());
            openFieldEditor(item);
        }
    }

    /** Handles events of the record section views */
    public class FieldListener extends RecordSectionView.RecordActionListener {
        @Override
        public void onValueChanged(FieldState field, String newValue) {
            setItemValue(field, newValue);
        }
        @Override
        public void onFieldClicked(FieldState item) {
            clearFocusedField();
            setFocusedLayoutItemId(item.getName());
            openFieldEditor(item);
        }
    }

    /**
     * Called with messages reported by the data manager; nothing is done here.
     *
     * @param code message code
     * @param message message text
     */
    public void onGpsValueReported(int code, String message) {}

    /**
     * Returns the first field of the group's current record that should receive entry,
     * or null if no item is found
     *
     * @param form current group
     * @return the first valid item of a found group
     */
    public FieldState findFirstValidItem(Property form) {
        int groupIndex = this.formRepository.indexOfGroupId(form.getRecordId());
        int position = this.instanceManager.getRowFlags(groupIndex).getCurrentIndex();
        ArrayList<FieldState> valueSet = this.instanceManager.getCellsAt(form, position);
        for (int index = 0; index < valueSet.size(); ++index) {
            FieldState item = valueSet.get(index);
            // Fields that are read-only, marked to skip, or have a single lookup choice are passed
            // over.
            if (this.isItemEditable(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the last field of the group's current record that should receive entry,
     * or null if no item is found
     *
     * @param form current group
     * @return the last valid item of a found group
     */
    public FieldState findLastValidItem(Property form) {
        int groupIndex = this.formRepository.indexOfGroupId(form.getRecordId());
        int position = this.instanceManager.getRowFlags(groupIndex).getCurrentIndex();
        ArrayList<FieldState> valueSet = this.instanceManager.getCellsAt(form, position);
        for (int index = valueSet.size() - 1; index >= 0; --index) {
            FieldState item = valueSet.get(index);
            if (this.isItemEditable(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns a field entity for the next item with the same attribute,
     * or null if no next item exists
     *
     * @param item current item
     * @return the next valid item of a found group
     */
    public FieldState findNextValidItem(FieldState item) {
        Property group = this.formRepository.findGroupByControl(item.getName());
        ArrayList<FieldState> cellSet = this.instanceManager.getCellsAt(group, item.getPosition());
        // Cells of a record are in the same order as the group's controls, so the control index is
        // also the cell index; the last field yields null.
        for (int index = this.formRepository.indexOfControlByKey(item.getName()) + 1; index < cellSet.size(); ++index) {
            FieldState nextItem = cellSet.get(index);
            if (this.isItemEditable(nextItem)) {
                return nextItem;
            }
        }
        return null;
    }

    /**
     * Returns a field entity for the previous item with the same attribute,
     * or null if no previous item exists
     *
     * @param item current item
     * @return the previous valid item of a found group
     */
    public FieldState findPreviousValidItem(FieldState item) {
        Property group = this.formRepository.findGroupByControl(item.getName());
        ArrayList<FieldState> cellSet = this.instanceManager.getCellsAt(group, item.getPosition());
        // Starting one before the current control; the first field of a record yields null.
        for (int index = this.formRepository.indexOfControlByKey(item.getName()) - 1; index >= 0; --index) {
            FieldState previousItem = cellSet.get(index);
            if (this.isItemEditable(previousItem)) {
                return previousItem;
            }
        }
        return null;
    }

    /**
     * Returns a field entity representing a GlobalID value,
     * or null if no item corresponding to the GlobalID is found
     *
     * @param globalId the GlobalID of the item to find
     * @return a matching item
     */
    public FieldState findItemByGlobalId(long globalId) {
        // The GlobalID field is the control named "SPATIAL_GLOBALID" under the given id; callers
        // pass the map control's page index.
        AttributeDefinition attrControl = this.formRepository.findControlByIdAndName(globalId, "SPATIAL_GLOBALID");
        if (attrControl == null) {
            return null;
        }
        FieldState globalIdFieldState = this.instanceManager.getCellFor(attrControl);
        return globalIdFieldState;
    }

    /**
     * Creates a record section view and a wizard section for each group
     */
    public void createSectionViews() {
        // Cleared first so that rebuilding does not duplicate views; afterwards index i in both
        // lists belongs to group i.
        this.fieldViews.clear();
        this.valueViews.clear();
        for (Property group : this.formRepository.getGroups()) {
            // The listeners are handed over at construction, so initFieldListener and
            // initValueListener must run before this, or the views receive null.
            RecordSectionView fieldView = new RecordSectionView(this, this, group, new ArrayList<>(), this.formRepository, this.sessionData, this.instanceManager, this.fieldListener);
            this.fieldViews.add(fieldView);
            WizardSection valueView = new WizardSection(this, this, group, new ArrayList<>(), this.formRepository, this.sessionData, this.instanceManager, this.valueListener);
            this.valueViews.add(valueView);
        }
    }

    /**
     * Creates a data manager to hold field values
     */
    public void initDataManager() {
        BackupListener fileListener = new BackupListener() {
            @Override
            public void onMessage(int code, String message) { onGpsValueReported(code, message); }
            @Override
            public void onItem(FieldState item) { if (isReadOnly) { return; } refreshInstance(item); }
        };
        this.instanceManager = new app.backup.FormController(this, this.valueStore, this.formRepository, this.domainSource, this.dataSource, this.sessionData, this.lifecycleHelper, this.isRestoring, fileListener);
    }

    /**
     * Creates a field activity listener
     */
    public void initFieldListener() {
        this.fieldListener = new FieldListener();
    }

    /**
     * Creates a value activity listener
     */
    public void initValueListener() {
        this.valueListener = new ValueListener();
    }

    /**
     * Reads saved state from a bundle.
     *
     * @param icicle data values
     */
    public final void restoreState(Bundle icicle) {
        Log.i(TAG2, "Loading state");
        setFocusedLayoutItemId(icicle.getString("focusedLayoutItemId"));
        this.pendingState = new QueryFilter();
        ArrayList<String> requestList = icicle.getStringArrayList("pendingLocationRequests");
        this.pendingState.setIncludeIds(requestList);
        ArrayList<String> blackList = icicle.getStringArrayList("pointAutoCollectBlacklist");
        this.pendingState.setExcludeIds(blackList);
        ArrayList<String> recordList = icicle.getStringArrayList("newInstancesList");
        this.pendingState.setExtraIds(recordList);
        String globalPrefix = icicle.getString("globalServerId");
        this.pendingState.setSearchText(globalPrefix);
        int globalNumber = icicle.getInt("globalClientId");
        this.pendingState.setSortIndex(globalNumber);
        String nextPrefix = icicle.getString("queuedGlobalServerId");
        this.pendingState.setSortField(nextPrefix);
        ArrayList<String> customList1 = icicle.getStringArrayList("customServerIds");
        this.pendingState.setSelectedIds(customList1);
        ArrayList<String> customList2 = icicle.getStringArrayList("customClientIds");
        this.pendingState.setHiddenIds(customList2);
        ArrayList<String> customList3 = icicle.getStringArrayList("queuedCustomServerIds");
        this.pendingState.setPinnedIds(customList3);
        boolean ticketChanged = icicle.getBoolean("isTicketSeqRetrieved");
        this.pendingState.setEnabled(ticketChanged);
        String lastSequence = icicle.getString("lastFetchedTicketSeq");
        this.pendingState.setName(lastSequence);
    }

    /**
     * Saves pending items, new records and ID counters to a bundle.
     *
     * @param bundle data values
     */
    public final void saveState(Bundle bundle) {
        // Nothing is written while read-only, so restoreState then reads absent keys: Bundle gives
        // null for the lists and strings, 0 for the int and false for the boolean.
        if (this.isReadOnly) {
            return;
        }
        bundle.putString("focusedLayoutItemId", getFocusedLayoutItemId());
        ArrayList<String> saveList1 = new ArrayList<String>();
        for (FieldState item : this.pendingLocationItems) {
            // Saved as "name,position"; restoreDeferredState splits on the comma and parses the
            // second piece as an int, so field names must not contain a comma.
            saveList1.add(item.getName() + "," + item.getPosition());
        }
        bundle.putStringArrayList("pendingLocationRequests", saveList1);
        ArrayList<String> saveList2 = new ArrayList<String>();
        for (FieldState item : this.autoCollectBlacklist) {
            saveList2.add(item.getName() + "," + item.getPosition());
        }
        bundle.putStringArrayList("pointAutoCollectBlacklist", saveList2);
        ArrayList<String> recordList = new ArrayList<String>();
        List<Property> groups = this.formRepository.getGroups();
        for (int groupIndex = 0; groupIndex < groups.size(); ++groupIndex) {
            String groupId = groups.get(groupIndex).getSubtitle();
            SelectionTracker tracker = this.instanceManager.getRowFlags(groupIndex);
            // Rows are written 1-based, so selected tracker indexes 0 and 2 of group "A" are saved
            // as "A,1" and "A,3"; restoreDeferredState subtracts one again.
            for (int rowNum = 1; rowNum <= tracker.size(); ++rowNum) {
                if (tracker.isSelected(rowNum - 1)) {
                    String label = groupId + "," + rowNum;
                    recordList.add(label);
                }
            }
        }
        bundle.putStringArrayList("newInstancesList", recordList);
        IdGenerator pkGenerator = this.sessionData.getIdGenerator();
        bundle.putString("globalServerId", pkGenerator.getGlobalPrefix());
        bundle.putInt("globalClientId", pkGenerator.getLastGlobalNumber());
        bundle.putString("queuedGlobalServerId", pkGenerator.getNextGlobalPrefix());

        ArrayList<String> customList1 = new ArrayList<String>();
        for (Map.Entry<String, String> item : pkGenerator.getCustomPrefixes().entrySet()) {
            // Each map entry is written as key, separator, value; restoreDeferredState splits on
            // the same separator and reads pieces 0 and 1.
            String triple = item.getKey() + QueryFilter.TYPE_SEPARATOR + item.getValue();
            customList1.add(triple);
        }
        bundle.putStringArrayList("customServerIds", customList1);
        ArrayList<String> customList2 = new ArrayList<String>();
        for (Map.Entry<String, Integer> item : pkGenerator.getCustomCounters().entrySet()) {
            String triple = item.getKey() + QueryFilter.TYPE_SEPARATOR + item.getValue();
            customList2.add(triple);
        }
        bundle.putStringArrayList("customClientIds", customList2);
        ArrayList<String> customList3 = new ArrayList<String>();
        for (Map.Entry<String, String> item : pkGenerator.getCustomBases().entrySet()) {
            String triple = item.getKey() + QueryFilter.TYPE_SEPARATOR + item.getValue();
            customList3.add(triple);
        }
        bundle.putStringArrayList("queuedCustomServerIds", customList3);
        TicketSequenceManager tsGenerator = this.sessionData.getTicketSequence();
        bundle.putBoolean("isTicketSeqRetrieved", tsGenerator.isModified());
        bundle.putString("lastFetchedTicketSeq", tsGenerator.getLastSequence());
    }

    /**
     * Saves the ID of the focused layout item
     *
     * @param layoutItemId id of the focused layout item
     */
    public final void setFocusedLayoutItemId(String layoutItemId) {
        this.focusedLayoutItemId = layoutItemId;
    }

    /**
     * Stores a received location in the pending fields and in the automatically collected fields.
     * Stops location updates if there are no automatically collected fields.
     */
    public void onLocationReceived(double lat, double lng, float acc) {
        // Manually requested fields take only the first location received, because the list is
        // cleared right after.
        for (FieldState item : this.pendingLocationItems) {
            AttributeDefinition attrControl = this.formRepository.findControlByKey(item.getName());
            GeoLocation location = GeoLocation.fromCoordinates(attrControl, lat, lng, acc);
            String displayText = null;
            if (location != null) {
                displayText = location.toDisplayText(this, attrControl);
            }
            if (this.instanceManager.setCellValue(item, displayText)) {
                this.instanceManager.runStepsForField(item, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
            }
        }
        this.pendingLocationItems.clear();
        ArrayList<AttributeDefinition> attrControls = this.formRepository.getAllControls();
        // With no controls there is nothing to auto-collect, so updates stop. locationPending is
        // cleared so onResume does not start them again.
        if (attrControls.size() == 0) {
            stopLocationRequest();
            this.locationPending = false;
            return;
        }
        for (AttributeDefinition attrControl : attrControls) {
            GeoLocation location = GeoLocation.fromCoordinates(attrControl, lat, lng, acc);
            String displayText = null;
            if (location != null) {
                displayText = location.toDisplayText(this, attrControl);
            }
            // The blacklist is passed along so that fields the user cleared, or cleared on the map
            // screen, are not filled in again automatically.
            ArrayList<FieldState> cells = this.instanceManager.mapCells(attrControl, this.autoCollectBlacklist, displayText, true);
            for (FieldState item : cells) {
                this.instanceManager.runStepsForField(item, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
            }
        }
    }

    /**
     * Stores a modified value in a field.
     *
     * @param item current field
     * @param newValue new value or null
     */
    public final void setItemValue(FieldState item, String newValue) {
        AttributeDefinition control = this.formRepository.findControlByKey(item.getName());
        switch (control.getType()) {
            // These types skip text validation and go straight to the shared store-and-evaluate
            // path below.
            case "MultiSelectList":
            case "LookupList":
            case "GpsControl":
            case "Date":
            case "DateTime":
                break;
            case "Text":
            case "LargeText":
            case "DomainComment":
            case "Decimal":
            case "Integer":
            case "Calculation": {
                boolean releaseFocus = true;
                if (this.instanceManager.setCellValue(item, newValue)) {
                    // Captured before the evaluation steps run, so focus is kept when the field
                    // already had an error before this change, even if validation now passes.
                    boolean hadNoError = this.instanceManager.getValidationError(item).equals("");
                    this.instanceManager.runStepsForField(item, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
                    // Focus is released only when the new value passes validateItem (which shows
                    // the warning otherwise) and there was no error before.
                    releaseFocus = validateItem(item) && hadNoError;
                }
                if (releaseFocus) {
                    setFocusedField(null);
                }
                return;
            }
            case "Boolean":
                // Boolean.valueOf ignores case and gives false for null or any other text, so a
                // boolean field is always stored as "True" or "False" and never null.
                if (Boolean.valueOf(newValue) == true) {
                    newValue = "True";
                } else {
                    newValue = "False";
                }
                break;
            // Types not listed are ignored and their value is not stored.
            default:
                return;
        }
        if (this.instanceManager.setCellValue(item, newValue)) {
            // a cleared value is no longer filled in automatically
            if (newValue == null) {
                // Only a null value adds the field to the blacklist; the ArrayList allows the same
                // field to be added more than once.
                this.autoCollectBlacklist.add(item);
            }
            this.instanceManager.runStepsForField(item, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
        }
    }

    /**
     * Binds each record section view to its current record.
     */
    public void refreshFieldViews() {
        for (int viewIndex = 0; viewIndex < this.fieldViews.size(); ++viewIndex) {
            ArrayList<ArrayList<FieldState>> rowSet = this.instanceManager.getRowList(viewIndex);
            SelectionTracker recordFlags = this.instanceManager.getRowFlags(viewIndex);
            int recordNumber = recordFlags.getCurrentIndex();
            ArrayList<FieldState> valueSet = new ArrayList<FieldState>();
            // getCurrentIndex is 1-based with 0 meaning no current record; record 3 binds rowSet
            // index 2, and 0 binds an empty list.
            if (recordNumber > 0) {
                valueSet = rowSet.get(recordNumber - 1);
            }
            this.fieldViews.get(viewIndex).setValues(valueSet, recordNumber, recordFlags.size());
        }
    }

    /**
     * Updates the text in a field.
     *
     * @param item current field
     */
    public void refreshInstance(FieldState item) {
        int groupIndex = this.formRepository.indexOfControlGroup(item.getName());
        SelectionTracker recordFlags = this.instanceManager.getRowFlags(groupIndex);
        int recordNumber = recordFlags.getCurrentIndex();
        // Only the view of the group's current record shows this cell, so other records need no
        // rebinding; position uses the same 1-based numbering.
        if (item.getPosition() == recordNumber) {
            int cellIndex = this.formRepository.indexOfControlByKey(item.getName());
            // fieldViews is indexed by group in the order createSectionViews built it, and cells
            // are indexed by the control's position in its group.
            this.fieldViews.get(groupIndex).refreshField(cellIndex);
        }
    }

    public View getFocusedField() {
        return this.focusedField;
    }

    /**
     * Clears focus from the focused field.
     *
     * @return true if no field was left in focus, false otherwise
     */
    public boolean clearFocusedField() {
        if (this.focusedField != null) {
            // The view is given focus first so that clearFocus actually moves focus away and its
            // focus-change handling runs, which may store the value and reset focusedField.
            this.focusedField.requestFocus();
            this.focusedField.clearFocus();
        }
        // the focused field may have been reset while clearing focus
        if (this.focusedField == null) {
            return true;
        } else {
            setFocusedField(null);
            return false;
        }
    }

    /**
     * Saves the focused field view
     *
     * @param field the focused view, or null
     */
    public void setFocusedField(View field) {
        this.focusedField = field;
    }

    /**
     * Displays a field editor.
     *
     * @param item the editable field
     */
    public void openFieldEditor(FieldState item) {
        AttributeDefinition attrControl = this.formRepository.findControlByKey(item.getName());
        switch (attrControl.getType()) {
            case "QRCode":
                String currentIds = this.instanceManager.resolveIds(item.getDefaultValue());
                if (currentIds == null) {
                    currentIds = "";
                }
                String qrCodeValue = currentIds;
                // Requests 1 to 6 return through handleActivityResult; codes 3 to 6 find their
                // field through focusedLayoutItemId, which the listeners set before calling this.
                boolean qrMultiAttachment = attrControl.getMultipleAttachments().equalsIgnoreCase("true");
                if (item.isEditable()) {
                    // An editable QR field takes its value from parseBarcode; when that returns
                    // null the screen is not opened.
                    qrCodeValue = this.instanceManager.getBarcodeText(attrControl);
                }
                if (qrCodeValue != null) {
                    Intent generateQrCode = new Intent(this, GenerateQRCodeActivity.class);
                    generateQrCode.putExtra("is_editable", item.isEditable());
                    // Editable fields send their value as text, read-only ones as an image path.
                    generateQrCode.putExtra(item.isEditable() ? "text_value" : "image_path", qrCodeValue);
                    startActivityForResult(generateQrCode, 6);
                }
                break;
            case "MultiSelectList":
            case "DomainComment":
            case "LookupList":
                ArrayList<Attribute> domainAttributeList = this.instanceManager.getLookupItems(item);
                // The lookup list is not put in the intent; it is placed in ExpiringItemHolder
                // with an expiry of 10.
                ExpiringItemHolder.getInstance().scheduleExpiry(domainAttributeList, 10L);
                String selectedIds = "";
                // DomainComment holds free text, so no current selection is sent for it.
                if (attrControl.getType().equalsIgnoreCase("LookupList")
                || attrControl.getType().equalsIgnoreCase("MultiSelectList")) {
                    if (this.instanceManager.getValue(item) != null) {
                        selectedIds = this.instanceManager.getValue(item);
                    }
                }
                Intent domainValuePicker = new Intent(this, DomainValuePickerActivity.class);
                domainValuePicker.putExtra("LAYOUT_ITEM_ID", attrControl.getName());
                domainValuePicker.putExtra("selected_ids", selectedIds);
                startActivityForResult(domainValuePicker, 1);
                break;
            case "BarcodeScan":
            case "Text":
            case "LargeText":
            case "Integer":
            case "Decimal":
                Intent barcodeScanner = new Intent(this, CaptureActivity.class);
                // The field name must parse as a decimal integer or Integer.valueOf throws; the
                // result turns it back with Integer.toString, so a name such as "007" comes back
                // as "7".
                barcodeScanner.putExtra("field_tag", Integer.valueOf(item.getName()));
                startActivityForResult(barcodeScanner, 2);
                break;
            case "Sketch":
                String imagePath = this.instanceManager.resolveIds(item.getDefaultValue());
                if (imagePath == null) {
                    imagePath = "";
                }
                boolean sketchMultiAttachment = attrControl.getMultipleAttachments().equalsIgnoreCase("true");
                Intent showImage = new Intent(this, PreviewPhotoActivity.class);
                showImage.putExtra("image_path", imagePath);
                showImage.putExtra("db_uri", "");
                showImage.putExtra("is_preview_mode", !item.isEditable());
                showImage.putExtra("is_multi_attachment", sketchMultiAttachment);
                startActivityForResult(showImage, 3);
                break;
            case "Signature":
                String signaturePath = this.instanceManager.resolveIds(item.getDefaultValue());
                if (signaturePath == null) {
                    signaturePath = "";
                }
                boolean signatureMultiAttachment = attrControl.getMultipleAttachments().equalsIgnoreCase("true");
                Intent captureSignature = new Intent(this, CaptureSignatureActivity.class);
                captureSignature.putExtra("image_path", signaturePath);
                captureSignature.putExtra("layout_item_id", attrControl.getName());
                startActivityForResult(captureSignature, 4);
                break;
            case "File":
                String filePaths = this.instanceManager.resolveIds(item.getDefaultValue());
                if (filePaths == null) {
                    filePaths = "";
                }
                boolean fileMultiAttachment = attrControl.getMultipleAttachments().equalsIgnoreCase("true");
                Intent previewFile = new Intent(this, FilePreviewActivity.class);
                previewFile.putExtra("file_path_list", filePaths);
                previewFile.putExtra("is_preview_mode", !item.isEditable());
                previewFile.putExtra("is_multi_attachment", fileMultiAttachment);
                startActivityForResult(previewFile, 5);
                break;
            case "GpsControl":
                queueLocationItem(item);
                break;
            case "MapControl":
                if (checkLocationPermission(true)) {
                    launchMapActivity(attrControl);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks whether the user has granted permission for access to device location.
     *
     * @param prompt indicates whether or not to ask user for permission, if not already granted
     * @return current permission status
     */
    public final boolean checkLocationPermission(boolean prompt) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (prompt) {
                // The answer comes back asynchronously to onRequestPermissionsResult with code
                // 101, so this call still returns false.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Displays the map screen
     *
     * @param attrControl the editable field
     */
    public final void launchMapActivity(AttributeDefinition attrControl) {
        Intent intent = null;
        FieldState geoAttr = null;
        if (!this.useEsriMap) {
            // store the field's current geometry for the map screen
            showMapForField(attrControl);
        } else {
            int minAndroidVersion = Build.VERSION_CODES.M;
            // This map screen needs at least Android 6.0 (API level 23); on older versions an
            // error dialog is shown and nothing is launched.
            if(Build.VERSION.SDK_INT < minAndroidVersion) {
                showErrorDialog(R.string.map_view, R.string.esri_map_not_supported, R.string.dismiss);
                return;
            }
            geoAttr = findItemByGlobalId(attrControl.getPageIndex());
            if (geoAttr == null) {
                showToast(getString(R.string.msg_no_spatial_globalid_found));
                return;
            }
        }
        if (!this.useEsriMap) {
            intent = new Intent(this, ((OutdoorsApplication) getApplication()).getMapActivityClass());
            ArrayList<String> referenceFeatures = buildReferenceFeatures(attrControl);
            // An empty list is sent as null rather than as an empty extra.
            intent.putStringArrayListExtra("REFERENCE_FEATURE_GML", referenceFeatures.size() != 0 ? referenceFeatures : null);
        } else {
            intent = new Intent(this, ((OutdoorsApplication) getApplication()).getEsriMapActivityClass());
            intent.putExtra("ESRI_GLOBALID", this.instanceManager.getValue(geoAttr));
        }
        int groupIndex = formRepository.indexOfGroupId(attrControl.getPageIndex());
        SelectionTracker recordFlags = this.instanceManager.getRowFlags(groupIndex);
        intent.putExtra("IS_NEW", recordFlags.isSelected(recordFlags.getCurrentIndex() - 1));
        intent.putExtra("IS_EDITABLE", this.instanceManager.getCellFor(attrControl).isEditable());
        intent.putExtra("IS_FROM_DOMAIN_ATTRIBUTE", (attrControl.getDomainAttribute() != null && !attrControl.getDomainAttribute().equals("")));
        intent.putExtra("LOADED_FROM_TABULAR", true);
        intent.putExtra("add_tree_mode", 4);
        intent.putExtra("ICON_ID", groupIndex);
        intent.putExtra("MAP_ACTIVITY", 2);
        intent.putExtra("LAYOUT_ID", this.layoutId);
        Property formGroup = this.formRepository.findGroupByControl(attrControl.getName());
        intent.putExtra("SECTION_ID", formGroup.getTitle());
        intent.putExtra("SECTION_INDEX", groupIndex);
        intent.putExtra("LAYOUT_ITEM_ID", attrControl.getName());
        // Request code 8 must match the map case in handleActivityResult.
        startActivityForResult(intent, 8);
    }

    /**
     * Builds a list of features other than the current feature for display in the map screen
     *
     * @param attrControl current entity field
     * @return an array of String objects of the form "[section index];[geometry type];[coordinates]"
     */
    public final ArrayList<String> buildReferenceFeatures(AttributeDefinition attrControl) {
        ArrayList<String> locationList = new ArrayList<String>();
        ArrayList<AttributeDefinition> geoFields = this.formRepository.filterControls("MapControl", null, this.formRepository.getControls());
        for (AttributeDefinition geoField : geoFields) {
            int groupIndex = this.formRepository.indexOfGroupId(geoField.getPageIndex());
            int cellIndex = this.formRepository.indexOfControl(geoField);
            ArrayList<ArrayList<FieldState>> rowSet = this.instanceManager.getRowList(groupIndex);
            SelectionTracker recordFlags = this.instanceManager.getRowFlags(groupIndex);
            for (int rowIndex = 0; rowIndex < recordFlags.size(); ++rowIndex) {
                // The current record of the field being edited is left out because the map screen
                // edits it itself; rowIndex is 0-based and getCurrentIndex is 1-based.
                boolean isSkip = geoField.getDefaultValue().equals(attrControl.getDefaultValue());
                if (isSkip && recordFlags.getCurrentIndex() == rowIndex + 1) {
                    continue;
                }
                FieldState geoItem = rowSet.get(rowIndex).get(cellIndex);
                String rawValue = this.instanceManager.getValue(geoItem);
                // try to parse value as location and if successful, add coordinate string to list
                GeoLocation location = GeoLocation.fromLocationXml(rawValue, geoField);
                if (location != null) {
                    String itemKml = null;
                    if (geoField.getDescription() == null || geoField.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
                        // A null description counts as a point and, through string concatenation,
                        // is written as "null": group 0 gives "0;null;47.1 -122.3", or
                        // "0;Point;47.1 -122.3" when set.
                        itemKml = groupIndex + ";" + geoField.getDescription() + ";" + location.getLatitude() + " " + location.getLongitude();
                    } else if (geoField.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()) || geoField.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) {
                        // Lines and polygons carry their full coordinate text; any other geometry
                        // type produces no entry.
                        itemKml = groupIndex + ";" + geoField.getDescription() + ";" + location.getCoordinateText();
                    }
                    if (itemKml != null) {
                        locationList.add(itemKml);
                    }
                }
            }
        }
        return locationList;
    }

    /**
     * Activates a manual location request for this coordinate field
     */
    public final void queueLocationItem(FieldState cell) {
        // The cell is queued only if the provider is already running. When this call only asks for
        // permission, the grant restarts updates without the cell, so the user must open the field
        // again.
        boolean providerActive = requestLocation(true);
        if (providerActive) {
            this.pendingLocationItems.add(cell);
        }
        // Called even when the request failed; showLocationProgress shows the dialog only when a
        // provider with a type other than none exists.
        showLocationProgress(true);
    }


    /**
     * Saves the field's geometry for display on the map screen
     *
     * @param attrControl the editable field
     */
    public final void showMapForField(AttributeDefinition attrControl) {
        if (!attrControl.getType().equalsIgnoreCase("MapControl")) {
            return;
        }
        FieldState item = this.instanceManager.getCellFor(attrControl);
        String storedData = item.getOptionValue(this.sessionData.getValueKey(attrControl));
        GeoLocation location = GeoLocation.fromLocationXml(storedData, attrControl);
        // Without a stored geometry the saved path is set to "" and the saved position to -1
        // values, so the map screen does not show data from another field.
        if (location == null) {
            SettingsManager.setGeoPathLogged("", this);
            SettingsManager.saveLocationFix(-1, -1, -1, this);
            SettingsManager.saveOldLocation(-1, -1, -1, this);
            SettingsManager.setMoveTreeId(this, 0);
        } else {
            // A null description is treated as a point; descriptions other than point, line or
            // polygon write nothing, so earlier saved values remain.
            if (attrControl.getDescription() == null || attrControl.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
                double latitude = Double.valueOf(location.getLatitude());
                double longitude = Double.valueOf(location.getLongitude());
                float accuracy = (float) location.getAccuracy();
                SettingsManager.saveLocationFix(latitude, longitude, accuracy, this);
                SettingsManager.saveOldLocation(latitude, longitude, accuracy, this);
                SettingsManager.setMoveTreeId(this, 0);
            } else if (attrControl.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()) || attrControl.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) {
                String extent = location.getCoordinateText();
                List<GeoPoint> vertices = Utils.parseCoordinateList(extent);
                SettingsManager.setGeoPathLogged(extent, this);
                // The first vertex becomes the saved position with accuracy -1;
                // parseCoordinateList must return at least one vertex or get(0) throws.
                SettingsManager.saveLocationFix(vertices.get(0).getLatitudeE6() / 1E6, vertices.get(0).getLongitudeE6() / 1E6, -1, this);
                SettingsManager.setMoveTreeId(this, 0);
            }
        }
    }

    /**
     * Starts the activity to retrieve a current location
     *
     * @param prompt indicates whether to ask the user for the location permission, if not already granted
     */
    public boolean requestLocation(boolean prompt) {
        if (!checkLocationPermission(prompt)) {
            return false;
        }
        // A running tracker is reused; stopLocationRequest sets it to null so the next request
        // builds a new one.
        if (this.locationProvider != null) {
            // already started, nothing new needed
            return ensureLocationEnabled();
        }
        ((GpsLocationProvider) LocationProvider.getCurrent()).setMode(0);
        this.locationProvider = new LocationTracker();
        this.locationProvider.startUpdates(this, new LocationTracker.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                showLocationProgress(false);
                // When the callback gives no location, these out-of-range values (-999 and
                // accuracy -1) are passed on to onLocationReceived.
                double lat = -999.0;
                double lng = -999.0;
                float acc = -1;
                if (location != null) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                    // round to 6 decimal places
                    lat = Math.round(lat * 1000000) / 1000000d;
                    lng = Math.round(lng * 1000000) / 1000000d;
                    acc = location.getAccuracy();
                }
                onLocationReceived(lat, lng, acc);
            }
        });
        // Stays true through onPause, which stops updates, so onResume can start them again
        // without prompting.
        this.locationPending = true;
        return ensureLocationEnabled();
    }

    /**
     * Verifies that the location provider is active and warns the user accordingly
     *
     * @return whether location provider is active
     */
    public final boolean ensureLocationEnabled() {
        if (this.locationProvider == null) {
            return false;
        }
        if (this.locationProvider.getProviderType() == LocationTracker.ProviderType.none) {
            // Posted to the UI thread so the dialog can be built no matter which thread calls
            // this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TabularFormActivity.this);
                    builder.setTitle(R.string.gps_title)
                            .setMessage(R.string.gps_disabled)
                            .setCancelable(true)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .setPositiveButton(R.string.enable,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                            dialog.dismiss();
                                            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            TabularFormActivity.this.startActivity(intent);
                                        }
                                    }
                            );
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            return false;
        } else if (this.locationProvider.getProviderType() == LocationTracker.ProviderType.network) {
            // A network provider is still accepted; the user is only told that accuracy is
            // limited.
            Toast.makeText(this, getString(R.string.limited_network_accuracy), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Stops the location requester.
     */
    public final void stopLocationRequest() {
        if (this.locationProvider == null) {
            return;
        }
        this.locationProvider.stopUpdates();
        // Set to null so requestLocation knows it must create and start a new tracker.
        this.locationProvider = null;
        ((GpsLocationProvider) LocationProvider.getCurrent()).stop();
    }

    /**
     * Controls the display of the progress spinner while waiting for the location
     *
     * @param showItems true = show spinner, false = hide spinner
     */
    public void showLocationProgress(boolean showItems) {
        if (showItems) {
            if (this.locationProvider != null && this.locationProvider.getProviderType() != LocationTracker.ProviderType.none) {
                this.locationProgressDialog.setMessage(getResources().getString(R.string.retrieving_coordinates));
                this.locationProgressDialog.show();
            }
        } else {
            this.locationProgressDialog.dismiss();
        }
    }

    /**
     * Stores a GlobalID returned by the ESRI map screen and refreshes the map field.
     *
     * @param item the map field
     * @param newValue the new GlobalID
     */
    public boolean applyValueAndRefresh(FieldState item, String newValue) {
        AttributeDefinition attrControl = this.formRepository.findControlByKey(item.getName());
        FieldState globalIdField = findItemByGlobalId(attrControl.getPageIndex());
        String oldGlobalId = this.instanceManager.getValue(globalIdField);
        // The pending map edit is moved from the old GlobalID to the new one before the field
        // takes the new value.
        this.valueStore.removePendingEdit(oldGlobalId);
        this.valueStore.addPendingEdit(newValue, attrControl);
        if (this.instanceManager.setCellValue(globalIdField, newValue)) {
            this.instanceManager.runStepsForField(globalIdField, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
        }
        return applyComputedValue(item);
    }

    /**
     * Stores the location saved by the map screen in a map field.
     *
     * @param item the map field
     */
    public boolean applyComputedValue(FieldState item) {
        AttributeDefinition attrControl = this.formRepository.findControlByKey(item.getName());

        if (!item.isEditable()) {
            return false;
        }
        String displayText = null;
        // This reads back what showMapForField and the map screen stored in SettingsManager; for a
        // geometry type other than point, line or polygon, displayText stays null and null is
        // passed to setCellValue.
        if (attrControl.getDescription() == null || attrControl.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
            // use saved location fix data
            double[] locationProperties = SettingsManager.getSavedLocationValues(this);
            // Returns false when the map screen left no saved position, so the field is not
            // changed.
            if (locationProperties == null) {
                return false;
            }
            GeoLocation location = GeoLocation.fromCoordinates(attrControl, locationProperties[0], locationProperties[1], locationProperties[2]);
            if (location != null) {
                displayText = location.toDisplayText(this, attrControl);
            }
        } else if (attrControl.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()) || attrControl.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) {
            // use saved coordinate list
            GeoLocation location = GeoLocation.fromCoordinateText(attrControl, SettingsManager.getGeoPath(this));
            if (location != null) {
                displayText = location.toDisplayText(this, attrControl);
            }
        }
        if (this.instanceManager.setCellValue(item, displayText)) {
            this.instanceManager.runStepsForField(item, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
        }
        return true;
    }

    /**
     * Returns the code of the first lookup item matching the field's value.
     *
     * @param globalIdField the field
     * @return the code or null if no value can be computed
     */
    public String getCalculatedValue(FieldState globalIdField) {
        String globalId = this.instanceManager.getValue(globalIdField);
        AttributeDefinition attrControl = this.formRepository.findControlByKey(globalIdField.getName());
        // A value is computed only when the style class is null, "" or "0" and the lookup table's
        // prefix reads "true" in any case; the code of the first match is returned.
        if (globalId != null && (attrControl.getStyleClass() == null || attrControl.getStyleClass().equals("") || attrControl.getStyleClass().equals("0"))) {
            Picklist domainTable = this.domainSource.getTable(attrControl.getIconName());
            if (domainTable != null && domainTable.getPrefix() != null && domainTable.getPrefix().equalsIgnoreCase("true")) {
                ArrayList<Attribute> domainAttributeList = this.instanceManager.getLookupItemsFor(globalIdField, globalId);
                return (domainAttributeList.size() == 0) ? null : domainAttributeList.get(0).getCode();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Restores pending items, new records and ID counters from the saved state.
     */
    public void restoreDeferredState() {
        // pendingState is set only by restoreState and is cleared at the end, so this runs at most
        // once per restore. It uses formRepository and instanceManager, so it must run after both
        // are created.
        if (this.pendingState == null) {
            return;
        }
        Log.i(TAG2, "Restoring state");
        for (String idKey : this.pendingState.getIncludeIds()) {
            String[] pieces = idKey.split(",");
            AttributeDefinition attrControl = this.formRepository.findControlByKey(pieces[0]);
            int cellIndex = Integer.parseInt(pieces[1]);
            FieldState cell = this.instanceManager.getCellAt(attrControl, cellIndex);
            this.pendingLocationItems.add(cell);
        }
        for (String idKey : this.pendingState.getExcludeIds()) {
            String[] pieces = idKey.split(",");
            AttributeDefinition attrControl = this.formRepository.findControlByKey(pieces[0]);
            int cellIndex = Integer.parseInt(pieces[1]);
            FieldState cell = this.instanceManager.getCellAt(attrControl, cellIndex);
            this.autoCollectBlacklist.add(cell);
        }
        for (String idKey : this.pendingState.getExtraIds()) {
            String[] pieces = idKey.split(",");
            // The first piece is looked up with findGroupByName, so it must match the group
            // identifier written by saveState for the same group.
            Property groupControl = this.formRepository.findGroupByName(pieces[0]);
            int rowNumber = Integer.parseInt(pieces[1]);
            int groupIndex = formRepository.indexOfGroupId(groupControl.getRecordId());
            // Row numbers are saved 1-based by saveState, so one is subtracted to get the tracker
            // index; "A,3" marks index 2 of group A as new.
            this.instanceManager.getRowFlags(groupIndex).set(rowNumber - 1, true);
        }
        // restore current and next ID values
        IdGenerator pkGenerator = this.sessionData.getIdGenerator();
        pkGenerator.setGlobalPrefix(this.pendingState.getSearchText());
        pkGenerator.setLastGlobalNumber(this.pendingState.getSortIndex());
        pkGenerator.setNextGlobalPrefix(this.pendingState.getSortField());
        HashMap<String, String> customList = new HashMap<String, String>();
        for (String triple : this.pendingState.getSelectedIds()) {
            // String.split takes a regular expression, so TYPE_SEPARATOR is matched as a pattern,
            // and a key that contains the separator splits into the wrong pieces.
            String[] pieces = triple.split(QueryFilter.TYPE_SEPARATOR);
            customList.put(pieces[0], pieces[1]);
        }
        pkGenerator.setCustomPrefixes(customList);
        HashMap<String, Integer> customList2 = new HashMap<String, Integer>();
        for (String triple : this.pendingState.getHiddenIds()) {
            String[] pieces = triple.split(QueryFilter.TYPE_SEPARATOR);
            customList2.put(pieces[0], Integer.parseInt(pieces[1]));
        }
        pkGenerator.setCustomCounters(customList2);
        HashMap<String, String> customList3 = new HashMap<String, String>();
        for (String triple : this.pendingState.getPinnedIds()) {
            String[] pieces = triple.split(QueryFilter.TYPE_SEPARATOR);
            customList3.put(pieces[0], pieces[1]);
        }
        pkGenerator.setCustomBases(customList3);
        TicketSequenceManager tsGenerator = this.sessionData.getTicketSequence();
        tsGenerator.setModified(this.pendingState.isEnabled());
        tsGenerator.setLastSequence(this.pendingState.getName());
        this.pendingState = null;
    }

    /**
     * Verifies whether a field can be edited and is not skipped on entry.
     *
     * @param item a field reference
     * @return true if field can have valid entry, false otherwise
     */
    public final boolean isItemEditable(FieldState item) {
        AttributeDefinition attrControl = this.formRepository.findControlByKey(item.getName());
        if (!WizardSection.isEditable(attrControl, item)) {
            return false;
        }
        if (attrControl.isWizardEntrySkip()) {
            return false;
        }
        // A field marked to skip when there is one choice is skipped only when its lookup list has
        // exactly one item; an empty list still counts as editable.
        if (attrControl.isWizardEntrySkipIfOne()) {
            ArrayList<Attribute> domainAttributeList = this.instanceManager.getLookupItems(item);
            return (domainAttributeList.size() == 1) ? false : true;
        }
        return true;
    }

    /**
     * Verifies field value is in valid format
     *
     * @param item the field to validate
     * @return flag that indicates validity of change
     */
    public final boolean validateItem(FieldState item) {
        String errorMessage = this.instanceManager.buildErrorMessage(item);
        if (!errorMessage.equals("")) {
            showMessage(R.string.warning, getString(R.string.validation_error_msg) + errorMessage, R.string.dismiss);
            return false;
        }
        return true;
    }

    /**
     * Indicates whether the group's current record has a field that should receive entry.
     *
     * @param group the group
     * @return true if such a field exists
     */
    public boolean hasEditableItem(Property group) {
        return findFirstValidItem(group) != null;
    }

    /**
     * Removes the given fields from the pending location list and the auto-collect blacklist.
     *
     * @param items the fields to remove
     */
    public void removePendingItems(ArrayList<FieldState> items) {
        for (FieldState item : items) {
            while (this.pendingLocationItems.contains(item)) {
                this.pendingLocationItems.remove(item);
            }
            while (this.autoCollectBlacklist.contains(item)) {
                this.autoCollectBlacklist.remove(item);
            }
        }
    }

    /**
     * Handles result of a field data-entry activity.
     *
     * @param requestCode code for the activity invoked
     * @param resultCode return code of the current activity
     * @param data data of the result, if any
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(-1, -1, null);
        // while read-only, keep the result instead of handling it
        if (this.isReadOnly) {
            // Only the latest result is kept; an earlier unhandled result is overwritten.
            this.pendingActivityResult = new ActivityResult(requestCode, resultCode, data);
            return;
        }
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles result of a field data-entry activity.
     *
     * @param requestCode code for the activity invoked
     * @param resultCode return code of the current activity
     * @param data data of the result, if any
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        clearFocusedField();
                        String layoutItemId = bundle.getString("LAYOUT_ITEM_ID");
                        String newValue = bundle.getString("selected_ids");
                        AttributeDefinition attrControl = this.formRepository.findControlByKey(layoutItemId);
                        FieldState item = this.instanceManager.getCellFor(attrControl);
                        // concatenate items into a string
                        if (newValue != null && attrControl.getType().equalsIgnoreCase("DomainComment")) {
                            String sbuf = "";
                            if (this.instanceManager.getValue(item) != null) {
                                sbuf = this.instanceManager.getValue(item);
                            }
                            ArrayList<Attribute> items = this.instanceManager.getLookupItemsFor(item, newValue);
                            for (Attribute selectedItem : items) {
                                sbuf = sbuf + selectedItem.getTitle();
                            }
                            newValue = sbuf;
                        }
                        setItemValue(item, newValue);
                    }
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int cellName = bundle.getInt("field_tag");
                        String newValue = bundle.getString("barcode_text");
                        AttributeDefinition attrControl = this.formRepository.findControlByKey(Integer.toString(cellName));
                        FieldState item = this.instanceManager.getCellFor(attrControl);
                        // The scanned text goes through matchValuePattern before it is stored;
                        // this path does not pass through setItemValue, so no validation dialog or
                        // focus change follows.
                        newValue = this.sessionData.matchValuePattern(newValue, attrControl);
                        if (this.instanceManager.setCellValue(item, newValue)) {
                            this.instanceManager.runStepsForField(item, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
                        }
                    }
                }
                break;
            case 3:	// launch photo
            case 4:	// launch signature
            case 5:	// launch file
            case 6: // launch QRCode
            {
                String newImagePath = null;
                if ((resultCode == RESULT_OK) && (data != null)) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        if (requestCode == 5) {
                            newImagePath = bundle.getString("file_path_list");
                        }
                        else if (requestCode == 3) {
                            String imagePath = bundle.getString("image_path");
                            newImagePath = imagePath;
                        } else if (requestCode == 4) {
                            String imagePath = bundle.getString("image_path");
                            // An empty path from the signature screen is treated as no signature.
                            if (imagePath.equals("")) {
                                newImagePath = null;
                            } else {
                                newImagePath = imagePath;
                            }
                        } else if (requestCode == 6) {
                            String imagePath = bundle.getString("image_path");
                            newImagePath = imagePath;
                        }
                    }
                }
                // This relies on focusedLayoutItemId, which is saved to the bundle so results
                // arriving after the activity is recreated still find their field.
                String layoutItemId = getFocusedLayoutItemId();
                AttributeDefinition attrControl = this.formRepository.findControlByKey(layoutItemId);
                FieldState item = this.instanceManager.getCellFor(attrControl);
                String oldValue = this.instanceManager.resolveIds(item.getDefaultValue());
                // Even a cancelled or empty result reaches mergeIds with a null path, unless the
                // old value is also null.
                if (this.instanceManager.equalsNullable(oldValue, newImagePath)) {
                    return;
                }
                newImagePath = this.instanceManager.mergeIds(oldValue, newImagePath);
                this.instanceManager.setCellValue(item, newImagePath);
                this.instanceManager.runStepsForField(item, EnumSet.of(EvalStep.COND, EvalStep.CALC, EvalStep.CHLD, EvalStep.VLDN));
                break;
            }
            case 8:
                if (resultCode == RESULT_OK) {
                    final String layoutItemId = getFocusedLayoutItemId();
                    AttributeDefinition attrControl = this.formRepository.findControlByKey(layoutItemId);
                    FieldState item = this.instanceManager.getCellFor(attrControl);
                    if (this.useEsriMap) {
                        if (data == null || data.getExtras() == null) {
                            return;
                        }
                        applyValueAndRefresh(item, data.getExtras().getString("ESRI_GLOBALID"));
                    } else {
                        // A point the user cleared on the map is blacklisted so automatic
                        // collection does not fill it again.
                        if (data != null && data.getExtras() != null && data.getExtras().getBoolean("AUTO_POINT_CLEARED")) {
                            this.autoCollectBlacklist.add(item);
                        }
                        applyComputedValue(item);
                    }
                }
                break;
            default:
                // Request codes not handled here, including 7, are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Called when the activity becomes visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!this.isReadOnly) {
            // The backup helper is started only for editable forms, while onStop always stops it.
            this.lifecycleHelper.start();
        }
    }

    /**
     * Called when a permission response is received
     *
     * @param permissionType type of the permission the response is in reference to
     * @param permissions list of the permissions the response is in reference to
     * @param grantResults list of the result codes for the permissions
     */
    @Override
    public void onRequestPermissionsResult(int permissionType, String[] permissions, int[] grantResults) {
        switch (permissionType) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // prompt is false here so a refusal cannot trigger a second permission dialog
                    // from inside the result handler.
                    requestLocation(false);
                } else {
                    // The "{0}" placeholder in the message is replaced with "Location".
                    showMessage(R.string.warning, getString(R.string.permission_required).replace("{0}","Location"), R.string.dismiss);
                }
                break;
        }
    }

    /**
     * Called when the activity returns to the on-screen state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.isReadOnly) {
            return;
        }
        if (this.locationPending) {
            requestLocation(false);
        }
    }

    /**
     * Called when the activity becomes a background task.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop whenever the activity leaves the screen; locationPending is left
        // unchanged so onResume can restart them.
        stopLocationRequest();
        clearFocusedField();
    }

    /**
     * Called when the activity is invisible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.lifecycleHelper.stop();
    }

    /**
     * Invoked on activity creation
     *
     * @param bundle activity state
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            // Set before initDataManager, which passes it to the FormController constructor.
            this.isRestoring = true;
            // Only loads the bundle into pendingState; restoreDeferredState applies it once the
            // form and data manager exist.
            restoreState(bundle);
        }

        // Created here because showLocationProgress uses it without a null check.
        this.locationProgressDialog = new ProgressDialog(this);
        initFieldListener();
        initValueListener();
        this.lifecycleHelper = new BackupManager(this);
    }

    /**
     * Invoked when the activity may be temporarily destroyed.
     *
     * @param outState state values
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG2, "Saving state");
        saveState(outState);
        // The backup runs after the bundle is filled, so the ID counters it saves match the saved
        // state.
        this.lifecycleHelper.runBackup();
    }

}
