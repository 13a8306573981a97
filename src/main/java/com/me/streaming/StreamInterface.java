/*
 * Declares the five document callbacks, which mirror the SAX content handler methods. LookupParser
 * implements them to receive a parsed stream.
 */
package com.me.streaming;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface StreamInterface {
	
	  
	    public void startDocument() throws SAXException;
	    
	    public void startElement(String uri, String localName, String qName,
	          Attributes attributes) throws SAXException;
	 
	    public void endElement(String uri, String localName, String qName)
	          throws SAXException;

	    public void characters(char[] ch, int start, int length) throws SAXException ;
	    
	    public void endDocument() throws SAXException ;

}
