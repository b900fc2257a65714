/*
 * Turns XML payloads into the app's entity objects and fills lists or objects that the caller
 * supplies. A caller first hands over the bytes with setXmlData and then calls one or more parse
 * methods. Each method parses those same bytes again from the start, so one payload can feed
 * several methods in turn. Most methods build a DOM tree with createDocumentBuilder, walk the
 * elements they need and copy attributes and child texts into entity setters.
 * parseBasemapAttachment instead streams the bytes through createSaxParser and a BasemapHandler.
 * Some methods also write decoded Base64 payloads to files or call DatabaseManager, and
 * parseDataSet switches the shared dateFormat to UTC for every later call on the same instance.
 */
package app.export.xml;

import android.content.Context;

import app.formula.BasemapHandler;
import app.formula.Utils;
import app.store2.DatabaseManager;
import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.entity.AttributeDefinition;
import app.entity.Assignment;
import app.entity.Attribute;
import app.entity.AppSettings;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.IconSetting;
import app.entity.Feature2;
import app.entity.Inspection;
import app.entity.LayoutFilter;
import app.entity.Option;
import app.entity.Photo;
import app.entity.Picklist;
import app.entity.Property;
import app.entity.Profile;
import app.entity.Reference;
import app.entity.Setting;
import app.entity.Site;
import app.geo.magnetic.Base64Codec;
import app.util.Logger;

import com.welvavex.mobile.util.Base64DecoderException;
import com.welvavex.urbanforestry.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The instance state lives in four public fields: the Android context, the database singleton, one
 * date format and the current payload. No parse method clears xmlData after reading it. dateFormat
 * is a SimpleDateFormat, which is not thread-safe, and parseDataSet changes its time zone. Sharing
 * one instance across threads therefore affects every method that uses those fields.
 */
public class LayoutParser {
    /**
     * Every Logger.log call in this class passes this value as its tag, together with level 1 and
     * a start, completed or failed message.
     */
    public static final String TAG = "b";
    public Context context = null;
    public DatabaseManager dataStore = null;
    /**
     * parseAttachment and parseDataSet parse their date texts with this formatter. parseDataSet
     * sets its zone to UTC and never resets it. parseAttachment therefore reads times in the
     * device zone only until the first parseDataSet call on the same instance, and in UTC after
     * that.
     */
    public DateFormat dateFormat = null;
    /**
     * Every parse method except getLayerUrls wraps this array in a ByteArrayInputStream. It must
     * be set with setXmlData before any such call. A null array makes the ByteArrayInputStream
     * constructor throw NullPointerException, and no parse method catches that.
     */
    public byte[] xmlData = null;

    public LayoutParser(Context context) {
        this.context = context;
        android.text.format.DateFormat.getDateFormat(context);
        // The pattern comes from the simple_datetime_format string resource, and the zone starts
        // as the device default. The same resource pattern is used with an explicit UTC zone in
        // parseBasemapList.
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        // The singleton is fetched once per parser. parsePrintLayoutList uses it to delete stored
        // attachment files, and parsePrintAttachment uses it to look up an existing attachment by
        // id.
        this.dataStore = DatabaseManager.getInstance(context);
    }

    /**
     * Builds a layer name to URL map from the basemap URL XML kept in the settings, not from
     * xmlData. Each layer element contributes the text of its first name child and its first url
     * child. A repeated name replaces the URL but keeps its first insertion position: layers A, B,
     * A give the order A, B, with A mapped to the second URL.
     */
    public LinkedHashMap<String, String> getLayerUrls() {
        LinkedHashMap<String, String> layerUrls = new LinkedHashMap<>();
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            // Without a builder the method returns the empty map instead of null, so callers can
            // iterate the result without a null check.
            return layerUrls;
        }
        try {
            // Concatenating with "" turns a null setting into the text "null". That text is not
            // XML, so parsing fails with SAXException and the method returns the empty map. The
            // text is encoded as UTF-8, the encoding an XML parser assumes when the document has
            // no encoding declaration.
            InputStream byteArrayInputStream = new ByteArrayInputStream(("" + SettingsManager.getBasemapUrls(this.context)).getBytes("UTF-8"));
            Document document = documentBuilder.parse(byteArrayInputStream);
            // normalize merges adjacent text nodes and drops empty ones, so later reads see one
            // text node per run of character data. parseDomainValue depends on this most, because
            // it reads children by position.
            document.getDocumentElement().normalize();
            // getElementsByTagName returns matching elements at any depth, in document order. A
            // layer nested inside another element is still picked up.
            NodeList layers = document.getElementsByTagName("layer");
            for (int i = 0; i < layers.getLength(); i++) {
                Node item = layers.item(i);
                // This test always passes for a list from getElementsByTagName, which holds only
                // Element nodes. The cast on the next line therefore cannot fail.
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element layerElement = (Element) item;
                    // Each layer must have both a name child and a url child. If either is
                    // missing, item(0) is null and getTextContent throws NullPointerException.
                    // That exception is not among the three caught below, so it leaves the method
                    // and the partly filled map is never returned.
                    layerUrls.put(layerElement.getElementsByTagName("name").item(0).getTextContent(), layerElement.getElementsByTagName("url").item(0).getTextContent());
                }
            }
        } catch (SAXParseException e) {
            // The tree is built before the loop starts, so a malformed document fails here with
            // nothing added and the empty map is returned.
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
        return layerUrls;
    }

    /**
     * Returns null when the platform's factory rejects a feature. Every caller treats null as failure
     * and returns false without touching its arguments.
     */
    public final DocumentBuilder createDocumentBuilder() {
        // The builder rejects any DOCTYPE and has external general entities, external parameter
        // entities, external DTD loading and XInclude turned off. If the platform factory does not
        // support one of these features, setFeature throws ParserConfigurationException, and the
        // method logs the stack trace and returns null.
        DocumentBuilder documentBuilder = null;
        try {
            DocumentBuilderFactory documentBuilderFactoryImpl = DocumentBuilderFactory.newInstance();
            // Because DOCTYPE declarations are refused, a payload that begins with one fails in
            // parse with SAXException, and the calling method reports false.
            documentBuilderFactoryImpl.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactoryImpl.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactoryImpl.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactoryImpl.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactoryImpl.setXIncludeAware(false);
            // Entity references stay as nodes rather than being replaced with their text. Since
            // DOCTYPE declarations are refused, no document-defined entities can reach the tree
            // anyway.
            documentBuilderFactoryImpl.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactoryImpl.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return documentBuilder;
    }

    /**
     * Applies the same DOCTYPE, external entity, DTD and XInclude restrictions to the SAX parser
     * that parseBasemapAttachment uses. SAXParserFactory.setFeature can throw both
     * ParserConfigurationException and SAXException, so both paths return null. SAXParserFactory
     * has no setExpandEntityReferences, which is why that step is missing here.
     */
    public final SAXParser createSaxParser() {
        try {
            SAXParserFactory sAXParserFactoryImpl = SAXParserFactory.newInstance();
            sAXParserFactoryImpl.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            sAXParserFactoryImpl.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sAXParserFactoryImpl.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sAXParserFactoryImpl.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            sAXParserFactoryImpl.setXIncludeAware(false);
            return sAXParserFactoryImpl.newSAXParser();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        } catch (SAXException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Parses url application list.
     * 
     * @param sites
     *            application list.
     */
    public boolean parseApplicationList(ArrayList<Site> sites) {
        // Appends one Site per MobileDatasetHostApplication element in document order and leaves
        // any entries already in the list in place. The id attribute goes to setName, the name
        // child to setCode and the descr child to setDescription. The method returns true once
        // every matched element has been read.
        Logger.log(1, TAG, "parseAndFillApplicationList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            nodeList = document.getElementsByTagName("MobileDatasetHostApplication");
           
            for (int i = 0; i < nodeList.getLength(); i++) {

                Site site = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    site = new Site();

                    String value = null;
                    // For a missing attribute, getAttribute returns an empty string, not null. The
                    // emptiness test is what leaves the matching Site field at its default, and
                    // the null test never triggers for an Element. This pattern repeats for every
                    // attribute read in this class.
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        site.setName(value);
                    }
                    // Exactly as written: the enabled attribute is stored through setLatitude,
                    // moduleId through setLongitude and securitySource through setNotes. The
                    // setter, not the attribute name, decides where each value lands in Site.
                    value = element.getAttribute("enabled");
                    if (null != value && !"".equals(value)) {
                        site.setLatitude(value);
                    }
                    value = element.getAttribute("moduleId");
                    if (null != value && !"".equals(value)) {
                        site.setLongitude(value);
                    }
                    value = element.getAttribute("securitySource");
                    if (null != value && !"".equals(value)) {
                        site.setNotes(value);
                    }
                    // The name and descr children are required. If either is missing, item(0) is
                    // null and the NullPointerException leaves the method instead of producing a
                    // false result.
                    value = element.getElementsByTagName("name").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        site.setCode(value);
                    }

                    value = element.getElementsByTagName("descr").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        site.setDescription(value);
                    }

                }

                // site stays null only when the node is not an element, which cannot happen for
                // this list. Each matched element therefore adds exactly one Site.
                sites.add(site);
            }

            // True also when no element matched. An empty or unrelated but well-formed document
            // counts as read and adds nothing.
            isRead = true;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillApplicationList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillApplicationList() failed");
        }
        return isRead;
    }

    /**
     * Parses basemap assignments.
     * 
     * @param assignments
     *            assignment list.
     */
    public boolean parseBasemapList(ArrayList<Assignment> assignments) {
        // Appends one Assignment per Basemap element. The id attribute goes to setTitle, orgUnitId
        // to setCode, the name child to setCategory, the comment child to setStatus and the
        // updated child to setStartDate. Existing entries in the list are kept.
        Logger.log(1, TAG, "parseAndFillBasemapList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            nodeList = document.getElementsByTagName("Basemap");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Assignment assignment = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    assignment = new Assignment();

                    String value = null;
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        assignment.setTitle(value);// id
                    }
                    value = element.getAttribute("orgUnitId");
                    if (null != value && !"".equals(value)) {
                        assignment.setCode(value);
                    }
                    // The name, comment and updated children are all required. A missing one
                    // throws NullPointerException, which none of the catch clauses below handles.
                    value = element.getElementsByTagName("name").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        assignment.setCategory(value);
                    }
                    value = element.getElementsByTagName("comment").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        assignment.setStatus(value);
                    }

                    value = element.getElementsByTagName("updated").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        try {
                            // A new formatter is built for each element with the resource pattern
                            // and an explicit UTC zone. The updated text is therefore read as UTC
                            // whatever zone the shared dateFormat field currently has.
                            SimpleDateFormat utcFmt = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));

                            utcFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                            assignment.setStartDate(utcFmt.parse(value));
                        } catch (final ParseException e) {
                            // Text that does not match the pattern falls back to the current time
                            // instead of null. Once updated has any text, the start date is always
                            // set. An empty updated child leaves it unset.
                            assignment.setStartDate(new Date());
                        }
                    }
                }

                assignments.add(assignment);
            }

            isRead = true;
        } catch (final SAXParseException e) {
            // SAXParseException is a subclass of SAXException, so it must be caught first. Both
            // only print a trace and leave isRead false.
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        } catch (final SAXException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillBasemapList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillBasemapList() failed");
        }
        return isRead;
    }

    /**
     * Parses all picklist/domain values
     * 
     * @param picklistValuesMap
     *            picklist values map
     */
    public boolean parseBatchDomainValuesList(HashMap<String, ArrayList<Attribute>> picklistValuesMap) {
        // Groups the DomainValue entries of every Domain element into the map, keyed by each
        // value's dtypeId (read back through getPosition) rather than by the enclosing Domain id.
        // The Domain id only makes sure a list exists under its own key. For example, Domain "5"
        // holding values with dtypeId 5 fills key "5"; a value there with dtypeId 9 goes under
        // "9", and "5" can stay empty.
        Logger.log(1, TAG, "parseAndFillBatchDomainValuesList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            nodeList = document.getElementsByTagName("Domain");
            NodeList subNodeList = null;

            for (int i = 0; i < nodeList.getLength(); i++) {

                node = nodeList.item(i);

                // The cast has no type check, but a list from getElementsByTagName holds only
                // elements, so it cannot fail.
                element = (Element) node;

                // get id
                String key = element.getAttribute("id");
                // Domains with id "0" are skipped before any key is created, and their values are
                // never read. A value with dtypeId 0 inside another domain can still create a "0"
                // key further down.
                if (key.equals("0")) {
                    continue;
                }

                // Lists already present are reused rather than replaced. Calling this method twice
                // on the same payload appends every value a second time.
                if (picklistValuesMap.get(key) == null) {
                    picklistValuesMap.put(key, new ArrayList<Attribute>());
                }

                //parse all values
                subNodeList = element.getElementsByTagName("Values");
                for (int i2 = 0; i2 < subNodeList.getLength(); i2++) {
                    node = subNodeList.item(i2);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        NodeList vNodeList = ((Element) node).getElementsByTagName("DomainValue");
                        for (int i3 = 0; i3 < vNodeList.getLength(); i3++) {
                            Attribute val = parseDomainValue(vNodeList.item(i3));
                            // The key is the text of the Long set from dtypeId. A value with
                            // dtypeId "12" creates or extends the list under key "12".
                            if (picklistValuesMap.get(val.getPosition().toString()) == null) {
                                picklistValuesMap.put(val.getPosition().toString(), new ArrayList<Attribute>());
                            }
                            picklistValuesMap.get(val.getPosition().toString()).add(val);
                        }
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        } catch (final SAXException e3) {
            e3.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillBatchDomainValuesList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillBatchDomainValuesList() failed");
        }
        return isRead;
    }

    /**
     * Appends one Picklist per Domain element. id goes to setId, showIcon to setPrefix, parentId
     * to setAlias, orgUnitId to setGroup and parentItems to setSuffix. The name, descr, updated
     * and attrNames children go to setLabel, setHint, setDefaultValue and setOptions. The values
     * nested inside a Domain are not read here; parseDomainValuesList and
     * parseBatchDomainValuesList handle them.
     */
    public boolean parseDomainList(final ArrayList<Picklist> picklists) {
        Logger.log(1, TAG, "parseAndFillDomainList() start");
        boolean isRead = false;
        final DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            final InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            nodeList = document.getElementsByTagName("Domain");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Picklist picklist = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    picklist = new Picklist();

                    String value = null;
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        picklist.setId(value);// domain id
                    }
                    value = element.getAttribute("showIcon");
                    if (null != value && !"".equals(value)) {
                        picklist.setPrefix(value);// show icon
                    }
                    value = element.getAttribute("parentId");
                    if (null != value && !"".equals(value)) {
                        picklist.setAlias(value);
                    }
                    value = element.getAttribute("orgUnitId");
                    if (null != value && !"".equals(value)) {
                        picklist.setGroup(value);
                    }
                    value = element.getAttribute("parentItems");
                    if (null != value && !"".equals(value)) {
                        picklist.setSuffix(value);
                    }
                    // The name, descr, updated and attrNames children are required. A missing one
                    // throws NullPointerException, which is not caught here.
                    value = element.getElementsByTagName("name").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        picklist.setLabel(value);
                    }

                    value = element.getElementsByTagName("descr").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        picklist.setHint(value);
                    }

                    // Unlike parseBasemapList, the updated text is stored unparsed, so no date
                    // format or zone applies to it.
                    value = element.getElementsByTagName("updated").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        picklist.setDefaultValue(value);
                    }

                    value = element.getElementsByTagName("attrNames").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        picklist.setOptions(value);
                    }

                }

                // A Picklist is added even when it has no id, so list positions match the order of
                // the Domain elements.
                picklists.add(picklist);
            }

            isRead = true;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillDomainList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillDomainList() failed");
        }
        return isRead;
    }

    /**
     * Builds one Attribute from a DomainValue element and returns null for any other node type.
     * Named attributes map to setters. The title, values and icon come from child positions: the
     * first child's text is the title, the second child's first child is the values text, and the
     * third child's first child is the Base64 icon. Positions count text nodes, so whitespace
     * between child elements shifts them.
     */
    public final Attribute parseDomainValue(Node node) {
        String value = null;
        Attribute attrValue = null;

        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = null;
            element = (Element) node;
            attrValue = new Attribute();

            value = element.getAttribute("idVal");
            if (null != value && !"".equals(value)) {
                attrValue.setName(value);// attribute id
            }
            value = element.getAttribute("dtypeId");
            if (null != value && !"".equals(value)) {
                // Long.parseLong throws NumberFormatException for a non-numeric dtypeId. Only
                // parseBatchDomainValuesList catches it; in parseDomainValuesList it leaves the
                // method.
                attrValue.setPosition(Long.parseLong(value));// attribute type id
            }

            value = element.getAttribute("parentIdVal");
            if (null != value && !"".equals(value)) {
                attrValue.setKey(value);
            }

            value = element.getAttribute("descriptor");
            if (null != value && !"".equals(value)) {
                attrValue.setDescription(value);
            }

            value = element.getAttribute("enabled");
            if (null != value && !"".equals(value)) {
                attrValue.setGroup(value);
            }

            value = element.getAttribute("order");
            // order is the one field given a default. A missing or empty order yields "0" and
            // order="3" yields "3", so setFormat is always called.
            if (null == value || "".equals(value)) {
                value = "0";
            }
            attrValue.setFormat(value);

            // For a text first child, this is its text. If the first child is an element,
            // getNodeValue returns null and no title is set. A DomainValue with no children at all
            // makes getFirstChild return null, and the call throws NullPointerException.
            value = element.getFirstChild().getNodeValue();
            if (null != value && !"".equals(value)) {
                attrValue.setTitle(value);
            }

            //values
            if (null != element.getChildNodes() && element.getChildNodes().getLength() > 0) {
                // item(1) is null when the element has only one child. A DomainValue holding just
                // its title text therefore skips the values step.
                if (element.getChildNodes().item(1) != null) {
                    if (element.getChildNodes().item(1).getChildNodes() != null && element.getChildNodes().item(1).getChildNodes().getLength() > 0) {
                        value = element.getChildNodes().item(1).getFirstChild().getNodeValue();
                        if (null != value && !"".equals(value)) {
                            attrValue.setValues(value);
                        }
                    }
                }
            }

            //photo
            if (null != element.getChildNodes() && element.getChildNodes().getLength() > 1) {
                // The icon needs at least three children. With only title text and one child
                // element, item(2) is null and setCode is not called.
                if (element.getChildNodes().item(2) != null) {
                    if (element.getChildNodes().item(2).getChildNodes().getLength() > 0) {
                        value = element.getChildNodes().item(2).getFirstChild().getNodeValue();
                        if (null != value && !"".equals(value)) {
                            try {
                                //get bytes and write photo to device
                                final byte[] photoBytes = Base64Codec.decode(value);
                                // The file name joins dtypeId and idVal with "^": dtypeId 12 and
                                // idVal 7 give "12^7". An idVal such as "a/b" gives "12^a/b",
                                // which isPlainFileName refuses, so no file is written and the
                                // code is set to null.
                                final String photoPath = attrValue.getPosition().toString() + "^" + attrValue.getName();
                                if (isPlainFileName(photoPath)) {
                                    // setCode receives whatever Utils.writeBytesToFile returns for
                                    // the icon path that FileUtils.getDomainIconPath builds from
                                    // the file name.
                                    attrValue.setCode(Utils.writeBytesToFile(photoBytes, FileUtils.getDomainIconPath(context, photoPath)));
                                } else {
                                    attrValue.setCode(null);
                                }
                            } catch (final Base64DecoderException e) {
                                e.printStackTrace();
                                // On a decode failure the code is cleared, while the title, values
                                // and other fields stay as already set.
                                attrValue.setCode(null);
                            }
                        }
                    }
                }
            }
        }

        return attrValue;
    }

    /**
     * Parses domain values
     * 
     * @param picklistValues
     *            domain list
     */
    public boolean parseDomainValuesList(ArrayList<Attribute> picklistValues) {
        // Appends every DomainValue under any Values element in the document to one flat list,
        // whichever Domain encloses it. Unlike parseBatchDomainValuesList, only XML and I/O errors
        // are caught, so a runtime error from parseDomainValue leaves this method instead of
        // returning false.
        Logger.log(1, TAG, "parseAndFillDomainValuesList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;

            nodeList = document.getElementsByTagName("Values");
            NodeList subNodeList = null;

            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    subNodeList = ((Element) node).getElementsByTagName("DomainValue");
                    for (int i2 = 0; i2 < subNodeList.getLength(); i2++) {
                        // parseDomainValue returns null only for non-element nodes, and
                        // getElementsByTagName yields none, so no null entries are added here. A
                        // non-numeric dtypeId throws out of this loop.
                        picklistValues.add(parseDomainValue(subNodeList.item(i2)));
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        } catch (final SAXException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillDomainValuesList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillDomainValuesList() failed");
        }
        return isRead;
    }

    /**
     * Parses url of import type list.
     * 
     * @param importTypes
     *            importTypes list.
     */
    public boolean parseImportTypeList(ArrayList<Feature2> importTypes) {
        // Appends one Feature2 per MobileImportType element. id goes to setName, orgUnitId to
        // setOrgUnitId, appId to setAppId, the name child to setKind and the importJson child
        // text, stored unparsed, to setOwner.
        Logger.log(1, TAG, "parseAndFillImportTypeList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("MobileImportType");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Feature2 importType = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    importType = new Feature2();

                    String value = null;
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        importType.setName(value);
                    }
                    value = element.getAttribute("orgUnitId");
                    if (null != value && !"".equals(value)) {
                        importType.setOrgUnitId(value);
                    }
                    value = element.getAttribute("appId");
                    if (null != value && !"".equals(value)) {
                        importType.setAppId(value);
                    }
                    // The name and importJson children are required. A missing one throws
                    // NullPointerException, which is not caught here.
                    value = element.getElementsByTagName("name").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        importType.setKind(value);
                    }
                    value = element.getElementsByTagName("importJson").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        importType.setOwner(value);
                    }
                }

                importTypes.add(importType);
            }

            isRead = true;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillImportTypeList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillImportTypeList() failed");
        }
        return isRead;
    }

    /**
     * Parses filter (LayoutFilter list)
     *
     * @param layoutFilters LayoutFilter list.
     * @param photos        photo list.
     */
    public boolean parseLayoutFilterList(ArrayList<LayoutFilter> layoutFilters, ArrayList<Photo> photos) {
        // Fills two flat lists from one document: one LayoutFilter per layoutFilters element, and
        // one Photo per nested layoutFilterItems element. A Photo is tied to its filter only
        // through filterId stored with setParentId, not through list positions. For the Photo, id
        // goes to setName, layoutItemId to setPath, editable to setRemarks, itemValue to
        // setMimeType and itemValue2 to setChecksum.
        Logger.log(1, TAG, "parseAndUpdateLayoutFilter() start");
        boolean isRead = false;
        final DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            final InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList layoutFilterNodeList = null;
            Node layoutFilterNode = null;
            Element layoutFilterElement = null;

            Node layoutFilterItemNode = null;
            Element layoutFilterItemElement = null;
            layoutFilterNodeList = document.getElementsByTagName("layoutFilters");
            NodeList layoutFilterItemNodeList = null;

            for (int i = 0; i < layoutFilterNodeList.getLength(); i++) {


                //parse form filter
                layoutFilterNode = layoutFilterNodeList.item(i);
                LayoutFilter layoutFilter = null;
                if (layoutFilterNode.getNodeType() == Node.ELEMENT_NODE) {
                    layoutFilterElement = (Element) layoutFilterNode;
                    layoutFilter = new LayoutFilter();

                    String value = null;
                    //id
                    value = layoutFilterElement.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setFilterId(value);
                    }

                    //name
                    value = layoutFilterElement.getElementsByTagName("name").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setName(value);
                    }

                    //descr
                    value = layoutFilterElement.getElementsByTagName("descr").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setDescription(value);
                    }

                    //layout id
                    value = layoutFilterElement.getAttribute("layoutId");
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setLayoutId(value);
                    }

                    //enabled
                    value = layoutFilterElement.getAttribute("enabled");
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setEnabled(value);
                    }

                    //default
                    value = layoutFilterElement.getAttribute("default");
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setDefault(value);
                    }

                    //sort id
                    value = layoutFilterElement.getAttribute("SortLayoutItemId");
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setSortLayoutItemId(value);
                    }

                    //sort desc
                    value = layoutFilterElement.getAttribute("SortDesc");
                    if (null != value && !"".equals(value)) {
                        layoutFilter.setSortDesc(value);
                    }

                    //parse form filter item
                    layoutFilterItemNodeList = layoutFilterElement.getElementsByTagName("layoutFilterItems");
                    for (int i2 = 0; i2 < layoutFilterItemNodeList.getLength(); i2++) {
                        Photo layoutFilterItem = null;
                        layoutFilterItemNode = layoutFilterItemNodeList.item(i2);
                        if (layoutFilterItemNode.getNodeType() == Node.ELEMENT_NODE) {
                            layoutFilterItemElement = (Element) layoutFilterItemNode;
                            layoutFilterItem = new Photo();

                            //id
                            value = layoutFilterItemElement.getAttribute("id");
                            if (null != value && !"".equals(value)) {
                                layoutFilterItem.setName(value);
                            }

                            //filter_id
                            value = layoutFilterItemElement.getAttribute("filterId");
                            if (null != value && !"".equals(value)) {
                                // filterId must be numeric. Long.parseLong throws
                                // NumberFormatException otherwise, and that exception is not
                                // caught by this method.
                                layoutFilterItem.setParentId(Long.parseLong(value));
                            }

                            //layout_item_id
                            value = layoutFilterItemElement.getAttribute("layoutItemId");
                            if (null != value && !"".equals(value)) {
                                layoutFilterItem.setPath(value);
                            }
                            //editable
                            value = layoutFilterItemElement.getAttribute("editable");
                            if (null != value && !"".equals(value)) {
                                layoutFilterItem.setRemarks(value);
                            }

                            //item_value
                            value = layoutFilterItemElement.getElementsByTagName("itemValue").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                layoutFilterItem.setMimeType(value);
                            }
                            //item_value2
                            value = layoutFilterItemElement.getElementsByTagName("itemValue2").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                layoutFilterItem.setChecksum(value);
                            }
                        }

                        //add to list
                        photos.add(layoutFilterItem);
                    }
                }
                //add to list
                layoutFilters.add(layoutFilter);
            }

            isRead = true;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillLayoutFilter() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillLayoutFilter() failed");
        }
        return isRead;
    }


    /**
     * Parses url of  list.
     *
     * @param layouts layouts list.
     */
    public boolean parseLayoutList(ArrayList<AppSettings> layouts) {
        // Appends one AppSettings per MobileDatasetLayout element with a new id, in document
        // order. Each attribute and child is routed to the setter noted beside it. The properties
        // text is kept raw in setRawSettings.
        Logger.log(1, TAG, "parseAndFillLayoutList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("MobileDatasetLayout");

            // Only ids seen in this call are tracked. Layouts already in the list from earlier
            // calls are not checked, so calling the method twice adds them again.
            ArrayList<String> layoutIds = new ArrayList<String>();

            for (int i = 0; i < nodeList.getLength(); i++) {

                AppSettings layout = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    layout = new AppSettings();

                    String value = null;

                    //id
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        layout.setTitle(value);
                    }

                    //app id
                    value = element.getAttribute("appId");
                    if (null != value && !"".equals(value)) {
                        layout.setName(value);// app id
                    }

                    //enabled
                    value = element.getAttribute("enabled");
                    if (null != value && !"".equals(value)) {
                        layout.setMode(value);// enabled
                    }

                    //can create
                    value = element.getAttribute("canCreate");
                    if (null != value && !"".equals(value)) {
                        layout.setUnits(value);// can create
                    }

                    //can print
                    value = element.getAttribute("canPrint");
                    if (null != value && !"".equals(value)) {
                        layout.setTimezone(value);// can print
                    }

                    //can delete
                    value = element.getAttribute("canDelete");
                    if (null != value && !"".equals(value)) {
                        layout.setProjection(value);// can delete
                    }

                    //allow import
                    boolean isValue = Boolean.parseBoolean(element.getAttribute("allowImport"));
                    layout.setReadOnly(isValue);// allow import

                    //isLookupLayout
                    isValue = Boolean.parseBoolean(element.getAttribute("isLookupLayout"));
                    layout.setActive(isValue);// isLookupLayout

                    //org unit id
                    value = element.getAttribute("orgUnitId");
                    if (null != value && !"".equals(value)) {
                        layout.setLocale(value);// org unit id
                    }

                    //name
                    value = element.getElementsByTagName("name").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        layout.setOwner(value);// name
                    }

                    value = element.getElementsByTagName("descr").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        layout.setRegion(value);// descr
                    }

                    value = element.getElementsByTagName("updated").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        layout.setVersion(value);// updated date
                    }

                    // properties is a required child. An empty one is stored as "", so the raw
                    // settings are never left unset for a parsed element.
                    value = element.getElementsByTagName("properties").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        layout.setRawSettings(value);// properties
                    } else {
                        layout.setRawSettings("");
                    }


                }

                //saves only unique layouts
                if (!layoutIds.contains(layout.getTitle())) {
                    layoutIds.add(layout.getTitle());
                    layouts.add(layout);
                }
            }

            isRead = true;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillLayoutList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillLayoutList() failed");
        }
        return isRead;
    }


    /**
     * Parses dimensions
     *
     * @param dimensions DataDimension list.
     */
    public boolean parseOrgUnitList(ArrayList<Reference> dimensions) {
        // Appends one Reference per MobileOrgUnit element. id goes to setName, parentId to setKind
        // and the name child to setValue. The parent link stays a raw id string; no tree is built
        // from it here.
        Logger.log(1, TAG, "parseAndFillOrgUnitList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("MobileOrgUnit");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Reference dimension = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    dimension = new Reference();

                    String value = null;
                    //id
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        dimension.setName(value);
                    }
                    //parent id
                    value = element.getAttribute("parentId");
                    if (null != value && !"".equals(value)) {
                        dimension.setKind(value);
                    }
                    //name
                    value = element.getElementsByTagName("name").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        dimension.setValue(value);
                    }
                }
                //add to list
                dimensions.add(dimension);
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        } catch (final SAXException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillOrgUnitList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillOrgUnitList() failed");
        }
        return isRead;
    }

    /**
     * Parses url of  list.
     *
     * @param profiles      profiles list.
     * @param iconSettings  print layout item list.
     * @param imageItemIds ids of print layout items that carry an image.
     */
    public boolean parsePrintLayoutList(ArrayList<Profile> profiles, ArrayList<IconSetting> iconSettings, ArrayList<String> imageItemIds) {
        // Appends one Profile per printLayouts element and one IconSetting per nested
        // printLayoutItems element. Items are tied to their profile only through printLayoutId
        // stored with setKind. The ids of items that carry a printLayoutImageBase64 child are
        // collected, and for each profile stored attachment files are deleted through the
        // database.
        Logger.log(1, TAG, "parseAndFillPrintLayout() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }

        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            //print layouts
            nodeList = document.getElementsByTagName("printLayouts");
            NodeList nodeList2 = null;

            for (int i = 0; i < nodeList.getLength(); i++) {

                //parse print patterns
                Profile profile = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    profile = new Profile();

                    String value = null;
                    //id
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        profile.setTitle(value);// print pattern id
                    }

                    //displayName
                    value = element.getElementsByTagName("displayName").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        profile.setLabel(value);// displayName
                    }

                    //layoutId
                    value = element.getAttribute("layoutId");
                    if (null != value && !"".equals(value)) {
                        profile.setCode(value);// layoutId
                    }

                    //enabled
                    value = element.getAttribute("enabled");
                    if (null != value && !"".equals(value)) {
                        profile.setSummary(value);
                    }

                    //printWidth
                    value = element.getAttribute("printWidth");
                    if (null != value && !"".equals(value)) {
                        profile.setDetail(value);
                    }

                    //summary
                    value = element.getAttribute("summary");
                    if (null != value && !"".equals(value)) {
                        profile.setNotes(value);// summary
                    }

                    //pageHeight
                    value = element.getAttribute("pageHeight");
                    if (null != value && !"".equals(value)) {
                        profile.setUrl(value);// height
                    }

                    //defaultFontSize
                    value = element.getAttribute("defaultFontSize");
                    if (null != value && !"".equals(value)) {
                        profile.setPath(value);// fontSize
                    }

                    //showBlankRows
                    value = element.getAttribute("showBlankRows");
                    if (null != value && !"".equals(value)) {
                        profile.setAlias(value);// showBlankRows
                    }

                    //renderLanguage
                    value = element.getAttribute("renderLanguage");
                    if (null != value && !"".equals(value)) {
                        profile.setRegion(value);// Language
                    }

                    //parse print pattern items
                    nodeList2 = element.getElementsByTagName("printLayoutItems");
                    // Item elements are matched at any depth inside this print layout, and each
                    // becomes one IconSetting in the shared flat list.
                    for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {
                        IconSetting iconSetting = null;
                        node = nodeList2.item(i2);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            // node and element are reused for the item. The outer loop fetches its
                            // next node from nodeList by index and reads nothing from element
                            // after this inner loop, so the reuse does not disturb it.
                            element = (Element) node;
                            iconSetting = new IconSetting();

                            //id
                            value = element.getAttribute("id");
                            if (null != value && !"".equals(value)) {
                                iconSetting.setName(value);// item id
                            }

                            //printLayoutId
                            value = element.getAttribute("printLayoutId");
                            if (null != value && !"".equals(value)) {
                                iconSetting.setKind(value);// print layout id
                            }

                            //displayType
                            value = element.getAttribute("displayType");
                            if (null != value && !"".equals(value)) {
                                iconSetting.setSummary(value);//display type
                            }

                            //displayStyle
                            value = element.getAttribute("displayStyle");
                            if (null != value && !"".equals(value)) {
                                iconSetting.setFileName(value);//display style
                            }

                            //order
                            value = element.getAttribute("order");
                            if (null != value && !"".equals(value)) {
                                iconSetting.setPath(value);//order
                            }

                            //groupItem
                            value = element.getAttribute("groupItem");
                            // This step must follow displayStyle, because it prefixes whatever
                            // setFileName already holds. displayStyle "bold" with groupItem "TRUE"
                            // gives "GROUP_CRITERIA,bold". With no style it gives
                            // "GROUP_CRITERIA". A missing or false groupItem leaves the file name
                            // unchanged.
                            if (null != value && value.equalsIgnoreCase("true")) {
                                value = iconSetting.getFileName();
                                if (null != value && !"".equals(value)) {
                                    value = "GROUP_CRITERIA," + value;
                                } else {
                                    value = "GROUP_CRITERIA";
                                }
                                iconSetting.setFileName(value);//groupItem
                            }

                            //labelText
                            value = element.getElementsByTagName("labelText").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                iconSetting.setColor(value);//labelText
                            }

                            //valueExpression
                            value = element.getElementsByTagName("valueExpression").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                iconSetting.setTag(value);//valueExpression
                            }

                            //Add attachment id if attachment was attached to print layout item
                            final NodeList imageDataNode = element.getElementsByTagName("printLayoutImageBase64");
                            // The child only needs to be present. Even an empty
                            // printLayoutImageBase64 element records the item's id, which comes
                            // from getName and was set from the id attribute.
                            if (imageDataNode.getLength() > 0) {
                                imageItemIds.add(iconSetting.getName());
                            }

                            value = element.getElementsByTagName("properties").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                iconSetting.setSource(value);//properties
                            } else {
                                iconSetting.setSource("");
                            }

                        }

                        //add layout print item
                        iconSettings.add(iconSetting);
                    }


                }
                //add layout print
                profiles.add(profile);

                //remove attachment with same print layout id, if exists
                dataStore.deleteAttachmentFiles(profile.getTitle());
            }

            isRead = true;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillPrintLayout() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillPrintLayout() failed");
        }
        return isRead;
    }

    /**
     * Parses layout fields.
     *
     * @param properties  layout sections list.
     * @param definitions field list.
     * @param android     whether the layout elements are named "MobileDatasetLayout" rather than "layout".
     */
    public boolean parseSectionList(ArrayList<Property> properties, ArrayList<AttributeDefinition> definitions, boolean android) {
        // Appends one Property per sections element and one AttributeDefinition per nested items
        // element into flat lists. Each definition is tied to its section through sectionId stored
        // with setPageIndex. The result depends only on whether the first layout element has an
        // id, and the lists are filled either way. A false return can therefore come with filled
        // lists.
        Logger.log(1, TAG, "parseAndFillSectionList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            // The result is successful only if the first layout element has an id
            boolean hasLayoutId = false;
            // The android flag only picks the tag name, and only the first match is checked. With
            // android false, a document whose first layout element has id "8" gives true. With
            // android true, the same document has no MobileDatasetLayout element and gives false.
            NodeList mobileForms = document.getElementsByTagName((android ? "MobileDatasetLayout" : "layout"));

            if (mobileForms.getLength() != 0) {
                Element mobileForm = (Element) mobileForms.item(0);

                // Check if layout id exists
                final String layoutId = mobileForm.getAttribute("id");
                hasLayoutId = null != layoutId && !"".equals(layoutId);
            }

            NodeList nodeList = document.getElementsByTagName("sections");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Property property = null;
                Node node = nodeList.item(i);
                //parse section
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    property = new Property();

                    String value = element.getAttribute("id");
                    //section id
                    if (null != value && !"".equals(value)) {
                        property.setTitle(value);
                    }

                    //section Code
                    value = element.getAttribute("code");
                    if (null != value && !"".equals(value)) {
                        property.setSubtitle(value);
                    }

                    //label
                    value = element.getAttribute("label");
                    if (null != value && !"".equals(value)) {
                        property.setCategory(value);
                    }

                    //order
                    value = element.getAttribute("order");
                    if (null != value && !"".equals(value)) {
                        property.setCaption(value);
                    }

                    //layout id
                    value = element.getAttribute("layoutId");
                    if (null != value && !"".equals(value)) {
                        // layoutId on a section and sectionId on an item must be numeric.
                        // Long.parseLong throws NumberFormatException otherwise, which this method
                        // does not catch.
                        property.setOrdinal(Long.parseLong(value));
                    }

                    //hasInst
                    value = element.getAttribute("hasInst");
                    if (null != value && !"".equals(value)) {
                        property.setGroup(value);
                    }

                    //maxInstances
                    value = element.getAttribute("maxInstances");
                    if (null != value && !"".equals(value)) {
                        property.setParentId(value);
                    }

                    //allowNull
                    value = element.getAttribute("allowNull");
                    if (null != value && !"".equals(value)) {
                        property.setStatus(value);
                    }

                    //enabled
                    value = element.getAttribute("enabled");
                    if (null != value && !"".equals(value)) {
                        property.setOwner(value);
                    }

                    //editCondition
                    value = element.getAttribute("editCondition");
                    if (null != value && !"".equals(value)) {
                        property.setDetail(value);
                    }

                    //DefaultToGridView
                    value = element.getAttribute("defaultToGridView");
                    if (null != value && !"".equals(value)) {
                        property.setScope(value);
                    }

                    //descr
                    value = ((Element) node).getElementsByTagName("descr").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        property.setCode(value);
                    }

                    //parse fields
                    NodeList nodeList2 = null;
                    nodeList2 = element.getElementsByTagName("items");
                    for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {

                        AttributeDefinition definition = null;
                        Node node2 = nodeList2.item(i2);

                        if (node2.getNodeType() == Node.ELEMENT_NODE) {
                            definition = new AttributeDefinition();
                            Element element2 = (Element) node2;

                            //id
                            value = element2.getAttribute("id");
                            if (null != value && !"".equals(value)) {
                                definition.setName(value);
                            }

                            //sectionId
                            value = element2.getAttribute("sectionId");
                            if (null != value && !"".equals(value)) {
                                definition.setPageIndex(Long.parseLong(value));
                            }
                            //Code
                            value = element2.getAttribute("code");
                            if (null != value && !"".equals(value)) {
                                definition.setDefaultValue(value);
                            }

                            //order
                            value = element2.getAttribute("order");
                            if (null != value && !"".equals(value)) {
                                definition.setTooltip(value);
                            }

                            //required
                            value = element2.getAttribute("required");
                            if (null != value && !"".equals(value)) {
                                definition.setCaption(value);
                            }

                            //canEdit
                            value = element2.getAttribute("canEdit");
                            if (null != value && !"".equals(value)) {
                                definition.setNameAlias(value);
                            }

                            //isDescriptor
                            value = element2.getAttribute("isDescriptor");
                            if (null != value && !"".equals(value)) {
                                definition.setSubtitle(value);
                            }

                            //fullWidth
                            value = element2.getAttribute("fullWidth");
                            if (null != value && !"".equals(value)) {
                                definition.setPlaceholder(value);
                            }

                            //autoPopulate
                            value = element2.getAttribute("autoPopulate");
                            if (null != value && !"".equals(value)) {
                                definition.setHelpText(value);
                            }

                            //hasInst
                            value = element2.getAttribute("hasInst");
                            if (null != value && !"".equals(value)) {
                                definition.setKey(value);
                            }

                            //enabled
                            value = element2.getAttribute("enabled");
                            if (null != value && !"".equals(value)) {
                                definition.setFooter(value);
                            }

                            //type
                            value = element2.getAttribute("type");
                            if (null != value && !"".equals(value)) {
                                definition.setType(value);
                            }

                            //parentId
                            value = element2.getAttribute("parentId");
                            if (null != value && !"".equals(value)) {
                                definition.setGroup(value);
                            }

                            //DisplayInGridViewInd
                            value = element2.getAttribute("displayInGridViewInd");
                            if (null != value && !"".equals(value)) {
                                definition.setHint(value);
                            }

                            //displayInDetailViewInd
                            value = element2.getAttribute("displayInDetailViewInd");
                            if (null != value && !"".equals(value)) {
                                definition.setPrompt(value);
                            }

                            //uniqueValueInd
                            value = element2.getAttribute("uniqueValueInd");
                            if (null != value && !"".equals(value)) {
                                definition.setUniqueValueInd(value);
                            }

                            //parentDataId
                            value = element2.getAttribute("parentDataId");
                            if (null != value && !"".equals(value)) {
                                definition.setParentKey(value);
                            }

                            //label
                            value = element2.getElementsByTagName("label").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                definition.setDataType(value);
                            }

                            //default
                            value = element2.getElementsByTagName("default").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                definition.setDescription(value);
                            }

                            //descr
                            value = element2.getElementsByTagName("descr").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                definition.setLabel(value);
                            }

                            //dtypeId
                            value = element2.getElementsByTagName("dtypeId").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                definition.setIconName(value);
                            }

                            //lookupLayoutId
                            if (element2.getElementsByTagName("lookupLayoutId").item(0) != null) {
                                value = element2.getElementsByTagName("lookupLayoutId").item(0).getTextContent();
                                if (null != value && !"".equals(value)) {
                                    definition.setStyleClass(value);
                                }
                            }

                            //properties
                            value = element2.getElementsByTagName("properties").item(0).getTextContent();
                            if (null != value && !"".equals(value)) {
                                definition.setConfiguration(value);
                            } else {
                                definition.setConfiguration("");
                            }
                        }
                        definitions.add(definition);
                    }
                }
                properties.add(property);

            }

            // Reached only when no exception occurred. The result is the layout id test, not
            // whether any section was found.
            isRead = hasLayoutId;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillSectionList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillSectionList() failed");
        }
        return isRead;
    }

    /**
     * Parses users
     *
     * @param users
     *            user list.
     */
    public boolean parseSecurityUserList(ArrayList<Setting> users) {
        // Appends one Setting per MobileSecurityUser element. id goes to setKey, username to
        // setValue, and the firstname, lastname, fullname, description, orgUnitId and
        // cleardevicedata children go to setLabel, setKind, setTag, setGroup, setNote and
        // setExtra. The role names are joined into setCategory.
        Logger.log(1, TAG, "parseAndFillSecurityUserList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            nodeList = document.getElementsByTagName("MobileSecurityUser");
            NodeList nodeList2 = null;

            for (int i = 0; i < nodeList.getLength(); i++) {

                Setting user = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    user = new Setting();

                    String value = null;
                    //user id
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        user.setKey(value);
                    }

                    //user login
                    value = element.getAttribute("username");
                    if (null != value && !"".equals(value)) {
                        user.setValue(value);
                    }

                    //firstname
                    value = element.getElementsByTagName("firstname").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        user.setLabel(value);
                    }

                    //lastname
                    value = element.getElementsByTagName("lastname").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        user.setKind(value);
                    }

                    //full name
                    value = element.getElementsByTagName("fullname").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        user.setTag(value);
                    }

                    //description
                    value = element.getElementsByTagName("description").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        user.setGroup(value);
                    }

                    //org unit id
                    value = element.getElementsByTagName("orgUnitId").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        user.setNote(value);
                    }

                    //cleardevicedata
                    value = element.getElementsByTagName("cleardevicedata").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        user.setExtra(value);
                    }

                    //user roles
                    nodeList2 = element.getElementsByTagName("roles");
                    // roles elements are matched at any depth under the user. Each element child
                    // of a roles element contributes its RoleName attribute.
                    for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {
                        Node roleNode = nodeList2.item(i2);
                        // getChildNodes also returns the whitespace text nodes between role
                        // elements. The node-type test on the next lines skips them.
                        for (int j = 0; j < roleNode.getChildNodes().getLength(); j++) {
                            Node roleChild = roleNode.getChildNodes().item(j);
                            if (roleChild.getNodeType() == Node.ELEMENT_NODE) {
                                Element roleElement = (Element) roleChild;
                                value = roleElement.getAttribute("RoleName");
                                if (null != value && !"".equals(value)) {
                                    // Roles are joined with commas in document order: Admin, then
                                    // Editor, gives "Admin,Editor". Children without RoleName are
                                    // skipped, and repeated names are kept twice.
                                    if (user.getCategory() != null && !user.getCategory().equals("")) {
                                        final String rolesStr = user.getCategory();
                                        user.setCategory(rolesStr + "," + value);
                                    } else {
                                        user.setCategory(value);
                                    }
                                }
                            }
                        }
                    }
                }

                //add to list
                users.add(user);
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        } catch (final SAXException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillSecurityUserList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillSecurityUserList() failed");
        }
        return isRead;
    }

    /**
     * Parses ranges of number of dataset, record, photo, audio
     *
     * @param optionsList
     *            ranges list.
     */
    public boolean parseSequenceRangeList(ArrayList<Option> optionsList) {
        // Appends one Option per TicketSequenceIssued element. id goes to setName, orgUnitId to
        // setCode and enabled to setTag. The ticketStart, ticketEnd, lastUsedTicket and updated
        // children go to setKind, setValue, setGroup and setNote. All values are kept as strings
        // and are not parsed as numbers or dates here.
        Logger.log(1, TAG, "parseAndFillSequenceRangeList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            nodeList = document.getElementsByTagName("TicketSequenceIssued");

            for (int i = 0; i < nodeList.getLength(); i++) {

                Option option = null;
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    option = new Option();

                    String value = null;
                    //range id
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        option.setName(value);
                    }

                    //org unit id
                    value = element.getAttribute("orgUnitId");
                    if (null != value && !"".equals(value)) {
                        option.setCode(value);
                    }

                    //enabled
                    value = element.getAttribute("enabled");
                    if (null != value && !"".equals(value)) {
                        option.setTag(value);
                    }

                    //ticketStart
                    value = element.getElementsByTagName("ticketStart").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        option.setKind(value);
                    }

                    //ticketEnd
                    value = element.getElementsByTagName("ticketEnd").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        option.setValue(value);
                    }

                    //lastUsedTicket
                    value = element.getElementsByTagName("lastUsedTicket").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        option.setGroup(value);
                    }

                    //lastUpdated
                    value = element.getElementsByTagName("updated").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        option.setNote(value);
                    }
                }

                //add to list
                optionsList.add(option);
            }
            isRead = true;
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndFillSequenceRangeList() completed");
        } else {
            Logger.log(1, TAG, "parseAndFillSequenceRangeList() failed");
        }
        return isRead;
    }

    /**
     * Parses attachment(audio, photo) and updates the given attachment.
     *
     * @param inspection attachment to be updated.
     */
    public boolean parseAttachment(Inspection inspection) {
        // Fills a single Inspection from the MobileAttachment elements. With several elements,
        // each one overwrites the fields it has, so the last element wins for those fields. The
        // comment text becomes the attachment's type and the name of the file that the decoded
        // dataBase64 payload is written to.
        Logger.log(1, TAG, "parseAndUpdateAttachment() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("MobileAttachment");

            for (int i = 0; i < nodeList.getLength(); i++) {

                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;

                    String value = null;

                    //attachment id
                    value = element.getAttribute("uid");
                    if (null != value && !"".equals(value)) {
                        // uid goes to setTitle. An element without uid keeps the title from any
                        // earlier element or from the caller.
                        inspection.setTitle(value);// set foreign key
                    }

                    //comment
                    value = ((Element) node).getElementsByTagName("comment").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        // The comment text is stored with setType and reused below as the file
                        // name. The comment must therefore be read before the dataBase64 step, as
                        // it is here.
                        inspection.setType(value);
                    }

                    //properties
                    value = ((Element) node).getElementsByTagName("properties").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        inspection.setComments(value);
                    } else {
                        inspection.setComments("");
                    }

                    //parse date
                    value = ((Element) node).getElementsByTagName("updated").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        try {
                            // The shared dateFormat is tried first, in the device zone or in UTC
                            // if parseDataSet has already run on this instance. The fallback
                            // pattern is parsed in the device zone because no zone is set on it.
                            // If both fail, the date is set to null.
                            inspection.setInspectionDate(this.dateFormat.parse(value));
                        } catch (final ParseException e) {
                            try {
                                inspection.setInspectionDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value));
                            } catch (ParseException e2) {
                                e2.printStackTrace();
                                inspection.setInspectionDate(null);
                            }
                        }
                    }
                    // Marked completed whether or not dataBase64 has text and whether or not the
                    // file is written.
                    inspection.setCompleted(Boolean.TRUE);

                    // dataBase64 is a required child. A missing one throws NullPointerException
                    // out of the method.
                    value = ((Element) node).getElementsByTagName("dataBase64").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        try {
                            //write to device attachement
                            final byte[] attachmentBytes = Base64Codec.decode(value);
                            // A comment that contains a path separator or a backslash, or that is
                            // "." or "..", sets the category to null instead of writing a file.
                            // Otherwise the category holds the result of Utils.writeBytesToFile
                            // for the attachment path.
                            if (isPlainFileName(inspection.getType())) {
                                inspection.setCategory(Utils.writeBytesToFile(attachmentBytes, FileUtils.getAttachmentPath(this.context, inspection.getType())));
                            } else {
                                inspection.setCategory(null);
                            }
                        } catch (final Base64DecoderException e) {
                            e.printStackTrace();
                            // A decode failure clears the category but keeps the title, type,
                            // comments, date and completed flag already set.
                            inspection.setCategory(null);
                        }
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndUpdateAttachment() completed");
        } else {
            Logger.log(1, TAG, "parseAndUpdateAttachment() failed");
        }
        return isRead;
    }

    /**
     * Parses basemap layer and update appropriate tables
     *
     * @param basemap
     *            basemap
     */
    public boolean parseBasemapAttachment(Assignment basemap) {
        // Streams the payload through a SAX parser into a BasemapHandler that is given the basemap
        // and the context, so no DOM tree is built. Besides XML and I/O errors, OutOfMemoryError
        // and StackOverflowError are caught and reported as false. Whatever the handler did before
        // the error is not undone here.
        Logger.log(1, TAG, "parseAndUpdateBasemapAttachment() start");
        boolean isRead = false;
        SAXParser saxParser = createSaxParser();
        if (saxParser == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            BasemapHandler handler = new BasemapHandler(basemap, this.context);
            saxParser.parse(stream, handler);

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        } catch (final OutOfMemoryError e4) {
            e4.printStackTrace();
        } catch (final StackOverflowError st) {
            st.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndUpdateBasemapAttachment() completed");
        } else {
            Logger.log(1, TAG, "parseAndUpdateBasemapAttachment() failed");
        }
        return isRead;
    }

    /**
     * Parses dataset record.
     *
     * @param dataSet  dataset to be updated.
     * @param context  context used to read the user id.
     */
    public boolean parseDataSet(DataSet dataSet, Context context) {
        // Fills a single DataSet from the MobileDataset elements, the last one winning for the
        // fields it has. Fixed sync values are set and the code is filled with the user id from
        // the settings. The method first switches the shared dateFormat to UTC, and that switch
        // stays for all later calls on this instance.
        Logger.log(1, TAG, "parseAndUpdateDataSet() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }

        // The zone is set before parsing and is never restored, whatever the outcome. A later
        // parseAttachment on the same parser then reads its dates in UTC too.
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("MobileDataset");

            for (int i = 0; i < nodeList.getLength(); i++) {

                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    element = (Element) node;
                    String value = null;

                    //get id
                    value = element.getAttribute("id");
                    if (null != value && !"".equals(value)) {
                        // Exactly as written: id goes to setName, uid to setNotes, layoutId to
                        // setTag and status to setCreatedBy.
                        dataSet.setName(value);
                    }
                    //get dataset id
                    value = element.getAttribute("uid");
                    if (null != value && !"".equals(value)) {
                        dataSet.setNotes(value);
                    }

                    //get layout id
                    value = element.getAttribute("layoutId");
                    if (null != value && !"".equals(value)) {
                        dataSet.setTag(value);
                    }

                    value = element.getAttribute("status");
                    if (null != value && !"".equals(value)) {
                        dataSet.setCreatedBy(value);
                    }

                    //status
                    dataSet.setSortOrder(DatabaseManager.getSyncStatusUploadCompleted());
                    //sync status
                    dataSet.setRank(1);

                    //parse dates
                    value = ((Element) node).getElementsByTagName("created").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        try {
                            dataSet.setModifiedDate(this.dateFormat.parse(value));
                        } catch (ParseException e) {
                            try {
                                final SimpleDateFormat utcFmt2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                utcFmt2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                dataSet.setModifiedDate(utcFmt2.parse(value));
                            } catch (ParseException e2) {
                                e2.printStackTrace();
                                dataSet.setModifiedDate(null);
                            }
                        }
                    }

                    value = ((Element) node).getElementsByTagName("updated").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        try {
                            dataSet.setCreatedDate(this.dateFormat.parse(value));
                        } catch (ParseException e) {
                            try {
                                final SimpleDateFormat utcFmt2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                utcFmt2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                dataSet.setCreatedDate(utcFmt2.parse(value));
                            } catch (ParseException e2) {
                                e2.printStackTrace();
                                dataSet.setCreatedDate(null);
                            }
                        }
                    }

                    // The device, user and descriptor children are required. A missing one throws
                    // NullPointerException, which the DOMException clause does not catch.
                    value = ((Element) node).getElementsByTagName("device").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        dataSet.setType(value);
                    }
                    value = ((Element) node).getElementsByTagName("user").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        dataSet.setOwner(value);
                    }

                    value = ((Element) node).getElementsByTagName("descriptor").item(0).getTextContent();
                    if (null != value && !"".equals(value)) {
                        dataSet.setUpdatedBy(value);
                    }

                    dataSet.setVisible(Boolean.TRUE);
                    // The user id is read with the context passed to this method, not with the
                    // context field.
                    dataSet.setCode(SettingsManager.getUserId(context));
                }
            }
            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        } catch (final DOMException e4) {
            // A DOMException still reports success. Fields set before the exception stay on the
            // DataSet, and the ones after it stay unset.
            e4.printStackTrace();
            isRead = true;
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndUpdateDataSet() completed");
        } else {
            Logger.log(1, TAG, "parseAndUpdateDataSet() failed");
        }
        return isRead;
    }

    /**
     * Parses dataset record items and update DataSetItem list.
     *
     * @param dataSetId dataset id, of record to parse items
     * @param items     Dataset items list, to be updated.
     */
    public boolean parseDataSetItemList(final long dataSetId, final ArrayList<DataSetItem> items) {
        // Flattens the groups and items inside MobileDataset elements into DataSetItem objects
        // stamped with the given dataSetId. For example, a groups element with sectId "4" holding
        // an items element with itemId "10", grpNbr "2" and text "abc" gives key "10", position 2,
        // description "4" and value "abc".
        Logger.log(1, TAG, "parseAndUpdateDataSetItemList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            NodeList nodeList2 = null;
            Node node2 = null;
            Element element2 = null;

            NodeList nodeList3 = null;
            Node node3 = null;
            Element element3 = null;

            nodeList = document.getElementsByTagName("MobileDataset");

            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    element = (Element) node;
                    element.getAttribute("uid");

                    //groups of field values
                    nodeList2 = element.getElementsByTagName("groups");
                    if (null != nodeList2 && nodeList2.getLength() > 0) {
                        for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {

                            node2 = nodeList2.item(i2);
                            if (node2.getNodeType() == Node.ELEMENT_NODE) {
                                element2 = (Element) node2;
                                // A blank sectId becomes "", so no description is set on this
                                // group's items.
                                String section = element2.getAttribute("sectId");
                                if (null == section || "".equals(section)) {
                                    section = "";
                                }
                                nodeList3 = element2.getElementsByTagName("items");

                                if (null != nodeList3 && nodeList3.getLength() > 0) {
                                    for (int i3 = 0; i3 < nodeList3.getLength(); i3++) {
                                        DataSetItem item = null;
                                        node3 = nodeList3.item(i3);
                                        String field = "";
                                        String group = "";
                                        String data = "";
                                        if (node3.getNodeType() == Node.ELEMENT_NODE) {
                                            item = new DataSetItem();
                                            item.setDataSetId(dataSetId);
                                            element3 = (Element) node3;

                                            //field ids
                                            field = element3.getAttribute("itemId");
                                            if (null == field || "".equals(field)) {
                                                field = "";
                                            }

                                            //value
                                            data = node3.getTextContent();
                                            if (null == data || "".equals(node3.getTextContent())) {
                                                data = "";
                                            }

                                            //group number
                                            group = element3.getAttribute("grpNbr");
                                            if (null == group || "".equals(group)) {
                                                group = "";
                                            }
                                        }

                                        //fill property
                                        if (null != group && !"".equals(group)) {
                                            // grpNbr must be an integer: "2" becomes position 2.
                                            // Integer.parseInt throws NumberFormatException for
                                            // other text, which is not caught here.
                                            item.setPosition(Integer.parseInt(group));
                                        }
                                        if (null != field && !"".equals(field)) {
                                            item.setKey(field);
                                        }
                                        if (null != section && !"".equals(section)) {
                                            item.setDescription(section);
                                        }
                                        if (null != data && !"".equals(data)) {
                                            item.setValue(data);
                                        }

                                        //add field to list
                                        if (null != item && !"".equals(item)) {
                                            // Items are appended in document order across all
                                            // groups and datasets, each carrying the same
                                            // dataSetId.
                                            items.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        } catch (final DOMException e4) {
            // Unlike parseDataSet, a DOMException here reports false, although items added before
            // it stay in the list.
            e4.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndUpdateDataSetItemList() completed");
        } else {
            Logger.log(1, TAG, "parseAndUpdateDataSetItemList() failed");
        }
        return isRead;
    }

    /**
     * Parses attachment(pdf) and add it to ArrayList.
     *
     * @param inspections attachment list to be updated.
     */
    public boolean parsePrintAttachment(ArrayList<Inspection> inspections) {
        // Appends one Inspection per printLayoutItems element inside printLayouts. The item id
        // becomes both title and type, and the type is used as the file name. printLayoutId is
        // stored with setUserId. An item with image text gets its decoded bytes written under the
        // print path and is marked completed. An item without image text is added only when the
        // database already has an attachment with that id.
        Logger.log(1, TAG, "parseAndUpdatePrintAttachment() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;

            nodeList = document.getElementsByTagName("printLayouts");
            NodeList nodeList2 = null;

            for (int i = 0; i < nodeList.getLength(); i++) {

                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;

                    //get print layout items
                    nodeList2 = element.getElementsByTagName("printLayoutItems");

                    for (int i2 = 0; i2 < nodeList2.getLength(); i2++) {

                        // node and element are reused for the item. The outer loop fetches its
                        // next node from nodeList by index, so the reuse does not change which
                        // print layouts are visited.
                        node = nodeList2.item(i2);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            element = (Element) node;

                            Inspection attachment = new Inspection();
                            String value = null;

                            //pdf id
                            value = element.getAttribute("id");
                            if (null != value && !"".equals(value)) {
                                attachment.setTitle(value);
                                attachment.setType(value);
                            }

                            //foreign key
                            value = element.getAttribute("printLayoutId");
                            if (null != value && !"".equals(value)) {
                                // printLayoutId must be numeric. Long.parseLong throws
                                // NumberFormatException otherwise, and this method does not catch
                                // it.
                                attachment.setUserId(Long.parseLong(value));
                            }

                            //get pdf byte64 and save to device
                            final String pdfBase64 = element.getElementsByTagName("printLayoutImageBase64").item(0).getTextContent();
                            if (null != pdfBase64 && !"".equals(pdfBase64)) {
                                try {
                                    //write pdf to external storage
                                    final byte[] attachmentBytes = Base64Codec.decode(pdfBase64);
                                    // An id that contains a path separator or a backslash, or that
                                    // is "." or "..", sets the category to null instead of writing
                                    // a file.
                                    if (isPlainFileName(attachment.getType())) {
                                        attachment.setCategory(Utils.writeBytesToFile(attachmentBytes, FileUtils.getPrintPath(this.context, attachment.getType())));
                                    } else {
                                        attachment.setCategory(null);
                                    }
                                } catch (final Base64DecoderException e) {
                                    e.printStackTrace();
                                    attachment.setCategory(null);
                                } catch (final StackOverflowError e2) {
                                    e2.printStackTrace();
                                    attachment.setCategory(null);
                                }
                                attachment.setCompleted(Boolean.TRUE);

                                inspections.add(attachment);
                            } else if (dataStore.getAttachment(attachment.getTitle()) != null) {
                                inspections.add(attachment);
                            }
                        }
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseAndUpdatePrintAttachment() completed");
        } else {
            Logger.log(1, TAG, "parseAndUpdatePrintAttachment() failed");
        }
        return isRead;
    }

    /**
     * Parses data sets.
     *
     * @param dataSetIds      list of data set uid.
     * @param dataSetCodes    list of data set id.
     * @param dataSetStatuses list of data set status.
     */
    public boolean parseDataSetList(final ArrayList<String> dataSetIds, final ArrayList<String> dataSetCodes, final ArrayList<String> dataSetStatuses) {
        // Fills three lists from MobileDataset elements. The id goes into dataSetCodes and the uid
        // into dataSetIds, each only when non-empty. A status is always appended, defaulting to
        // the updated status. Index alignment therefore holds only when every dataset has both id
        // and uid. A dataset with no uid adds to codes and statuses but not to ids, which shifts
        // every later pairing.
        Logger.log(1, TAG, "parseDataSetList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("MobileDataset");

            for (int i = 0; i < nodeList.getLength(); i++) {

                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;

                    //parse dataset id
                    String value = null;
                    value = element.getAttribute("id");

                    if (null != value && !"".equals(value)) {
                        dataSetCodes.add(value);
                    }

                    //parse dataset uid
                    value = element.getAttribute("uid");
                    if (null != value && !"".equals(value)) {
                        dataSetIds.add(value);
                    }

                    //parse dataset status
                    value = element.getAttribute("status");
                    if (null != value && !"".equals(value)) {
                        dataSetStatuses.add(value);
                    } else {
                        // A missing or empty status is replaced with the updated status from
                        // DatabaseManager, so dataSetStatuses grows by exactly one entry per
                        // dataset.
                        dataSetStatuses.add(DatabaseManager.getDataSetStatusUpdated());
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseDataSetList() completed");
        } else {
            Logger.log(1, TAG, "parseDataSetList() failed");
        }
        return isRead;
    }

    /**
     * Parses attachments.
     *
     * @param dataSetIds        list of data set id.
     * @param attachmentsUpdate list of attachment id.
     */
    public boolean parseDatasetAttachmentList(final ArrayList<String> dataSetIds, final ArrayList<String> attachmentsUpdate) {
        // Collects distinct attachment ids and dataset uids from MobileAttachment elements.
        // Duplicates are checked against the whole list, including entries from earlier calls. Two
        // attachments that both carry uid "D1" put "D1" into dataSetIds once. The two lists are
        // not aligned by index.
        Logger.log(1, TAG, "parseDatasetAttachmentList() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            InputStream stream = new ByteArrayInputStream(this.xmlData);
            Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("MobileAttachment");

            for (int i = 0; i < nodeList.getLength(); i++) {

                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;

                    //get attachment id
                    String dataValue = null;
                    dataValue = element.getAttribute("id");

                    // contains scans the list, so each check grows with the list's size.
                    if (null != dataValue && !"".equals(dataValue) && !attachmentsUpdate.contains(dataValue)) {
                        attachmentsUpdate.add(dataValue);
                    }

                    //get dataset id
                    dataValue = element.getAttribute("uid");
                    if (null != dataValue && !"".equals(dataValue) && !dataSetIds.contains(dataValue)) {
                        dataSetIds.add(dataValue);
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseDatasetAttachmentList() completed");
        } else {
            Logger.log(1, TAG, "parseDatasetAttachmentList() failed");
        }
        return isRead;
    }

    /**
     * Parses user settings.
     *
     * @param setting user setting codes to be updated.
     * @param value   user setting values to be updated.
     */
    public boolean parseUserSettings(final ArrayList<String> setting, final ArrayList<String> value) {
        // Keeps the two lists aligned by index: a value is added exactly when a code is added, and
        // a blank value is stored as null. For example, code A with value "1" and code B with a
        // blank value give setting [A, B] and value ["1", null]. A ClientSetting with a blank code
        // adds to neither list.
        Logger.log(1, TAG, "parseUserSettings() start");
        boolean isRead = false;
        DocumentBuilder documentBuilder = createDocumentBuilder();
        if (documentBuilder == null) {
            return isRead;
        }
        try {
            final InputStream stream = new ByteArrayInputStream(this.xmlData);
            final Document document = documentBuilder.parse(stream);
            document.getDocumentElement().normalize();

            NodeList nodeList = null;
            Node node = null;
            Element element = null;
            nodeList = document.getElementsByTagName("ClientSetting");

            for (int i = 0; i < nodeList.getLength(); i++) {

                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element) node;
                    // ClientSettingCode is required for every ClientSetting. ClientSettingValue is
                    // read, and therefore required, only when the code is non-empty.
                    String textContent = element.getElementsByTagName("ClientSettingCode").item(0).getTextContent();
                    if (null != textContent && !"".equals(textContent)) {
                        setting.add(textContent);
                        textContent = element.getElementsByTagName("ClientSettingValue").item(0).getTextContent();
                        if (null != textContent && !"".equals(textContent)) {
                            value.add(textContent);
                        } else {
                            value.add(null);
                        }
                    }
                }
            }

            isRead = true;
        } catch (final SAXParseException e) {
            e.printStackTrace();
        } catch (final SAXException e2) {
            e2.printStackTrace();
        } catch (final IOException e3) {
            e3.printStackTrace();
        }
        if (isRead) {
            Logger.log(1, TAG, "parseUserSettings() completed");
        } else {
            Logger.log(1, TAG, "parseUserSettings() failed");
        }
        return isRead;
    }

    /**
     * Sets xml data.
     *
     * @param xmlData xml data as byte array.
     */
    public void setXmlData(final byte[] xmlData) {
        // Only the array reference is kept, so changes to the array before a parse call are seen
        // by that call. This replaces the previous payload and does not start any parsing.
        this.xmlData = xmlData;
    }

    /**
     * Returns true when the name is one path component. Null is accepted. ".", ".." and any name
     * with a backslash are refused. new File(name).getName() equals the name only when it has no
     * '/' separator: "report.pdf" passes, while "a/b.pdf" yields "b.pdf" and fails.
     */
    private static boolean isPlainFileName(final String name) {
        if (name == null) {
            // A null name passes, so callers go on to build a path with that null name instead of
            // setting the result to null.
            return true;
        }
        return !".".equals(name) && !"..".equals(name) && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }

}
