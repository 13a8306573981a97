/*
 * Reassembles a download response that may arrive split over several messages, then parses the
 * complete XML with DownloadSAXHandler. processDownloadResponse reads the pipe-delimited header
 * and acknowledges the chunk to the server on a background thread. It then takes one of three
 * paths: a lone chunk is parsed at once; an early chunk is stored as a row in me_temp keyed by the
 * request id; the last chunk is joined with the stored rows, parsed, and those rows are deleted.
 */
package com.me.utils;

import android.content.ContentValues;

import com.me.main.MeApp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ParseDownloadRes
{
	MeApp Me = new MeApp();
	DBUtils dbUtils = new DBUtils();
	
	/**
	 * Overwritten by each processDownloadResponse call, so it only ever holds the header keys of
	 * the chunk being handled.
	 */
	HashMap<String, String> header_fields;
	public void processDownloadResponse(final String headerData, final String xmlData) 
	{
		header_fields = parseHeaderData(headerData);
		
		final String contentReqId = header_fields.get("content-req-id");
		final String contentTotal = header_fields.get("content-total");
		final String contentNumber = header_fields.get("content-number");
		
		// The part before the last underscore groups the chunks: content-req-id "abc_2" gives
		// request id "abc". Without an underscore, lastIndexOf is -1 and substring throws.
		final String request_id = contentReqId.substring(0, contentReqId.lastIndexOf("_"));
		final String response_xmldata = new XMLUtils().getPacketResponse(request_id, contentReqId, "0");

		
		// The acknowledgement is posted on its own thread, so chunk handling below goes on without
		// waiting for it.
		Thread t= new Thread() 
		{
		    @Override
		    public void run() 
		    {
 				new CrmSendData().sendData(Me.getServerURL()+"/CRMRecords",response_xmldata);
   		    }
		};
		 t.start();
		
		
			int contTotel = Integer.parseInt(contentTotal);
			int contNumber = Integer.parseInt(contentNumber);
			
			if(contTotel==1 && contNumber==1)
			{
				doProcess(xmlData);
			}
			else if(contTotel == contNumber)
			{
				// Stored chunks are joined in the order getValues returns them, and the current
				// chunk is appended last: with total 3, chunks 1 and 2 come from me_temp and chunk
				// 3 is xmlData.
				String xxml = "", query;
				query = "select xml from me_temp where uid = ?";
				
				ArrayList<HashMap<String, String>> values = dbUtils.getValues(query, new String[]{request_id});
				for(int i = 0; i < values.size(); i ++)
				{
					HashMap<String, String> row = values.get(i);
					
					xxml += row.get("xml");
				}
				xxml += xmlData;
				
				doProcess(xxml);
				
				try
				{
					// Quotes are doubled so the id stays inside the SQL string literal
					dbUtils.execute("delete from me_temp where uid = '"+request_id.replace("'", "''")+"'");
				}
				catch(Exception e)
				{
					
				}
			}
			else
			{
				ContentValues cv = new ContentValues();
				cv.put("uid", request_id);
				cv.put("content_total", contTotel);
				cv.put("content_number", contNumber);
				cv.put("xml", xmlData);
				ArrayList<ContentValues> v = new ArrayList<ContentValues>();
				v.add(cv);
				
				dbUtils.insert("me_temp", v);
			}
		
		
	}
	
	
	
	//Extracting the information from the Header
	private HashMap<String, String> parseHeaderData(final String headerData) {
		// A repeated key keeps its last value, and only the first two comma-separated tokens of
		// each field are read.
		HashMap<String, String> fields = new HashMap<String, String>();

		STokenizer fieldTokenizer = new STokenizer(headerData, "|");

		while (fieldTokenizer.hasMoreElements()) {
			final String field = fieldTokenizer.nextToken();
			final STokenizer pairTokenizer = new STokenizer(field, ",");
			final String key = pairTokenizer.nextToken().toString();
			final String value = pairTokenizer.nextToken().toString();

			fields.put(key, value);
		}

		return fields;
	}
	
	private void doProcess(String xmldata)
	{
		try
		{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xmldata.getBytes("UTF-8"));
			InputSource inputSource = new InputSource(inputStream);
			inputSource.setEncoding("UTF-8");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxparser = factory.newSAXParser();
			// Exceptions from encoding, parser setup or parsing are caught below and not passed
			// back to the caller.
			saxparser.parse(inputSource, new DownloadSAXHandler());
		}
		catch(Exception e){}
	}
	
}
