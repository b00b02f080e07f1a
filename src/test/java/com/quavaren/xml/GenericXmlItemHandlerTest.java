/*
 * Feeds an RSS-like document through GenericXmlItemHandler as a SAX content handler.
 * XmlTagSettings built from JSON supply the identifiers of the values to capture, and the handler
 * keeps one row of values per item element. Three cases are covered: reading an attribute of the
 * item node itself via #itemnode#, choosing among repeated tags by a matching attribute, and a
 * date that can't be parsed. FeedItems built from the rows then sort newest first.
 */
package com.quavaren.xml;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.XmlTagSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class GenericXmlItemHandlerTest {

    @Test
    public void attributeRulesPickTheMatchingTagAndItemAttributesAndItemsSortNewestFirst() throws Exception {
        XmlTagSettings id = tag("{\"node_name\":\"#itemnode#\",\"attr_name\":\"guid\"}");
        XmlTagSettings image = tag("{\"node_name\":\"media:content\",\"attr_name\":\"url\","
                + "\"match_attr_name\":\"medium\",\"match_attr_value\":\"image\"}");
        XmlTagSettings date = tag("{\"node_name\":\"date\",\"format_in\":\"yyyy-MM-dd HH:mm\",\"format_out\":\"MMM d\"}");
        // "item" is the element that starts each row, and the list says which values a row
        // collects.
        GenericXmlItemHandler handler = new GenericXmlItemHandler("item",
                Arrays.asList(id.identifier, image.identifier, date.identifier));
        // Item a has two media:content tags and only the one with medium='image' may be taken;
        // item c has no media tag and an unparseable date.
        parse(handler, "<rss xmlns:media='http://search.yahoo.com/mrss/'>"
                + "<item guid='a'><media:content medium='video' url='a.mp4'/><media:content medium='image' url='a.png'/>"
                + "<date>2026-12-01 08:00</date></item>"
                + "<item guid='b'><media:content medium='image' url='b.png'/><date>2026-12-09 08:00</date></item>"
                + "<item guid='c'><date>bad date</date></item></rss>");

        // Item c still counts as a row although it lacks an image.
        assertEquals(3, handler.size());
        assertEquals("a", handler.getValueForIndex(0, id.identifier));
        assertEquals("a.png", handler.getValueForIndex(0, image.identifier));
        assertEquals("b.png", handler.getValueForIndex(1, image.identifier));

        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < handler.size(); i++) {
            // The raw date string is parsed with the tag's input format; the other fields are left
            // null.
            items.add(new FeedItem(handler.getValueForIndex(i, id.identifier), "t" + i, null, date.inputFormat,
                    handler.getValueForIndex(i, date.identifier), null, null, null, null));
        }
        // b's later date sorts ahead of a, and c's bad date falls back to time 0, so c sorts last.
        Collections.sort(items);
        assertEquals(Arrays.asList("b", "a", "c"),
                Arrays.asList(items.get(0).getId(), items.get(1).getId(), items.get(2).getId()));
        assertEquals(0, items.get(2).getDate().getTime());
    }

    /**
     * Wraps a JSON rule; its identifier field is the key used for both the handler's list and
     * getValueForIndex.
     */
    private static XmlTagSettings tag(String json) {
        return new XmlTagSettings((JsonObject) JsonParser.parseString(json));
    }

    private static void parse(XmlItemHandler handler, String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The document declares the media prefix, so the parser is made namespace-aware.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }
}
