/*
 * Turns a Bitmap into a ZPL ^GFA graphic field in ASCII hex, optionally run-length compressed and
 * wrapped in a whole label. bitmapToHex thresholds each pixel to one bit and packs eight bits per
 * hex byte, one text row per bitmap row. It also sets bytesPerRow and dataLength, which encode and
 * compressRows then read. Calling encode always runs bitmapToHex first, so that shared state is
 * current.
 */
package app.printer.support;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ZplGraphicEncoder {

	 	/**
	 	 * Pixel bytes per row, rounded up; set by bitmapToHex.
	 	 */
	 	public int bytesPerRow;
	    /**
	     * bytesPerRow times height, the uncompressed byte count written twice into the header.
	     */
	    public int dataLength;
	    /**
	     * RGB sums at or below this print as dark; 380 by default.
	     */
	    public int threshold = 380;
	    public boolean compress = false;
	    // ZPL run-length repeat count characters
	    public static Map<Integer, String> repeatCodes = new HashMap<>();

	    /**
	     * Fills the shared static map; each instance repeats the same puts, so values never
	     * change.
	     */
	    public ZplGraphicEncoder() {
	        repeatCodes.put(1, "G");
	        repeatCodes.put(2, "H");
	        repeatCodes.put(3, "I");
	        repeatCodes.put(4, "J");
	        repeatCodes.put(5, "K");
	        repeatCodes.put(6, "L");
	        repeatCodes.put(7, "M");
	        repeatCodes.put(8, "N");
	        repeatCodes.put(9, "O");
	        repeatCodes.put(10, "P");
	        repeatCodes.put(11, "Q");
	        repeatCodes.put(12, "R");
	        repeatCodes.put(13, "S");
	        repeatCodes.put(14, "T");
	        repeatCodes.put(15, "U");
	        repeatCodes.put(16, "V");
	        repeatCodes.put(17, "W");
	        repeatCodes.put(18, "X");
	        repeatCodes.put(19, "Y");
	        repeatCodes.put(20, "g");
	        repeatCodes.put(40, "h");
	        repeatCodes.put(60, "i");
	        repeatCodes.put(80, "j");
	        repeatCodes.put(100, "k");
	        repeatCodes.put(120, "l");
	        repeatCodes.put(140, "m");
	        repeatCodes.put(160, "n");
	        repeatCodes.put(180, "o");
	        repeatCodes.put(200, "p");
	        repeatCodes.put(220, "q");
	        repeatCodes.put(240, "r");
	        repeatCodes.put(260, "s");
	        repeatCodes.put(280, "t");
	        repeatCodes.put(300, "u");
	        repeatCodes.put(320, "v");
	        repeatCodes.put(340, "w");
	        repeatCodes.put(360, "x");
	        repeatCodes.put(380, "y");
	        repeatCodes.put(400, "z");
	    }

	    /**
	     * encapsulate must not be null, since it is unboxed.
	     */
	    public String encode(Bitmap bitmap, Boolean encapsulate) {
	        String hexString = this.bitmapToHex(bitmap);
	        if (this.compress) {
	            hexString = this.compressRows(hexString);
	        }

	        String encoded = "^GFA," + this.dataLength + "," + this.dataLength + "," + this.bytesPerRow + ", " + hexString;
	        if (encapsulate) {
	            // Wraps the field in a label with its origin at 0,0.
	            encoded = "^XA ^FO0,0" + encoded + "^FS^XZ";
	        }

	        return encoded;
	    }

	    public final String bitmapToHex(Bitmap bitmap) {
	        StringBuilder hexList = new StringBuilder();
	        int height = bitmap.getHeight();
	        int width = bitmap.getWidth();

	        char[] bitString = {'0', '0', '0', '0', '0', '0', '0', '0'};
	        int charCount = 0;

	        // Ceiling division: a width of 10 gives 2 bytes per row, the last byte padded with 0
	        // bits.
	        this.bytesPerRow = width / 8;
	        if (width % 8 > 0) {
	            ++this.bytesPerRow;
	        }

	        this.dataLength = this.bytesPerRow * height;

	        for(int y = 0; y < height; ++y) {
	            for(int x = 0; x < width; ++x) {
	                int pixel = bitmap.getPixel(x, y);
	                // Alpha is ignored; only the red, green and blue bytes are summed.
	                int R = pixel >> 16 & 255;
	                int G = pixel >> 8 & 255;
	                int B = pixel & 255;
	                // Light pixels become '0' (blank), dark pixels '1' (printed)
	                if (R + G + B > this.threshold) {
	                    bitString[charCount] = 48;
	                } else {
	                    bitString[charCount] = 49;
	                }

	                ++charCount;
	                // A row's last partial byte is flushed at x == width - 1, its unused low bits
	                // left '0'; for example "11" padded gives "11000000", or C0.
	                if (charCount == 8 || x == width - 1) {
	                    hexList.append(this.binaryToHex(new String(bitString)));
	                    charCount = 0;
	                    bitString = new char[]{'0', '0', '0', '0', '0', '0', '0', '0'};
	                }
	            }

	            // Each row yields bytesPerRow * 2 hex characters and then a newline, which
	            // compressRows uses as its row boundary.
	            hexList.append("\n");
	        }

	        return hexList.toString();
	    }

	    /**
	     * Reads the newline-separated rows from bitmapToHex and uses bytesPerRow from the same
	     * call. hex must be non-empty, because character 0 is read directly.
	     */
	    public final String compressRows(String hex) {
	        // Hex characters per row; a run this long covers the whole row.
	        int compressedSize = this.bytesPerRow * 2;
	        StringBuilder compressedForm = new StringBuilder();
	        StringBuilder currentLine = new StringBuilder();
	        String lastLine = null;
	        // Set after a row break: the next character starts a new run
	        boolean firstRow = false;
	        char lastChar = hex.charAt(0);
	        int matchingChars = 1;

	        for(int index = 1; index < hex.length(); ++index) {
	            // The first character after a newline seeds the new run with a count of 1.
	            if (firstRow) {
	                lastChar = hex.charAt(index);
	                firstRow = false;
	            } else if (hex.charAt(index) == '\n') {
	                // A row that is a single run of '0' becomes ',', and a single run of 'F'
	                // becomes '!'.
	                if (matchingChars >= compressedSize && lastChar == '0') {
	                    currentLine.append(",");
	                } else if (matchingChars >= compressedSize && lastChar == 'F') {
	                    currentLine.append("!");
	                } else if (matchingChars > 20) {
	                    // A long run is split into a multiple of 20 and a remainder. For 47, that
	                    // is 40 then 7, giving "hMF" for F.
	                    int multiples = matchingChars / 20 * 20;
	                    int remainder = matchingChars % 20;
	                    // Runs past 400 emit 'z' for each 400. For 445, that is z, then h for 40,
	                    // then K for 5.
	                    while (multiples > 400) {
	                        currentLine.append(repeatCodes.get(400));
	                        multiples -= 400;
	                    }
	                    currentLine.append(repeatCodes.get(multiples));
	                    if (remainder != 0) {
	                        currentLine.append(repeatCodes.get(remainder));
	                        currentLine.append(lastChar);
	                    } else {
	                        currentLine.append(lastChar);
	                    }
	                } else {
	                    currentLine.append(repeatCodes.get(matchingChars));
	                    currentLine.append(lastChar);
	                }

	                // A row identical to the previous one is written as ':'
	                if (currentLine.toString().equals(lastLine)) {
	                    compressedForm.append(":");
	                } else {
	                    compressedForm.append(currentLine.toString());
	                }

	                // Compared with the next row's raw run text, so repeats of a row already
	                // written as ':' still collapse.
	                lastLine = currentLine.toString();
	                currentLine.setLength(0);
	                firstRow = true;
	                matchingChars = 1;
	            } else if (lastChar == hex.charAt(index)) {
	                ++matchingChars;
	            } else {
	                // A change of character flushes the finished run the same way as at row end; a
	                // short run such as 5 of '0' gives "K0".
	                if (matchingChars > 20) {
	                    int multiples = matchingChars / 20 * 20;
	                    int remainder = matchingChars % 20;
	                    while (multiples > 400) {
	                        currentLine.append(repeatCodes.get(400));
	                        multiples -= 400;
	                    }
	                    currentLine.append(repeatCodes.get(multiples));
	                    if (remainder != 0) {
	                        currentLine.append(repeatCodes.get(remainder));
	                        currentLine.append(lastChar);
	                    } else {
	                        currentLine.append(lastChar);
	                    }
	                } else {
	                    currentLine.append(repeatCodes.get(matchingChars));
	                    currentLine.append(lastChar);
	                }

	                lastChar = hex.charAt(index);
	                matchingChars = 1;
	            }
	        }

	        return compressedForm.toString();
	    }

	    /**
	     * Parses 8 binary digits and pads to two uppercase hex digits, so 5 gives "05" and 192
	     * gives "C0".
	     */
	    public final String binaryToHex(String binary) {
	        int decimal = Integer.parseInt(binary, 2);
	        return decimal > 15 ? Integer.toString(decimal, 16).toUpperCase() : "0" + Integer.toString(decimal, 16).toUpperCase();
	    }

	    // threshold is a percentage of the maximum RGB sum
	    public void setThreshold(int threshold) {
	        // For example, 50 gives 768 * 50 / 100 = 384.
	        this.threshold = 768 * threshold / 100;
	    }

	    public void setCompressed(boolean compress) {
	        this.compress = compress;
	    }
}
