package app.formula;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves placeholder variables in formula strings.
 */
public class PlaceholderResolver {

  /**
   * Adds a prefix for all placeholder variables in the expression.
   * @param prefix The prefix.
   * @param expression The formula expression.
   * @return A string with the placeholder variables prefixed.
   */
  public static String prefixPlaceholders(String prefix, String expression) {
    Pattern pattern = Pattern.compile(RegexPatterns.getBracketPattern());
    Matcher matcher = pattern.matcher(expression);
    int offset = -1;
    while (matcher.find(offset + 1)) {
      offset = matcher.start();
      String match = matcher.group(1); // Get the captured group
      if (!match.contains(".")) {
        // Attribute is not already fully qualified, so we replace.
        expression = expression.replace("[" + match + "]", "[" + prefix + "." + match +"]");
      }
    }

    return expression;
  }

  public static class RegexPatterns {
    /**
     * Gets the pattern to match an integer number. Includes negative numbers with a "-" prefix.
     * @return A regex pattern that matches integer numbers.
     */
    public static String getIntegerPattern() {
      return "[-+]?\\d+";
    }

    /**
     * Gets the pattern to match a decimal number. Includes negative numbers with a "-" prefix.
     * @return A regex pattern that matches decimal numbers.
     */
    public static String getDecimalPattern() {
      return "[-+]?\\d+(\\.\\d+)?";
    }

    /**
     * Gets the pattern for matching alphanumeric placeholders.<br/>
     * e.g. [Attribute_001]
     * @return A regex pattern that matches a placeholder variable.
     */
    public static String getBracketPattern() {
      return "\\[([^\\]]+)";
    }

    /**
     * Gets the pattern to match a run of characters that are not line breaks or '|'.
     * @return A regex pattern that matches text up to the next line break.
     */
    public static String getLinePattern() {
      return "[^\\n|\\r]*";
    }

    /**
     * Gets the pattern to match functions that take arguments. For namespaced functions the
     * arguments are a capture group.<br/>
     * @param namespaced If the function is namespaced. e.g. math.Sum(...).
     * @return A regex pattern that matches function calls with arguments.
     */
    public static String getFunctionPattern(boolean namespaced) {
      String pattern;
      if (namespaced) {
        pattern = "\\S+\\.\\S+\\((\\S+)\\)";
      } else {
        pattern = "\\(\\S+\\)";
      }
      return pattern;
    }
  }
}
