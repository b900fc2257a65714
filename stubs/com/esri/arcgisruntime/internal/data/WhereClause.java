// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): a small SQL where
// clause evaluator for feature queries. It knows comparisons (=, <>, !=, <, >, <=, >=), LIKE with
// % and _, IN (...), IS [NOT] NULL, AND, OR, NOT, parentheses, and UPPER()/LOWER(). Field names
// match attribute names in any case (a feature without the field has NULL there); a comparison
// with NULL is false.
package com.esri.arcgisruntime.internal.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class WhereClause {
    private interface Node {
        Object eval(Map<String, Object> attributes);
    }

    private final List<String> tokens = new ArrayList<>();
    private int position;
    private final Node root;

    private WhereClause(String clause) {
        tokenize(clause);
        root = tokens.isEmpty() ? attributes -> Boolean.TRUE : parseOr();
        if (position < tokens.size()) {
            throw error("Unexpected '" + tokens.get(position) + "'");
        }
    }

    /** Parses the clause; null or blank matches every feature. */
    public static WhereClause parse(String clause) {
        return new WhereClause(clause == null ? "" : clause);
    }

    public boolean matches(Map<String, Object> attributes) {
        return Boolean.TRUE.equals(root.eval(attributes));
    }

    private static ArcGISRuntimeException error(String message) {
        return new ArcGISRuntimeException(-1, "Invalid where clause: " + message, null);
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder literal = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw error("Unclosed string");
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            literal.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    literal.append(s.charAt(i++));
                }
                tokens.add(literal.toString());
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' && i + 1 < s.length()
                    && Character.isDigit(s.charAt(i + 1)) && (tokens.isEmpty() || isOperator(last()))) {
                int start = i++;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(s.substring(start, i));
            } else if ((c == '<' || c == '>' || c == '!') && i + 1 < s.length() && (s.charAt(i + 1) == '=' || c == '<' && s.charAt(i + 1) == '>')) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else if ("=<>(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                throw error("Unexpected character '" + c + "'");
            }
        }
    }

    private String last() {
        return tokens.get(tokens.size() - 1);
    }

    private static boolean isOperator(String token) {
        return "=<>(,".contains(token) || token.equals("<=") || token.equals(">=") || token.equals("<>") || token.equals("!=")
                || token.equalsIgnoreCase("IN");
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    private boolean accept(String keyword) {
        String token = peek();
        if (token != null && !token.startsWith("'") && token.equalsIgnoreCase(keyword)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) {
        if (!accept(keyword)) {
            throw error("Expected '" + keyword + "'");
        }
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (accept("OR")) {
            Node a = left;
            Node b = parseAnd();
            left = attributes -> Boolean.TRUE.equals(a.eval(attributes)) || Boolean.TRUE.equals(b.eval(attributes));
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (accept("AND")) {
            Node a = left;
            Node b = parseNot();
            left = attributes -> Boolean.TRUE.equals(a.eval(attributes)) && Boolean.TRUE.equals(b.eval(attributes));
        }
        return left;
    }

    private Node parseNot() {
        if (accept("NOT")) {
            Node inner = parseNot();
            return attributes -> !Boolean.TRUE.equals(inner.eval(attributes));
        }
        return parsePredicate();
    }

    private Node parsePredicate() {
        int start = position;
        if (accept("(")) {
            Node inner = parseOr();
            if (accept(")")) {
                String next = peek();
                if (next == null || next.equals(")") || next.equalsIgnoreCase("AND") || next.equalsIgnoreCase("OR")) {
                    return inner;
                }
            }
            position = start;
        }
        Node left = parseOperand();
        boolean negate = accept("NOT");
        if (accept("LIKE")) {
            Node pattern = parseOperand();
            return attributes -> {
                Object value = left.eval(attributes);
                Object like = pattern.eval(attributes);
                if (value == null || like == null) {
                    return Boolean.FALSE;
                }
                return likePattern(like.toString()).matcher(value.toString()).matches() != negate;
            };
        }
        if (accept("IN")) {
            expect("(");
            List<Node> values = new ArrayList<>();
            do {
                values.add(parseOperand());
            } while (accept(","));
            expect(")");
            return attributes -> {
                Object value = left.eval(attributes);
                if (value == null) {
                    return Boolean.FALSE;
                }
                for (Node candidate : values) {
                    Object other = candidate.eval(attributes);
                    if (other != null && compare(value, other) == 0) {
                        return !negate;
                    }
                }
                return negate;
            };
        }
        if (negate) {
            throw error("Expected LIKE or IN after NOT");
        }
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return attributes -> (left.eval(attributes) == null) != not;
        }
        String operator = peek();
        if (operator == null || !(operator.equals("=") || operator.equals("<>") || operator.equals("!=") || operator.equals("<")
                || operator.equals(">") || operator.equals("<=") || operator.equals(">="))) {
            throw error("Expected a comparison");
        }
        position++;
        Node right = parseOperand();
        return attributes -> {
            Object a = left.eval(attributes);
            Object b = right.eval(attributes);
            if (a == null || b == null) {
                return Boolean.FALSE;
            }
            int c = compare(a, b);
            switch (operator) {
                case "=":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case "<":
                    return c < 0;
                case ">":
                    return c > 0;
                case "<=":
                    return c <= 0;
                default:
                    return c >= 0;
            }
        };
    }

    private Node parseOperand() {
        String token = peek();
        if (token == null) {
            throw error("Unexpected end");
        }
        position++;
        if (token.startsWith("'")) {
            String text = token.substring(1);
            return attributes -> text;
        }
        if (token.equalsIgnoreCase("NULL")) {
            return attributes -> null;
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-' || token.charAt(0) == '.') {
            double number;
            try {
                number = Double.parseDouble(token);
            } catch (NumberFormatException e) {
                throw error("Bad number " + token);
            }
            return attributes -> number;
        }
        if (accept("(")) {
            Node argument = parseOperand();
            expect(")");
            if (token.equalsIgnoreCase("UPPER")) {
                return attributes -> {
                    Object value = argument.eval(attributes);
                    return value == null ? null : value.toString().toUpperCase(Locale.ROOT);
                };
            }
            if (token.equalsIgnoreCase("LOWER")) {
                return attributes -> {
                    Object value = argument.eval(attributes);
                    return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
                };
            }
            throw error("Unknown function " + token);
        }
        return attributes -> field(attributes, token);
    }

    private static Object field(Map<String, Object> attributes, String name) {
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return a.toString().equalsIgnoreCase(b.toString()) ? 0 : a.toString().compareToIgnoreCase(b.toString());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
