/*
 * Builds default, stored and displayed values for form fields from their attribute definitions,
 * and saves a data set's field values. The constructor loads three value maps from SettingsManager
 * and starts an empty in-memory map for instance values. resolveDisplayValue reads these maps when
 * a field's description holds a token such as #GLOBAL# or #PREVIOUS#, and storeValues writes
 * entered values back into them. formatValue, buildDisplayMap and buildStoredMap turn a raw value
 * into a pair of strings keyed by the R.string.DB_VALUE and R.string.DISPLAY_VALUE resource ids.
 * saveDataSet finds or creates the data set and stores its items through persistItems, which ends
 * by calling saveValues to persist the maps and the id and ticket counters.
 */
package app.dataset;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;

import app.backup.FormController;
import app.entity.AttributeDefinition;
import app.entity.Attribute;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Inspection;
import app.entity.Property;
import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.formula.Utils;
import app.formula.PlaceholderResolver.RegexPatterns;
import app.store2.DatabaseManager;
import app.util.Logger;

import com.welvavex.urbanforestry.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataSetManager
{

	public Context context = null;
	public DatabaseManager database;

	/**
	 * Keyed by the attribute's default value in upper case, not by its name, so attributes with
	 * the same default value share one entry; loaded by loadValues and written by saveValues.
	 */
	public HashMap<String, String> globalValues = null;
	/**
	 * Keyed by attribute name; this map and previousNewValues are persisted through
	 * SettingsManager by saveValues.
	 */
	public HashMap<String, String> previousValues = null;
	public HashMap<String, String> previousNewValues = null;
	/**
	 * Kept only in memory: loadValues replaces it with an empty map and saveValues never writes
	 * it, so its entries last only as long as this manager object.
	 */
	public HashMap<String, String> previousInstanceValues = null;

	/**
	 * Used for the #NEXTGLOBALID#, #NEXTCUSTOMID( and #NEXTTICKETSEQ# tokens in
	 * resolveDisplayValue; saveValues asks each of these two objects to store its own state.
	 */
	public IdGenerator idGenerator = null;
	public TicketSequenceManager ticketSequence = null;

	public DataSetManager(Context context)
	{
		this.context = context;
		database = DatabaseManager.getInstance(context);
		// Must run before any default is resolved or stored, since resolveDisplayValue and
		// storeValues use the maps without null checks.
		loadValues();
		idGenerator = new IdGenerator(context);
		ticketSequence = new TicketSequenceManager(context);
	}

	/**
	 * Returns the value of the field named by this field's group, or null when that group names no
	 * known attribute or no matching value exists. For example, if item "Species" at position 2
	 * has group "Site" and both are on the same page index, only a "Site" value at position 2 is
	 * returned; on different pages the first "Site" value found is used.
	 */
	public static DataSetItem findParentValue(DataSetItem item, List<AttributeDefinition> attributes, List<DataSetItem> currentValues)
	{
		DataSetItem parentItemValue = null;

		HashMap<String, AttributeDefinition> attributeMap = new HashMap<String, AttributeDefinition>();
		for (AttributeDefinition attr : attributes)
		{
			attributeMap.put(attr.getName(), attr);
		}

		// Get the current attribute.
		AttributeDefinition attribute = attributeMap.get(item.getKey());

		// Get the parent attribute.
		AttributeDefinition parentAttribute = attributeMap.get(attribute.getGroup());
		if (parentAttribute == null)
		{
			return parentItemValue;
		}

		// Parent and child on the same page index are taken to repeat together row by row, so the
		// position must match as well.
		boolean pageAndRowDefined = parentAttribute.getPageIndex().equals(attribute.getPageIndex());

		// Get the parent's value; when parent and child share a page,
		// the positions must match as well.
		for (DataSetItem itemValue : currentValues)
		{
			if (itemValue.getKey().equals(parentAttribute.getName()))
			{
				if (pageAndRowDefined)
				{
					if (itemValue.getPosition().equals(item.getPosition()))
					{
						parentItemValue = itemValue;
						break;
					}
				}
				else
				{
					// The parent is on another page, so any value with its key is accepted and the
					// first one in list order wins.
					parentItemValue = itemValue;
					break;
				}
			}
		}

		return parentItemValue;
	}

	// Create a value for the specific field.
	public DataSetItem createFieldValue(String title, String key, int position, String nodeData)
	{
		DataSetItem item = new DataSetItem();
		item.setKey(key);
		// The title goes into the description, which is the text filterValuesByGroup later
		// compares against a group title.
		item.setDescription(title);
		item.setPosition(position);
		item.setValue(nodeData);
		return item;
	}

	/**
	 * Validates a raw entry against the regex for Integer, Decimal or Text fields and returns only
	 * the part that matched, or null for blank input, a pattern that fails to compile, or no
	 * match.
	 */
	public String matchValuePattern(String value, AttributeDefinition field)
	{
		String pattern = "";

		if (value == null || value.trim().equals(""))
		{
			return null;
		}

		// Get the regex pattern for the field type.
		if (field.getType().equalsIgnoreCase("Integer"))
		{
			pattern = RegexPatterns.getIntegerPattern();
		}
		else if (field.getType().equalsIgnoreCase("Decimal"))
		{
			pattern = RegexPatterns.getDecimalPattern();
		}
		else if (field.getType().equalsIgnoreCase("Text"))
		{
			pattern = RegexPatterns.getLinePattern();
		}

		// Check if we have something to work with.
		if (pattern.isEmpty())
		{
			// Field types with no pattern pass through unchanged and untrimmed.
			return value;
		}

		Pattern p = null;
		Matcher m = null;

		try
		{
			// Create a regex expression for matching.
			p = Pattern.compile(pattern);
			// Matching runs on the trimmed value, so surrounding spaces never reach the result for
			// typed fields.
			m = p.matcher(value.trim());
		}
		catch (PatternSyntaxException e)
		{
			e.printStackTrace();
			return null;
		}

		// Find the match in the item value.
		if (m.find())
		{
			// find() takes the first match anywhere in the text, so group 0 may be only part of
			// the entry; text outside it is dropped.
			value = m.group(0);
		}
		else
		{
			value = null;
		}

		return value;
	}

	public int getAlignment(AttributeDefinition attr)
	{
		// Integer and Decimal fields are always right-aligned; Calculation fields are
		// right-aligned unless their alignment is "left" in any case. getAlignment() is only read
		// for Calculation fields because of short-circuit evaluation.
		return attr.getType().equals("Integer") || attr.getType().equals("Decimal") || (attr.getType().equals("Calculation") && !attr.getAlignment().equalsIgnoreCase("left")) ? Gravity.END : Gravity.START;
	}

	public String getDisplayValue(AttributeDefinition attr)
	{
		// Builds a new lookup cache on each call and passes false, so resolving a default here
		// never writes computed values back into the maps.
		LookupCache lookup = new LookupCache(context);
		return resolveDisplayValue(attr, lookup, false);
	}

	/**
	 * Resolves a field's default from the expression kept in its description. A token such as
	 * #GLOBAL# or #PREVIOUS# reads the matching map; keywords produce ids, dates or the user name;
	 * any other text is used literally. When saveInstanceData is true, the numeric branch stores
	 * computed results back into the maps, and the id generator gets the same flag.
	 */
	public String resolveDisplayValue(AttributeDefinition attr, LookupCache lookup, boolean saveInstanceData)
	{
		String value = null;
		String expr = attr.getDescription();

		if (expr == null || expr.equals(""))
		{
			// With no default expression a Boolean field still starts as "False"; every other type
			// starts empty.
			return attr.getType().equalsIgnoreCase("Boolean") ? "False" : null;
		}
		else
		{
			// List, comment, reader and barcode fields accept token lookups or literal text but
			// never generate ids.
			if (attr.getType().equalsIgnoreCase("LookupList") || attr.getType().equalsIgnoreCase("MultiSelectList") || attr.getType().equalsIgnoreCase("DomainComment") || attr.getType().equalsIgnoreCase("BluetoothDataReader") || attr.getType().equalsIgnoreCase("BarcodeScan"))
			{
				if (expr.equalsIgnoreCase("#CURRENT_USER#"))
				{
					value = SettingsManager.getUserName(context);
				}
				else if (expr.contains("#GLOBAL#"))
				{
					value =  globalValues.get(attr.getDefaultValue().toUpperCase());
				}
				else if (expr.contains("#PREVIOUS#"))
				{
					value = previousValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_NEW#"))
				{
					value = previousNewValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_INST#"))
				{
					value = previousInstanceValues.get(attr.getName());
				}
				else if (!(expr.equalsIgnoreCase("#NEXTGLOBALID#") || expr.toUpperCase().contains("#NEXTCUSTOMID(") || expr.equalsIgnoreCase("#NEXTTICKETSEQ#")))
				{
					value = expr;
				}

				if(attr.getType().equalsIgnoreCase("DomainComment"))
				{
					//Get back the linked row values
					ArrayList<Attribute> rows = lookup.getLinkedRows(attr, value);
					// The stored text is shown as the title of its linked row only when exactly
					// one row matches; otherwise the raw value stays.
					if(rows.size() == 1)
					{
						value = rows.get(0).getTitle();
					}
				}
			}
			else if (attr.getType().equalsIgnoreCase("Text") || attr.getType().equals("LargeText"))
			{
				// Text fields support every token, including the id, ticket and #GUID generators;
				// unmatched expressions are taken literally.
				if (expr.equalsIgnoreCase("#NEXTGLOBALID#"))
				{
					value = idGenerator.nextGlobalId(saveInstanceData);
				}
				else if (expr.toUpperCase().contains("#NEXTCUSTOMID("))
				{
					value = idGenerator.nextCustomId(expr, saveInstanceData);
				}
				else if (expr.toUpperCase().equalsIgnoreCase("#NEXTTICKETSEQ#"))
				{
					value = ticketSequence.computeNextSequence();
				}
				else if (expr.equalsIgnoreCase("#CURRENT_USER#"))
				{
					value = SettingsManager.getUserName(context);
				}
				else if (expr.contains("#GLOBAL#"))
				{
					value = globalValues.get(attr.getDefaultValue().toUpperCase());
				}
				else if (expr.contains("#PREVIOUS#"))
				{
					value = previousValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_NEW#"))
				{
					value = previousNewValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_INST#"))
				{
					value = previousInstanceValues.get(attr.getName());
				}
				else if (expr.contains("#GUID"))
				{
					value = Utils.generateGuid(expr);
				}
				else
				{
					value = expr;
				}
			}
			else if (attr.getType().equalsIgnoreCase("Decimal") || attr.getType().equals("Integer") || attr.getType().equals("Calculation"))
			{
				if (expr.equalsIgnoreCase("#NEXTGLOBALID#"))
				{
					value = idGenerator.nextGlobalId(saveInstanceData);
				}
				else if (expr.toUpperCase().contains("#NEXTCUSTOMID("))
				{
					value = idGenerator.nextCustomId(expr, saveInstanceData);
				}
				else if (expr.toUpperCase().equalsIgnoreCase("#NEXTTICKETSEQ#"))
				{
					value = ticketSequence.computeNextSequence();
				}
				else if (expr.equalsIgnoreCase("#CURRENT_USER#"))
				{
					value = SettingsManager.getUserName(context);
				}
				else if (expr.contains("#GLOBAL#"))
				{
					try
					{
						// If the map has no entry, String.replace receives null and throws; the
						// catch below logs it and value stays null.
						expr = expr.replace("#GLOBAL#", globalValues.get(attr.getDefaultValue().toUpperCase()));
						value = String.valueOf(Utils.evaluateExpression(expr));

						value = formatValue(attr, value, false);

						// Writing the result back makes the next resolution build on it, so a "+1"
						// expression counts up once per saved instance.
						if (saveInstanceData)
						{
							globalValues.put(attr.getDefaultValue().toUpperCase(), value);
						}
					}
					catch (Exception e)
					{
						Logger.log(1, "DataSetManager", "Error applying globalValues - " + e.getMessage());
						if (saveInstanceData)
						{
							// A value that could not be computed is dropped from the map so the
							// next resolution does not reuse it.
							globalValues.remove(attr.getDefaultValue().toUpperCase());
						}
					}
				}
				else if (expr.contains("#PREVIOUS#"))
				{
					try
					{
						expr = expr.replace("#PREVIOUS#", previousValues.get(attr.getName()));
						value = String.valueOf(Utils.evaluateExpression(expr));
						value = formatValue(attr, value, false);
						if (saveInstanceData)
						{
							previousValues.put(attr.getName(), value);
						}
					}
					catch (Exception e)
					{
						Logger.log(1, "DataSetManager", "Error applying previousValues - " + e.getMessage());
						if (saveInstanceData)
						{
							previousValues.remove(attr.getName());
						}
					}
				}
				else if (expr.contains("#PREVIOUS_NEW#"))
				{
					try
					{
						expr = expr.replace("#PREVIOUS_NEW#", previousNewValues.get(attr.getName()));
						value = String.valueOf(Utils.evaluateExpression(expr));
						value = formatValue(attr, value, false);
						if (saveInstanceData)
						{
							previousNewValues.put(attr.getName(), value);
						}
					}
					catch (Exception e)
					{
						Logger.log(1, "DataSetManager", "Error applying previousNewValues - " + e.getMessage());
						if (saveInstanceData)
						{
							previousNewValues.remove(attr.getName());
						}
					}
				}
				else if (expr.contains("#PREVIOUS_INST#"))
				{
					// Unlike the other tokens, a missing instance value is checked first instead
					// of relying on the exception.
					if (previousInstanceValues.containsKey(attr.getName()))
					{
						try
						{
							expr = expr.replace("#PREVIOUS_INST#", previousInstanceValues.get(attr.getName()));
							value = String.valueOf(Utils.evaluateExpression(expr));
							value = formatValue(attr, value, false);
							if (saveInstanceData)
							{
								previousInstanceValues.put(attr.getName(), value);
							}
						}
						catch (Exception e)
						{
							Logger.log(1, "DataSetManager", "Error applying previousInstanceValues - " + e.getMessage());
							if (saveInstanceData)
							{
								previousInstanceValues.remove(attr.getName());
							}
						}
					}
					else
					{
						// The first instance starts at "1", formatted for the field type, and is
						// stored when saving so later instances can build on it.
						value = formatValue(attr, "1", false);
						if (saveInstanceData)
						{
							previousInstanceValues.put(attr.getName(), value);
						}
					}
				}
				else if (!attr.getType().equals("Calculation"))
				{
					value = expr;
				}
			}
			else if (attr.getType().equalsIgnoreCase("Boolean"))
			{
				if (expr.contains("#GLOBAL#"))
				{
					value = globalValues.get(attr.getDefaultValue().toUpperCase());
				}
				else if (expr.contains("#PREVIOUS#"))
				{
					value = previousValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_NEW#"))
				{
					value = previousNewValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_INST#"))
				{
					value = previousInstanceValues.get(attr.getName());
				}
				else if (Boolean.valueOf(expr))
				{
					value = "True";
				}
				else
				{
					value = "False";
				}
			}
			else if (attr.getType().equalsIgnoreCase("Date") || attr.getType().equalsIgnoreCase("DateTime"))
			{
				// Check whether we need to lookup a value.
				if (expr.contains("#GLOBAL#"))
				{
					return globalValues.get(attr.getDefaultValue().toUpperCase());
				}
				else if (expr.contains("#PREVIOUS#"))
				{
					return previousValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_NEW#"))
				{
					return previousNewValues.get(attr.getName());
				}
				else if (expr.contains("#PREVIOUS_INST#"))
				{
					return previousInstanceValues.get(attr.getName());
				}

				boolean bResolvedDate = true;

				// Check whether the start date expression needs to be resolved.
				Calendar date = Calendar.getInstance();
				if (expr.equalsIgnoreCase("Today"))
				{
					//Do nothing
				}
				else if (expr.equalsIgnoreCase("Yesterday"))
				{
					// Adding to DAY_OF_WEEK moves the date by whole days, across week and month
					// ends.
					date.add(Calendar.DAY_OF_WEEK, -1);
				}
				else if (expr.equalsIgnoreCase("Tomorrow"))
				{
					date.add(Calendar.DAY_OF_WEEK, 1);
				}
				// WEEKS
				else if (expr.equalsIgnoreCase("FirstOfWeek"))
				{
					// Day 1 is Calendar.SUNDAY and day 7 below is Calendar.SATURDAY, within the
					// calendar's current week.
					date.set(Calendar.DAY_OF_WEEK, 1);
					date.set(Calendar.HOUR_OF_DAY, 0);
					date.set(Calendar.MINUTE, 0);
					date.set(Calendar.SECOND, 0);
					date.set(Calendar.MILLISECOND, 0);
				}
				else if (expr.equalsIgnoreCase("EndOfWeek"))
				{
					date.set(Calendar.DAY_OF_WEEK, 7);
					date.set(Calendar.HOUR_OF_DAY, 23);
					date.set(Calendar.MINUTE, 59);
					date.set(Calendar.SECOND, 59);
					date.set(Calendar.MILLISECOND, 999);
				}
				else if (expr.equalsIgnoreCase("LastWeek"))
				{
					date.add(Calendar.DAY_OF_WEEK, -7);
				}
				else if (expr.equalsIgnoreCase("NextWeek"))
				{
					date.add(Calendar.DAY_OF_WEEK, +7);
				}
				// MONTHS
				else if (expr.equalsIgnoreCase("FirstOfMonth"))
				{
					date.set(Calendar.DAY_OF_MONTH, 1);
					date.set(Calendar.HOUR_OF_DAY, 0);
					date.set(Calendar.MINUTE, 0);
					date.set(Calendar.SECOND, 0);
					date.set(Calendar.MILLISECOND, 0);
				}
				else if (expr.equalsIgnoreCase("EndOfMonth"))
				{
					// getActualMaximum respects the month length, for example 29 in a leap-year
					// February.
					date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
					date.set(Calendar.HOUR_OF_DAY, 23);
					date.set(Calendar.MINUTE, 59);
					date.set(Calendar.SECOND, 59);
					date.set(Calendar.MILLISECOND, 999);
				}
				else if (expr.equalsIgnoreCase("LastMonth"))
				{
					date.add(Calendar.MONTH, -1);
				}
				else if (expr.equalsIgnoreCase("NextMonth"))
				{
					date.add(Calendar.MONTH, +1);
				}
				// YEARS
				else if (expr.equalsIgnoreCase("FirstOfYear"))
				{
					date.set(Calendar.DAY_OF_YEAR, 1);
					date.set(Calendar.HOUR_OF_DAY, 0);
					date.set(Calendar.MINUTE, 0);
					date.set(Calendar.SECOND, 0);
					date.set(Calendar.MILLISECOND, 0);
				}
				else if (expr.equalsIgnoreCase("EndOfYear"))
				{
					date.set(Calendar.DAY_OF_YEAR, date.getActualMaximum(Calendar.DAY_OF_YEAR));
					date.set(Calendar.HOUR_OF_DAY, 23);
					date.set(Calendar.MINUTE, 59);
					date.set(Calendar.SECOND, 59);
					date.set(Calendar.MILLISECOND, 999);
				}
				else if (expr.equalsIgnoreCase("LastYear"))
				{
					date.add(Calendar.YEAR, -1);
				}
				else if (expr.equalsIgnoreCase("NextYear"))
				{
					date.add(Calendar.YEAR, +1);
				}
				else
				{
					// An unrecognised date expression leaves value null rather than storing the
					// literal text.
					bResolvedDate = false;
				}

				if (bResolvedDate)
				{
					// Convert the start date to string.
					SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
					// The date was built in local time but is written in UTC, so a local midnight
					// from FirstOfMonth can show a different hour in the stored string.
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					value = dateFormat.format(date.getTime());
				}
			}
			else if (attr.getType().equalsIgnoreCase("Action"))
			{
				// Action fields never hold a value, so they resolve to an empty string.
				value = "";
			}
			else
			{
				// Types not handled above use the expression literally.
				value = expr;
			}
		}

		return value;
	}

	/**
	 * Formats a raw value for its field type. userDefinedFormat selects the attribute's own mask
	 * when one is set; otherwise numbers are normalised and dates use the device's formats.
	 * Returns null when a number cannot be parsed or device formatting fails; an unparseable date
	 * is returned unchanged.
	 */
	public String formatValue(AttributeDefinition attr, String value, boolean userDefinedFormat)
	{
		String format = attr.getFormat() == null ? "" : attr.getFormat();

		// Null and empty input are returned as they are, before any parsing.
		if (value == null || value.equals(""))
		{
			return value;
		}

		if (attr.getType().equals("Integer"))
		{
			try
			{
				// An invalid mask is logged and the code falls through to the default formatting
				// rather than failing.
				if (userDefinedFormat && !format.equals(""))
				{
					try
					{
						double numericValue = Double.valueOf(value);
						return new DecimalFormat(format).format(numericValue);
					}
					catch (IllegalArgumentException e)
					{
						Logger.log(2, "DataSetManager", "Error applying Format Mask - " + e.getMessage());
					}
				}

				// Math.round rounds halves upward, so "7.5" gives "8", "-2.5" gives "-2" and "3.2"
				// gives "3".
				value = String.valueOf(Math.round(Double.parseDouble(value)));
			}
			catch (NumberFormatException e)
			{
				Logger.log(2, "DataSetManager", "Error parsing integer input - " + e.getMessage());
				// Null tells callers such as buildDisplayMap that the value cannot be used.
				value = null;
			}
		}
		else if (attr.getType().equals("Decimal"))
		{
			try
			{
				double numericValue;

				if (userDefinedFormat && !format.equals(""))
				{
					try
					{
						numericValue = Double.valueOf(value);
						return new DecimalFormat(format).format(numericValue);
					}
					catch (IllegalArgumentException e)
					{
						Logger.log(2, "DataSetManager", "Error applying Format Mask - " + e.getMessage());
					}
				}

				numericValue = Double.valueOf(value);

				// At most six fraction digits with no trailing zeros, so "3.14159265" gives
				// "3.141593" and "2.50" gives "2.5"; DecimalFormat uses the default locale's
				// decimal separator.
				format = "##.######";
				value = new DecimalFormat(format).format(numericValue);
			}
			catch (NumberFormatException e)
			{
				Logger.log(2, "DataSetManager", "Error parsing decimal input - " + e.getMessage());
				value = null;
			}
			catch (IllegalArgumentException e)
			{
				Logger.log(2, "DataSetManager", "Error parcing decimal input - " + e.getMessage());
				value = null;
			}
		}
		else if (attr.getType().equals("Calculation"))
		{
			// Calculation results are only reformatted when a mask applies; otherwise the raw
			// string is kept.
			if (userDefinedFormat && !format.equals(""))
			{
				try
				{
					double numericValue = Double.valueOf(value);
					value = new DecimalFormat(format).format(numericValue);
				}
				catch (IllegalArgumentException e)
				{
					Logger.log(2, "DataSetManager", "Error applying Format Mask - " + e.getMessage());
				}
			}
		}
		else if (attr.getType().equals("Date") || attr.getType().equals("DateTime"))
		{
			Date retValue;
			try
			{
				// Parse the stored datetime as UTC.
				SimpleDateFormat sdfIn = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
				sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
				retValue = sdfIn.parse(value);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				// A value that does not parse is returned unchanged instead of null.
				return value;
			}

			if (userDefinedFormat && !format.equals(""))
			{
				try
				{
					// "tt" in a mask is turned into SimpleDateFormat's AM/PM letter "a" before
					// formatting.
					return new SimpleDateFormat(format.replace("tt", "a")).format(retValue);
				}
				catch (Exception e)
				{
					Logger.log(2, "DataSetManager", "Error parsing Format Mask - " + e.getMessage());
				}
			}

			try
			{
				// Without a usable mask the device's own short date format, plus its time format
				// for DateTime, is used.
				DateFormat dFormat = android.text.format.DateFormat.getDateFormat(context);
				if (attr.getType().equals("DateTime"))
				{
					DateFormat tFormat = android.text.format.DateFormat.getTimeFormat(context);
					value = dFormat.format(retValue) + " " + tFormat.format(retValue);
				}
				else
				{
					value = dFormat.format(retValue);
				}
			}
			catch (Exception e)
			{
				Logger.log(2, "DataSetManager", "Error parsing date/time input - " + e.getMessage());
				value = null;
			}
		}
		return value;
	}

	public IdGenerator getIdGenerator()
	{
		return idGenerator;
	}

	/**
	 * Maps a field type to an Android keyboard input type; any other type gets plain text. Both
	 * numeric types allow a sign, and only Decimal allows a decimal point.
	 */
	public int getInputType(String type)
	{
		int inputType = InputType.TYPE_CLASS_TEXT;
		if (type.equalsIgnoreCase("Decimal"))
		{
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		}
		else if (type.equalsIgnoreCase("Integer"))
		{
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		}
		else if (type.equalsIgnoreCase("LargeText"))
		{
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		return inputType;
	}

	/**
	 * Returns the string resource id that matches the field type's value kind, or -1 for types
	 * without one.
	 */
	public int getValueKey(AttributeDefinition attr)
	{
		int valueKey = -1;
		if (attr.getType().equals("Integer") || attr.getType().equals("Decimal") || attr.getType().equals("Calculation"))
		{
			valueKey = R.string.NUMERIC_VALUE_KEY;
		}
		else if (attr.getType().equals("Date") || attr.getType().equals("DateTime"))
		{
			valueKey = R.string.DATETIME_VALUE_KEY;
		}
		else if (attr.getType().equals("LookupList") || attr.getType().equals("MultiSelectList"))
		{
			valueKey = R.string.DOMAIN_VALUE_KEY;
		}
		else if (attr.getType().equals("GpsControl") || attr.getType().equals("MapControl"))
		{
			valueKey = R.string.GML_COORD_KEY;
		}
		return valueKey;
	}


	/**
	 * Keeps the items whose description equals the group's title, ignoring case, and sorts them by
	 * position when ordered is true.
	 */
	public ArrayList<DataSetItem> filterValuesByGroup(Property Group, List<DataSetItem> items, boolean ordered)
	{
		ArrayList<DataSetItem> rows = new ArrayList<DataSetItem>();
		for (DataSetItem row : items)
		{
			if (row.getDescription().equalsIgnoreCase(Group.getTitle()))
			{
				rows.add(row);
			}
		}
		if (ordered)
		{
			sortValues(rows);
		}
		return rows;
	}

	public TicketSequenceManager getTicketSequence()
	{
		return ticketSequence;
	}

	/**
	 * Works out the value to store and the text to show for a value the user has just entered. The
	 * result map always holds both keys; when the value cannot be used, the stored value is set to
	 * null or empty as well. Lookup lists are resolved through formController.
	 */
	public HashMap<Integer, String> buildDisplayMap(AttributeDefinition attribute_dsc, FieldState person_dsc, String currentValue, FormController formController)
	{
		String dbValue = currentValue;

		// Empty input yields both entries null and skips all formatting.
		if (currentValue == null || currentValue.equals(""))
		{
			HashMap<Integer, String> retVal = new HashMap<Integer, String>();
			retVal.put(R.string.DB_VALUE, null);
			retVal.put(R.string.DISPLAY_VALUE, null);
			return retVal;
		}

		// Add a leading zero to decimals written like ".5".
		if (attribute_dsc.getType().equals("Decimal") && Pattern.compile("(?:[^0-9]|^)\\.").matcher(currentValue).find())
		{
			dbValue = currentValue.substring(0, currentValue.indexOf('.')) + "0" + currentValue.substring(currentValue.indexOf('.'));
		}

		String displayValue = dbValue;

		if (attribute_dsc.getType().equals("Integer") || attribute_dsc.getType().equals("Decimal") || attribute_dsc.getType().equals("Calculation") || attribute_dsc.getType().equals("Date") || attribute_dsc.getType().equals("DateTime"))
		{
			// A null from formatValue means the number or date could not be parsed, so nothing is
			// stored either.
			displayValue = formatValue(attribute_dsc, dbValue, true);
			if (displayValue == null)
			{
				dbValue = null;
			}
		}
		else
		{
			if (attribute_dsc.getType().equals("LookupList") || attribute_dsc.getType().equals("MultiSelectList"))
			{
				// Titles of all matching rows are joined with commas, for example "Oak,Elm"; with
				// no rows the raw value is shown.
				ArrayList<Attribute> rows = formController.fetchItems(person_dsc, currentValue,true);
				String retValue = null;
				if(rows.size() > 0)
				{
					for(Attribute row : rows)
					{
						if(retValue == null)
							retValue = row.getTitle();
						else
							retValue = retValue + "," + row.getTitle();
					}
				}
				displayValue = (retValue == null ? dbValue : retValue);
			}
			else if (attribute_dsc.getType().equalsIgnoreCase("GpsControl"))
			{
				// A value equal to a capture mode name holds no coordinate yet, so an empty string
				// is stored and nothing is shown.
				if (dbValue.equalsIgnoreCase(Utils.MapControlMode.Automatic.name()) || dbValue.equalsIgnoreCase(Utils.MapControlMode.Manual.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equals(""))
				{
					displayValue = null;
				}
				else
				{
					String retValue = null;

					GeoLocation gL =  GeoLocation.fromLocationXml(dbValue, attribute_dsc);
					if (gL != null)
					{
						DecimalFormat latlongrounder = new DecimalFormat("#.000000");
						// Coordinates are rounded to six places before formatting, so a latitude
						// of 51.5074567 shows as 51.507457, followed by the accuracy on a second
						// line.
						retValue = latlongrounder.format(Math.round(Double.valueOf(gL.getLatitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + ", " +
								latlongrounder.format(Math.round(Double.valueOf(gL.getLongitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + "\n" +
								context.getString(R.string.accuracy) + " " + SettingsManager.formatDistance(context, gL.getAccuracy()).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
					}
					else
					{
						dbValue = null;
						retValue = null;
					}
					displayValue = retValue;
				}
			}
			else if (attribute_dsc.getType().equalsIgnoreCase("MapControl"))
			{
				// Any of the three geometry type names alone means no shape has been captured, so
				// an empty string is stored.
				if (dbValue.equalsIgnoreCase(Utils.GeometryType2.Point.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equalsIgnoreCase(Utils.GeometryType2.Line.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equalsIgnoreCase(Utils.GeometryType2.Polygon.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equals(""))
				{
					displayValue = null;
				}
				else
				{
					String retValue = null;

					GeoLocation gL =  GeoLocation.fromLocationXml(dbValue, attribute_dsc);
					if (gL != null)
					{
						DecimalFormat latlongrounder = new DecimalFormat("#.000000");
						retValue = latlongrounder.format(Math.round(Double.valueOf(gL.getLatitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + ", " + latlongrounder.format(Math.round(Double.valueOf(gL.getLongitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
						// The field description chooses the layout: points add accuracy, lines add
						// length, polygons add area and length.
						if ((attribute_dsc.getDescription() == null) || attribute_dsc.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name()))
						{
							// An accuracy of -1 is left off the text.
							if (gL.getAccuracy() != -1)
							{
								retValue += "\n" + context.getString(R.string.accuracy) + " " + SettingsManager.formatDistance(context, gL.getAccuracy()).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
							}
						}
						else if (attribute_dsc.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()))
						{
							String length = Utils.formatLength(context, gL.getDistance(), SettingsManager.getLinearUnits(context), 1);
							retValue = attribute_dsc.getDescription() + " (" + retValue + ")\n" + context.getString(R.string.length) + " " + length.replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
						}
						else if (attribute_dsc.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name()))
						{
							// The area is formatted from the location's getAltitude value, and the
							// length from getDistance.
							String area = Utils.formatArea(context, gL.getAltitude(), SettingsManager.getAreaUnits(context), 1);
							String length = Utils.formatLength(context, gL.getDistance(), SettingsManager.getLinearUnits(context), 1);
							retValue = attribute_dsc.getDescription() + " (" + retValue + ")\n" + context.getString(R.string.area) + " " + area.replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + "\n" + context.getString(R.string.length) + " " + length.replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
						}
					}
					else
					{
						dbValue = null;
						retValue = null;
					}
					displayValue = retValue;
				}
			}
		}

		HashMap<Integer, String> retVal = new HashMap<Integer, String>();
		retVal.put(R.string.DB_VALUE, dbValue);
		retVal.put(R.string.DISPLAY_VALUE, displayValue);
		return retVal;
	}

	/**
	 * Does the same job as buildDisplayMap for a value loaded from storage, but resolves lookup
	 * lists through the LookupCache and accepts a null value.
	 */
	public HashMap<Integer, String> buildStoredMap(AttributeDefinition attribute_dsc, String dbValue, LookupCache lookupManager)
	{
		// An empty stored string is treated as no value, so both entries come out null for most
		// types.
		if (dbValue != null && dbValue.equals(""))
		{
			dbValue = null;
		}

		String displayValue = dbValue;

		if (attribute_dsc.getType().equals("Integer") || attribute_dsc.getType().equals("Decimal") || attribute_dsc.getType().equals("Calculation") || attribute_dsc.getType().equals("Date") || attribute_dsc.getType().equals("DateTime"))
		{
			displayValue = formatValue(attribute_dsc, dbValue, true);
			if (displayValue == null)
			{
				dbValue = null;
			}
		}
		else
		{
			if (attribute_dsc.getType().equals("LookupList") || attribute_dsc.getType().equals("MultiSelectList"))
			{
				// When the cache has no text for the value, the stored code itself is shown.
				displayValue = lookupManager.getDisplayText(attribute_dsc, dbValue);
				if (displayValue == null)
				{
					displayValue = dbValue;
				}
			}
			else if (attribute_dsc.getType().equalsIgnoreCase("GpsControl"))
			{
				// Null is checked first here because the value can reach this branch as null.
				if (dbValue == null)
				{
					displayValue = null;
				}
				else if (dbValue.equalsIgnoreCase(Utils.MapControlMode.Automatic.name()) || dbValue.equalsIgnoreCase(Utils.MapControlMode.Manual.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equals(""))
				{
					displayValue = null;
				}
				else
				{
					String retValue = null;

					GeoLocation gL =  GeoLocation.fromLocationXml(dbValue, attribute_dsc);
					if (gL != null)
					{
						DecimalFormat latlongrounder = new DecimalFormat("#.000000");
						retValue = latlongrounder.format(Math.round(Double.valueOf(gL.getLatitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + ", " +
								latlongrounder.format(Math.round(Double.valueOf(gL.getLongitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + "\n" +
								context.getString(R.string.accuracy) + " " + SettingsManager.formatDistance(context, gL.getAccuracy()).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
					}
					else
					{
						dbValue = null;
						retValue = null;
					}
					displayValue = retValue;
				}
			}
			else if (attribute_dsc.getType().equalsIgnoreCase("MapControl"))
			{
				if (dbValue == null)
				{
					displayValue = null;
				}
				else if (dbValue.equalsIgnoreCase(Utils.GeometryType2.Point.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equalsIgnoreCase(Utils.GeometryType2.Line.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equalsIgnoreCase(Utils.GeometryType2.Polygon.name()))
				{
					dbValue = "";
					displayValue = null;
				}
				else if (dbValue.equals(""))
				{
					displayValue = null;
				}
				else
				{
					String retValue = null;

					GeoLocation gL =  GeoLocation.fromLocationXml(dbValue, attribute_dsc);
					if (gL != null)
					{
						DecimalFormat latlongrounder = new DecimalFormat("#.000000");
						retValue = latlongrounder.format(Math.round(Double.valueOf(gL.getLatitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + ", " + latlongrounder.format(Math.round(Double.valueOf(gL.getLongitude()) * 1000000) / 1000000.0).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
						if ((attribute_dsc.getDescription() == null) || attribute_dsc.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name()))
						{
							if (gL.getAccuracy() != -1)
							{
								retValue += "\n" + context.getString(R.string.accuracy) + " " + SettingsManager.formatDistance(context, gL.getAccuracy()).replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
							}
						}
						else if (attribute_dsc.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()))
						{
							String length = Utils.formatLength(context, gL.getDistance(), SettingsManager.getLinearUnits(context), 1);
							retValue = attribute_dsc.getDescription() + " (" + retValue + ")\n" + context.getString(R.string.length) + " " + length.replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
						}
						else if (attribute_dsc.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name()))
						{
							String area = Utils.formatArea(context, gL.getAltitude(), SettingsManager.getAreaUnits(context), 1);
							String length = Utils.formatLength(context, gL.getDistance(), SettingsManager.getLinearUnits(context), 1);
							retValue = attribute_dsc.getDescription() + " (" + retValue + ")\n" + context.getString(R.string.area) + " " + area.replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator())) + "\n" + context.getString(R.string.length) + " " + length.replace(".", String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
						}
					}
					else
					{
						dbValue = null;
						retValue = null;
					}
					displayValue = retValue;
				}
			}
		}

		HashMap<Integer, String> retVal = new HashMap<Integer, String>();
		retVal.put(R.string.DB_VALUE, dbValue);
		retVal.put(R.string.DISPLAY_VALUE, displayValue);
		return retVal;
	}

	/**
	 * Declared final so it can be called safely from the constructor.
	 */
	public final void loadValues()
	{
		globalValues = SettingsManager.getGlobalValuesMap(context);
		previousValues = SettingsManager.getPreviousValuesMap(context);
		previousNewValues = SettingsManager.getPreviousNewMap(context);

		// In-memory map for previous-instance values.
		previousInstanceValues = new HashMap<String, String>();
	}

	/**
	 * Finds the data set by reference or creates one for the form, points every item (and each
	 * inspection, through setUserId) at its id, stores the items and then the attachments. Returns
	 * the data set that was saved.
	 */
	public DataSet saveDataSet(String formId, String dataSetId, ArrayList<DataSetItem> items, ArrayList<Inspection> inspections)
	{
		DataSet dataSet = database.getDataSetByRef(dataSetId);
		boolean isNew;
		if (dataSet == null)
		{
			// createDataSet returns a reference, so the new row is fetched again to get a DataSet
			// object with its id.
			String newId = database.createDataSet(formId, -1L);
			dataSet = database.getDataSetByRef(newId);
			isNew = true;
		}
		else
		{
			isNew = false;
		}

		for (DataSetItem item : items)
		{
			item.setDataSetId(dataSet.getId());
		}
		if (inspections != null)
		{
			for (Inspection inspection : inspections)
			{
				inspection.setUserId(dataSet.getId());
			}
		}

		persistItems(dataSet, items, isNew);

		// Attachments are saved after the items so that the data set state and value maps are
		// already written.
		if (inspections != null)
		{
			database.saveAttachments(inspections);
		}
		return dataSet;
	}

	/**
	 * For an existing data set the old items are deleted before the new list is saved, so items
	 * left out of the list are gone afterwards. The data set state is then updated and the value
	 * maps saved.
	 */
	public void persistItems(DataSet dataSet, ArrayList<DataSetItem> items, boolean isNew)
	{
		// Existing data sets have their old values replaced.
		if (!isNew)
		{
			// The item list is copied into a new ArrayList before being handed to
			// deleteDataSetItems.
			database.deleteDataSetItems(new ArrayList<>(database.getDataSetItems(dataSet.getId())));
		}
		database.saveDataSetItems(items);
		updateDataSetState(dataSet, isNew);
		// Runs after the items are saved, so the maps and counters are persisted together with the
		// record that used them.
		saveValues();
	}

	/**
	 * Writes the global, previous and previous-new maps, then the id generator and ticket sequence
	 * state; the instance map stays in memory.
	 */
	public void saveValues()
	{
		SettingsManager.setGlobalValuesMap(globalValues, context);
		SettingsManager.savePreviousValuesMap(previousValues, context);
		SettingsManager.savePreviousNewMap(previousNewValues, context);
		idGenerator.saveLastUsed();
		ticketSequence.saveSequences();
	}

	public void syncIfQueued(DataSet dataSet)
	{
		// Syncs only when a sync interval is set, the data set exists and its sort order holds the
		// to-be-uploaded status set by updateDataSetState.
		if (SettingsManager.getSyncInterval(context) != 0 && dataSet != null && dataSet.getSortOrder().intValue() == DatabaseManager.getSyncStatusToBeUploaded())
		{
			SyncManager syncManager = SyncManager.getInstance(context);
			if (SettingsManager.isSyncOnSaveOnly(context))
			{
				// Nothing is sent here unless the sync-on-save-only setting is on; the data set's
				// notes value is what syncDataSet receives.
				syncManager.syncDataSet(dataSet.getNotes());
			}
		}
	}

	/**
	 * Sort field values by position.
	 */
	public void sortValues(List<DataSetItem> items)
	{
		// Sorts in place by position, ascending; Collections.sort is stable, so equal positions
		// keep their order.
		Collections.sort(items, new Comparator<DataSetItem>()
		{
			@Override
			public int compare(DataSetItem lhs, DataSetItem rhs)
			{
				return lhs.getPosition().compareTo(rhs.getPosition());
			}
		});
	}

	// Split the text by the separator regex, dropping blank and duplicate entries.
	public ArrayList<String> splitUnique(String text, String separator)
	{
		ArrayList<String> parts = new ArrayList<String>();
		if (text != null && !text.trim().equals(""))
		{
			// The separator is a regex for String.split, so "a, b,,a" split on "," gives ["a",
			// "b"] after trimming and removing blanks and duplicates.
			String[] tokens = text.split(separator);
			for (String token : tokens)
			{
				String part = token.trim();
				if (!part.equals("") && !parts.contains(part))
				{
					parts.add(part);
				}
			}
		}
		return parts;
	}

	/**
	 * Stamps dates, display text, completeness and statuses on the data set and saves it. The sort
	 * order holds the sync status and the created-by field holds a data set status.
	 */
	public void updateDataSetState(DataSet dataSet, boolean isNew)
	{
		Boolean no = Boolean.FALSE;
		if (isNew)
		{
			dataSet.setCreatedDate(new Date());
			dataSet.setVisible(no);
		}
		dataSet.setModifiedDate(new Date());
		dataSet.setUpdatedBy(Utils.buildRecordDisplayText(context, dataSet.getTag(), dataSet.getNotes()));

		Boolean valid = Utils.isRecordComplete(context, dataSet, false);
		dataSet.setEditable(valid);

		// The locked flag is read here before it is cleared below, so this order must stay.
		if (Boolean.TRUE.equals(dataSet.getLocked()))
		{
			dataSet.setCreatedBy(DatabaseManager.getDataSetStatusCheckedOut());
		}
		else
		{
			dataSet.setCreatedBy(DatabaseManager.getDataSetStatusDeviceNew());
		}

		// A complete record is queued for upload when a sync interval is set and marked as
		// uploaded when none is; an incomplete record gets the incomplete status.
		if (valid)
		{
			if (SettingsManager.getSyncInterval(context) != 0)
			{
				dataSet.setSortOrder(DatabaseManager.getSyncStatusToBeUploaded());
			}
			else
			{
				dataSet.setSortOrder(DatabaseManager.getSyncStatusUploadCompleted());
			}
		}
		else
		{
			dataSet.setSortOrder(DatabaseManager.getSyncStatusIncomplete());
		}

		dataSet.setRank(0);
		dataSet.setLocked(no);
		// The data set is written once, after all its fields are set.
		dataSet.save();
	}

	/**
	 * Runs storeValues for every section of the data set's tag, with the layout items of that
	 * section, passing isNew for both flags.
	 */
	public void updateStoredValues(DataSet dataSet, ArrayList<DataSetItem> items, boolean isNew)
	{
		for (Property property : database.getSections(dataSet.getTag()))
		{
			storeValues(property, new ArrayList<>(database.getLayoutItems(property.getTitle())), items, isNew, isNew);
		}
	}

	// Remember entered values for fields whose default refers to a global or previous value.
	public void storeValues(Property property, ArrayList<AttributeDefinition> attributes, List<DataSetItem> items, boolean isNew, boolean keepInstanceValues)
	{
		HashMap<String, AttributeDefinition> attributeMap = new HashMap<String, AttributeDefinition>();
		for (AttributeDefinition attr : attributes)
		{
			attributeMap.put(attr.getName(), attr);
		}

		for (DataSetItem item : items)
		{
			AttributeDefinition attr = attributeMap.get(item.getKey());
			if (attr == null)
			{
				continue;
			}

			String expr = attr.getDescription();
			String value = null;
			if (expr != null && expr.equals(""))
			{
				expr = null;
			}

			// Values are formatted without the user mask so the maps hold plain values that
			// resolveDisplayValue can evaluate later.
			String formatted = formatValue(attr, item.getValue(), false);
			// Only an empty result is turned into null; a non-empty formatted value, or null, is
			// kept as it is.
			if (formatted == null || !formatted.equals(""))
			{
				value = formatted;
			}

			// With a value and a token, only the map named by the token is updated; #PREVIOUS_NEW#
			// is remembered only for new records, and #PREVIOUS_INST# only when keepInstanceValues
			// is true.
			if (value != null && expr != null)
			{
				if (expr.contains("#GLOBAL#"))
				{
					globalValues.put(attr.getDefaultValue().toUpperCase(), value);
				}
				else if (expr.contains("#PREVIOUS#"))
				{
					previousValues.put(attr.getName(), value);
				}
				else if (expr.contains("#PREVIOUS_NEW#"))
				{
					if (isNew && keepInstanceValues)
					{
						previousNewValues.put(attr.getName(), value);
					}
				}
				else if (expr.contains("#PREVIOUS_INST#"))
				{
					if (keepInstanceValues)
					{
						previousInstanceValues.put(attr.getName(), value);
					}
				}
				else
				{
					// An expression without a token clears this field from all four maps so no
					// stale default remains.
					globalValues.remove(attr.getDefaultValue().toUpperCase());
					previousValues.remove(attr.getName());
					previousNewValues.remove(attr.getName());
					previousInstanceValues.remove(attr.getName());
				}
				continue;
			}

			// With no value or no expression, the field's global, previous and instance entries
			// are cleared.
			globalValues.remove(attr.getDefaultValue().toUpperCase());
			previousValues.remove(attr.getName());
			previousInstanceValues.remove(attr.getName());
			// The previous-new entry is cleared only when there is no expression or the record is
			// new, so blanking such a field while editing an existing record keeps what a new
			// record entered before.
			if (expr == null || (expr.contains("#PREVIOUS_NEW#") && isNew))
			{
				previousNewValues.remove(attr.getName());
			}
		}
	}

	/**
	 * Returns an empty string when the value passes, or a localised message with {1} and {2}
	 * replaced by the bounds. Hidden and read-only sections, and types other than text, Integer
	 * and Decimal, always pass.
	 */
	public String validateValue(Property property, AttributeDefinition attr, String value)
	{
		String mode = property.getDetail();
		String message = "";

		// Hidden and read-only fields are not validated.
		if (mode != null && (mode.equalsIgnoreCase("H") || mode.equalsIgnoreCase("R")))
		{
			return "";
		}

		if (!attr.getType().equalsIgnoreCase("Integer") && !attr.getType().equalsIgnoreCase("Decimal"))
		{
			if (attr.getType().equalsIgnoreCase("Text") || attr.getType().equalsIgnoreCase("LargeText") || attr.getType().equalsIgnoreCase("DomainComment"))
			{
				// Empty text always passes, whatever the minimum length.
				if (value == null || value.equals(""))
				{
					return "";
				}

				// When neither bound equals the extreme value shown, both are checked and one
				// range message is given; otherwise only one side is reported.
				if (!attr.getMinValue().equals(new BigDecimal("-9223372036854775808")) && !attr.getMaxValue().equals(new BigDecimal("9223372036854775808")))
				{
					if (value.length() < attr.getMinValue().doubleValue() || value.length() > attr.getMaxValue().doubleValue())
					{
						// Text bounds are lengths printed without decimals, so with a minimum of 3
						// and a maximum of 10, "ab" gets the range message with 3 and 10.
						message = "" + context.getString(R.string.validation_length_exceed_range_2)
								.replace("{1}", String.format("%.0f", attr.getMinValue()))
								.replace("{2}", String.format("%.0f", attr.getMaxValue()));
					}
				}
				else if (value.length() < attr.getMinValue().doubleValue())
				{
					message = "" + context.getString(R.string.validation_length_exceed_min_2)
							.replace("{1}", String.format("%.0f", attr.getMinValue()));
				}
				else if (value.length() > attr.getMaxValue().doubleValue())
				{
					message = "" + context.getString(R.string.validation_length_exceed_max_2)
							.replace("{1}", String.format("%.0f", attr.getMaxValue()));
				}
			}
		}
		else if (value != null && !value.equals(""))
		{
			try
			{
				// Numbers are parsed as BigDecimal but compared as doubles against the bounds.
				BigDecimal number = new BigDecimal(value);
				if (!attr.getMinValue().equals(new BigDecimal("-9223372036854775808")) && !attr.getMaxValue().equals(new BigDecimal("9223372036854775808")))
				{
					if (number.doubleValue() < attr.getMinValue().doubleValue() || number.doubleValue() > attr.getMaxValue().doubleValue())
					{
						// Integer bounds are printed with no decimals, such as "1", while Decimal
						// bounds use BigDecimal.toString, such as "0.5".
						message = attr.getType().equalsIgnoreCase("Integer")
								? "" + context.getString(R.string.validation_exceed_range_2)
								.replace("{1}", String.format("%.0f", attr.getMinValue()))
								.replace("{2}", String.format("%.0f", attr.getMaxValue()))
								: "" + context.getString(R.string.validation_exceed_range_2).replace("{1}", attr.getMinValue().toString())
								.replace("{2}", attr.getMaxValue().toString());
					}
				}
				else if (number.doubleValue() < attr.getMinValue().doubleValue())
				{
					message = attr.getType().equalsIgnoreCase("Integer")
							? "" + context.getString(R.string.validation_exceed_min_2)
							.replace("{1}", String.format("%.0f", attr.getMinValue()))
							: "" + context.getString(R.string.validation_exceed_min_2).replace("{1}", attr.getMinValue().toString());
				}
				else if (number.doubleValue() > attr.getMaxValue().doubleValue())
				{
					message = attr.getType().equalsIgnoreCase("Integer")
							? "" + context.getString(R.string.validation_exceed_max_2)
							.replace("{1}", String.format("%.0f", attr.getMaxValue()))
							: "" + context.getString(R.string.validation_exceed_max_2).replace("{1}", attr.getMaxValue().toString());
				}
			}
			catch (NumberFormatException e)
			{
				// Text that is not a number is logged and the message stays empty, so the value
				// counts as valid here.
				Logger.log(2, "DataSetManager", "Error converting '" + value + "' to BigDecimal - " + e.getMessage());
			}
		}
		return message;
	}

}
