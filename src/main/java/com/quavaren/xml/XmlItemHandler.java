package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlItemHandler extends DefaultHandler {

	/**
	 * Get the number of items stored
	 * @return store size
	 */
	public abstract int size();

	public abstract String getValueForIndex(int position, ValueIdentifier identifier);

	/**
	 * Gets the default charset of the XML file. If not overridden, it is "UTF-8".
	 * @return the specified charset
	 */
	public String getDefaultCharset() {
		return "UTF-8";
	}

	/**
	 * Override to provide a custom encoding.
	 * @return the encoding, or null if none is specified
	 */
	public String getCustomEncoding() {
		return null;
	}
}
