package app.lims.query;

import android.content.Context;

import app.core2.SettingsManager;

import com.welvavex.urbanforestry.lims.dao.MlSourceDao;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlUtil {

    /**
     * The clause uses %WHERE/AND% and %ALIAS% placeholders. WHERE is used only if the text has no
     * " WHERE " (case-sensitive, with spaces), and AND is used otherwise. With aliases, the clause
     * is added once per alias, and only the first copy can use WHERE. Without aliases, it is added
     * only when the query selects FROM an ML_ table. Example: "SELECT A.X FROM ML_SOURCE A" with
     * alias A gives "... WHERE A.<enabled column> = '1'".
     */
    public static String appendClause(String str, ArrayList<String> aliases, String clause) {
        String relationalOp;
        if (!str.contains(" WHERE ")) {            // if there is no WHERE statement yet
            relationalOp = clause.replace("%WHERE/AND%", "WHERE"); // we need to append a WHERE
        } else {
            relationalOp = clause.replace("%WHERE/AND%", "AND"); // otherwise we don't need the WHERE
        }
        if (aliases.isEmpty()) { // if we don't have any aliases
            // only append if the query selects FROM an ML_ table
            String table = findTableForAlias(str, null);
            if (table != null) {
                // append the clause with no alias
                relationalOp = relationalOp.replace("%ALIAS%", "");
                str += relationalOp;
            }
        } else { // otherwise
            for (String tA : aliases) {
                // append the clause as many times as necessary, using a different alias each time
                str += relationalOp.replace("%ALIAS%", tA + ".");
                if (relationalOp.contains(" WHERE ")) {
                    relationalOp = relationalOp.replace("WHERE", "AND");
                }
            }
        }
        return str;
    }

    /**
     * Returns parameter names in upper case, without the colon, each only once, in order of first
     * appearance.
     */
    public static ArrayList<String> extractParams(String sql) {
        ArrayList<String> params = new ArrayList<>();
        Pattern r = Pattern.compile(":(\\w+)", Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(sql);
        while (m.find()) {
            String param = ":" + m.group(1);
            if (!isOutsideQuotes(sql, m.start())) {
                continue; // we only want params OUTSIDE quotes (e.g. not :year in 'January 1, 2016, 5:00:00 PM')
            }
            String key = m.group(1).toUpperCase();
            if (!params.contains(key)) {
                params.add(key);
            }
        }
        return params;
    }

    public static String enabledClause() {
        return " %WHERE/AND% %ALIAS%%COLUMN% = '%VALUE%'"
                .replace("%COLUMN%", MlSourceDao.Properties.Enabled.columnName)
                .replace("%VALUE%", "1");
    }

    /**
     * The alias is the text between SELECT and the first dot, so "SELECT s.ID FROM ..." gives "s".
     * With no dot after SELECT, the result is null.
     */
    public static String extractAlias(String s) {
        String alias = null;
        Pattern r = Pattern.compile("SELECT\\s+(\\S+)\\s*\\.", Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(s);
        if (m.find()) {
            alias = m.group(1);
        }
        return alias;
    }

    /**
     * Table names come back upper-cased. With checkSource, a name is kept only if it follows an
     * ML_ table name, optionally with AS, somewhere in the text.
     */
    public static ArrayList<String> extractTableNames(String str, boolean checkSource) {
        ArrayList<String> tableNames = new ArrayList<>();
        Pattern r = Pattern.compile("(\\w+\\.\\w+)", Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(str);
        while (m.find()) {
            if (!isOutsideQuotes(str, m.start(1))) {
                continue; // we only want table names OUTSIDE quotes (e.g. not a web address in a string)
            }
            String tName = m.group(1).substring(0, m.group(1).indexOf('.')).toUpperCase();
            if (tName.equals("ML_LOADS") || tableNames.contains(tName)) {
                continue; // we don't want any duplicates, and we can just skip ML_LOADS since it's the main table
            }
            if (checkSource) {
                String table = findTableForAlias(str, tName);
                if (table == null) {
                    continue; // ignore names that aren't declared as an alias of an ML_ table
                }
            }
            tableNames.add(tName);
        }
        return tableNames;
    }

    public static String findSourceTable(String s) {
        String alias = extractAlias(s);
        return findTableForAlias(s, alias);
    }

    /**
     * With no alias, returns the first ML_ table after FROM. Otherwise, returns the ML_ table
     * written just before the alias. The alias is inserted into the pattern as regex text. The
     * result is upper-cased, or null when nothing matches.
     */
    public static String findTableForAlias(String str, String alias) {
        Matcher m;
        if (alias == null || alias.equals("")) {
            Pattern r = Pattern.compile("FROM\\s+(ML_\\w+)", Pattern.CASE_INSENSITIVE);
            m = r.matcher(str);
            // If the FROM statement is present...
            if (m.find()) {
                return m.group(1).toUpperCase(); // return the table name
            }
        } else {
            String s = "(ML_\\w+)\\s+(AS\\s+)?%ALIAS%(?!\\w)".replace("%ALIAS%", alias);
            Pattern r = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
            m = r.matcher(str);
            // If there is a FROM clause for the alias...
            if (m.find()) {
                return m.group(1).toUpperCase(); // return the table name
            }
        }
        return null;
    }

    public static String userClause(Context context) {
        return " %WHERE/AND% %ALIAS%%COLUMN% = '%VALUE%'"
                .replace("%COLUMN%", MlSourceDao.Properties.ElinkUserId.columnName)
                .replace("%VALUE%", SettingsManager.getUserId(context));
    }

    /**
     * The query must start with upper-case "SELECT" followed by a space. Null gives false.
     */
    public static boolean isSelectQuery(String sql) {
        return sql != null && sql.startsWith("SELECT ");
    }

    /**
     * Counts the quotes before index, and an even count of each kind means outside.
     */
    public static boolean isOutsideQuotes(String str, int index) {
        String prefix = str.substring(0, index);
        int singleCount = 0;
        int doubleCount = 0;
        for (int i = 0; i < prefix.length(); i++) {
            if (prefix.charAt(i) == '\'') {
                singleCount++;
            } else if (prefix.charAt(i) == '\"') {
                doubleCount++;
            }
        }
        return (singleCount % 2 == 0) && (doubleCount % 2 == 0);
    }

}
