/*
 * Parses a lookup response string with SAXLookupHandler, which stores the lookup records when the
 * document ends. External general and parameter entities are turned off first, and any exception
 * is caught and dropped.
 */
package com.me.utils;

import com.me.main.MeApp;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ParseLookupRes
{
	
	MeApp Me = new MeApp();
	
	public void parseLookupResponse(String xml)
	{
		try
		{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxparser = factory.newSAXParser();
			saxparser.parse(inputStream, new SAXLookupHandler());
		}
		catch(Exception e)
		{}
	}

}
