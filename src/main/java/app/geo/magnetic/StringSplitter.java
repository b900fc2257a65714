/*
 * Splits a string on a literal separator and can re-encode each piece through a named charset.
 * split calls splitDecoded with no charset, so its pieces come back as plain substrings.
 * convertCharset returns null for empty input, a missing charset or a failed conversion, and the
 * caller then keeps the raw substring.
 */
package app.geo.magnetic;

import app.logdb.DebugLog;

import java.util.Vector;

public class StringSplitter {

    public static String convertCharset(String line, String lineEncoding) {
        String encodedLine = null;

        if (line != null && line.length() != 0 && lineEncoding != null
                && lineEncoding.length() != 0) {
            try {
                // getBytes encodes with the named charset, and the String constructor decodes
                // those bytes with the platform default charset.
                encodedLine = new String(line.getBytes(lineEncoding));
            } catch (Exception ex) {
                DebugLog.print("TU::GES ex: " + ex);
            }
        }

        return encodedLine;
    }

    public static Vector<String> split(String inputString, String separator) {
        return splitDecoded(inputString, separator, null);
    }

    public static Vector<String> splitDecoded(String inputString, String separator, String lineEncoding) {
        Vector<String> parts = new Vector<String>();
        int sepPosition = inputString.indexOf(separator);
        int startPointer = 0;

        // Adjacent separators give empty pieces: "a,,b" on "," finds "," at 1 ("a", start 3-1=2),
        // then at 2 ("", start 3), and the tail gives "b".
        while(sepPosition > -1) {
            String decoded = convertCharset(inputString.substring(startPointer, sepPosition), lineEncoding);
            if(decoded != null) {
                parts.addElement(decoded);
            } else {
                parts.addElement(inputString.substring(startPointer, sepPosition));
            }


            startPointer = separator.length() + sepPosition;
            sepPosition = inputString.indexOf(separator, startPointer);
        } // while end

        // A trailing separator adds no empty last piece, so "a," gives only "a". An empty input
        // gives an empty vector.
        if(startPointer < inputString.length()) { //last part
            String decoded = convertCharset(inputString.substring(startPointer,inputString.length()), lineEncoding);
            if(decoded != null) {
                parts.addElement(decoded);
            } else {
                parts.addElement(inputString.substring(startPointer,inputString.length()));
            }

        }

        return parts;
    } // end of function

} // end of class
