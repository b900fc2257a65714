/*
 * Converts between stored form data and delimited barcode text, both ways, driven by a JSON import
 * template that sets the field list, delimiters, date format and quoting. For export,
 * generateBarcode loads a data set and hands it to buildBarcodeText, which checks the template
 * fields, then builds one header row and the detail rows through buildRowText and
 * formatFieldValue. For import, importData loads the template by title, removes the framing
 * delimiters and splits the text into rows. It then turns each row into DataSetItem lists with
 * buildRecordValues and, in append mode, saves features through collectOutput and renderOutput.
 * importData replaces the importExpression, headerFields and detailFields fields on each call, so
 * the three getters only reflect the latest import.
 */
package com.welvavex.mobile.android.util;

import android.content.Context;

import app.formula.FormulaEvaluator;
import app.formula.Utils;
import app.formula.ValueImporter;
import app.dataset.FormController;
import app.dataset.GeoLocation;
import app.dataset.ImportTemplate;
import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Feature2;
import app.entity.Property;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AdvancedBarcodeManager {
    /**
     * Inner non-static exception, so it can only be created through an instance of the enclosing
     * manager. The constructor does not pass the text to Exception; getMessage is overridden to
     * return the public field instead.
     */
    public class AdvancedBarcodeException extends Exception {
        public String message;

        public AdvancedBarcodeException(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Template parsed by the latest importData call. It stays null until importData has run.
     */
    public ImportTemplate importExpression;
    public Context context;
    public DatabaseManager dataStore;
    /**
     * Key controls of the header sections. importData replaces this list on every call and fills
     * it only when appendMode is false.
     */
    public List<AttributeDefinition> headerFields;
    /**
     * Key controls of the detail section paired with each header form. Like headerFields, it is
     * replaced on each importData call and filled only when appendMode is false.
     */
    public List<AttributeDefinition> detailFields;

    public AdvancedBarcodeManager(Context context) {
        this.context = context;
        // Uses the shared DatabaseManager instance for the given context for all data set lookups
        // and record-id queries.
        this.dataStore = DatabaseManager.getInstance(context);

    }

    /**
     * item is the template JSON, and formvalueId picks the data set. Returns an empty string when
     * no data set exists for that reference or it has no items; otherwise the text comes from
     * buildBarcodeText.
     */
    public String generateBarcode(FormController controller, String item, String formvalueId) throws AdvancedBarcodeException {
        DataSet dataSet = dataStore.getDataSetByRef(formvalueId);
        String barcode = "";
        if (dataSet != null && dataSet.getItems() != null) {
            // The cast requires getItems to return an ArrayList, since buildBarcodeText takes that
            // type.
            ArrayList<DataSetItem> records = (ArrayList<DataSetItem>) dataSet.getItems();
            barcode = buildBarcodeText(new app.backup.FormController(context, formvalueId, controller), item, records);


        }
        return barcode;
    }

    /**
     * Result is start delimiter + header row + detail rows + end terminator. All fields are
     * checked against the schema before any text is built, so an unknown section or field throws
     * before output starts. Calculation fields are skipped in the checks because they have no
     * schema control.
     */
    public String buildBarcodeText(app.backup.FormController dataModel, String importExpression, ArrayList<DataSetItem> dataRecords) throws AdvancedBarcodeException {

        String outputString = "";
        Integer recordsCount = 0;
        long currentPageIndex = -1;
        boolean group = false;
        FormController formSchema = dataModel.getSchema();
        ImportTemplate importTemplate = new ImportTemplate();


        // loadFromJson reports failure through its return value, so a bad template becomes an
        // AdvancedBarcodeException here.
        if (!importTemplate.loadFromJson(importExpression)) {
            throw new AdvancedBarcodeException("Error parsing expression.");
        }

        ImportTemplate.FormatOptions formatOptions = importTemplate.getFormatOptions();


        //Check for validity of the Header fields
        for (ImportTemplate.FieldDescriptor header : importTemplate.getContentHeaderFields()) {
            if (header.getDataType().equalsIgnoreCase("Calculation")) {
                continue;
            }
            AttributeDefinition field = findField(header.getSectionDescriptor(), header.getItemDescriptor(), formSchema);

            if (field == null) {
                throw new AdvancedBarcodeException("Field " + header.getSectionDescriptor() + "." + header.getItemDescriptor() + " not found.");
            } else {
                // A section's getGroup string counts as instanced only when it parses as "true"
                // (case-insensitive). Header values are read at position 0 only, so they must come
                // from a single-instance section.
                Property layout = formSchema.findGroupByControl(field.getName());
                boolean isInstanced = Boolean.parseBoolean(layout.getGroup());
                if (isInstanced)
                    throw new AdvancedBarcodeException("Header fields should be from a non-instanced section.");
            }
        }
        //Generate Header values
        outputString = buildRowText(importTemplate.getFormatOptions(), importTemplate.getContentHeaderFields(), 0, dataModel, dataRecords);

        //Check for validity of the Detail fields
        for (ImportTemplate.FieldDescriptor detail : importTemplate.getContentDetailFields()) {
            if (detail.getDataType().equalsIgnoreCase("Calculation")) {
                continue;
            }

            AttributeDefinition field = findField(detail.getSectionDescriptor(), detail.getItemDescriptor(), formSchema);
            if (field == null) {
                throw new AdvancedBarcodeException("Field " + detail.getSectionDescriptor() + "." + detail.getItemDescriptor() + " not found.");
            } else {
                // The first non-calculation detail field fixes the page index and the instanced
                // flag. It also decides how many detail rows are produced.
                if (currentPageIndex == -1) {
                    currentPageIndex = field.getPageIndex();
                    Property layout = formSchema.findGroupByControl(field.getName());
                    group = Boolean.parseBoolean(layout.getGroup());

                    // For an instanced section, each data item whose key is the first detail
                    // field's name counts as one row, whatever its position. For example, 3 such
                    // items give rows 0 to 2, and 70 are cut to 50. A non-instanced section gives
                    // exactly one row.
                    if (group) {
                        for (DataSetItem item : dataRecords) {
                            if (item.getKey().equals(field.getName()))
                                recordsCount++;
                        }
                        if (recordsCount > 50) {
                            recordsCount = 50;
                        }

                    } else {
                        recordsCount = 1;
                    }

                } else {
                    // Later detail fields must share the first field's page index only when that
                    // section is instanced. Fields from non-instanced sections are not checked
                    // against each other.
                    if (field.getPageIndex() != currentPageIndex && group)
                        throw new AdvancedBarcodeException("Detail fields should be from the same instance section.");
                }
            }

        }

        //Generate Detail values
        for (int i = 0; i < recordsCount; ++i) {
            String header = buildRowText(importTemplate.getFormatOptions(), importTemplate.getContentDetailFields(), i, dataModel, dataRecords);
            // In append-to-header mode buildRowText leaves off the line terminator. Each non-empty
            // detail row then joins the same line behind one field delimiter, for example header
            // "A,B" plus detail "C" gives "A,B,C".
            if (formatOptions.isAppendDetailsToHeader() && !header.isEmpty())
                header = formatOptions.getFieldDelimiter() + header;

            outputString += header;
        }

        outputString = formatOptions.getStartOfDataDelimiter() + outputString + formatOptions.getEndOfDataTerminator();

        return outputString;
    }


    /**
     * Joins one value per template field with the field delimiter. Stored values are read in the
     * resource datetime pattern as UTC (outdf) and written in the template's date format. A field
     * with no item at rowIndex contributes an empty value, so the column count always equals the
     * field count.
     */
    public final String buildRowText(ImportTemplate.FormatOptions formatOptions, ArrayList<ImportTemplate.FieldDescriptor> fields, int rowIndex,
                                app.backup.FormController dataModel, List<DataSetItem> dataRecords) throws AdvancedBarcodeException {
        String outputString = null;
        DateFormat outdf = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        DateFormat dateFormat;
        FormController formSchema = dataModel.getSchema();
        AttributeDefinition field;
        String value = "";

        outdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        dateFormat = createDateFormat(formatOptions.getDateFormat(), formatOptions.isUtc());

        for (ImportTemplate.FieldDescriptor header : fields) {
            String datatype = header.getDataType();
            value = "";

            if (datatype.equalsIgnoreCase("Calculation")) {
                // A new evaluator is built for each calculation field. It works out the formula in
                // the item descriptor against the data items for this row index.
                FormulaEvaluator formulaEvaluator = new FormulaEvaluator(context, dataModel);
                value = formulaEvaluator.evaluateForRow(header.getItemDescriptor(), rowIndex, dataRecords);


            } else {
                // findField can return null here. The fields were checked by buildBarcodeText
                // before this call, so they resolve when called from there.
                field = findField(header.getSectionDescriptor(), header.getItemDescriptor(), formSchema);

                for (DataSetItem dsItem : dataRecords) {
                    // Only the first item whose key and position both match is used. Quoting
                    // applies only when the template marks the field's type as String and
                    // quoteStrings is on.
                    if (dsItem.getKey().equals(field.getName()) && dsItem.getPosition().equals(rowIndex)) {
                        value = formatFieldValue(field, dsItem.getValue(), outdf, dateFormat, datatype.equalsIgnoreCase("String") && formatOptions.isQuoteStrings());
                        break;
                    }
                }
            }


            // The first pass turns null into "" so no leading delimiter is written. Values "x", ""
            // and "z" with "," give "x,,z".
            outputString = outputString == null ? "" : outputString + formatOptions.getFieldDelimiter();
            outputString += value;
        }
        //append delimiters
        outputString = outputString == null ? "" : outputString;

        outputString += !formatOptions.isAppendDetailsToHeader() ? formatOptions.getLineTerminator() : "";
        return outputString;
    }


    /**
     * Returns the trimmed value with geometry and date changes applied, and quoted if asked. A
     * null value comes back as "". Any step that fails leaves the value from the step before it.
     */
    public final String formatFieldValue(AttributeDefinition field, String value, DateFormat outdf, DateFormat dateFormat, boolean quoteStrings) {
        String formattedValue = value != null ? value.trim() : value;
        Date tmpdate;
        // Handle geometry fields
        if (field.getType().equalsIgnoreCase("GpsControl")
                || field.getType().equalsIgnoreCase("MapControl")) {

            // Parses the untrimmed value. When the XML does not parse, the else branch below tries
            // GML on the trimmed copy.
            GeoLocation geo = GeoLocation.fromLocationXml(value, field);

            if (geo != null) {
                if (field.getType().equalsIgnoreCase("GpsControl")) {
                    formattedValue = geo.getLatitude() + " " + geo.getLongitude();
                } else if (field.getType().equalsIgnoreCase("MapControl")) {
                    // A MapControl whose description is null or "Point" is written as "lat lon"
                    // like a GPS field. Line and polygon geometries use the coordinate text
                    // instead.
                    if (field.getDescription() != null && !field.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name()))
                        formattedValue = geo.getCoordinateText();
                    else
                        formattedValue = geo.getLatitude() + " " + geo.getLongitude();

                }
            } else {
                //Check if GML format and parse it
                try {
                    // Exceptions from the GML parse are swallowed, so text that is neither XML nor
                    // GML passes through unchanged.
                    formattedValue = Utils.parseGmlPosition(formattedValue);
                } catch (Exception e) {
                }
            }
        }

        if (field.getType().equalsIgnoreCase("Date") || field.getType().equalsIgnoreCase("DateTime")) {
            String outputstring = "";
            try {
                // Stored dates are read with the UTC storage pattern and reformatted. A value that
                // does not parse, or a null value (the NullPointerException branch), is left as it
                // was.
                tmpdate = outdf.parse(formattedValue);
                outputstring = dateFormat.format(tmpdate);
                formattedValue = outputstring;
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();

            }
        }

        // Empty values are never quoted. Embedded quotes are doubled, so He said "hi" becomes "He
        // said ""hi""".
        if (quoteStrings && formattedValue != null && !formattedValue.equals(""))
            formattedValue = "\"" + formattedValue.replace("\"", "\"\"") + "\"";

        return formattedValue != null ? formattedValue : "";

    }

    /**
     * A null or empty pattern falls back to the resource datetime pattern. An invalid non-null
     * pattern raises an AdvancedBarcodeException naming it. Without the utc flag the format keeps
     * the device's default time zone.
     */
    public final DateFormat createDateFormat(String dateFormat, boolean utc) throws AdvancedBarcodeException {
        DateFormat df;

        try {
            if (dateFormat == null || dateFormat.equals(""))
                df = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
            else
                df = new SimpleDateFormat(dateFormat);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (dateFormat != null)
                throw new AdvancedBarcodeException("Invalid date format " + dateFormat + ".");

            df = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        }

        if (utc)
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df;
    }

    /**
     * Looks up the section by its name first, then the control by that section's record id and the
     * field name. Returns null when either lookup finds nothing.
     */
    public final AttributeDefinition findField(String sectionName, String fieldName, FormController formSchema) {
        AttributeDefinition field;


        Property layout = formSchema.findGroupByName(sectionName);
        if (layout == null) {

            field = null;

        } else {
            long layoutId = layout.getRecordId();
            field = formSchema.findControlByIdAndName(layoutId, fieldName);

        }
        return field;
    }

    /**
     * Returns a map from section subtitle to the DataSetItems imported for it. In append mode it
     * also creates or updates features, and otherwise it records the key controls in headerFields
     * and detailFields. Row 0 of the barcode is the header row and every later row is a detail
     * row.
     */
    public HashMap<String, List<DataSetItem>> importData(String title, List<AppSettings> formSchemas, String inputdata, boolean appendMode) throws AdvancedBarcodeException {
        Feature2 feature2 = null;
        headerFields = new ArrayList<>();
        detailFields = new ArrayList<>();

        // Storage-side format: the resource datetime pattern in UTC, which is the form dates are
        // turned into before import.
        DateFormat df = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String importDefinition = null;
        DateFormat dateFormat;


        feature2 = dataStore.getImportType(title);
        // The import type's owner value holds the template JSON that is parsed below.
        importDefinition = feature2.getOwner();

        importExpression = new ImportTemplate();

        if (!importExpression.loadFromJson(importDefinition)) {
            throw new AdvancedBarcodeException("Error parsing import expression.");
        }

        ImportTemplate.FormatOptions formatOptions = importExpression.getFormatOptions();

        String fieldDeLimiter = formatOptions.getFieldDelimiter();
        String lineTerminator = formatOptions.getLineTerminator();
        String startofDataDL = formatOptions.getStartOfDataDelimiter();
        String endofDataTerminator = formatOptions.getEndOfDataTerminator();

        // Same rules as createDateFormat: empty means the resource pattern, and an invalid
        // non-null pattern throws.
        try {
            if (formatOptions.getDateFormat() == null || formatOptions.getDateFormat().equals(""))
                dateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
            else
                dateFormat = new SimpleDateFormat(formatOptions.getDateFormat());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (formatOptions.getDateFormat() != null)
                throw new AdvancedBarcodeException("Invalid date format " + formatOptions.getDateFormat() + ".");

            dateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        }

        if (formatOptions.isUtc())
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // An empty terminator always passes this check. lastIndexOf("") then returns the full
        // length, so the cut below leaves the text unchanged.
        if (!inputdata.endsWith(endofDataTerminator)) {

            throw new AdvancedBarcodeException("Barcode does not end with '" + endofDataTerminator + "', aborting import.");
        }

        if (startofDataDL != null && !startofDataDL.equals("")) {
            if (!inputdata.contains(startofDataDL)) {
                throw new AdvancedBarcodeException("Start of Data delimeter '" + startofDataDL + "' was not found, aborting import.");
            } else {
                // Drops everything up to and including the first start delimiter, so "xx#A,B$"
                // with "#" becomes "A,B$".
                inputdata = inputdata.substring(inputdata.indexOf(startofDataDL) + startofDataDL.length(), inputdata.length());
            }
        }

        // The endsWith check above puts the last terminator at the very end, so this removes just
        // the terminator.
        inputdata = inputdata.substring(0, inputdata.lastIndexOf(endofDataTerminator));

        // One trailing line terminator is removed because splitting with limit -1 would otherwise
        // yield an empty last row. That row would then fail the detail field-count check.
        if (inputdata.endsWith(lineTerminator))
            inputdata = inputdata.substring(0, inputdata.lastIndexOf(lineTerminator));

        // mergeSegments returns "" only when a detail row does not have exactly six columns.
        if (formatOptions.isDetectOldVicForestsBarcode()) {
            inputdata = mergeSegments(inputdata, importExpression);

            if (inputdata.equals(""))
                throw new AdvancedBarcodeException("Error translating old data.");
        }

        // loopstart is the offset from detail index i to its row in tableRows, since row 0 is the
        // header.
        ArrayList<String> tableRows = splitDelimited(inputdata, lineTerminator);
        int loopstart = 1;
        List<Property> layouts = dataStore.getSectionsForLayouts(formSchemas);

        Map<String, Property> mapSections = new HashMap<String, Property>();

        for (Property layout : layouts) {

            mapSections.put(layout.getTitle(), layout);

        }

        ArrayList<Property> headerLayouts = new ArrayList<>();
        ArrayList<Property> detailLayouts = new ArrayList<>();
        // The header row must hold exactly one value per header template field. For example, 3
        // fields against "a,b" reports Required 3 and Found 2.
        ArrayList<String> recordValues = splitDelimited(tableRows.get(0), fieldDeLimiter);

        if (recordValues.size() != importExpression.getContentHeaderFields().size()) {

            throw new AdvancedBarcodeException("Header fields mismatch.\nRequired: " + importExpression.getContentHeaderFields().size() + "\nFound: " + recordValues.size());

        }


        if (importExpression.getContentHeaderFields().size() > 0)
            headerLayouts = matchSectionsByName(importExpression.getContentHeaderFields(), layouts);

        //check for detail records
        if (tableRows.size() > 1) {
            // Every detail row is count-checked before any row is turned into items, so a bad row
            // stops the import before anything is saved.
            for (int i = 1; i < tableRows.size(); ++i) {
                ArrayList<String> detailValues = splitDelimited(tableRows.get(i), fieldDeLimiter);

                if (detailValues.size() != importExpression.getContentDetailFields().size()) {

                    throw new AdvancedBarcodeException("Detail fields mismatch.\nRequired: " + importExpression.getContentDetailFields().size() + "\nFound: " + detailValues.size());

                }
            }

        }

        // Number of detail rows, 0 when the barcode holds only a header.
        int detailRecordsCount = tableRows.size() - 1;

        if (importExpression.getContentDetailFields().size() > 0)
            detailLayouts = matchSectionsByName(importExpression.getContentDetailFields(), layouts);


        ArrayList<DataSetItem> dataSetItems;
        ArrayList<DataSetItem> detailDataSetItems = new ArrayList<>();
        ArrayList<DataSetItem> parentDataSetItems = new ArrayList<>();

        HashMap<Integer, ArrayList<DataSetItem>> arrayDetailRows = new HashMap<>();
        List<String> featureIds = new ArrayList<>();
        ArrayList<String> outputRows = new ArrayList<>();
        HashMap<Integer, ArrayList<String>> outputDetailRows = new HashMap<>();
        // While true, all detail rows collect into one list stored under key 0. It turns false
        // once a form pairs a non-instanced detail section with more than one detail row, and then
        // each row is stored under its own index. Once false it stays false for the rest of the
        // call.
        boolean headersLoopForDetails = true;
        int startIndex = 0;

        if (headerLayouts.size() == 0 && detailLayouts.size() == 0) {
            throw new AdvancedBarcodeException("No layout found to import data.");
        }

        //Handle Header data from barcode

        List<Long> section_Ids = null;
        long section_Id = 0;
        AppSettings formSchema;


        Property detailLayout = null;
        FormController formController;
        String errorMessage = "";
        HashMap<String, List<DataSetItem>> avdancedBarcodeHashMap = new HashMap<>();
        if (headerLayouts.size() > 0) {

            // Section ordinals are matched against AppSettings ids, so each id here stands for one
            // form. Header sections are handled form by form.
            section_Ids = collectSectionIds(headerLayouts);

            for (Long tempSectionId : section_Ids) {
                section_Id = tempSectionId;

                formSchema = findSectionById(section_Id, formSchemas);
                // Sections whose form is not in formSchemas are skipped without error.
                if (formSchema == null)
                    continue;
                formController = new FormController(context, formSchema.getTitle(), null);
                List<AttributeDefinition> controls = new ArrayList<>();
                for (Property headerLayout : headerLayouts) {
                    if (headerLayout.getOrdinal() == section_Id) {

                        List<AttributeDefinition> headerControls = formController.getControlsInGroup(headerLayout);

                        controls.addAll(headerControls);

                        ArrayList<DataSetItem> tempDataSetItems = new ArrayList<>();

                        // outputRows is passed so the first key field can fill it with ids of
                        // existing records holding the same value.
                        errorMessage = buildRecordValues(importExpression, importExpression.getContentHeaderFields(), dateFormat, df, recordValues, headerLayout, headerControls, tempDataSetItems, 0, outputRows);

                        if (!errorMessage.equals(""))
                            throw new AdvancedBarcodeException(errorMessage);

                        parentDataSetItems.addAll(tempDataSetItems);
                        // The map is keyed by section subtitle. A later section with the same
                        // subtitle replaces the earlier entry.
                        avdancedBarcodeHashMap.put(headerLayout.getSubtitle(), new ArrayList<>(tempDataSetItems));

                    }

                }


                // Pairs the form with its first matching detail section only. The detail rows are
                // read into that section here, next to the header items.
                detailLayout = null;
                for (Property layout1 : detailLayouts) {
                    if (layout1.getOrdinal() == section_Id) {

                        detailLayout = layout1;

                        if (detailRecordsCount > 1 && detailLayout.getGroup().equalsIgnoreCase("false")) {
                            headersLoopForDetails = false;

                        }
                        List<AttributeDefinition> detailControls = formController.getControlsInGroup(detailLayout);


                        for (int i = startIndex; i < detailRecordsCount; ++i) {
                            ArrayList<String> detailValues = splitDelimited(tableRows.get(i + loopstart), fieldDeLimiter);

                            // No outputRows list is passed, so detail key fields do not look up
                            // existing records on this path.
                            errorMessage = buildRecordValues(importExpression, importExpression.getContentDetailFields(), dateFormat, df, detailValues, detailLayout, detailControls, detailDataSetItems, i, null);

                            if (!errorMessage.equals(""))
                                throw new AdvancedBarcodeException(errorMessage);

                            if (!headersLoopForDetails) {
                                avdancedBarcodeHashMap.put(detailLayout.getSubtitle(), new ArrayList<>(detailDataSetItems));
                                arrayDetailRows.put(i, new ArrayList<>(detailDataSetItems));
                                detailDataSetItems.clear();
                            }
                        }

                        if (headersLoopForDetails) {

                            avdancedBarcodeHashMap.put(detailLayout.getSubtitle(), new ArrayList<>(detailDataSetItems));
                            arrayDetailRows.put(0, new ArrayList<>(detailDataSetItems));
                            detailDataSetItems.clear();
                        }
                        // The paired section is removed so the detail-only phase below skips it.
                        // The break right after remove ends the loop, so the removal does not
                        // disturb the ongoing iteration.
                        detailLayouts.remove(layout1);
                        break;

                    }
                }


                // In append mode each stored detail row is joined with the header items and saved
                // as one feature set. Only key controls of the detail section are passed on to the
                // import.
                if (appendMode) {
                    if (detailLayout != null) {
                        List<AttributeDefinition> detailControls = matchFieldsByName(importExpression.getContentDetailFields(), formController.getControlsInGroup(detailLayout));

                        for (Map.Entry<Integer, ArrayList<DataSetItem>> detailRecord : arrayDetailRows.entrySet()) {
                            dataSetItems = new ArrayList<>();
                            dataSetItems.addAll(parentDataSetItems);
                            dataSetItems.addAll(detailRecord.getValue());

                            // A copy of outputRows is passed because collectOutput adds a new
                            // feature id to an empty list. Sharing the list would make the next
                            // detail row update that feature instead of creating its own.
                            featureIds.addAll(collectOutput(formSchema, formController, detailControls, dataSetItems, new ArrayList<>(outputRows), formatOptions.isDoNotOverwrite()));

                        }


                    } else {
                        featureIds.addAll(collectOutput(formSchema, formController, null, parentDataSetItems, outputRows, formatOptions.isDoNotOverwrite()));
                    }

                } else {
                    // Without append mode nothing is saved; only the key controls are recorded for
                    // getHeaderFields and getDetailFields.
                    List<AttributeDefinition> headerControls = matchFieldsByName(importExpression.getContentHeaderFields(), controls);

                    headerFields.addAll(headerControls);

                    if (detailLayout != null) {
                        List<AttributeDefinition> detailControls = matchFieldsByName(importExpression.getContentDetailFields(), formController.getControlsInGroup(detailLayout));
                        detailFields.addAll(detailControls);
                    }
                }
                // Cleared so the next form's header items and looked-up ids do not mix with this
                // form's.
                parentDataSetItems.clear();
                outputRows.clear();
            }


        }

        //Handle Detail data from barcode
        if (detailLayouts.size() > 0) {

            section_Ids = collectSectionIds(detailLayouts);

            for (Long tempSectionId : section_Ids) {

                section_Id = tempSectionId;

                formSchema = findSectionById(section_Id, formSchemas);

                if (formSchema == null)
                    continue;

                formController = new FormController(context, formSchema.getTitle(), null);


                for (Property layout : detailLayouts) {

                    if (layout.getOrdinal() == section_Id) {

                        detailLayout = layout;

                        List<AttributeDefinition> detailControls = formController.getControlsInGroup(detailLayout);

                        //Generate Detail data values
                        for (int i = startIndex; i < detailRecordsCount; ++i) {
                            // Here outputRows is passed, so a detail key field can look up
                            // existing record ids.
                            ArrayList<String> detailValues = splitDelimited(tableRows.get(i + loopstart), fieldDeLimiter);

                            errorMessage = buildRecordValues(importExpression, importExpression.getContentDetailFields(), dateFormat, df, detailValues, detailLayout, detailControls, detailDataSetItems, i, outputRows);

                            if (!errorMessage.equals(""))
                                throw new AdvancedBarcodeException(errorMessage);

                            if (!headersLoopForDetails) {

                                avdancedBarcodeHashMap.put(detailLayout.getSubtitle(), new ArrayList<>(detailDataSetItems));
                                arrayDetailRows.put(i, new ArrayList<>(detailDataSetItems));
                                detailDataSetItems.clear();
                                // Per-row mode keeps each row's looked-up ids under the same index
                                // as its items, so the save loop below can pair them.
                                outputDetailRows.put(i, new ArrayList<>(outputRows));
                                outputRows.clear();

                            }
                        }
                        if (appendMode) {
                            detailControls = matchFieldsByName(importExpression.getContentDetailFields(), detailControls);
                            if (headersLoopForDetails) {
                                arrayDetailRows.put(0, new ArrayList<>(detailDataSetItems));
                                detailDataSetItems.clear();
                                outputDetailRows.put(0, new ArrayList<>(outputRows));
                                outputRows.clear();
                            }

                            for (Map.Entry<Integer, ArrayList<DataSetItem>> detailRecord : arrayDetailRows.entrySet()) {
                                dataSetItems = new ArrayList<>();
                                dataSetItems.addAll(detailRecord.getValue());

                                // Saves each stored row against the ids looked up for it. In
                                // single-list mode these are under key 0.
                                featureIds.addAll(collectOutput(formSchema, formController, detailControls, dataSetItems, outputDetailRows.get(detailRecord.getKey()), formatOptions.isDoNotOverwrite()));

                            }
                        }

                    }
                }
                detailDataSetItems.clear();
                outputRows.clear();
            }
        }

        return avdancedBarcodeHashMap;
    }


    /**
     * Returns "" on success or an error text on the first bad column. A column is turned into a
     * DataSetItem only when a control in the section has a default value equal to the field's item
     * descriptor and the section subtitle equals the descriptor's section. Columns with no such
     * control are dropped without error.
     */
    public final String buildRecordValues(ImportTemplate importTemplate, ArrayList<ImportTemplate.FieldDescriptor> templateFields, DateFormat dateFormat, DateFormat df, ArrayList<String> tableColumns, Property layout, List<AttributeDefinition> controls, ArrayList<DataSetItem> dataSetItems, int position, ArrayList<String> outputRows) {
        Date tmpdate;

        AttributeDefinition field;

        ImportTemplate.FormatOptions formatOptions = importTemplate.getFormatOptions();
        Boolean quoteStrings = formatOptions.isQuoteStrings();

        for (int i = 0; i < tableColumns.size(); i++) {


            String data = tableColumns.get(i);
            // Column i is matched to template field i. The callers check the counts first, so both
            // lists have the same length.
            ImportTemplate.FieldDescriptor header = templateFields.get(i);

            // The type check runs before the Calculation skip, so calculation columns must also
            // hold valid data.
            if (!importTemplate.isValidValue(header.getDataType(), data)) {

                return "Datatype mismatch.\nField: " + header.getItemDescriptor() + "\nData: " + data;

            }

            if (header.getDataType().equalsIgnoreCase("Calculation"))
                continue;

            for (AttributeDefinition control : controls) {
                if (control.getDefaultValue().equalsIgnoreCase(header.getItemDescriptor()) && layout.getSubtitle().equalsIgnoreCase(header.getSectionDescriptor())) {
                    field = control;

                    // Runs only when the template sets a date format. The value is parsed with it
                    // and rewritten in the UTC storage pattern; a value that does not parse
                    // returns a format-mismatch error.
                    if ((field.getType().equalsIgnoreCase("DateTime") || field.getType().equalsIgnoreCase("Date"))
                            && formatOptions.getDateFormat() != null) {
                        // if a date format exists, convert the date to the simple date-time format before importing it

                        try {
                            tmpdate = dateFormat.parse(data);
                            data = df.format(tmpdate);
                        } catch (ParseException e) {
                            e.printStackTrace();

                            return "Format mismatch.\nField: " + header.getItemDescriptor() + "\nData: " + data;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            return "Format mismatch.\nField: " + header.getItemDescriptor() + "\nData: " + data;
                        }

                    } else if (field.getType().equalsIgnoreCase("GpsControl") || field.getType().equalsIgnoreCase("MapControl")) {
                        GeoLocation geo = null;
                        // Quotes are stripped before the geometry is checked. Text that is not a
                        // valid geometry is kept as it is.
                        String coordinates = data.replace("\"", "");

                        if ((geo = createGeometry(field, coordinates)) != null) {
                            data = geo.toDisplayText(context, field);
                        }

                    }

                    // Undoes the export quoting: "a ""b""" becomes a "b". Values of a single
                    // character are left alone.
                    if (quoteStrings && header.getDataType().equalsIgnoreCase("String") && data != null &&
                            data.length() > 1 && data.startsWith("\"") && data.endsWith("\"")) {
                        data = data.substring(1, data.length() - 1);
                        data = data.replace("\"\"", "\"");
                    }
                    if (header.isKey()) {
                        // Ids are looked up only while the list is empty. The first key field that
                        // finds records decides the target ids, and later keys are ignored.
                        if (outputRows != null && outputRows.size() == 0) {

                            outputRows.addAll(dataStore.getRecordIdsByItemValue(field.getName(), data.trim()));
                        }
                    }

                    DataSetItem dataSetItem = new DataSetItem();
                    dataSetItem.setKey(field.getName());
                    dataSetItem.setDescription(layout.getTitle());
                    dataSetItem.setLevel(0);
                    // Position is the row index (0 for the header), which is how buildRowText
                    // finds the item again on export.
                    dataSetItem.setPosition(position);
                    if (data == null)
                        dataSetItem.setValue(null);

                    else
                        dataSetItem.setValue(data.trim());
                    dataSetItems.add(dataSetItem);

                    break;
                }
            }
        }
        return "";
    }


    /**
     * Linear search by id; returns the first match, or null when none matches.
     */
    public final AppSettings findSectionById(long section_Id, List<AppSettings> formSchemas) {
        for (AppSettings formSchema : formSchemas) {
            if (formSchema.getId() == section_Id)
                return formSchema;
        }

        return null;
    }

    /**
     * Returns the distinct ordinals in first-seen order, so forms are handled in the order their
     * sections appear.
     */
    public final List<Long> collectSectionIds(List<Property> layouts) {
        List<Long> ids = new ArrayList<>();

        for (Property group : layouts) {
            if (!ids.contains(group.getOrdinal()))
                ids.add(group.getOrdinal());
        }

        return ids;
    }

    /**
     * Splits only at delimiters followed by an even number of quote characters up to the end, so
     * delimiters inside quotes stay put. For example a,"b,c",d gives a, "b,c" and d. Limit -1
     * keeps trailing empty fields, so "a,," gives three values.
     */
    public final ArrayList<String> splitDelimited(String string, String delimeter) {
        // An empty delimiter keeps the whole string as one value.
        if (delimeter.equals(""))
            return new ArrayList<String>((Arrays.asList(string)));

        // split only on delimiters that are outside double quotes
        String[] fields = string.split("\\" + delimeter + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);

        return new ArrayList<String>(Arrays.asList(fields));
    }

    /**
     * Returns only the controls whose default value matches a key template field, ignoring case.
     * With no key fields the result is empty.
     */
    public final List<AttributeDefinition> matchFieldsByName(ArrayList<ImportTemplate.FieldDescriptor> templateFields, List<AttributeDefinition> controls) {
        List<String> keyFieldNames = new ArrayList<>();

        List<AttributeDefinition> matchedControls = new ArrayList<>();

        for (ImportTemplate.FieldDescriptor field : templateFields) {
            if (field.isKey() && !keyFieldNames.contains(field.getItemDescriptor()))
                keyFieldNames.add(field.getItemDescriptor().toUpperCase());
        }

        if (keyFieldNames.size() == 0)
            return matchedControls;

        for (AttributeDefinition control : controls) {
            if (keyFieldNames.contains(control.getDefaultValue().toUpperCase()) && !matchedControls.contains(control))
                matchedControls.add(control);
        }

        return matchedControls;
    }

    /**
     * Collects the section names of non-calculation fields in upper case. Returns the sections
     * whose subtitle matches one of them, in the order of the layouts list and without duplicates.
     */
    public final ArrayList<Property> matchSectionsByName(ArrayList<ImportTemplate.FieldDescriptor> templateFields, List<Property> layouts) {
        List<String> sectionNames = new ArrayList<>();

        ArrayList<Property> matchedLayouts = new ArrayList<>();

        for (ImportTemplate.FieldDescriptor field : templateFields) {
            if (!field.getDataType().equalsIgnoreCase("Calculation") && !sectionNames.contains(field.getSectionDescriptor().toUpperCase()))
                sectionNames.add(field.getSectionDescriptor().toUpperCase());
        }

        for (Property layout : layouts) {
            if (sectionNames.contains(layout.getSubtitle().toUpperCase()) && !matchedLayouts.contains(layout))
                matchedLayouts.add(layout);
        }


        return matchedLayouts;
    }

    // Merges consecutive detail rows of the same feature into one row holding up to three segments.
    public final String mergeSegments(String inputdata, ImportTemplate importExpression) {
        ImportTemplate.FormatOptions formatOptions = importExpression.getFormatOptions();

        String featureDelimiter = formatOptions.getFieldDelimiter();
        String lineTerminator = formatOptions.getLineTerminator();
        String prevFeatureId = null;
        String prevRecordType = null;
        Boolean segNumsFound = false;

        ArrayList<String> records = splitDelimited(inputdata, lineTerminator);

        // With fewer than two rows there is no detail row to merge.
        if (records.size() < 2)
            return inputdata;

        for (ImportTemplate.FieldDescriptor detail : importExpression.getContentDetailFields()) {
            if (detail.getItemDescriptor().equalsIgnoreCase("SEG_NUM")) {
                segNumsFound = true;
                break;
            }
        }


        //check for segment nums
        if (segNumsFound == false)
            return inputdata;

        // The header row is copied as is, and the merged detail rows are appended after it.
        inputdata = records.get(0) + lineTerminator;

        int numFields = 0;
        String currentDetailRow = null;

        for (int i = 1; i < records.size(); i++) {
            ArrayList<String> tableColumns = splitDelimited(records.get(i), featureDelimiter);

            // Each old-style detail row must have exactly six columns. Any other count makes the
            // whole result "", which importData reports as an error.
            if (tableColumns.size() != 6)
                return "";

            // prevRecordType is only used to tell whether a first detail row has been seen yet.
            if (prevRecordType == null) {

                prevFeatureId = tableColumns.get(0);
                prevRecordType = tableColumns.get(1);

                currentDetailRow = records.get(i);


            } else {
                if (tableColumns.get(0).equals(prevFeatureId)) {
                    // A row with the same first column as the current row adds its columns 3 to 5.
                    // numFields is 1 after the first row, so at most two such rows are merged,
                    // giving 12 columns; further rows of the same feature are dropped.
                    if (numFields < 3) {
                        currentDetailRow += featureDelimiter + tableColumns.get(3) + featureDelimiter + tableColumns.get(4) + featureDelimiter + tableColumns.get(5);
                        prevFeatureId = tableColumns.get(0);
                        prevRecordType = tableColumns.get(1);
                        numFields++;
                    }
                    continue;

                }


                // Missing segments are padded with three empty fields each. A feature with one row
                // gets two padding triples, which keeps every merged row at 12 columns.
                for (; numFields < 3; numFields++) {
                    currentDetailRow += featureDelimiter + featureDelimiter + featureDelimiter;
                }

                inputdata += currentDetailRow + lineTerminator;

                prevFeatureId = tableColumns.get(0);
                prevRecordType = tableColumns.get(1);
                currentDetailRow = records.get(i);
            }
            numFields = 1;
        }

        if (currentDetailRow != null) {
            for (; numFields < 3; numFields++) {
                currentDetailRow += featureDelimiter + featureDelimiter + featureDelimiter;
            }

            // The last row is added without a terminator, in line with importData having removed
            // the trailing one.
            inputdata += currentDetailRow;
        }

        return inputdata;
    }

    /**
     * When the form is active and already has records for its form id, all of those are updated
     * and the looked-up ids are ignored. With no target ids a new feature is rendered and its id
     * is added to the caller's list. Returns the ids that were written.
     */
    public final List<String> collectOutput(AppSettings formSchema, FormController formController, List<AttributeDefinition> detailfields, ArrayList<DataSetItem> accumulatedformValues, ArrayList<String> outputRows, boolean skipEmpty) {
        if (formSchema.isActive()) {
            ArrayList<String> datarecords = dataStore.getRecordIdsForLayout(formController.getFormId());
            if (datarecords.size() > 0) {

                // Reassigning the parameter leaves the caller's list untouched in this branch.
                outputRows = datarecords;

            }

        }

        if (outputRows.size() == 0) {

            outputRows.add(renderOutput("", detailfields, new ArrayList<DataSetItem>(accumulatedformValues), formController, skipEmpty));
        } else {

            for (String row : outputRows) {
                // Each existing record gets its own copy of the values, since the importer
                // receives the list it is given.
                renderOutput(row, detailfields, new ArrayList<DataSetItem>(accumulatedformValues), formController, skipEmpty);

            }
        }
        return outputRows;


    }

    /**
     * featureId is "" when a new feature is wanted. Calculations are recalculated before the
     * values are imported, and the id returned by save is passed back to collectOutput.
     */
    public final String renderOutput(String featureId, List<AttributeDefinition> fieldList, ArrayList<DataSetItem> accumulatedOtherBarcodeFormValues, FormController formController, boolean skipEmpty) {
        app.backup.FormController sfController = new app.backup.FormController(context, featureId, formController);

        sfController.recalcAllCalc();

        ValueImporter importer = new ValueImporter(sfController, false, skipEmpty);

        // populate controls with imported values
        importer.importAll(accumulatedOtherBarcodeFormValues, fieldList);

        // all calculations are made and all values imported, so save it
        return sfController.save().getFeatureId();
    }

    public final GeoLocation createGeometry(AttributeDefinition field, String coordinates) {
        if (!isValidGeometry(field.getDescription(), coordinates))
            return null;

        // && binds tighter than ||, so this applies to every GpsControl and to a MapControl only
        // when its description is Point. "-37.8 144.9" becomes "-37.8,144.9" before it is parsed.
        if (field.getType().equalsIgnoreCase("GpsControl")
                || field.getType().equalsIgnoreCase("MapControl")
                && field.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
            String[] tmpCoordinates = coordinates.split(" ");

            tmpCoordinates[0] = tmpCoordinates[0].trim().replace("\"", "");
            tmpCoordinates[1] = tmpCoordinates[1].trim().replace("\"", "");
            coordinates = tmpCoordinates[0] + "," + tmpCoordinates[1];
        }
        return GeoLocation.fromCoordinateText(field, coordinates);

    }

    /**
     * Counts space-separated tokens: a Point needs exactly 2, and a Line needs at least 4 (two
     * pairs). A Polygon needs at least 8, with its first pair equal to its last, for example "0 0
     * 1 0 1 1 0 0". Any other type is accepted when non-empty.
     */
    public final boolean isValidGeometry(String geometryType, String coordinates) {
        if (coordinates == null || coordinates.equals(""))
            return false;

        String[] tmpCoordinates = coordinates.split(" ");
        if (geometryType.equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
            if (tmpCoordinates.length != 2)
                return false;
        } else if (geometryType.equalsIgnoreCase(Utils.GeometryType2.Line.name())) {
            if (tmpCoordinates.length < 4)
                return false;
        } else if (geometryType.equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) {
            if (tmpCoordinates.length < 8 || !tmpCoordinates[0].equals(tmpCoordinates[tmpCoordinates.length - 2])
                    || !tmpCoordinates[1].equals(tmpCoordinates[tmpCoordinates.length - 1]))
                return false;
        }

        return true;
    }

    /**
     * Null until importData has run, and empty after an import in append mode.
     */
    public List<AttributeDefinition> getHeaderFields() {
        return headerFields;
    }

    public List<AttributeDefinition> getDetailFields() {
        return detailFields;
    }

    /**
     * Returns the template from the latest importData call, or null before any.
     */
    public ImportTemplate getImportExpression() {
        return importExpression;
    }
}
