/*
 * Parses a server response string with a SAXHandler after turning off external general and
 * parameter entities, and catches and drops any exception. The string is turned into bytes with
 * the platform default charset. lookupsount is a public field that setlookupCount and
 * getLookupcount write and read.
 */
package com.me.utils;

import com.me.main.MeApp;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ParseServerRes
{
	MeApp Me = new MeApp();
	public String lookupsount;

	
	public void setlookupCount(String count)
	{
		lookupsount = count;
	}
	
	public String getLookupcount()
	{
		return lookupsount;
	}
	
	public void parseServerResponse(String xml)
	{
		try
		{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxparser = factory.newSAXParser();
			saxparser.parse(inputStream, new SAXHandler());
		}
		catch(Exception e)
		{}
	}
}
