/*
 * Evaluates formula text by rewriting each recognised function call into a literal result and then
 * leaving the remaining text for a JEXL engine. processStringExpression is the entry point: it
 * resolves the string functions one name at a time in a fixed order, passes the text to
 * evaluateNumericFunctions for math and aggregate calls, and finally replaces any remaining field
 * names with their values. Every function loop follows the same steps: find the first call with a
 * word-boundary regex, count parentheses to reach its closing one, split the arguments, substitute
 * fields, recurse on nested calls, evaluate each argument with evaluateExpression, and splice the
 * result back with String.replace. All members are static and keep no state, and the three field
 * maps passed through every call are only read.
 */
package com.example.app.common.formula;

import android.content.Context;
import android.text.format.DateFormat;

import app.formula.Utils;
import app.util.Logger;

import com.welvavex.urbanforestry.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlSandbox;

/**
 * Callers supply three maps. In formulaFieldMap, keys are replaced exactly as written, and values
 * have "&quot;" turned into quotes. In fieldMap, keys are matched ignoring case. fieldTypeMap is
 * read in two places: in tostring with upper-cased field names, and in the final pass of
 * processStringExpression with the fieldMap keys as given. There the types Date, DateTime, Decimal
 * and Integer change how values are handled.
 */
public class FormulaEvaluator {

    /**
     * String helpers used by the function loops. Several of them treat the entity "&quot;" as one
     * double-quote character when counting or cutting positions.
     */
    public static class StringMath {

        /**
         * Function names recognised in expressions.
         */
        public static final ArrayList<String> functionNames = new ArrayList<String>(
                Arrays.asList("substring", "trim", "left", "right", "padleft", "padright", "indexof",
                        "lastindexof", "tolowercase", "touppercase", "length", "equals", "equalsignorecase",
                        "tostring", "format", "abs", "acos", "asin", "atan", "ceiling", "cos", "exp", "floor",
                        "log", "log10", "max", "min", "pow", "round", "sign", "sin", "sqrt", "tan", "ln",
                        "tonumber", "replace", "mean", "median", "mode", "average", "nvl"));

        /**
         * Two nulls count as equal, one null against a non-null counts as unequal, and otherwise
         * String.equals decides, so "Oak" and "oak" differ.
         */
        public static boolean equalsNullSafe(String a, String b) {
            if (a != null && b != null)
                return a.equals(b);
            else if (a == null && b == null)
                return true;
            return false;
        }

        /**
         * Same null rules as equalsNullSafe, but non-null values are compared ignoring case, so
         * "Oak" and "OAK" are equal.
         */
        public static boolean equalsIgnoreCaseNullSafe(String a, String b) {
            if (a != null && b != null)
                return a.equalsIgnoreCase(b);
            else if (a == null && b == null)
                return true;
            return false;
        }

        /**
         * Formats the decimal text n with a DecimalFormat pattern. Any failure (unparseable n, a
         * bad pattern or a null argument) is logged, and null is returned instead of text.
         */
        public static String formatNumber(String n, String pattern) {
            DecimalFormat df;
            String s = null;
            try {
                df = new DecimalFormat(pattern);
                // BigDecimal keeps the digits of n exactly as written, so DecimalFormat rounds
                // from that decimal text. For example, "1234.5" with "#,##0.00" gives "1,234.50"
                // where the default locale groups with commas. Text such as "abc" makes the
                // BigDecimal constructor throw.
                s = df.format(new BigDecimal(n));
            } catch (Exception e) {
                Logger.log(1, "StringMath.format", "Error formatting value " + n + " to " + pattern);
            }
            return s;
        }

        /**
         * Position of b in a after "&quot;" is collapsed to one quote, so searching "x&quot;y" for
         * "y" gives 2. Either argument being null gives -1, the same as not found.
         */
        public static int indexOf(String a, String b) {
            if (a != null && b != null)
                return a.replace("&quot;", "\"").indexOf(b);
            return -1;
        }

        /**
         * Same as indexOf, but searches from the end.
         */
        public static int lastIndexOf(String a, String b) {
            if (a != null && b != null)
                return a.replace("&quot;", "\"").lastIndexOf(b);
            return -1;
        }

        /**
         * Returns the first i characters of the unescaped text, with quotes escaped back to
         * "&quot;" so the result can be spliced between quotes. i must lie between 0 and the
         * unescaped length, or substring throws. Example: "Maple" and 3 give "Map".
         */
        public static String left(String s, int i) {
            return s.replace("&quot;", "\"").substring(0, i).replace("\"", "&quot;");
        }

        /**
         * Null and "" both count as 0. Each "&quot;" counts as one character, so "ab&quot;" has
         * length 3.
         */
        public static int length(String s) {
            if (s != null && !s.equals(""))
                return s.replace("&quot;", "\"").length();
            return 0;
        }

        /**
         * Pads with spaces on the left up to a total width of i, using a "%<i>s" format, so "7"
         * with 3 gives "  7". When i is not larger than the current length, including i = 0, s
         * comes back unchanged. The length here is the raw Java length, so each "&quot;" counts as
         * six characters.
         */
        public static String padLeft(String s, int i) {
            if (i > s.length())
                return String.format("%" + i + "s", s);

            return s;
        }

        /**
         * Mirror of padLeft: the "-" flag left-justifies, so "ab" with 4 gives "ab  ". s must be
         * non-null, since its length is read first.
         */
        public static String padRight(String s, int i) {
            if (i > s.length())
                return String.format("%-" + i + "s", s);

            return s;
        }

        /**
         * b is used as a regular expression, made case-insensitive by "(?i)", and c as a
         * replaceAll replacement. Characters such as "." in b and "$" or "\" in c therefore keep
         * their regex meaning. Example: "Red Oak", "oak", "Elm" gives "Red Elm".
         */
        public static String replaceIgnoreCase(String a, String b, String c) {
            return a.replaceAll("(?i)" + b, c);
        }

        /**
         * Works on the unescaped text and escapes quotes again afterwards, like left, and returns
         * the last i characters, so "Maple" with 2 gives "le". i must lie between 0 and the
         * unescaped length, or substring throws.
         */
        public static String right(String s, int i) {
            s = s.replace("&quot;", "\"");
            return s.substring(s.length() - i).replace("\"", "&quot;");
        }

        /**
         * j is a length, not an end index: the slice runs from i to i + j of the unescaped text,
         * so "Maple" with 1 and 3 gives "apl". Unlike left and right, quotes in the result stay
         * unescaped. An out-of-range i or j throws StringIndexOutOfBoundsException.
         */
        public static String substring(String s, int i, int j) {
            return s.replace("&quot;", "\"").substring(i, j + i);
        }
    }

    /**
     * Pulls each double-quoted literal out of input, quotes included, and puts a generated token
     * in its place until no quote is left. Each token is appended to tempReplacements and mapped
     * to its literal in replacementMap. Both collections are filled in place, so a caller can map
     * every token in the returned text back to its literal.
     */
    public static String extractQuotedStrings(String input, Map<String, String> replacementMap, List<String> tempReplacements) {
        while (input.contains("\"")) {
            int index = 0;
            int start = 0;
            int end = 0;
            // Finds the closing quote of the first literal. index acts as a flag that flips at the
            // first quote, and end takes the position of the second quote before the loop stops.
            for (int i = 0; i < input.length(); i++) {
                if (input.substring(i, i + 1).equals("\"")) {
                    if (index == 0)
                        index++;
                    else {
                        end = i;
                        break;
                    }
                }
            }
            // index is reused to hold the position of the first quote, so the literal spans from
            // that quote through end inclusive.
            index = input.indexOf("\"");
            String quotedLiteral = input.substring(index, end + 1);
            // The token joins the current time in milliseconds with a random double, so two
            // literals taken in the same millisecond still get different tokens unless the random
            // parts collide. Tokens contain no quote, so each pass removes the quotes of one
            // literal.
            String token = "temp_" + System.currentTimeMillis() + "_" + Math.random();
            tempReplacements.add(token);
            replacementMap.put(token, quotedLiteral);
            // String.replace swaps every copy of the literal, so a literal repeated in the text
            // shares one token. The added space keeps the token apart from whatever character came
            // right before the opening quote.
            input = input.replace(quotedLiteral, " " + token);
        }
        return input;
    }

    /**
     * Splits expr at the delimiters lying at the shallowest parenthesis depth among all its
     * delimiters, which need not be depth zero. The depth at a position is the number of "("
     * before it minus the number of ")". Example: "max(a,b),c" on "," has commas at 5 (depth 1)
     * and 8 (depth 0), so only 8 is used and the result is "max(a,b)" and "c". With no delimiter
     * the list holds expr alone, and pieces are never trimmed.
     */
    public static ArrayList<String> splitTopLevel(String expr, String delimiter) {
        ArrayList<String> split = new ArrayList<String>();
        ArrayList<Integer> commaPos = new ArrayList<Integer>();
        // Starting at Integer.MAX_VALUE makes the first delimiter found set the depth to beat.
        int leastParenCount = Integer.MAX_VALUE;
        int startIndex = 0;
        int commaIndex = expr.indexOf(delimiter);
        while (commaIndex >= 0) {
            String tempExpr = expr.substring(0, commaIndex);
            // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the
            // number of "(" even when the prefix ends with one: "max(" gives two pieces and a
            // count of 1.
            int openParens = tempExpr.split("\\(", -1).length - 1;
            int closeParens = tempExpr.split("\\)", -1).length - 1;
            int parenCount = openParens - closeParens;
            // A shallower delimiter discards every position gathered so far, since only the
            // shallowest level is kept.
            if (parenCount < leastParenCount) {
                commaPos.clear();
                leastParenCount = parenCount;
            }
            // Delimiters at the current shallowest depth are kept in order of appearance, which is
            // the order in which the pieces are cut.
            if (parenCount == leastParenCount)
                commaPos.add(commaIndex);
            startIndex = commaIndex + 1;
            commaIndex = expr.indexOf(delimiter, startIndex);
        }
        int lastStart = 0;
        for (Integer curComma : commaPos) {
            split.add(expr.substring(lastStart, curComma));
            // The next piece starts after the whole delimiter, so a multi-character delimiter is
            // dropped entirely from the pieces.
            lastStart = curComma + delimiter.length();
        }
        // The text after the last kept delimiter, or all of expr when none was kept, always forms
        // the final piece.
        split.add(expr.substring(lastStart, expr.length()));
        return split;
    }

    /**
     * Replaces field references with their values in two passes. formulaFieldMap keys are matched
     * exactly and case-sensitively, and their values have "&quot;" turned back into a quote.
     * fieldMap keys are then matched ignoring case through replaceAll. Example: with fieldMap
     * holding "[Height]" as "12", "[height]*2" becomes "12*2". When one key is contained in
     * another, the result depends on the order in which the map iterates its keys.
     */
    public static String substituteVariables(String expression, Map<String, String> formulaFieldMap, Map<String, String> colMap) {
        for (String key : formulaFieldMap.keySet()) {
            if (expression.contains(key))
                expression = expression.replace(key, formulaFieldMap.get(key).replace("&quot;", "\""));
        }
        for (String key : colMap.keySet()) {
            // The upper-case contains check is a quick pre-test. The regex escapes brackets and
            // parentheses in the key, so names like "[Height]" match literally, and escapes "$" in
            // the value, so replaceAll inserts it as plain text.
            if (expression.toUpperCase().contains(key.toUpperCase()))
                expression = expression.replaceAll("(?i)" +
                        key.replace("[", "\\[").replace("]", "\\]").replace("(", "\\(").replace(")", "\\)"), colMap.get(key).replace("$", "\\$"));
        }
        return expression;
    }

    /**
     * True when any name from StringMath.functionNames appears, ignoring case, as a whole word
     * followed directly by "(". The "\b" stops "mymax(" from matching, while "2*max(" matches.
     * Requiring "(" right after the name keeps "log(" from matching "log10(" and "equals(" from
     * matching "equalsignorecase(". Every loop uses this test to decide whether an argument needs
     * a recursive processStringExpression pass.
     */
    public static boolean containsFunctionCall(String expression) {
        expression = expression.trim();
        for (String s : StringMath.functionNames) {
            // A Pattern is compiled for each name on every call. The name goes into the regex
            // unquoted, which works because every listed name consists only of letters and digits.
            Pattern pattern = Pattern.compile("\\b" + s.toLowerCase() + "\\(");
            Matcher matcher = pattern.matcher(expression.toLowerCase());
            if (matcher.find())
                return true;
        }
        return false;
    }

    /**
     * Same test as containsFunctionCall for a single name, so "\bsin\(" finds "SIN(" but not
     * "asin(". The loops use it as their condition, which holds until no call of that name is
     * left.
     */
    public static boolean hasFunctionCall(String functionName, String expression) {
        Pattern pattern = Pattern.compile("\\b" + functionName.toLowerCase() + "\\(");
        Matcher matcher = pattern.matcher(expression.toLowerCase());
        return matcher.find();
    }

    /**
     * Returns the index where the first call's name begins, or -1. The loops add the name length
     * to land on the "(": in "2*abs(x)" this gives 2, and 2 + 3 = 5 is the "(".
     */
    public static int indexOfFunctionCall(String functionName, String expression) {
        Pattern pattern = Pattern.compile("\\b" + functionName.toLowerCase() + "\\(");
        Matcher matcher = pattern.matcher(expression.toLowerCase());
        if (matcher.find())
            return matcher.start();
        return -1;
    }

    public static Object evaluateExpression(String expression) {
        // "" and "()" short-circuit to the empty string. The aggregate loops later count that as
        // 0, and nvl treats it as missing.
        if (expression.equals("") || expression.equals("()"))
            return "";
        // A new engine is built on each call, in silent, non-strict mode, so an evaluation error
        // makes evaluate return null instead of throwing. The String.valueOf calls at the call
        // sites turn that null into the text null. Backslashes are doubled first, so each one
        // reaches JEXL's string parser as a literal backslash. The context is an empty MapContext,
        // so field names must already have been replaced by values.
        JexlExpression e = new JexlBuilder().sandbox(new JexlSandbox(false)).silent(true).strict(false).create().createExpression(expression.replace("\\", "\\\\"));
        Object result = e.evaluate(new MapContext());
        // Only Double results pass through BigDecimal, which writes small and mid-range values
        // without an exponent: 1.0E-4 becomes "0.00010" and 2.5 stays "2.5". Integer, Long, String
        // and Boolean results come back as objects of their own type, which is why the counting
        // loops cast to Integer.
        if (result instanceof Double)
            return String.valueOf(new BigDecimal(String.valueOf(result)));
        return result;
    }

    //Get Mean of a few values
    public static double mean(Double a[]) {
        // Sorts the caller's array in place, sums it and divides by the element count, so {9, 2,
        // 4} gives 5.0. An empty array gives 0/0, which is NaN, and a null element throws.
        Arrays.sort(a);
        double b = 0;
        for (int i = 0; i < a.length; i++)
            b = b + a[i];
        return b / a.length;
    }

    //Get Median of a few values
    public static double median(Double a[]) {
        // Sorts in place. An odd count takes the middle element, and an even count averages the
        // two middle ones: {7, 1, 4, 2} sorts to {1, 2, 4, 7} and gives (4 + 2) / 2 = 3.0. An
        // empty array throws ArrayIndexOutOfBoundsException, which the median loop catches, so its
        // result stays NaN.
        Arrays.sort(a);
        double median;
        if (a.length % 2 == 0)
            median = ((double) a[a.length / 2] + (double) a[a.length / 2 - 1]) / 2;
        else
            median = (double) a[a.length / 2];
        return median;
    }

    //Get Mode of a few values
    public static Object mode(Double a[]) {
        // Counts every value against every other and keeps the first value whose count is strictly
        // higher than any before it, so ties go to the earliest value. {1, 3, 3, 2, 2} gives 3.0,
        // because 3 reaches a count of 2 first and 2 only ties it. null comes back when no value
        // occurs twice, including for an empty array, and the mode loop writes that as NaN.
        double maxValue = 0;
        int maxCount = 0;
        for (int i = 0; i < a.length; ++i) {
            int count = 0;
            for (int j = 0; j < a.length; ++j) {
                // Double.equals matches equal values and also treats NaN as equal to NaN.
                if (a[j].equals(a[i]))
                    ++count;
            }
            if (count > maxCount) {
                maxCount = count;
                if (count > 1)
                    maxValue = a[i];
            }
        }
        if (maxCount < 2)
            return null;
        else
            return maxValue;
    }

    /**
     * null, "" and "0" all count as missing and give replacementValue. Anything else, including
     * "0.0", is returned as is: nvl("0", "5") gives "5" and nvl("Oak", "5") gives "Oak".
     */
    public static String nvl(String stringExpression, String replacementValue) {
        if (stringExpression == null || stringExpression.equals("") || stringExpression.equals("0"))
            return replacementValue;
        return stringExpression;
    }

    /**
     * Rewrites every call of functionName in expression into its numeric result, inserted without
     * quotes. For each call it takes the argument text, substitutes fields, turns "SUM(" into "(",
     * and splits at top-level commas. Two or more pieces feed max, min, pow, round or two-argument
     * log; one piece feeds the one-argument functions. A non-numeric argument, a name with no
     * branch for its argument count, or any exception yields "" instead. Example: "abs(-3)+1"
     * becomes "3.0+1".
     */
    public static String evaluateMathFunction(Context c, String functionName, String expression, Map<String, String> formulaFieldMap, Map<String, String> fieldMap, Map<String, String> fieldTypeMap) {
        String evaluatedMath = expression;
        String result = "";
        while (hasFunctionCall(functionName, evaluatedMath)) {
            int funcEnd = 0;
            int openParens = 0;
            int closeParens = 0;
            String curString = "";
            // funcEnd starts at the "(" that follows the name.
            funcEnd = indexOfFunctionCall(functionName, evaluatedMath) + functionName.length();
            // Scans forward counting parentheses and stops at the first point where opens and
            // closes are equal and nonzero, which is the call's matching ")". In "abs(min(1,2))"
            // the scan starts at 3 and stops at 12.
            while (funcEnd < evaluatedMath.length()) {
                if (evaluatedMath.substring(funcEnd, funcEnd + 1).equals("("))
                    openParens++;
                else if (evaluatedMath.substring(funcEnd, funcEnd + 1).equals(")"))
                    closeParens++;
                if (openParens != 0 && closeParens != 0 && openParens == closeParens)
                    break;
                funcEnd++;
            }
            // no matching closing parenthesis
            if (funcEnd >= evaluatedMath.length())
                funcEnd = 0;
            // Takes the argument text between the "(" and the matching ")". When funcEnd was reset
            // to 0, the start lies past the end, so substring throws outside the try below and the
            // exception leaves this method.
            curString = evaluatedMath.substring(indexOfFunctionCall(functionName, evaluatedMath) + functionName.length() + 1, funcEnd);
            // Fields are substituted across the whole argument list before splitting, so the
            // commas that splitTopLevel sees include any that come from substituted values.
            curString = substituteVariables(curString, formulaFieldMap, fieldMap);
            try {
                // Every "SUM(" in any case becomes a bare "(", so a sum's arguments stay grouped
                // in parentheses and splitTopLevel skips their commas as deeper ones.
                curString = curString.replaceAll("(?i)SUM\\(", "\\(");
                ArrayList<String> subExpressions = splitTopLevel(curString, ",");
                // Two or more top-level pieces select the two-argument functions. Pieces after the
                // second are ignored, so max(1, 5, 9) compares only 1 and 5 and gives "5.0".
                if (subExpressions.size() >= 2) {
                    String remainder0 = substituteVariables(subExpressions.get(0).trim(), formulaFieldMap, fieldMap);
                    if (containsFunctionCall(remainder0))
                        remainder0 = processStringExpression(c, remainder0, formulaFieldMap, fieldMap, fieldTypeMap);
                    // Each argument is reduced to a plain value: nested calls are resolved by
                    // processStringExpression first, then JEXL evaluates the text, so "2+3"
                    // becomes "5".
                    remainder0 = String.valueOf(evaluateExpression(remainder0.trim()));
                    String remainder1 = substituteVariables(subExpressions.get(1).trim(), formulaFieldMap, fieldMap);
                    if (containsFunctionCall(remainder1))
                        remainder1 = processStringExpression(c, remainder1, formulaFieldMap, fieldMap, fieldTypeMap);
                    remainder1 = String.valueOf(evaluateExpression(remainder1.trim()));
                    result = "";
                    // Both values must pass Utils.isNumeric; otherwise result stays "" and the
                    // call is replaced by nothing. Results come from String.valueOf(double), so
                    // max(2, 7) gives "7.0" and pow(2, 3) gives "8.0".
                    if (Utils.isNumeric(remainder0) && Utils.isNumeric(remainder1)) {
                        double dExp0 = Double.valueOf(remainder0);
                        double dExp1 = Double.valueOf(remainder1);
                        if (functionName.equalsIgnoreCase("max"))
                            result = String.valueOf(Math.max(dExp0, dExp1));
                        else if (functionName.equalsIgnoreCase("min"))
                            result = String.valueOf(Math.min(dExp0, dExp1));
                        else if (functionName.equalsIgnoreCase("pow"))
                            result = String.valueOf(Math.pow(dExp0, dExp1));
                        else if (functionName.equalsIgnoreCase("round")) {
                            // Zero places uses Math.round, which returns a long, so round(2.6, 0)
                            // gives "3" with no decimal point. Otherwise the place count is
                            // rounded to a whole number and fed to a "%.Nf" format: round(3.14159,
                            // 2) gives "3.14", written with the default locale's decimal
                            // separator. For log, the second argument is the base: ln x divided by
                            // ln b.
                            if (dExp1 == 0)
                                result = String.valueOf(Math.round(dExp0));
                            else
                                result = String.format("%." + Math.round(dExp1) + "f", dExp0);
                        } else if (functionName.equalsIgnoreCase("log"))
                            result = String.valueOf((Math.log(dExp0) / Math.log(dExp1)));
                    }
                } else {
                    // One piece selects the one-argument functions. Nested calls are resolved
                    // first, and the text is then evaluated by JEXL.
                    if (containsFunctionCall(curString))
                        curString = String.valueOf(evaluateExpression(processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap)));
                    else
                        curString = String.valueOf(evaluateExpression(curString));
                    if (Utils.isNumeric(curString)) {
                        double dExp = Double.valueOf(curString);
                        // ceiling maps to Math.ceil, both log and ln give the natural logarithm in
                        // this branch, and log10 uses base 10. sqrt(9) gives "3.0", and sign gives
                        // -1.0, 0.0 or 1.0.
                        if (functionName.equalsIgnoreCase("abs"))
                            result = String.valueOf(Math.abs(dExp));
                        else if (functionName.equalsIgnoreCase("acos"))
                            result = String.valueOf(Math.acos(dExp));
                        else if (functionName.equalsIgnoreCase("asin"))
                            result = String.valueOf(Math.asin(dExp));
                        else if (functionName.equalsIgnoreCase("atan"))
                            result = String.valueOf(Math.atan(dExp));
                        else if (functionName.equalsIgnoreCase("ceiling"))
                            result = String.valueOf(Math.ceil(dExp));
                        else if (functionName.equalsIgnoreCase("cos"))
                            result = String.valueOf(Math.cos(dExp));
                        else if (functionName.equalsIgnoreCase("exp"))
                            result = String.valueOf(Math.exp(dExp));
                        else if (functionName.equalsIgnoreCase("floor"))
                            result = String.valueOf(Math.floor(dExp));
                        else if (functionName.equalsIgnoreCase("log10"))
                            result = String.valueOf(Math.log10(dExp));
                        else if (functionName.equalsIgnoreCase("log"))
                            result = String.valueOf(Math.log(dExp));
                        else if (functionName.equalsIgnoreCase("ln"))
                            result = String.valueOf(Math.log(dExp));
                        else if (functionName.equalsIgnoreCase("sign"))
                            result = String.valueOf(Math.signum(dExp));
                        else if (functionName.equalsIgnoreCase("sin"))
                            result = String.valueOf(Math.sin(dExp));
                        else if (functionName.equalsIgnoreCase("sqrt"))
                            result = String.valueOf(Math.sqrt(dExp));
                        else if (functionName.equalsIgnoreCase("tan"))
                            result = String.valueOf(Math.tan(dExp));
                    } else
                        result = "";
                }
            } catch (Exception e) {
                // Any exception while evaluating the arguments makes this call's value empty
                // instead of ending the loop.
                result = "";
            }
            int startIndex = indexOfFunctionCall(functionName, evaluatedMath);
            int endIndex = funcEnd + 1;
            // String.replace swaps every copy of the call's text, so identical calls elsewhere are
            // replaced in the same pass, and the loop then looks for the next remaining call.
            evaluatedMath = evaluatedMath.replace(evaluatedMath.substring(startIndex, endIndex), String.valueOf(result));
        }
        return evaluatedMath;
    }

    /**
     * Resolves numeric and aggregate calls in a fixed order: the math functions through
     * evaluateMathFunction, then median, mean, mode, average and nvl, each in its own loop.
     * Aggregates take any number of arguments, evaluate each one, count "" as 0, drop non-numeric
     * values, and put their result in double quotes. A nested call of a later name is resolved by
     * the recursive processStringExpression call made for the outer call's argument.
     */
    public static String evaluateNumericFunctions(Context c, String evaluationString, Map<String, String> formulaFieldMap, Map<String, String> fieldMap, Map<String, String> fieldTypeMap) {
        int funcStart;
        int startIndex;
        int endIndex;
        String functionName;
        String columnName;
        String result;
        String curString;
        String evaluatedString = evaluationString;
        // Each math name gets its own pass. Word boundaries keep names such as log and log10, or
        // sin and asin, apart, so the order only decides which outer call is handled first.
        while (hasFunctionCall("abs", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "abs", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("acos", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "acos", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("asin", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "asin", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("atan", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "atan", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("ceiling", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "ceiling", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("cos", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "cos", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("exp", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "exp", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("floor", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "floor", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("log10", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "log10", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("log", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "log", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("ln", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "ln", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("max", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "max", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("min", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "min", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("pow", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "pow", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("round", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "round", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("sign", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "sign", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("sin", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "sin", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("sqrt", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "sqrt", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        while (hasFunctionCall("tan", evaluatedString))
            evaluatedString = evaluateMathFunction(c, "tan", evaluatedString, formulaFieldMap, fieldMap, fieldTypeMap);
        // median finds its closing parenthesis with the same counting scan as
        // evaluateMathFunction, then evaluates every argument separately.
        while (hasFunctionCall("median", evaluatedString)) {
            functionName = "median";
            funcStart = indexOfFunctionCall(functionName, evaluatedString) + functionName.length();
            int openParenCount = 0;
            int closeParenCount = 0;
            while (funcStart < evaluatedString.length()) {
                if (evaluatedString.substring(funcStart, funcStart + 1).equals("("))
                    openParenCount++;
                else if (evaluatedString.substring(funcStart, funcStart + 1).equals(")"))
                    closeParenCount++;
                if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                    break;
                funcStart++;
            }
            // no matching closing parenthesis
            if (funcStart >= evaluatedString.length())
                funcStart = 0;
            columnName = evaluatedString.substring(indexOfFunctionCall(functionName, evaluatedString) + functionName.length() + 1, funcStart);
            // Arguments are cut at every comma, not only top-level ones, so each piece must be a
            // complete expression by itself.
            String[] numbers = columnName.split(",");
            List<Double> fnumbers = new ArrayList<Double>();
            for (String s : numbers) {
                try {
                    curString = substituteVariables(s.trim(), formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        curString = processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap);
                    else
                        curString = String.valueOf(evaluateExpression(curString.trim()));
                    // An empty value counts as 0, so median(5, , 9) is the median of 5, 0 and 9,
                    // which is 5.0. Values failing Utils.isNumeric, and pieces whose evaluation
                    // throws, are left out without a trace.
                    if (curString.equals(""))
                        curString = "0";
                    if (Utils.isNumeric(curString))
                        fnumbers.add(Double.valueOf(curString));
                } catch (Exception e) {
                }
            }
            Double[] values = fnumbers.toArray(new Double[fnumbers.size()]);
            // String.split drops trailing empty strings, so only argument text made of commas
            // alone, such as ",,", gives an empty array; the loop then stops and the call stays as
            // text. An empty argument list gives one empty piece, which counts as 0.
            if (numbers.length > 0) {
                // NaN stays when median throws, as it does when no argument produced a number. The
                // value is inserted between double quotes, so JEXL later reads it as a string.
                result = "NaN";
                try {
                    result = String.valueOf(median(values));
                } catch (Exception e) {
                }
                startIndex = indexOfFunctionCall(functionName, evaluatedString);
                endIndex = funcStart + 1;
                evaluatedString = evaluatedString.replace(evaluatedString.substring(startIndex, endIndex), "\"" + result + "\"");
            } else break;
        }
        // mean uses the same scan, splitting and zero-for-empty rules as median, so mean(2, 4, 9)
        // becomes "5.0" in quotes. With no numeric values, mean divides 0 by 0 and the text NaN is
        // inserted.
        while (hasFunctionCall("mean", evaluatedString)) {
            functionName = "mean";
            funcStart = indexOfFunctionCall(functionName, evaluatedString) + functionName.length();
            int openParenCount = 0;
            int closeParenCount = 0;
            while (funcStart < evaluatedString.length()) {
                if (evaluatedString.substring(funcStart, funcStart + 1).equals("("))
                    openParenCount++;
                else if (evaluatedString.substring(funcStart, funcStart + 1).equals(")"))
                    closeParenCount++;
                if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                    break;
                funcStart++;
            }
            if (funcStart >= evaluatedString.length())
                funcStart = 0;
            columnName = evaluatedString.substring(indexOfFunctionCall(functionName, evaluatedString) + functionName.length() + 1, funcStart);
            String[] numbers = columnName.split(",");
            List<Double> fnumbers = new ArrayList<Double>();
            for (String s : numbers) {
                try {
                    curString = substituteVariables(s.trim(), formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        curString = processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap);
                    else
                        curString = String.valueOf(evaluateExpression(curString.trim()));
                    if (curString.equals(""))
                        curString = "0";
                    if (Utils.isNumeric(curString))
                        fnumbers.add(Double.valueOf(curString));
                } catch (Exception e) {
                }
            }
            Double[] values = fnumbers.toArray(new Double[fnumbers.size()]);
            if (numbers.length > 0) {
                result = "NaN";
                try {
                    result = String.valueOf(mean(values));
                } catch (Exception e) {
                }
                startIndex = indexOfFunctionCall(functionName, evaluatedString);
                endIndex = funcStart + 1;
                evaluatedString = evaluatedString.replace(evaluatedString.substring(startIndex, endIndex), "\"" + result + "\"");
            } else break;
        }
        // mode follows the same steps, so mode(1, 2, 2) becomes "2.0" in quotes. When no value
        // repeats, mode returns null, which is written as NaN.
        while (hasFunctionCall("mode", evaluatedString)) {
            functionName = "mode";
            funcStart = indexOfFunctionCall(functionName, evaluatedString) + functionName.length();
            int openParenCount = 0;
            int closeParenCount = 0;
            while (funcStart < evaluatedString.length()) {
                if (evaluatedString.substring(funcStart, funcStart + 1).equals("("))
                    openParenCount++;
                else if (evaluatedString.substring(funcStart, funcStart + 1).equals(")"))
                    closeParenCount++;
                if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                    break;
                funcStart++;
            }
            if (funcStart >= evaluatedString.length())
                funcStart = 0;
            columnName = evaluatedString.substring(indexOfFunctionCall(functionName, evaluatedString) + functionName.length() + 1, funcStart);
            String[] numbers = columnName.split(",");
            List<Double> fnumbers = new ArrayList<Double>();
            for (String s : numbers) {
                try {
                    curString = substituteVariables(s.trim(), formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        curString = processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap);
                    else
                        curString = String.valueOf(evaluateExpression(curString.trim()));
                    if (curString.equals(""))
                        curString = "0";
                    if (Utils.isNumeric(curString))
                        fnumbers.add(Double.valueOf(curString));
                } catch (Exception e) {
                }
            }
            Double[] values = fnumbers.toArray(new Double[fnumbers.size()]);
            if (numbers.length > 0) {
                Object resultObject = mode(values);
                if (resultObject == null)
                    result = "NaN";
                else
                    result = String.valueOf(resultObject);
                startIndex = indexOfFunctionCall(functionName, evaluatedString);
                endIndex = funcStart + 1;
                evaluatedString = evaluatedString.replace(evaluatedString.substring(startIndex, endIndex), "\"" + result + "\"");
            } else break;
        }
        // average is handled exactly like mean and calls the same method.
        while (hasFunctionCall("average", evaluatedString)) {
            functionName = "average";
            funcStart = indexOfFunctionCall(functionName, evaluatedString) + functionName.length();
            int openParenCount = 0;
            int closeParenCount = 0;
            while (funcStart < evaluatedString.length()) {
                if (evaluatedString.substring(funcStart, funcStart + 1).equals("("))
                    openParenCount++;
                else if (evaluatedString.substring(funcStart, funcStart + 1).equals(")"))
                    closeParenCount++;
                if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                    break;
                funcStart++;
            }
            if (funcStart >= evaluatedString.length())
                funcStart = 0;
            columnName = evaluatedString.substring(indexOfFunctionCall(functionName, evaluatedString) + functionName.length() + 1, funcStart);
            String[] numbers = columnName.split(",");
            List<Double> fnumbers = new ArrayList<Double>();
            for (String s : numbers) {
                try {
                    curString = substituteVariables(s.trim(), formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        curString = processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap);
                    else
                        curString = String.valueOf(evaluateExpression(curString.trim()));
                    if (curString.equals(""))
                        curString = "0";
                    if (Utils.isNumeric(curString))
                        fnumbers.add(Double.valueOf(curString));
                } catch (Exception e) {
                }
            }
            Double[] values = fnumbers.toArray(new Double[fnumbers.size()]);
            if (numbers.length > 0) {
                result = "NaN";
                try {
                    result = String.valueOf(mean(values));
                } catch (Exception e) {
                }
                startIndex = indexOfFunctionCall(functionName, evaluatedString);
                endIndex = funcStart + 1;
                evaluatedString = evaluatedString.replace(evaluatedString.substring(startIndex, endIndex), "\"" + result + "\"");
            } else break;
        }
        while (hasFunctionCall("nvl", evaluatedString)) {
            functionName = "nvl";
            funcStart = indexOfFunctionCall(functionName, evaluatedString) + functionName.length();
            int openParenCount = 0;
            int closeParenCount = 0;
            while (funcStart < evaluatedString.length()) {
                if (evaluatedString.substring(funcStart, funcStart + 1).equals("("))
                    openParenCount++;
                else if (evaluatedString.substring(funcStart, funcStart + 1).equals(")"))
                    closeParenCount++;
                if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                    break;
                funcStart++;
            }
            if (funcStart >= evaluatedString.length())
                funcStart = 0;
            columnName = evaluatedString.substring(indexOfFunctionCall(functionName, evaluatedString) + functionName.length() + 1, funcStart);
            String[] nvlParts = columnName.split(",");
            // nvl takes exactly two comma pieces. Any other count returns the text as it stands,
            // leaving this nvl call and any after it in place.
            if (nvlParts.length != 2)
                return evaluatedString;
            try {
                curString = substituteVariables(nvlParts[0].trim(), formulaFieldMap, fieldMap);
                if (containsFunctionCall(curString))
                    curString = processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    curString = String.valueOf(evaluateExpression(curString.trim()));
                String part2 = nvlParts[1].trim();
                part2 = substituteVariables(part2.trim(), formulaFieldMap, fieldMap);
                if (containsFunctionCall(part2))
                    part2 = processStringExpression(c, part2, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    part2 = String.valueOf(evaluateExpression(part2.trim()));
                // Both sides are evaluated before nvl compares them. Example: nvl([Height], 5)
                // with Height stored as "" leaves an empty first part that evaluates to "", so the
                // call becomes "5" in quotes.
                result = nvl(curString, part2);
                startIndex = indexOfFunctionCall(functionName, evaluatedString);
                endIndex = funcStart + 1;
                evaluatedString = evaluatedString.replace(evaluatedString.substring(startIndex, endIndex), "\"" + result + "\"");
            } catch (Exception e) {
                // An exception stops nvl handling and leaves the remaining nvl calls in the text.
                break;
            }
        }
        return evaluatedString;
    }

    /**
     * Main entry. It trims the text and resolves string-function calls in this order: substring,
     * length, trim, left, right, padleft, padright, indexof, lastindexof, tolowercase,
     * touppercase, equals, equalsignorecase, tostring, tonumber, equalsignorecase again, format
     * and replace. It then runs evaluateNumericFunctions and replaces remaining field names with
     * values, returning text for the caller to evaluate. Any exception is logged, and the text is
     * returned as far as it had been rewritten.
     */
    public static String processStringExpression(final Context c, String stringExpression, Map<String, String> formulaFieldMap, Map<String, String> fieldMap, Map<String, String> fieldTypeMap) {
        stringExpression = stringExpression.trim();

        try {
            String curString;
            int funcStart;
            String columnName;
            String[] sPluses;
            int startIndex;
            int endIndex;
            String part0String;
            String[] substringParts;
            Integer start;
            Integer length;
            String functionName;
            // result is shared by all loops and holds a String, Integer or Boolean depending on
            // the function. String results are spliced in double quotes; numbers and booleans are
            // spliced bare.
            Object result = "";

            // substring(text, start, length) needs exactly three comma pieces, and its result is
            // quoted. Example: substring("Maple", 1, 3) evaluates the first piece to Maple and
            // becomes "apl" in quotes.
            while (hasFunctionCall("substring", stringExpression)) {
                functionName = "substring";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                // Same closing-parenthesis scan as in evaluateMathFunction, repeated in every loop
                // below. When no ")" balances, funcStart is reset to 0 and the substring below
                // throws, which the outer catch turns into an early return.
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                // no matching closing parenthesis
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                substringParts = columnName.split(",");
                // A break ends only this function's loop. Processing continues with the next
                // function name, leaving this call in the text. A comma inside a string argument
                // also changes the piece count and stops the loop here.
                if (substringParts.length != 3)
                    break;
                part0String = substringParts[0].trim();
                part0String = substituteVariables(part0String, formulaFieldMap, fieldMap);
                // A nested call in the text argument is resolved by recursion; otherwise JEXL
                // evaluates it, turning a quoted literal into its bare text.
                if (containsFunctionCall(part0String))
                    part0String = String.valueOf(processStringExpression(c, part0String.trim(), formulaFieldMap, fieldMap, fieldTypeMap));
                else
                    part0String = String.valueOf(evaluateExpression(part0String.trim()));
                // start and length stay 0 unless their pieces evaluate to Integer. A Double such
                // as 2.0, or a string, fails the cast, the catch swallows it, and the slice uses
                // whatever values were set before the failure.
                start = 0;
                length = 0;
                try {
                    curString = substringParts[1].trim();
                    curString = substituteVariables(curString, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        start = ((Integer) evaluateExpression(processStringExpression(c, curString.trim(), formulaFieldMap, fieldMap, fieldTypeMap))).intValue();
                    else
                        start = ((Integer) evaluateExpression(curString.trim())).intValue();
                    curString = substringParts[2].trim();
                    curString = substituteVariables(curString, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        length = ((Integer) evaluateExpression(processStringExpression(c, curString.trim(), formulaFieldMap, fieldMap, fieldTypeMap))).intValue();
                    else
                        length = ((Integer) evaluateExpression(curString.trim())).intValue();
                } catch (Exception e) {
                }
                result = StringMath.substring(part0String, start, length);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
            }
            // length(x) evaluates its argument and inserts the character count bare, so
            // length("Oak") becomes 3.
            while (hasFunctionCall("length", stringExpression)) {
                functionName = "length";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                //substitute variables for the next function in the chain
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                try {
                    if (containsFunctionCall(columnName))
                        result = String.valueOf(evaluateExpression(processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap)));
                    else
                        result = String.valueOf(evaluateExpression(columnName));
                } catch (Exception e) {
                }
                // The count is inserted unquoted so JEXL sees an integer; "&quot;" counts as one
                // character.
                result = StringMath.length(result.toString());
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), String.valueOf(result));
            }
            // trim(x) evaluates its argument, strips leading and trailing whitespace and inserts
            // the result quoted, so trim("  Elm ") becomes "Elm" in quotes.
            while (hasFunctionCall("trim", stringExpression)) {
                functionName = "trim";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                //substitute variables for the next function in the chain
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                String trimmed;
                try {
                    if (containsFunctionCall(columnName))
                        trimmed = String.valueOf(evaluateExpression(processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap)));
                    else
                        trimmed = String.valueOf(evaluateExpression(columnName));
                } catch (Exception e) {
                    // An evaluation failure gives an empty string rather than keeping the previous
                    // call's result.
                    trimmed = "";
                }
                // The regex removes leading and trailing runs of \s, which covers spaces, tabs and
                // line breaks.
                trimmed = trimmed.replaceAll("^\\s+|\\s+$", "");
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + trimmed + "\"");
            }
            // left(text, count) needs exactly two comma pieces, so left("Maple", 3) becomes "Map"
            // in quotes.
            while (hasFunctionCall("left", stringExpression)) {
                functionName = "left";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] leftParts = columnName.split(",");
                if (leftParts.length != 2)
                    break;
                columnName = leftParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                // count stays 0 when its piece does not evaluate to an Integer, which makes the
                // result empty.
                int letters = 0;
                try {
                    curString = leftParts[1].trim();
                    curString = substituteVariables(curString, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        letters = (Integer) evaluateExpression(processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap));
                    else
                        letters = (Integer) evaluateExpression(curString.trim());
                } catch (Exception e) {
                }
                // A value shorter than the count is kept whole, so left("Fir", 5) becomes "Fir" in
                // quotes. The length compared here is the raw Java length.
                if (columnName.length() < letters)
                    result = columnName;
                else
                    result = StringMath.left(columnName, letters);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
            }
            // right(text, count) mirrors left: right("Maple", 2) becomes "le" in quotes and a
            // shorter value is kept whole. A count that fails to evaluate to an Integer stays 0
            // and gives an empty result.
            while (hasFunctionCall("right", stringExpression)) {
                functionName = "right";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] rightParts = columnName.split(",");
                if (rightParts.length != 2)
                    break;
                columnName = rightParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                int letters = 0;
                try {
                    curString = rightParts[1].trim();
                    curString = substituteVariables(curString, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        letters = (Integer) evaluateExpression(processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap));
                    else
                        letters = (Integer) evaluateExpression(curString.trim());
                } catch (Exception e) {
                }
                if (columnName.length() < letters)
                    result = columnName;
                else
                    result = StringMath.right(columnName, letters);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
            }
            // padleft(text, width) pads with spaces on the left, so padleft("7", 3) becomes "  7"
            // in quotes. A width that does not evaluate to an Integer stays 0 and leaves the text
            // unpadded.
            while (hasFunctionCall("padleft", stringExpression)) {
                functionName = "padleft";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] padleftParts = columnName.split(",");
                if (padleftParts.length != 2)
                    break;
                columnName = padleftParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                int padSize = 0;
                try {
                    curString = padleftParts[1].trim();
                    curString = substituteVariables(curString, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        padSize = (Integer) evaluateExpression(processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap));
                    else
                        padSize = (Integer) evaluateExpression(curString.trim());
                } catch (Exception e) {
                }
                result = StringMath.padLeft(columnName, padSize);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
            }
            // padright(text, width) pads on the right the same way, so padright("ab", 4) becomes
            // "ab  " in quotes.
            while (hasFunctionCall("padright", stringExpression)) {
                functionName = "padright";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] padrightParts = columnName.split(",");
                if (padrightParts.length != 2)
                    break;
                columnName = padrightParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                int padSize = 0;
                try {
                    curString = padrightParts[1].trim();
                    curString = substituteVariables(curString, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(curString))
                        padSize = (Integer) evaluateExpression(processStringExpression(c, curString, formulaFieldMap, fieldMap, fieldTypeMap));
                    else
                        padSize = (Integer) evaluateExpression(curString.trim());
                } catch (Exception e) {
                }
                result = StringMath.padRight(columnName, padSize);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
            }
            // indexof(text, search) inserts a bare int, or -1 when not found, so indexof("Maple",
            // "p") becomes 2. Running before lastindexof leaves lastindexof calls untouched,
            // because "\b" needs a non-word character right before "indexof".
            while (hasFunctionCall("indexof", stringExpression)) {
                functionName = "indexof";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] indexofParts = columnName.split(",");
                if (indexofParts.length != 2)
                    break;
                columnName = indexofParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                String chars = indexofParts[1].trim();
                chars = substituteVariables(chars, formulaFieldMap, fieldMap);
                if (containsFunctionCall(chars))
                    chars = processStringExpression(c, chars, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    chars = String.valueOf(evaluateExpression(chars.trim()));
                result = StringMath.indexOf(columnName, chars);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), String.valueOf(result));
            }
            // lastindexof(text, search) searches from the end instead, so lastindexof("banana",
            // "a") becomes 5.
            while (hasFunctionCall("lastindexof", stringExpression)) {
                functionName = "lastindexof";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] lastindexofParts = columnName.split(",");
                if (lastindexofParts.length != 2)
                    break;
                columnName = lastindexofParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                String chars = lastindexofParts[1].trim();
                chars = substituteVariables(chars, formulaFieldMap, fieldMap);
                if (containsFunctionCall(chars))
                    chars = processStringExpression(c, chars, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    chars = String.valueOf(evaluateExpression(chars.trim()));
                result = StringMath.lastIndexOf(columnName, chars);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), String.valueOf(result));
            }
            // tolowercase(x) takes its whole argument without splitting, so commas inside it stay.
            // The result uses the default locale and is quoted, so tolowercase("OAK") becomes
            // "oak" in quotes.
            while (hasFunctionCall("tolowercase", stringExpression)) {
                functionName = "tolowercase";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                result = columnName;
                String lowerCase = String.valueOf(result).toLowerCase();
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + lowerCase + "\"");
            }
            // touppercase(x) is the upper-case counterpart, so touppercase("oak") becomes "OAK" in
            // quotes.
            while (hasFunctionCall("touppercase", stringExpression)) {
                functionName = "touppercase";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                result = columnName;
                String upperCase = String.valueOf(result).toUpperCase();
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + upperCase + "\"");
            }
            // equals(a, b) compares the two evaluated values as text and inserts a bare true or
            // false. Both sides pass through String.valueOf, so equals(5, "5") is true. The
            // pattern needs "(" right after "equals", so equalsignorecase calls are left for their
            // own loop.
            while (hasFunctionCall("equals", stringExpression)) {
                functionName = "equals";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] equalsParts = columnName.split(",");
                if (equalsParts.length != 2)
                    break;
                columnName = equalsParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = String.valueOf(evaluateExpression(processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap)));
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                String chars = equalsParts[1].trim();
                chars = substituteVariables(chars, formulaFieldMap, fieldMap);
                if (containsFunctionCall(chars))
                    chars = processStringExpression(c, chars, formulaFieldMap, fieldMap, fieldTypeMap);
                // The second argument goes through evaluateExpression in both cases, so after a
                // nested call is resolved, its text is evaluated by JEXL once more.
                String s = String.valueOf(evaluateExpression(chars.trim()));
                result = (StringMath.equalsNullSafe(columnName, s));
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), String.valueOf(result));
            }
            // equalsignorecase(a, b) works like equals but ignores case, so
            // equalsignorecase("oak", "OAK") becomes true.
            while (hasFunctionCall("equalsignorecase", stringExpression)) {
                functionName = "equalsignorecase";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] equalsIgnoreCaseParts = columnName.split(",");
                if (equalsIgnoreCaseParts.length != 2)
                    break;
                columnName = equalsIgnoreCaseParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                String chars = equalsIgnoreCaseParts[1].trim();
                chars = substituteVariables(chars, formulaFieldMap, fieldMap);
                if (containsFunctionCall(chars))
                    chars = processStringExpression(c, chars, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    chars = String.valueOf(evaluateExpression(chars.trim()));
                result = (StringMath.equalsIgnoreCaseNullSafe(columnName, chars));
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), String.valueOf(result));
            }
            //evaluates a column to one string
            while (hasFunctionCall("tostring", stringExpression)) {
                // tostring takes its argument whole. A Date or DateTime field with a second
                // argument is reformatted with that pattern, and such a field alone is shown in
                // the device's date format. Anything else is evaluated by JEXL and quoted, so
                // tostring(5) becomes "5" in quotes.
                functionName = "tostring";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                // Nested calls are resolved before the type lookup, so the lookup sees their
                // result rather than the call text.
                if (containsFunctionCall(columnName)) {
                    columnName = String.valueOf(processStringExpression(c, columnName.trim(), formulaFieldMap, fieldMap, fieldTypeMap));
                }
                String columnType = "";
                // The type comes from fieldTypeMap under the upper-cased field name, taken before
                // substitution, so a reference such as [Height] is looked up as [HEIGHT]. With two
                // arguments, only the first comma piece names the field.
                if (columnName.contains(",")) {
                    sPluses = columnName.split(",");
                    columnType = fieldTypeMap.get(sPluses[0].toUpperCase());
                } else {
                    columnType = fieldTypeMap.get(columnName.toUpperCase());
                }
                String dfFormula, df;
                SimpleDateFormat localdf;
                // Substitution happens after the type lookup. The date branch works on the
                // substituted value, and the JEXL branch evaluates the substituted text.
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName)) {
                    result = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                } else {
                    // The date branch runs only for a known Date or DateTime type, checked
                    // ignoring case, whose value is not an empty quoted string.
                    if (columnType != null && !columnName.equals("\"\"") &&
                            (columnType.equalsIgnoreCase("Date") || columnType.equalsIgnoreCase("DateTime"))) {
                        // With two pieces, the first is the stored value with its quotes removed,
                        // and the second is the output pattern.
                        sPluses = columnName.split(",");
                        if (sPluses.length == 2) {
                            // The stored value is substituted again and, when it holds a call,
                            // resolved recursively before parsing.
                            dfFormula = substituteVariables(sPluses[0].trim().replace("\"", ""), formulaFieldMap, fieldMap);
                            if (containsFunctionCall(dfFormula)) {
                                dfFormula = processStringExpression(c, dfFormula, formulaFieldMap, fieldMap, fieldTypeMap);
                            }

                            localdf = null;
                            try {
                                // Stored values are parsed with a pattern read from app resources:
                                // one for Date, and another for DateTime, which is parsed in UTC.
                                if (columnType.equalsIgnoreCase("Date"))
                                    localdf = new SimpleDateFormat(c.getString(R.string.simple_date_format));
                                else if (columnType.equalsIgnoreCase("DateTime")) {
                                    localdf = new SimpleDateFormat(c.getString(R.string.local_datetime_format));
                                    localdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                }
                                Date resultdate = localdf.parse(dfFormula);
                                // The first and last quote are removed from the pattern, which is
                                // then trimmed. The word "display", in any case, selects the
                                // device's date format from android.text.format.DateFormat instead
                                // of a SimpleDateFormat pattern.
                                df = sPluses[1].replaceFirst("\"", "");
                                df = Utils.replaceLast(df, "\"", "");
                                df = df.trim();
                                java.text.DateFormat outputFormat;
                                if (df.equalsIgnoreCase("display"))
                                    outputFormat = DateFormat.getDateFormat(c);
                                else
                                    outputFormat = new SimpleDateFormat(df);
                                result = outputFormat.format(resultdate);
                            } catch (Exception e) {
                                // A parse or pattern error is logged, and result becomes empty.
                                result = "";
                                Logger.log(1, "StringExpressionParser.processStringExpression", "error evaluating string expression '" + stringExpression + "'");
                            }
                        } else {
                            // With one argument, the value is parsed with the same resource
                            // pattern in the parser's default time zone and shown in the device's
                            // date format. A parse failure here is not caught locally, so the
                            // outer catch ends processing and returns the text as it stood.
                            localdf = null;
                            if (columnType.equalsIgnoreCase("Date"))
                                localdf = new SimpleDateFormat(c.getString(R.string.simple_date_format));
                            else if (columnType.equalsIgnoreCase("DateTime"))
                                localdf = new SimpleDateFormat(c.getString(R.string.local_datetime_format));
                            Date d = localdf.parse(columnName.trim().replace("\"", ""));
                            result = DateFormat.getDateFormat(c).format(d);
                        }
                        startIndex = indexOfFunctionCall(functionName, stringExpression);
                        endIndex = funcStart + 1;
                        stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
                        // The call is already replaced, so the loop moves on to the next tostring
                        // call without the shared replacement below.
                        continue;
                    } else {
                        // Non-date values are evaluated by JEXL, and the quoted result is spliced
                        // in below.
                        result = String.valueOf(evaluateExpression(columnName.trim()));
                    }
                }
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
            }
            //evaluates a column/value to a number or 0
            while (hasFunctionCall("tonumber", stringExpression)) {
                // tonumber(x) evaluates its argument and inserts it bare. An empty or non-numeric
                // result becomes 0, so tonumber("12") becomes 12 and tonumber("abc") becomes 0.
                functionName = "tonumber";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                //substitute variables for the next function in the chain
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    result = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    result = String.valueOf(evaluateExpression(columnName.trim()));
                if (result.equals("") || !Utils.isNumeric(result.toString()))
                    result = 0;
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), String.valueOf(result));
            }
            // Runs the equalsignorecase handling once more, with the same rules as the earlier
            // loop, on the text as it stands after tostring and tonumber.
            while (hasFunctionCall("equalsignorecase", stringExpression)) {
                functionName = "equalsignorecase";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] equalsIgnoreCaseParts = columnName.split(",");
                if (equalsIgnoreCaseParts.length != 2)
                    break;
                columnName = equalsIgnoreCaseParts[0].trim();
                columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                if (containsFunctionCall(columnName))
                    columnName = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    columnName = String.valueOf(evaluateExpression(columnName.trim()));
                String chars = equalsIgnoreCaseParts[1].trim();
                chars = substituteVariables(chars, formulaFieldMap, fieldMap);
                if (containsFunctionCall(chars))
                    chars = processStringExpression(c, chars, formulaFieldMap, fieldMap, fieldTypeMap);
                else
                    chars = String.valueOf(evaluateExpression(chars.trim()));
                result = (StringMath.equalsIgnoreCaseNullSafe(columnName, chars));
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), String.valueOf(result));
            }
            // format(number, pattern) needs exactly two comma pieces, so any comma inside the
            // pattern raises the count and stops the loop with the call left as text.
            while (hasFunctionCall("format", stringExpression)) {
                functionName = "format";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] formatParts = columnName.split(",");
                if (formatParts.length != 2)
                    break;
                try {
                    columnName = formatParts[0].trim();
                    columnName = substituteVariables(columnName, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(columnName))
                        part0String = processStringExpression(c, columnName, formulaFieldMap, fieldMap, fieldTypeMap);
                    else
                        part0String = String.valueOf(evaluateExpression(columnName.trim()));
                    // The first argument is evaluated once more and read as a double. A
                    // non-numeric value throws, and the loop stops with the call left as text.
                    double number = Double.parseDouble(String.valueOf(evaluateExpression(part0String.trim())));
                    // The pattern piece is substituted and may hold a nested call, but it is not
                    // evaluated by JEXL; only surrounding quotes are removed below.
                    String f = formatParts[1].trim();
                    f = substituteVariables(f, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(f))
                        f = processStringExpression(c, f, formulaFieldMap, fieldMap, fieldTypeMap);
                    // Quotes are stripped only when the trimmed pattern both starts and ends with
                    // one, and then only the first and last are removed.
                    if (f.trim().startsWith("\"") && f.trim().endsWith("\"")) {
                        f = f.replaceFirst("\"", "");
                        f = Utils.replaceLast(f, "\"", "");
                    }
                    // Turns any "\$" in the pattern into "$", so a currency sign in the
                    // pattern reaches DecimalFormat as "$". Example: 3.14159 with "0.00" gives
                    // "3.14".
                    String df = f.replace("\\$", "$");
                    // The parsed double is turned back into text for formatNumber, which reads it
                    // as a BigDecimal and returns null if formatting fails.
                    result = StringMath.formatNumber(String.valueOf(number), df);
                    startIndex = indexOfFunctionCall(functionName, stringExpression);
                    endIndex = funcStart + 1;
                    stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
                } catch (Exception e) {
                    break;
                }
            }
            // replace(text, search, replacement) needs exactly three comma pieces. search is
            // applied as a case-insensitive regex through replaceIgnoreCase, and the result is
            // quoted, so replace("Red Oak", "oak", "Elm") becomes "Red Elm" in quotes.
            while (hasFunctionCall("replace", stringExpression)) {
                functionName = "replace";
                funcStart = indexOfFunctionCall(functionName, stringExpression) + functionName.length();
                int openParenCount = 0;
                int closeParenCount = 0;
                while (funcStart < stringExpression.length()) {
                    if (stringExpression.substring(funcStart, funcStart + 1).equals("("))
                        openParenCount++;
                    else if (stringExpression.substring(funcStart, funcStart + 1).equals(")"))
                        closeParenCount++;
                    if (openParenCount != 0 && closeParenCount != 0 && openParenCount == closeParenCount)
                        break;
                    funcStart++;
                }
                if (funcStart >= stringExpression.length())
                    funcStart = 0;
                columnName = stringExpression.substring(indexOfFunctionCall(functionName, stringExpression) + functionName.length() + 1, funcStart);
                String[] replaceParts = columnName.split(",");
                if (replaceParts.length != 3)
                    break;
                // Each piece falls back to its raw text, after any substitution already done, when
                // its evaluation throws.
                part0String = replaceParts[0].trim();
                try {
                    part0String = substituteVariables(part0String, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(part0String))
                        part0String = String.valueOf(processStringExpression(c, part0String, formulaFieldMap, fieldMap, fieldTypeMap));
                    else
                        part0String = String.valueOf(evaluateExpression(part0String.trim()));
                } catch (Exception ignored) {
                }
                String part1String = replaceParts[1].trim();
                try {
                    part1String = substituteVariables(part1String, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(part1String))
                        part1String = String.valueOf(processStringExpression(c, part1String, formulaFieldMap, fieldMap, fieldTypeMap));
                    else
                        part1String = String.valueOf(evaluateExpression(part1String.trim()));
                } catch (Exception ignored) {
                }
                String part2String = replaceParts[2].trim();
                try {
                    part2String = substituteVariables(part2String, formulaFieldMap, fieldMap);
                    if (containsFunctionCall(part2String))
                        part2String = String.valueOf(processStringExpression(c, part2String, formulaFieldMap, fieldMap, fieldTypeMap));
                    else
                        part2String = String.valueOf(evaluateExpression(part2String.trim()));
                } catch (Exception ignored) {
                }
                result = StringMath.replaceIgnoreCase(part0String, part1String, part2String);
                startIndex = indexOfFunctionCall(functionName, stringExpression);
                endIndex = funcStart + 1;
                stringExpression = stringExpression.replace(stringExpression.substring(startIndex, endIndex), "\"" + result + "\"");
            }
            // Numeric and aggregate calls run after all string functions, so counts from length or
            // indexof feed them: max(length("ab"), 1) has already become max(2, 1) when max runs.
            stringExpression = evaluateNumericFunctions(c, stringExpression, formulaFieldMap, fieldMap, fieldTypeMap);
            // Any field name still in the text is replaced by its value, matched ignoring case,
            // with "$" escaped for replaceAll.
            for (String key : fieldMap.keySet()) {
                String value = fieldMap.get(key).replace("$", "\\$");
                // A Decimal or Integer field written right beside a "/", with or without one
                // space, has a value without "." stripped of its quotes and given ".0", so JEXL
                // divides as decimals. Example: [Count] = 7 in "[Count]/2" becomes "7.0/2", giving
                // 3.5 rather than the integer quotient 3. The neighbour check matches the key with
                // its case as given.
                if (fieldTypeMap.get(key) != null && (fieldTypeMap.get(key).toString().equalsIgnoreCase("Decimal") || fieldTypeMap.get(key).toString().equalsIgnoreCase("Integer"))) {
                    if (stringExpression.indexOf(key + "/") != -1 || stringExpression.indexOf(key + " /") != -1 ||
                            stringExpression.indexOf("/" + key) != -1 || stringExpression.indexOf("/ " + key) != -1) {
                        if (!value.contains(".")) value = value.replace("\"", "") + ".0";
                    }
                }
                // Brackets and parentheses in the key are escaped, so it matches literally.
                stringExpression = stringExpression.replaceAll("(?i)" + key.replace("[", "\\[").replace("]", "\\]").replace("(", "\\(").replace(")", "\\)"), value);
            }
            return stringExpression;
        } catch (Exception e) {
            // Logs the failing expression, which holds the rewrites made so far, and the method
            // then returns that partly rewritten text.
            Logger.log(1, "StringExpressionParser.processStringExpression", "error evaluating string expression '" + stringExpression + "'");
        }
        return stringExpression;
    }
}
