/*
 * Feeds JSON strings to ImportTemplate.loadFromJson and checks the boolean it returns, the format
 * options and field lists it fills, and isValidValue's judgement of text against a data type.
 */
package app.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An import type's JSON template: its file format and the fields of its header and detail rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTemplateTest {

    @Test
    public void templateIsReadFromTheImportTypesJson() {
        ImportTemplate template = new ImportTemplate();

        assertTrue(template.loadFromJson("{\"version\":\"1\",\"header\":{\"fieldDelimiter\":\";\",\"quoteStrings\":false,\"code\":\"CSV\"},"
                + "\"contentHeaderFields\":[{\"sectionDescriptor\":\"TREE\",\"itemDescriptor\":\"ID\",\"dataType\":\"Text\",\"isKey\":true}],"
                + "\"contentDetailFields\":[{\"sectionDescriptor\":\"MEAS\",\"itemDescriptor\":\"GIRTH\",\"dataType\":\"Decimal\"}]}"));

        assertEquals(";", template.getFormatOptions().getFieldDelimiter());
        assertFalse(template.getFormatOptions().isQuoteStrings());
        assertEquals("CSV", template.getFormatOptions().getCode());
        assertTrue(template.getContentHeaderFields().get(0).isKey());
        assertEquals("GIRTH", template.getContentDetailFields().get(0).getItemDescriptor());
        // Surrounding spaces are accepted for a decimal, while a decimal point makes the text
        // invalid as an integer.
        assertTrue(template.isValidValue("Decimal", " 4.2 "));
        assertFalse(template.isValidValue("Integer", "4.2"));
    }

    @Test
    public void templateThatEscapesDelimitersIsRead() {
        ImportTemplate template = new ImportTemplate();

        // A header with escapeDelimeters and no delimiter or quote settings still loads.
        assertTrue(template.loadFromJson("{\"version\":\"1\",\"header\":{\"escapeDelimeters\":true,\"code\":\"CSV\"},"
                + "\"contentHeaderFields\":[],\"contentDetailFields\":[]}"));
        assertEquals("CSV", template.getFormatOptions().getCode());
    }

    @Test
    public void templatesWithoutVersionOrWithABrokenFieldAreRefused() {
        // Refused for lacking a version key, even though every section is present.
        assertFalse(new ImportTemplate().loadFromJson("{\"header\":{},\"contentHeaderFields\":[],\"contentDetailFields\":[]}"));
        // Refused because the header field has only an itemDescriptor, without the section
        // descriptor and data type that the first test supplies.
        assertFalse(new ImportTemplate().loadFromJson("{\"version\":\"1\",\"header\":{},\"contentHeaderFields\":[{\"itemDescriptor\":\"ID\"}],"
                + "\"contentDetailFields\":[]}"));
    }
}
