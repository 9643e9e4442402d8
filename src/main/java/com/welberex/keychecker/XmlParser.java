/*
 * SAX handler that collects string elements inside a resources element into an insertion-ordered
 * map, keyed by each element's first attribute. startDocument creates a fresh map. startElement
 * records the key, characters gathers the text, and endElement stores the pair and clears the
 * buffer. getContainer returns the map after parsing.
 */
package com.welberex.keychecker;

import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML string resources into an ordered map of name to text.
 */
class XmlParser  extends DefaultHandler {
	private String Resources = "resources";
	private String Item = "string";
	private LinkedHashMap<String, String> Map;
	private String Temp;
	private Boolean isResources = false;
	private Boolean isItem = false;
	private String Temp2 = "";
	
	@Override
	public void characters(char[] ch, int start, int length)	throws SAXException {
		super.characters(ch, start, length);
		if (isResources && isItem) {
			// The parser may deliver an element's text in several chunks, so each chunk is
			// appended to the buffer.
			Temp2 += new String(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String tag, String qname)
			throws SAXException {
		super.endElement(uri, tag, qname);
		if (tag.equals(Resources))
			isResources = false;
		if (tag.equals(Item)) {
			isItem = false;
			// A repeated key replaces the earlier text but keeps its first position. A string
			// element outside resources is stored with empty text.
			Map.put(Temp, Temp2);
			Temp2 = "";
		}
	}
	
	public LinkedHashMap<String, String> getContainer() {
		return Map;
	}
	
	@Override
	public void startDocument() throws SAXException {
		Map = new LinkedHashMap<String, String>();
	}
	
	@Override
	public void startElement(String uri, String tag, String qname,
			Attributes attr) throws SAXException {
		super.startElement(uri, tag, qname, attr);
		if (tag.equals(Resources)) {
			isResources = true;
		}
			
		if (tag.equals(Item)) {
			isItem = true;
			// Takes the first attribute whatever its name, so attribute order in the XML decides
			// the key.
			Temp = attr.getValue(0);
		}
	}
}
