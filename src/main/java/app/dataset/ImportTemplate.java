/*
 * Parses an import template, given as JSON text, into format options and two ordered lists of
 * field descriptors. loadFromJson requires a non-empty "version", then reads "header" as a string
 * and hands it to FormatOptions. It then reads each element of "contentHeaderFields" and
 * "contentDetailFields" as a string parsed by a new FieldDescriptor. isValidValue checks a raw
 * value against a data type name.
 */
package app.dataset;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportTemplate {

    /**
     * Created in the constructor with its defaults; loading overwrites only the keys present in
     * the header.
     */
    public FormatOptions formatOptions = null;
    public ArrayList<FieldDescriptor> contentHeaderFields = new ArrayList<>();
    public ArrayList<FieldDescriptor> contentDetailFields = new ArrayList<>();

    public ImportTemplate() {
        formatOptions = new FormatOptions();
    }

    public FormatOptions getFormatOptions() {
        return formatOptions;
    }

    public ArrayList<FieldDescriptor> getContentDetailFields() {
        return contentDetailFields;
    }

    public ArrayList<FieldDescriptor> getContentHeaderFields() {
        return contentHeaderFields;
    }

    /**
     * Null or blank values count as valid, as does any data type other than Integer and Decimal.
     * "12.5" fails for Integer but passes for Decimal. Values are trimmed first, so " 42 " passes
     * as Integer.
     */
    public boolean isValidValue(String dataType, String value) {
        boolean isValid = true;

        if (value != null) {
            if (!value.trim().equals("")) {
                if (dataType.equalsIgnoreCase("Integer")) {
                    try {
                        Integer.parseInt(value.trim());
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        isValid = false;
                    }
                } else if (dataType.equalsIgnoreCase("Decimal")) {
                    try {
                        Double.parseDouble(value.trim());
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        isValid = false;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Returns true only when the version, the header and every field descriptor parse; malformed
     * JSON or a missing required key gives false. Fields parsed before a failure stay in the
     * lists, and each call appends to the lists rather than replacing them.
     */
    public boolean loadFromJson(String jsonImportTemplate) {
        try {
            JSONObject jsonObject = new JSONObject(jsonImportTemplate);

            String version = "";

            try {
                version = jsonObject.getString("version");
            } catch (JSONException je) {
                // the 'version' may be missing, so leave it blank.
            }

            // This rejection falls through to the final return false, leaving formatOptions and
            // both lists untouched.
            if (version == null || version.equals("")) {
                // templates without a version are rejected
            } else {
                // Now parse the 'header'. The header provides details about the file format:
                String header = jsonObject.getString("header");
                // A header that fails to parse stops loading before either field list is read.
                if (!FormatOptions.loadFromJson(this.formatOptions, header)) {
                    return false;
                } else {
                    // load the header array
                    JSONArray headerArray = jsonObject.getJSONArray("contentHeaderFields");

                    for (int i = 0; i < headerArray.length(); i++) {
                        // Each array element is read as a string and parsed as a separate JSON
                        // document.
                        String headerFieldStr = headerArray.getString(i);
                        FieldDescriptor headerFieldObj = new FieldDescriptor();
                        if (!FieldDescriptor.loadFromJson(headerFieldObj, headerFieldStr)) {
                            return false;
                        } else {
                            contentHeaderFields.add(headerFieldObj);
                        }
                    }

                    // load the detail array
                    JSONArray detailArray = jsonObject.getJSONArray("contentDetailFields");

                    // The detail array is read the same way; a missing array makes getJSONArray
                    // throw, which is caught below and gives false.
                    for (int i = 0; i < detailArray.length(); i++) {
                        String detailFieldStr = detailArray.getString(i);
                        FieldDescriptor detailFieldObj = new FieldDescriptor();
                        if (!FieldDescriptor.loadFromJson(detailFieldObj, detailFieldStr)) {
                            return false;
                        } else {
                            contentDetailFields.add(detailFieldObj);
                        }
                    }

                    return true;
                }
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Describes the layout of an import file; each field keeps its default unless the header JSON
     * supplies that key.
     */
    public class FormatOptions {
        public String fieldDelimiter = ","; // e.g., comma, tab, etc.

        public String lineTerminator = "";
        public String startOfDataDelimiter = "";
        public String endOfDataTerminator = "";
        public String code = "";

        public String dateFormat = "";
        public boolean isUtc = false;
        public boolean quoteStrings = true;

        public boolean appendDetailsToHeader = false;
        public boolean detectOldVicForestsBarcode = false;
        public boolean doNotOverwrite = false;

        /**
         * Fills the given object by delegating to its parseJson and returns that result.
         */
        public static boolean loadFromJson(FormatOptions formatOptionsObject, String jsonFormatOptions) {
            return formatOptionsObject.parseJson(jsonFormatOptions);
        }

        public String getCode() {
            return code;
        }

        public String getDateFormat() {
            return dateFormat;
        }

        public String getEndOfDataTerminator() {
            return endOfDataTerminator;
        }

        public String getFieldDelimiter() {
            return fieldDelimiter;
        }

        public String getLineTerminator() {
            return lineTerminator;
        }

        public String getStartOfDataDelimiter() {
            return startOfDataDelimiter;
        }

        public boolean isAppendDetailsToHeader() {
            return appendDetailsToHeader;
        }

        public boolean isDetectOldVicForestsBarcode() {
            return detectOldVicForestsBarcode;
        }

        public boolean isDoNotOverwrite() {
            return doNotOverwrite;
        }

        public boolean isQuoteStrings() {
            return quoteStrings;
        }

        public boolean isUtc() {
            return isUtc;
        }

        /**
         * Each known key is read only when present, so absent keys keep their defaults. A value of
         * the wrong type throws and the method returns false, but keys read before it keep their
         * new values.
         */
        public final boolean parseJson(String jsonFormatOptions) {
            try {
                JSONObject jsonObject = new JSONObject(jsonFormatOptions);

                if (jsonObject.has("startOfDataDelimiter")) {
                    this.startOfDataDelimiter = jsonObject.getString("startOfDataDelimiter");
                }

                if (jsonObject.has("fieldDelimiter")) {
                    this.fieldDelimiter = jsonObject.getString("fieldDelimiter");
                }

                if (jsonObject.has("lineTerminator")) {
                    this.lineTerminator = jsonObject.getString("lineTerminator");
                }

                if (jsonObject.has("endOfDataTerminator")) {
                    this.endOfDataTerminator = jsonObject.getString("endOfDataTerminator");
                }

                if (jsonObject.has("dateFormat")) {
                    this.dateFormat = jsonObject.getString("dateFormat");
                }

                if (jsonObject.has("isUtc")) {
                    this.isUtc = jsonObject.getBoolean("isUtc");
                }

                if (jsonObject.has("quoteStrings")) {
                    this.quoteStrings = jsonObject.getBoolean("quoteStrings");
                }

                // Although the value is not stored, one that cannot be read as a boolean still
                // makes the whole parse return false.
                if (jsonObject.has("escapeDelimeters")) {
                    // the value is read but not kept
                    jsonObject.getBoolean("escapeDelimeters");
                }

                if (jsonObject.has("appendDetailsToHeader")) {
                    this.appendDetailsToHeader = jsonObject.getBoolean("appendDetailsToHeader");
                }

                if (jsonObject.has("detectOldVicForestsBarcode")) {
                    this.detectOldVicForestsBarcode = jsonObject.getBoolean("detectOldVicForestsBarcode");
                }

                if (jsonObject.has("code")) {
                    this.code = jsonObject.getString("code");
                }

                if (jsonObject.has("doNotOverwrite")) {
                    this.doNotOverwrite = jsonObject.getBoolean("doNotOverwrite");
                }

                return true;
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Describes one import field by section, item and data type name, with an optional key flag.
     */
    public class FieldDescriptor {
        public String sectionDescriptor = null;
        public String itemDescriptor = null;
        public String dataType = null;
        public boolean isKey = false;

        public static boolean loadFromJson(FieldDescriptor fieldDescriptorObject, String jsonFieldDescriptor) {
            return fieldDescriptorObject.parseJson(jsonFieldDescriptor);
        }

        public String getDataType() {
            return dataType;
        }

        public String getItemDescriptor() {
            return itemDescriptor;
        }

        public String getSectionDescriptor() {
            return sectionDescriptor;
        }

        public boolean isKey() {
            return isKey;
        }

        /**
         * sectionDescriptor, itemDescriptor and dataType are required: if any is missing, parsing
         * returns false, though fields assigned before it keep their values. isKey stays false
         * when absent.
         */
        public final boolean parseJson(String jsonFieldDescriptor) {
            try {
                JSONObject jsonObject = new JSONObject(jsonFieldDescriptor);

                this.sectionDescriptor = jsonObject.getString("sectionDescriptor");
                this.itemDescriptor = jsonObject.getString("itemDescriptor");
                this.dataType = jsonObject.getString("dataType");

                if (jsonObject.has("isKey")) {
                    this.isKey = jsonObject.getBoolean("isKey");
                }

                return true;
            } catch (JSONException jse) {
                jse.printStackTrace();
            }
            return false;
        }
    }
}
