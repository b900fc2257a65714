package app.android;

/**
 * Supplies the field type names as one quoted, comma separated string.
 */
public class FieldTypeNames {

	/**
	 *
	 * @return a single string of all the type names.
	 */
	public static String getFieldTypes() {
		// Each name is single-quoted and the names are comma separated, with no spaces and no
		// surrounding brackets.
		final String FIELD_TYPES_ARRAY_STRING = "'Integer','Decimal','Calculation','Date','DateTime','Boolean','Text','LargeText','DomainComment','MapControl','GpsControl','Automatic','BluetoothDataReader','QRCode','Sketch','Signature','BarcodeScan','LookupList','MultiSelectList','File','Hidden','XCoord','YCoord','Action','Label'";
		return FIELD_TYPES_ARRAY_STRING;
	}
}
