package com.quavaren.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class GenericXmlItemHandlerTest {

    private static GenericXmlItemHandler parse(String xml, GenericXmlItemHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler;
    }

    @Test
    public void itemsKeepTheirOwnTagsAndPrefixedTags() throws Exception {
        ValueIdentifier title = new ValueIdentifier("title", false);
        ValueIdentifier media = new ValueIdentifier("media:content", "url", false);
        GenericXmlItemHandler handler = parse("<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Feed</title>"
                + "<item><title> One </title><media:content url=\"http://x/1.jpg\"/></item>"
                + "<item><title>Two</title></item></channel></rss>",
                new GenericXmlItemHandler("item", Arrays.asList(title, media)));

        assertEquals(2, handler.size());
        assertEquals("One", handler.getValueForIndex(0, title));
        assertEquals("http://x/1.jpg", handler.getValueForIndex(0, media));
        assertEquals("Two", handler.getValueForIndex(1, title));
    }
}
