/*
 * Evaluates form formulas and edit, required and enabled conditions against the values of a data
 * set's items, by rewriting a spreadsheet-like expression into a JEXL expression and running it in
 * a sandboxed engine. The condition methods first check flags on the field's definition, then pass
 * the condition text either to ExpressionEvaluator or to evaluateExpression, which looks up the
 * field and calls evaluateFormula. evaluateFormula resolves role checks and normalises quotes. It
 * replaces each parenthesised block holding [field] references with a placeholder whose text has
 * the values filled in, using resolveAggregates for SUM and COUNTIF, then restores placeholders
 * and literals and evaluates. findFieldItem, extractFieldName and filterAggregate supply the item,
 * the function suffix and the allowed function for each reference. Results are strings: decimals
 * via BigDecimal, booleans as "True"/"False", "" on a null result or unknown reference, and the
 * rewritten expression after an exception.
 */
package app.formula;

import android.content.Context;

import com.welvavex.urbanforestry.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dataset.FieldState;
import app.dataset.FormController;
import app.dataset.GeoLocation;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.Setting;
import app.lims.query.ExpressionEvaluator;
import app.core2.SettingsManager;
import app.store2.DatabaseManager;
import app.util.Logger;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlSandbox;

public class FormulaEvaluator {
	/**
	 * Tag passed to Logger.log for the evaluation failures that evaluateFormula logs.
	 */
	public static final String logTag = "k";

	/**
	 * Schema used for every definition lookup: findControlByKey, getConditionText,
	 * findGroupByControl, findControlByPath and buildReferenceByKey.
	 */
	public FormController repository;
	/**
	 * Set only by the second constructor; while null, lookup columns resolve to no value and
	 * findFieldItem makes no controller call.
	 */
	public app.backup.FormController controller;

	/**
	 * Used to reach DatabaseManager, the current user name and the date format strings.
	 */
	public Context context;

	public FormulaEvaluator(Context context, FormController repository) {
		this.context = context;
		this.repository = repository;
	}

	/**
	 * The schema is taken from the controller, so both fields describe the same form.
	 */
	public FormulaEvaluator(Context context, app.backup.FormController controller) {
		this.context = context;
		this.controller = controller;
		this.repository = controller.getSchema();
	}

	/**
	 * A new engine is built on each call; the silent, non-strict settings let many evaluation
	 * problems come back as a null result rather than an exception.
	 */
	private static JexlEngine createEngine() {
		// formulas only need operators and literals, no access to Java classes
		return new JexlBuilder().sandbox(new JexlSandbox(false)).silent(true).strict(false).create();
	}

	/**
	 * Runs a COUNTIF condition whose values are already filled in, with an empty context.
	 * Boolean.valueOf maps a result text of "true" in any case to "1" and anything else to "0"; a
	 * null result makes toString throw, which is logged and gives "0". Example: "(7 > 5)" gives
	 * "1".
	 */
	public final String evaluateCountIf(String condition) {
		JexlEngine jexl = createEngine();
		JexlExpression e = jexl.createExpression(condition);
		MapContext jc = new MapContext();
		try {
			boolean result = Boolean.valueOf(e.evaluate(jc).toString());
			return result ? "1" : "0";
		} catch (Exception ex) {
			Logger.log(1, "evaluateCountIf", "Error evaluating condition '" + condition + "'");
		}
		return "0";
	}

	/**
	 * Looks up the condition text of the requested type for the item's field; isConditionMet then
	 * loads the data set's items from the database itself.
	 */
	public boolean checkCondition(DataSetItem item, String conditionType) {
		AttributeDefinition fieldDomain = repository.findControlByKey(item.getKey());
		String condition = repository.getConditionText(fieldDomain, conditionType);
		return isConditionMet(condition, item, conditionType);
	}

	/**
	 * Same as checkCondition, but the caller decides which items the condition can see.
	 */
	public boolean checkConditionWithList(DataSetItem item, String conditionType, List<DataSetItem> items) {
		AttributeDefinition fieldDomain = repository.findControlByKey(item.getKey());
		String condition = repository.getConditionText(fieldDomain, conditionType);
		return isConditionMetWithList(condition, item, conditionType, items);
	}

	public final boolean isConditionMet(String condition, DataSetItem item, String conditionType) {
		AttributeDefinition fieldDomain = repository.findControlByKey(item.getKey());
		// A condition is considered only when getFooter and getPrompt of the definition both equal
		// "true"; otherwise every condition type yields false.
		if (fieldDomain.getFooter().equals("true") && fieldDomain.getPrompt().equals("true")) {
			// An edit condition needs getNameAlias "true" and a required condition needs
			// getCaption "true" before its text counts at all.
			if (conditionType.equalsIgnoreCase("edit_condition")) {
				if (!fieldDomain.getNameAlias().equals("true"))
					return false;
			} else if (conditionType.equalsIgnoreCase("required_condition")) {
				if (!fieldDomain.getCaption().equals("true"))
					return false;
			} else if (conditionType.equalsIgnoreCase("enabled_condition") &&
					(!fieldDomain.getFooter().equals("true") || !fieldDomain.getPrompt().equals("true"))) {
				return false;
			}

			// Calculation fields are never editable, whatever their condition says.
			if (conditionType.equalsIgnoreCase("edit_condition") && fieldDomain.getType().equalsIgnoreCase("Calculation")) {
				return false;
			}

			// With no condition text, the answer is the flag itself; for enabled_condition this is
			// true, because the outer check already passed.
			if (condition.equals("")) {
				if (conditionType.equalsIgnoreCase("edit_condition")) {
					return fieldDomain.getNameAlias().equalsIgnoreCase("true");
				}
				if (conditionType.equalsIgnoreCase("required_condition")) {
					return fieldDomain.getCaption().equalsIgnoreCase("true");
				}
				if (conditionType.equalsIgnoreCase("enabled_condition")) {
					return fieldDomain.getFooter().equalsIgnoreCase("true") && fieldDomain.getPrompt().equalsIgnoreCase("true");
				}
			}

			// Every item of the item's data set is loaded, so references to other fields can
			// resolve.
			List<DataSetItem> dataset_items = DatabaseManager.getInstance(context).getDataSetItems(item.getDataSetId());

			// Dynamic conditions go to ExpressionEvaluator; the others go through evaluateFormula
			// at the item's row.
			String result = repository.hasDynamicCondition(fieldDomain, conditionType)
					? new ExpressionEvaluator(context, repository).evaluate(condition, item, dataset_items)
					: evaluateExpression(condition, item, dataset_items);
			// parseBoolean ignores case, so the "True" that evaluateFormula returns counts, while
			// "" or a number counts as false.
			return Boolean.parseBoolean(result);
		}
		return false;
	}

	/**
	 * Same gating and empty-condition rules as isConditionMet; the only difference is that the
	 * items come from the caller instead of the database.
	 */
	public boolean isConditionMetWithList(String condition, DataSetItem item, String conditionType, List<DataSetItem> items) {
		AttributeDefinition fieldDomain = repository.findControlByKey(item.getKey());
		if (fieldDomain.getFooter().equals("true") && fieldDomain.getPrompt().equals("true")) {
			if (conditionType.equalsIgnoreCase("edit_condition")) {
				if (!fieldDomain.getNameAlias().equals("true"))
					return false;
			} else if (conditionType.equalsIgnoreCase("required_condition")) {
				if (!fieldDomain.getCaption().equals("true"))
					return false;
			} else if (conditionType.equalsIgnoreCase("enabled_condition") &&
					(!fieldDomain.getFooter().equals("true") || !fieldDomain.getPrompt().equals("true"))) {
				return false;
			}

			if (conditionType.equalsIgnoreCase("edit_condition") && fieldDomain.getType().equalsIgnoreCase("Calculation")) {
				return false;
			}

			if (condition.equals("")) {
				if (conditionType.equalsIgnoreCase("edit_condition")) {
					return fieldDomain.getNameAlias().equalsIgnoreCase("true");
				}
				if (conditionType.equalsIgnoreCase("required_condition")) {
					return fieldDomain.getCaption().equalsIgnoreCase("true");
				}
				if (conditionType.equalsIgnoreCase("enabled_condition")) {
					return fieldDomain.getFooter().equalsIgnoreCase("true") && fieldDomain.getPrompt().equalsIgnoreCase("true");
				}
			}

			String result = repository.hasDynamicCondition(fieldDomain, conditionType)
					? new ExpressionEvaluator(context, repository).evaluate(condition, item, items)
					: evaluateExpression(condition, item, items);
			return Boolean.parseBoolean(result);
		}
		return false;
	}

	/**
	 * The formula text is the description of the item's field definition.
	 */
	public String evaluateField(DataSetItem item, List<DataSetItem> itemList) {
		AttributeDefinition fieldDomain = repository.findControlByKey(item.getKey());
		String rule = fieldDomain.getDescription();
		return evaluateExpression(rule, item, itemList);
	}

	/**
	 * Every case-insensitive ISNEW() is replaced by the flag before evaluation. Example: "ISNEW()
	 * AND [A] > 1" with isNew false becomes "false AND [A] > 1".
	 */
	public String evaluateFieldWithIsNew(DataSetItem item, List<DataSetItem> itemList, boolean isNew) {
		AttributeDefinition fieldDomain = repository.findControlByKey(item.getKey());
		String rule = fieldDomain.getDescription();
		if (rule.toUpperCase().contains("ISNEW()")) {
			rule = rule.replaceAll("(?i)isnew\\(\\)", String.valueOf(isNew));
		}
		return evaluateExpression(rule, item, itemList);
	}

	/**
	 * With a null field, unqualified references get no group prefix, and failure logs leave out
	 * the field name.
	 */
	public String evaluateForRow(String expression, int row, List<DataSetItem> items) {
		return evaluateFormula(expression, null, row, items);
	}

	public final String evaluateExpression(String expression, DataSetItem item, List<DataSetItem> items) {
		AttributeDefinition field = repository.findControlByKey(item.getKey());
		// The item's position is the row, so grouped references resolve on the same row.
		return evaluateFormula(expression, field, item.getPosition(), items);
	}

	public final String evaluateFormula(String expression, AttributeDefinition field, int row, List<DataSetItem> items) {
		DatabaseManager dbmgr = DatabaseManager.getInstance(context);

		int positionSum = 0;
		// The outer parentheses give the block pattern below a block to match whenever any
		// reference exists. They are also what the division step strips with substring(1, length -
		// 1).
		String expr = "(" + expression + ")";
		try {
			// udfMap holds role calls and their "true"/"false" results, and placeholderMap holds
			// generated keys and their filled-in block text. jexlMap maps upper-case "[REF]" keys
			// to literal values, and cachedStringValuesTypes maps the same keys to field types.
			Map<String, String> udfMap = new HashMap<>();
			Map<String, String> placeholderMap = new HashMap<>();
			Map<String, String> jexlMap = new HashMap<>();
			Map<String, String> cachedStringValuesTypes = new HashMap<>();

			String value;

			// isInRole("Admin",....) check
			while (true) {
				// Finds the next ISINROLE("...") call from positionSum. The role name starts 10
				// characters in, after ISINROLE(", and the key covers the call through its closing
				// "). Example: "(ISINROLE(\"Admin\") AND [X] > 1)" gives key ISINROLE("Admin") and
				// role Admin.
				int startPos = expr.toUpperCase().indexOf("ISINROLE(\"", positionSum);
				int endPos = expr.toUpperCase().indexOf("\")", startPos + 1);
				if ((startPos < 0) || (endPos + 2 < 0)) break;

				String key = expr.substring(startPos, endPos + 2);
				value = "false";

				String roleName = expr.substring(startPos + 10, endPos);
				if ((roleName.length() > 0)) {
					// The user's roles are the comma-separated category of the current user's
					// setting, compared without case; an empty role name stays false.
					Setting setting = dbmgr.getUserByName(SettingsManager.getUserName(context));

					if (setting.getCategory() != null) {
						String[] arr = setting.getCategory().split(",");
						for (String s : arr) {
							if (s.toUpperCase().equals(roleName.toUpperCase())) {
								value = "true";
								break;
							}
						}
					}
				}
				udfMap.put(key, value);

				// Resuming after this call keeps the same occurrence from being found again.
				positionSum = endPos + 2;
			}

			// Calls are substituted only after the scan, so the positions found during the scan
			// stay valid.
			for (String key : udfMap.keySet()) {
				expr = expr.replace(key, udfMap.get(key));
			}

			List<String> cachedKeys = new ArrayList<>();
			HashMap<String, String> cachedStringValues = new HashMap<>();
			// triple quotes ("""0""") are turned into \&quot; so Jexl sees them as part of a string
			expr = expr.replace("= \"\"\"", "= \"\\&quot;");
			expr = expr.replace("=\"\"\"", "=\"\\&quot;");
			expr = expr.replace("> \"\"\"", "> \"\\&quot;");
			expr = expr.replace(">\"\"\"", ">\"\\&quot;");
			expr = expr.replace("\"\"\")", "\\&quot;\")");
			// The remaining triple quotes alternate between opening form (quote, then \&quot;) and
			// closing form (\&quot;, then quote). A plain quote between the last triple and this
			// one forces the counter to odd, so this triple becomes a closing one.
			int lastPos = 0;
			int iTri = 0;
			while (expr.contains("\"\"\"")) {
				int startPos1 = expr.indexOf("\"\"\"");
				if (expr.substring(lastPos, startPos1).contains("\"")) {
					iTri = 1;
				}
				if ((iTri & 1) == 0)
					expr = expr.replaceFirst("\"\"\"", "\"\\&quot;");
				else {
					expr = expr.replaceFirst("\"\"\"", "\\&quot;\"");
				}
				iTri++;
				lastPos = startPos1;
			}

			// an empty string literal "" is marked with ^~ so it survives the quote escaping below
			int quoteCount = 0;
			// A pair counts as empty only when its second quote is even-numbered and is not
			// preceded by an escaped or doubled quote. "^~" replaces two characters with two, so
			// the loop indices stay valid. The leading "(" means a quote is never at position 0,
			// so pos - 1 is always in range.
			for (int pos = 0; pos < expr.length(); pos++) {
				if (expr.substring(pos, pos + 1).equals("\"")) {
					quoteCount++;
					if (expr.substring(pos - 1, pos).equals("\"") && pos > 1) {
						if (!expr.substring(pos - 2, pos).equals("\\\"")
								&& (!expr.substring(pos - 2, pos).equals("\"\"") && quoteCount % 2 == 0)) {
							expr = expr.substring(0, pos - 1) + "^~" + expr.substring(pos + 1, expr.length());
						}
					}
				}
			}

			// Leftover escaped and doubled quotes become &quot;&quot; so they can't end a literal.
			// ^~ is turned back into "" only afterwards, so empty literals skip this step.
			expr = expr.replace("\\\"", "&quot;&quot;").replace("\"\"", "&quot;&quot;");
			expr = expr.replace("^~", "\"\"");
			// Quoted literals are set aside in cachedStringValues, with their keys in cachedKeys.
			// Near the end, each key is replaced by its cached text where a space comes before it.
			expr = com.example.app.common.formula.FormulaEvaluator.extractQuotedStrings(expr, cachedStringValues, cachedKeys);

			DateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.simple_date_format));

			// A match runs from a "(" to the first ")" that has a [reference] inside. Because [^)]
			// cannot cross a ")", a nested call cuts the match short, so the brackets are counted
			// and the block is extended below.
			String REGEX = "\\(([^)]*?\\[([^]])*][^)]*?)+\\)";
			Pattern p = Pattern.compile(REGEX); // parenthesised blocks that contain [field] references

			Matcher m = p.matcher(expr);
			boolean shouldSkipJexlEvaluation = false;
			int i = -1;
			// Scanning resumes one character past the last match start, so later overlapping
			// blocks are still found. Blocks already swapped for a placeholder fail the contains
			// check and are skipped.
			while (m.find(i + 1)) {
				// for each block ( pick the largest block)
				i = m.start();
				String topMostBlock = m.group(0);
				int open = 0;
				int close = 0;
				for (int k = 0; k < topMostBlock.length(); k++) {
					String c = topMostBlock.substring(k, k + 1);
					if (c.equals("(")) {
						open++;
					} else if (c.equals(")")) {
						close++;
					}
				}
				if (!expr.contains(topMostBlock)) {
					continue;
				}
				// extend the block until its brackets are balanced
				while (open > close) {
					int end = expr.indexOf(")", expr.indexOf(topMostBlock) + topMostBlock.length());
					for (int j = topMostBlock.length() + 1; j < end; j++) {
						String c = expr.substring(j, j + 1);
						if (c.equals("(")) {
							open++;
						}
					}
					topMostBlock = expr.substring(expr.indexOf(topMostBlock), end + 1);
					close++;
				}
				Pattern p1 = Pattern.compile(PlaceholderResolver.RegexPatterns.getBracketPattern());
				Matcher m1 = p1.matcher(topMostBlock);
				int b = -1;
				String orgExpr = topMostBlock;
				// Group 1 of the bracket pattern is the text inside each [reference] of the block.
				while (m1.find(b + 1)) {
					b = m1.start();
					String fldNam = m1.group(1);

					// An unqualified name is prefixed with the subtitle of the current field's
					// group, so with subtitle Tree, [Height] becomes [Tree.Height]. If that name
					// already has a value, the value goes straight into the block.
					if (field != null &&
							fldNam.contains(".") == false) {
						String qualifiedName = repository.findGroupByControl(field.getName()).getSubtitle() + "." + fldNam;
						if (jexlMap.containsKey("[" + qualifiedName.toUpperCase() + "]")) {
							orgExpr = orgExpr.replaceAll("(?i)\\[" + qualifiedName + "]", jexlMap.get("[" + qualifiedName.toUpperCase() + "]"));
							continue;
						}
						orgExpr = orgExpr.replaceAll("(?i)\\[" + fldNam.replace("(", "\\(").replace(")", "\\)") + "]", "[" + qualifiedName + "]");
						fldNam = qualifiedName;
					}

					boolean isSum = false;
					// The reference is aggregated when it sits inside a SUM( or COUNTIF( call in
					// the block; each test is tried with the name's parentheses both plain and
					// regex-escaped.
					if ((orgExpr.toUpperCase().matches(".*?SUM\\(.*?\\[" + fldNam.toUpperCase() + "].*?\\)")) ||
							(orgExpr.toUpperCase().matches(".*?SUM\\(.*?\\[" + fldNam.toUpperCase().replace("(", "\\(").replace(")", "\\)") + "].*?\\)") ||
									(orgExpr.toUpperCase().matches(".*?COUNTIF\\(.*?\\[" + fldNam.toUpperCase() + "].*?\\)")) || (orgExpr.toUpperCase().matches(".*?COUNTIF\\(.*?\\[" + fldNam.toUpperCase().replace("(", "\\(").replace(")", "\\)") + "].*?\\)")))) {
						isSum = true;
					}

					// Any function suffix is taken off the name before lookup and kept upper case.
					// It later selects a geometry measure or a lookup column.
					String functionName = extractFieldName(fldNam);
					fldNam = fldNam.replaceAll("(?i)" + PlaceholderResolver.RegexPatterns.getFunctionPattern(false), "");
					AttributeDefinition fieldControl = repository.findControlByPath(null, fldNam);

					// check the field's data type if it is numeric, date etc.
					if (fieldControl != null) {
						DataSetItem dataItem = findFieldItem(fieldControl, row, items);

						if (dataItem == null) {
							// missing item: numbers default to 0, anything else to an empty string
							String missingValue;
							if (fieldControl.getType().equalsIgnoreCase("Integer") || fieldControl.getType().equalsIgnoreCase("Decimal")) {
								missingValue = "0";
							} else {
								missingValue = "\"\"";
							}
							// The missing value is stored under the bare reference, so every later
							// occurrence in the block gets the same default.
							jexlMap.put("[" + fldNam.toUpperCase() + "]", missingValue);
							cachedStringValuesTypes.put("[" + fldNam.toUpperCase() + "]", "");
						} else {
							AttributeDefinition field1Domain = repository.findControlByKey(dataItem.getKey());
							String type = field1Domain.getType();
							String value1 = dataItem.getValue();

							// Stored dates are parsed in UTC with the datetime format. DateTime
							// values keep that format with "T" turned into a space; Date values
							// are re-formatted with the date-only format; both are quoted. A parse
							// failure reaches the generic catch.
							if (type.equalsIgnoreCase("Date") || type.equalsIgnoreCase("DateTime")) {
								if ((value1 != null) && (!value1.equals(""))) {
									DateFormat formatter = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
									formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
									Date sourceDate = formatter.parse(value1);
									String formatted = type.equalsIgnoreCase("DateTime") ? formatter.format(sourceDate).replace("T", " ") : dateFormat.format(sourceDate);
									value1 = "\"" + formatted + "\"";
								}
							} else if (type.equalsIgnoreCase("Integer") || type.equalsIgnoreCase("Decimal")) {
								// Numbers have the following considerations:
								// - FIELD1/1.00 should always return a value including decimal place
								// - FIELD1/01 => 1
								if ((value1 == null) || value1.equals("")) {
									value1 = "0";
								} else if ((!value1.equals("0")) && (!value1.startsWith("0.")) && (value1.startsWith("0"))) {
									// Leading zeros are removed, but the last digit is always
									// kept: "007" becomes "7", "000" becomes "0", and "0.5" is
									// unchanged.
									value1 = value1.replaceFirst("^0+(?!$)", "");
								}
								// append .0 if the value is not decimal and it has part of decimal-division formula FIELD1/
								if (((orgExpr.contains("" + "/")) || (orgExpr.contains("" + " /")) ||
										(orgExpr.contains("/" + ""))) || (orgExpr.contains("/ " + "")))
									if (!value1.contains(".")) {
										// Any "/" in the block counts; "7" becomes "7.0", so [A]/2
										// gives 3.5 rather than 3.
										value1 = value1.replace("\"", "") + ".0";
									}
							} else if (type.equalsIgnoreCase("Calculation")) {
								// Non-numeric results are quoted, with inner quotes escaped as
								// &quot;.
								if (!Utils.isNumeric(value1)) {
									value1 = "\"" + value1.replace("\"", "&quot;") + "\"";
								}
							} else if (type.equalsIgnoreCase("MapControl") || type.equalsIgnoreCase("GpsControl")) {
								// Without a function, a polygon gives its area (getAltitude) and a
								// line its length (getDistance). Other geometries and a missing
								// location give 0.0.
								GeoLocation location = GeoLocation.fromLocationXml(value1, field1Domain);
								// A function this geometry does not support is cleared, which
								// falls back to the default measure.
								functionName = filterAggregate(functionName, field1Domain);
								double calculated;
								if (location != null) {
									if (functionName.equals("")) {
										if ((field1Domain.getDescription() != null) && (field1Domain.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())))
											calculated = location.getAltitude();
										else if ((field1Domain.getDescription() != null) && (field1Domain.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()))) {
											calculated = location.getDistance();
										} else
											calculated = 0.00;
									} else if (functionName.equals("AREA")) {
										calculated = location.getAltitude();
									} else if (functionName.equals("LENGTH")) {
										calculated = location.getDistance();
									} else if (functionName.equals("LATITUDE")) {
										calculated = Double.parseDouble(location.getLatitude());
									} else if (functionName.equals("LONGITUDE")) {
										calculated = Double.parseDouble(location.getLongitude());
									} else
										calculated = 0.00;
								} else {
									calculated = 0.00;
								}
								// BigDecimal.valueOf keeps the double's shortest text, e.g. 12.5
								// becomes "12.5" and the fallback becomes "0.0".
								value1 = String.valueOf(BigDecimal.valueOf(calculated));
							} else if (type.equalsIgnoreCase("LookupList") || type.equalsIgnoreCase("MultiSelectList")) {
								// With a function, the value becomes that column's display value
								// for the first matching lookup entry. Without a controller, cell
								// or match it becomes null, which turns into "" below.
								functionName = filterAggregate(functionName, field1Domain);
								if ((value1 != null) && !functionName.isEmpty()) {
									if (controller != null) {
										FieldState columnProperty = controller.getCellAt(field1Domain, dataItem.getPosition() + 1);
										if (columnProperty != null) {
											List<Attribute> items1 = controller.getLookupItemsFor(columnProperty, value1);

											if (items1.size() > 0) {
												value1 = controller.getLookupStore().getDisplayValue(field1Domain, items1.get(0), functionName);
											} else {
												value1 = null;
											}
										} else {
											value1 = null;
										}
									} else {
										value1 = null;
									}
								}
								if (value1 != null) {
									value1 = "\"" + value1 + "\"";
								}
							} else if (value1 != null) {
								value1 = "\"" + value1 + "\"";
							}

							// Null or empty values become an empty string literal, so the JEXL
							// text stays well formed.
							if ((value1 == null) || value1.isEmpty()) {
								value1 = "\"\"";
							}
							// The key is the item's reference plus any "(FUNC)" suffix, upper
							// case, e.g. [R(AREA)] for reference R with AREA, so one field can
							// hold several function values.
							String key = "[" + repository.buildReferenceByKey(dataItem.getKey(), false) + (functionName.isEmpty() ? "" : "(" + functionName + ")") + "]";
							jexlMap.put(key.toUpperCase(), value1);
							cachedStringValuesTypes.put(key.toUpperCase(), type);
						}
					} else {
						// An unknown reference stops evaluation with "", after logging the field
						// and the expression.
						if (field != null) {
							Logger.log(2, logTag, "Error evaluating expression for " + repository.findGroupByControl(field.getName()).getSubtitle() + "." + field.getDefaultValue());
						}
						Logger.log(2, logTag, "Cause: " + fldNam + " layout item not found.");
						Logger.log(2, logTag, "Original expression: " + expression);
						return "";
					}

					// If the name is no longer in the block text, every reference in the block is
					// aggregated in turn; otherwise only this one.
					if (isSum) {
						boolean isCountIf = orgExpr.toUpperCase().contains("COUNTIF(");
						String aggregated;
						if (!orgExpr.contains(fldNam)) {
							Pattern p2 = Pattern.compile(PlaceholderResolver.RegexPatterns.getBracketPattern());
							Matcher m2 = p2.matcher(orgExpr);
							aggregated = orgExpr;
							int c = -1;
							while (m2.find(c + 1)) {
								c = m2.start();
								String fldNam1 = m2.group(1);

								aggregated = resolveAggregates(functionName, aggregated, fldNam1, items, cachedStringValues, jexlMap, cachedStringValuesTypes, cachedKeys);
							}
						} else {
							aggregated = resolveAggregates(functionName, orgExpr, fldNam, items, cachedStringValues, jexlMap, cachedStringValuesTypes, cachedKeys);
						}
						// an aggregate that could not be resolved counts as 0
						if (aggregated.equals(orgExpr) || (isCountIf && aggregated.equals("(\"\")"))) {
							orgExpr = "(0)";
						} else {
							orgExpr = aggregated;
						}
					}
				}

				// The time and a random number make the placeholder key unlikely to match any text
				// already in the expression.
				long milliseconds = System.currentTimeMillis();
				double random = Math.random();
				String placeholderKey = "jexl_" + milliseconds + "_" + random;

				// The cached values are filled into the block; the two replaceAll calls write
				// TRUE==TRUE and FALSE==FALSE in one case, however they were typed.
				String tempExpr = com.example.app.common.formula.FormulaEvaluator.processStringExpression(context, orgExpr, cachedStringValues, jexlMap, cachedStringValuesTypes)
						.replaceAll("(?i)TRUE==TRUE", "TRUE==TRUE").replaceAll("(?i)FALSE==FALSE", "FALSE==FALSE");
				if (expr.contains(topMostBlock)) {
					placeholderMap.put(placeholderKey, tempExpr);
					expr = expr.replace(topMostBlock, placeholderKey);
				}
				// Once any block has been processed, the whole-expression path below is skipped.
				shouldSkipJexlEvaluation = true;
			}
			if (!shouldSkipJexlEvaluation) {
				String orgFullExpr = expr;
				if (expr.contains("/")) {
					// every division operand is made decimal so Jexl does no integer division
					String expr2 = "(";
					// The inside is split on "/". A parenthesised operand is evaluated to a
					// double, and integer operands get ".0". Example: "(10/4)" becomes
					// "(10.0/4.0)", which gives 2.5.
					String[] arrayV = expr.substring(1, expr.length() - 1).split("/");
					for (int iv = 0; iv < arrayV.length; iv++) {
						String eVal = arrayV[iv];
						try {
							if ((arrayV[iv].startsWith("(")) && (arrayV[iv].endsWith(")"))) {
								double eEvalDbl = Utils.evaluateExpression(arrayV[iv]);
								eVal = String.valueOf(eEvalDbl);
							}
						} catch (Exception e1) {
							// operand is kept as written when it can't be evaluated
						}
						if ((Utils.isNumeric(eVal)) && (!eVal.contains("."))) {
							eVal = eVal.trim() + ".0";
						}
						if (iv == 0)
							expr2 = expr2 + eVal;
						else {
							expr2 = expr2 + "/" + eVal;
						}

					}

					expr = expr2 + ")";
				}

				long milliseconds = System.currentTimeMillis();
				double random = Math.random();
				String placeholderKey = "jexl_" + milliseconds + "_" + random;

				String tempExpr = com.example.app.common.formula.FormulaEvaluator.processStringExpression(context, expr, cachedStringValues, jexlMap, cachedStringValuesTypes)
						.replaceAll("(?i)TRUE==TRUE", "TRUE==TRUE").replaceAll("(?i)FALSE==FALSE", "FALSE==FALSE");

				if (expr.contains(orgFullExpr)) {
					placeholderMap.put(placeholderKey, tempExpr);
					expr = expr.replace(orgFullExpr, placeholderKey);
				}
			}
			for (String key : placeholderMap.keySet()) {
				// Placeholder text goes back into the expression; backslashes are doubled and "$"
				// is escaped, because replaceAll treats them as special in the replacement.
				expr = expr.replaceAll(key, String.valueOf(placeholderMap.get(key)).replace("\\\\", "\\\\\\\\").replace("$", "\\$"));
			}
			for (String str : cachedKeys) {
				// Cached literals are restored where a space comes before the key, with
				// &quot;&quot; turned into an escaped quote.
				String value1 = cachedStringValues.get(str).replace("$", "\\$").replace("&quot;&quot;", "\\\\\"");
				expr = expr.replaceAll(" \\b" + str + "\\b", value1);
			}

			if (expr.contains("&quot;"))
				expr = expr.replace("&quot;", "\\\"");
			if ((expr.contains("\"\"")) && (!expr.equals("\"\"")))
				expr = Utils.escapeQuotes(expr);
			// SQL-like keywords become JEXL operators. IS NOT is rewritten before NOT, so it
			// becomes != and not "IS !".
			expr = expr.replaceAll("(?i)\\bOR\\b", "or");
			expr = expr.replaceAll("(?i)\\bAND\\b", "and");
			expr = expr.replaceAll("(?i)\\bIS NOT\\b", "!=");
			expr = expr.replaceAll("(?i)\\bNOT\\b", "!");
			expr = expr.replaceAll("<>", "!=");
			expr = expr.replaceAll("(?i)\\bfalse\\b", "false");
			expr = expr.replaceAll("(?i)\\btrue\\b", "true");
			JexlEngine jexl = createEngine();
			if (expr.contains("&quot;")) {
				expr = expr.replace("&quot;", "\\\"");
			}
			// A "#Calc!" marker anywhere in the text is returned as the result, without
			// evaluation.
			if (expr.contains("#Calc!")) {
				return "#Calc!";
			}
			JexlExpression e = null;
			if (expr.contains("\\\\")) {
				e = jexl.createExpression(expr.replace("\\\\", "\\\\\\\\"));
			} else {
				e = jexl.createExpression(expr);
			}

			// The context is empty because every value is now a literal in the text.
			Object result = e.evaluate(new MapContext());

			if (result != null)
			{
				if ((result instanceof Double)) {
					// A NaN result is retried with each "" literal replaced by 0, so empty values
					// count as zero.
					if (Double.isNaN(((Double) result).doubleValue()))
					{
						if (expr.contains("\"\"")) {
							expr = expr.replace("\"\"", "0");

							if (expr.contains("\\\\")) {
								e = jexl.createExpression(expr.replace("\\\\", "\\\\\\\\"));
							} else {
								e = jexl.createExpression(expr);
							}

							result = e.evaluate(new MapContext());
						}
					}
					// The double goes through its text into BigDecimal, e.g. 2.5 gives "2.5". A
					// result that is still NaN or infinite makes the constructor throw, which
					// reaches the generic catch.
					return String.valueOf(new BigDecimal(String.valueOf(result)));
				}
				if ((result instanceof Boolean)) {
					// Capitalised booleans still pass Boolean.parseBoolean in the condition
					// methods.
					return ((Boolean) result).booleanValue() ? "True" : "False";
				}
				return String.valueOf(result); }
			// A null result is logged with the original and final text and gives "".
			if (field != null) {
				Logger.log(2, logTag, "Error evaluating final expression for " + repository.findGroupByControl(field.getName()).getSubtitle() + "." + field.getDefaultValue());
			}
			Logger.log(2, logTag, "Original expression: " + expression);
			Logger.log(2, logTag, "Final expression: " + expr);
			return "";
		} catch (JexlException ex2)
		{
			// Parse or evaluation errors log the cause and the final text, then return the
			// rewritten expression.
			if (field != null) {
				Logger.log(2, logTag, "Error evaluating final expression for " + repository.findGroupByControl(field.getName()).getSubtitle() + "." + field.getDefaultValue());
			}
			Logger.log(2, logTag, "Cause: " + ex2.getCause());
			Logger.log(2, logTag, "Original expression: " + expression);
			Logger.log(2, logTag, "Final expression: " + expr);
		} catch (Exception ex1) {
			if (field != null) {
				Logger.log(2, logTag, "Error evaluating expression for " + repository.findGroupByControl(field.getName()).getSubtitle() + "." + field.getDefaultValue());
			}
			Logger.log(2, logTag, "Original expression: " + expression);
			ex1.printStackTrace();
		}

		// After an exception, callers get the partly rewritten expression rather than "".
		return expr;
	}


	/**
	 * Totals a reference across every item that carries it (repeated rows). SUM adds numeric
	 * values, and COUNTIF adds 1 for each item whose condition holds. The running total is kept in
	 * jexlMap, and the aggregate call in expr is replaced by it. Returning expr unchanged tells
	 * evaluateFormula nothing was resolved.
	 */
	public final String resolveAggregates(String function, String expr, String fldNam, List<DataSetItem> items, HashMap<String, String> cachedStringValues, Map<String, String> jexlMap, Map<String, String> cachedStringValuesTypes, List<String> cachedKeys) {
		BigDecimal sum = new BigDecimal(0);
		String sumExpr = expr;
		String result;
		// Without a reference there is nothing to total; only the SUM and COUNTIF words are
		// stripped at the end.
		if (expr.contains("[")) {
			String currentFldNam = fldNam;
			String countIfAffectedExprTxt = "";
			result = "";
			boolean alreadyTreated = false;
			int openBrack = 0;
			int closeBrack = 0;
			boolean functionFiltered = false;
			// The label lets the reference loop move on to the next item after switching
			// currentFldNam to another reference.
			itemLoop:
			for (DataSetItem item2 : items) {
				String loopKey1 = repository.buildReferenceByKey(item2.getKey(), true);

				boolean isCountIf = sumExpr.toUpperCase().contains("COUNTIF(");
				// Only items whose bracketed reference equals the current name, ignoring case,
				// take part.
				if ((("[" + currentFldNam + "]").equalsIgnoreCase(loopKey1))) {
					int startIndex;
					int endIndex;
					if (sumExpr.toUpperCase().contains("SUM(")) {
						startIndex = 0;
						endIndex = 0;
						// The span starts at the S of SUM and ends after the matching ")".
						// Example: in "(SUM([A]) + 1)" the span is "SUM([A])".
						for (int i = sumExpr.toUpperCase().indexOf("SUM(") + 3; i < sumExpr.length(); i++) {
							String c = sumExpr.substring(i, i + 1);
							if (c.equals("(")) {
								startIndex = sumExpr.toUpperCase().indexOf("SUM(");
								openBrack++;
							} else if (c.equals(")")) {
								closeBrack++;
								endIndex = i + 1;
							}
							if (openBrack == closeBrack)
								break;
						}
					} else if (isCountIf) {
						startIndex = 0;
						endIndex = 0;
						for (int i = sumExpr.toUpperCase().indexOf("COUNTIF(") + 7; i < sumExpr.length(); i++) {
							String c = sumExpr.substring(i, i + 1);
							if (c.equals("(")) {
								startIndex = sumExpr.toUpperCase().indexOf("COUNTIF(");
								openBrack++;
							} else if (c.equals(")")) {
								closeBrack++;
								endIndex = i + 1;
							}
							if (openBrack == closeBrack)
								break;
						}
					} else {
						startIndex = 0;
						endIndex = 0;
					}
					countIfAffectedExprTxt = sumExpr.substring(startIndex, endIndex);
					Pattern p2 = Pattern.compile("\\[([^]]+)");
					Matcher m2 = p2.matcher(countIfAffectedExprTxt);

					// A null value counts as "0", and a non-numeric one is quoted before it goes
					// into jexlMap under the current name.
					String sumVal = item2.getValue();
					sumVal = sumVal == null ? "0" : sumVal;
					AttributeDefinition field1 = repository.findControlByKey(item2.getKey());
					String type = field1.getType();
					sumVal = Utils.isNumeric(sumVal) ? sumVal : "\"" + sumVal + "\"";
					jexlMap.put("[" + currentFldNam + "]", sumVal);
					cachedStringValuesTypes.put("[" + currentFldNam + "]", type);

					int c = -1;
					while (m2.find(c + 1)) {
						c = m2.start();
						String fldNam1 = m2.group(1);
						String ovalue = sumExpr;
						while (com.example.app.common.formula.FormulaEvaluator.containsFunctionCall(ovalue)) {
							sumVal = com.example.app.common.formula.FormulaEvaluator.processStringExpression(context, sumExpr, cachedStringValues, jexlMap, cachedStringValuesTypes);
							sumVal = sumVal.replaceAll("(?i)SUM\\(", "").replace("(", "").replace(")", "");
							ovalue = com.example.app.common.formula.FormulaEvaluator.processStringExpression(context, ovalue, cachedStringValues, jexlMap, cachedStringValuesTypes);
						}
						fldNam1 = fldNam1.toUpperCase().replaceAll(PlaceholderResolver.RegexPatterns.getFunctionPattern(false), "");
						// When the span names a different field, this item's value is written in,
						// and later items are matched against that other reference instead.
						if (!loopKey1.toUpperCase().equals("[" + fldNam1 + "]")) {
							sumVal = Utils.isNumeric(sumVal) ? sumVal : "\"" + sumVal + "\"";
							sumExpr = sumExpr.replace(loopKey1, sumVal);
							if (sumExpr.contains("[")) {
								alreadyTreated = true;
								currentFldNam = fldNam1;
								continue itemLoop;
							}
						}

						if (!type.equalsIgnoreCase("MapControl") && !type.equalsIgnoreCase("GpsControl")) {
							if (isCountIf) {
								//isCountIf field count
								String ifExpr = countIfAffectedExprTxt.replaceAll("(?i)\\[" + currentFldNam + "(?i)" + PlaceholderResolver.RegexPatterns.getFunctionPattern(false) + "]", sumVal).replaceAll("(?i)\\[" + currentFldNam + "(?i)]", sumVal);
								if (ifExpr.contains("[")) {
									continue;
								}
								ifExpr = ifExpr.replaceAll("(?i)SUM", "").replaceAll("(?i)COUNTIF", "");
								for (String str : cachedKeys) {
									String value1 = cachedStringValues.get(str).replace("$", "\\$").replace("&quot;&quot;", "\\\\\"");
									ifExpr = ifExpr.replaceAll(" \\b" + str + "\\b", value1);
								}

								sumVal = evaluateCountIf(ifExpr);
							}
							// Non-numeric values add nothing to the total.
							if (Utils.isNumeric(sumVal)) {
								sum = sum.add(new BigDecimal(sumVal));
							} else {
								sum = sum.add(new BigDecimal(0));
							}
						} else {
							// Handling functions with GeoLocation types
							double geoVal = 0.0;

							GeoLocation geoLocation = GeoLocation.fromLocationXml(item2.getValue(), field1);

							// The function is checked once, against the first geometry item's
							// definition, and that result is used for all later items.
							if (!functionFiltered) {
								function = filterAggregate(function, field1);
								functionFiltered = true;
							}

							if (geoLocation != null) {
								if (function.equals("")) {
									if ((field1.getDescription() != null) && (field1.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())))
										geoVal = geoLocation.getAltitude();
									else if ((field1.getDescription() != null) && (field1.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()))) {
										geoVal = geoLocation.getDistance();
									}
								}
								else if (function.equals("AREA")) {
									geoVal = geoLocation.getAltitude();
								} else if (function.equals("LENGTH")) {
									geoVal = geoLocation.getDistance();
								}
								else if (function.equals("LATITUDE")) {
									geoVal = Double.valueOf(geoLocation.getLatitude());
								}
								else if (function.equals("LONGITUDE")) {
									geoVal = Double.valueOf(geoLocation.getLongitude());
								}
							}
							sum = sum.add(BigDecimal.valueOf(geoVal));
						}

						// The running total is stored after every item, so the reference's value
						// in jexlMap is always the sum so far.
						result = sum.toString();
						jexlMap.put("[" + fldNam1 + "]", result);
						cachedStringValuesTypes.put("[" + fldNam1 + "]", type);

						// COUNTIF starts from the original text and name for each item, so every
						// row is tested against the same condition.
						if (isCountIf) {
							sumExpr = expr;
							currentFldNam = fldNam;
						}
					}

					alreadyTreated = true;
				}
			}
			// When no item carried the reference, it is treated as "" and the span is run through
			// evaluateCountIf, which gives "1" only when the span is true with the empty value,
			// and "0" otherwise.
			if (!alreadyTreated) {
				if (sumExpr.toUpperCase().contains("COUNTIF(")) {
					int startIndex = 0;
					int endIndex = 0;
					for (int i = sumExpr.toUpperCase().indexOf("COUNTIF(") + 7; i < sumExpr.length(); i++) {
						String c = sumExpr.substring(i, i + 1);
						if (c.equals("(")) {
							startIndex = sumExpr.toUpperCase().indexOf("COUNTIF(");
							openBrack++;
						} else if (c.equals(")")) {
							closeBrack++;
							endIndex = i + 1;
						}
						if (openBrack == closeBrack)
							break;
					}
					countIfAffectedExprTxt = sumExpr.substring(startIndex, endIndex);
				} else {
					int startIndex = 0;
					int endIndex = 0;
					if (sumExpr.toUpperCase().contains("SUM(")) {
						for (int i = sumExpr.toUpperCase().indexOf("SUM(") + 3; i < sumExpr.length(); i++) {
							String c = sumExpr.substring(i, i + 1);
							if (c.equals("(")) {
								startIndex = sumExpr.toUpperCase().indexOf("SUM(");
								openBrack++;
							} else if (c.equals(")")) {
								closeBrack++;
								endIndex = i + 1;
							}
							if (openBrack == closeBrack)
								break;
						}
					}
					countIfAffectedExprTxt = sumExpr.substring(startIndex, endIndex);
				}
				jexlMap.put("[" + currentFldNam + "]", "\"\"");
				cachedStringValuesTypes.put("[" + currentFldNam + "]", "");
				String tempText = countIfAffectedExprTxt.replaceAll("(?i)\\[" + currentFldNam + "(?i)" + PlaceholderResolver.RegexPatterns.getFunctionPattern(false) + "]", "\"\"");
				tempText = tempText.replaceAll("(?i)\\[" + currentFldNam + "(?i)]", "\"\"");
				if (!tempText.contains("[")) {
					tempText = tempText.replaceAll("(?i)SUM", "").replaceAll("(?i)COUNTIF", "");
					for (String str : cachedKeys) {
						String value1 = cachedStringValues.get(str).replace("$", "\\$").replace("&quot;&quot;", "\\\\\"");
						tempText = tempText.replaceAll(" \\b" + str + "\\b", value1);

					}
					result = evaluateCountIf(tempText);
				} else {
					// References that stay unresolved give an empty literal, which evaluateFormula
					// turns into "(0)" for COUNTIF.
					result = "\"\"";
				}
			}
			if (result.equals("")) {
				result = "0";
			}
			// For SUM, the span is regex-escaped and replaced by the total. Example: "(SUM([A]) +
			// 1)" with a total of 12 gives "(12 + 1)".
			if (sumExpr.toUpperCase().contains("SUM(")) {
				String oStr = countIfAffectedExprTxt.replace("[", "\\[").replace("(", "\\(").replace(")", "\\)");
				result = sumExpr.replaceAll("(?i)" + oStr, result);
			} else if (sumExpr.toUpperCase().contains("COUNTIF(")) {
				if (result.equals("\"\""))
					result = "0";
			}
			else {
				result = sumExpr;
			}
		} else {
			result = expr;
		}
		// The SUM and COUNTIF words are stripped once no reference is left, so JEXL sees a plain
		// expression.
		if (!result.contains("[")) {
			result = result.replaceAll("(?i)SUM", "").replaceAll("(?i)COUNTIF", "");
		}
		return result;
	}

	/**
	 * Returns the first item whose key equals the definition's name, or null. Items in a group
	 * whose getGroup is "true" match only on the requested row.
	 */
	public final DataSetItem findFieldItem(AttributeDefinition fieldDomain, int row, List<DataSetItem> dataSetItemList) {
		if (controller != null) {
			controller.getTicketAt(fieldDomain, row);
		}
		for (DataSetItem item : dataSetItemList) {
			// grouped items only count on the requested row
			if (((repository.findGroupByControl(item.getKey()).getGroup().equalsIgnoreCase("true"))) && (item.getPosition().intValue() != row)) {
				continue;
			}
			if (item.getKey().equals(fieldDomain.getName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Returns group 1 of the first function-pattern match in upper case, or "" when there is no
	 * function suffix.
	 */
	public final String extractFieldName(String longExp) {
		Pattern regex = Pattern.compile(PlaceholderResolver.RegexPatterns.getFunctionPattern(true));
		Matcher matcher = regex.matcher(longExp);
		String finalMatch = "";
		if (matcher.find()) {
			finalMatch = matcher.group(1);
		}
		return finalMatch.toUpperCase();
	}

	/**
	 * Keeps a function only where it applies. Lookup types keep any function, other non-geometry
	 * types keep none, and AREA needs a map polygon. LENGTH needs a map line or polygon, and
	 * LATITUDE and LONGITUDE work for map and GPS fields. Example: AREA on a GpsControl gives "".
	 */
	public final String filterAggregate(String function, AttributeDefinition field1) {
		if ((function == null) || (function.equals(""))) {
			return "";
		}
		String type = field1.getType();
		if (!type.equalsIgnoreCase("MapControl") && !type.equalsIgnoreCase("GpsControl")) {
			// lookups keep the requested column, other types support no function
			return (type.equalsIgnoreCase("LookupList") || type.equalsIgnoreCase("MultiSelectList")) ? function : "";
		}
		boolean isMap = type.equalsIgnoreCase("MapControl");
		String geometry = field1.getDescription();
		if (function.equals("AREA")) {
			// area only applies to polygons on a map
			return (isMap && geometry != null && geometry.equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) ? function : "";
		}
		if (function.equals("LENGTH")) {
			// length applies to lines and polygons on a map
			return (isMap && geometry != null && (geometry.equalsIgnoreCase(Utils.GeometryType2.Line.name()) || geometry.equalsIgnoreCase(Utils.GeometryType2.Polygon.name()))) ? function : "";
		}
		return (function.equals("LATITUDE") || function.equals("LONGITUDE")) ? function : "";
	}
}
