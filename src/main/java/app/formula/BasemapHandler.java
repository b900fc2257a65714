/*
 * Pulls one basemap's Base64 payload out of an XML stream through SAX callbacks and saves it as a
 * decoded file. startElement remembers each Basemap id and, when a dataBase64 element follows the
 * Basemap whose id equals the loader's title, opens a temporary text file. characters appends the
 * element text to that file. endElement closes the writers, reads the text back, decodes it and
 * writes the bytes to the basemap path, then stores that path as the loader's note, or null on
 * failure. The callbacks share the recording flag, basemapId and the writer chain, so they depend
 * on the parser calling them in document order.
 */
package app.formula;

import android.content.Context;
import android.util.Log;

import com.welvavex.mobile.util.Base64DecoderException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.core2.FileUtils;
import app.entity.Assignment;
import app.geo.magnetic.Base64Codec;

public class BasemapHandler extends DefaultHandler {

    public static final String TAG = "u";

    /**
     * Set only between the start and end of the matching dataBase64 element, and checked by both
     * characters and endElement.
     */
    public boolean recording = false;
    public String basemapId = "";
    public Assignment loader = null;
    public Context context = null;
    public File dataFile = null;
    public FileWriter fileWriter = null;
    public BufferedWriter bufferedWriter = null;
    public PrintWriter printWriter = null;

    public BasemapHandler(Assignment loader, Context context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may deliver one element's text in several chunks, so each chunk is appended
        // to what is already in the file.
        if (recording && basemapId.equals(loader.getTitle())) {
            String filteredStr = new String(ch, start, length);
            if (!filteredStr.equals("")) {
                printWriter.print(filteredStr);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("dataBase64") && recording && basemapId.equals(loader.getTitle())) {
            recording = false;
            try {
                // The writers are closed first so buffered text reaches the disk before the file
                // length is taken and the file is read back.
                printWriter.close();
                bufferedWriter.close();
                fileWriter.close();
                byte[] dataBuffer = new byte[(int) dataFile.length()];
                FileInputStream inputStream = new FileInputStream(dataFile);
                try {
                    inputStream.read(dataBuffer);
                } finally {
                    inputStream.close();
                }
                String resourcePath = app.formula.Utils.writeBytesToFile(Base64Codec.decode(dataBuffer),
                        FileUtils.getBasemapPath(context, loader.getTitle() + ".mmpk"));
                loader.setNote(resourcePath);
            } catch (Base64DecoderException e) {
                e.printStackTrace();
                loader.setNote(null);
            } catch (IOException e) {
                e.printStackTrace();
                loader.setNote(null);
            } finally {
                // The temporary text file is removed whether decoding succeeded or failed; a
                // failed delete is only logged.
                if (dataFile != null && dataFile.exists() && !dataFile.delete()) {
                    Log.e(TAG, "Failed to delete file at " + dataFile.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("Basemap")) {
            // Each Basemap element replaces the remembered id, so only dataBase64 content that
            // follows the matching Basemap start is captured.
            basemapId = attributes.getValue("id");
        } else if (qName.equals("dataBase64") && basemapId.equals(loader.getTitle())) {
            recording = true;
            dataFile = new File(FileUtils.getTempPath(context, basemapId));
            try {
                // Opened with append false, so a leftover temporary file for the same id is
                // overwritten.
                fileWriter = new FileWriter(dataFile, false);
                bufferedWriter = new BufferedWriter(fileWriter);
                printWriter = new PrintWriter(bufferedWriter, true);
            } catch (IOException e) {
                e.printStackTrace();
                recording = false;
                loader.setNote(null);
            }
        }
    }
}
