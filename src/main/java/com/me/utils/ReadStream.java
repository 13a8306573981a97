/*
 * Reads a server message and routes it by its content. For servers at compatibility level 2 or
 * above, readInputStream(InputStream) streams the data straight into CommonParser; for older
 * servers it reads the whole stream into a string and calls readInputStream(String). That method
 * hands "#HEADER-START#"-framed download chunks to ParseDownloadRes. Otherwise it runs a first SAX
 * pass with the inner SAXHandler to get an operation number from the element names, then
 * dispatches to ParseServerRes or ParseLookupRes, or restarts the app flow on a new CAD. Most
 * operations are handled only when the cad_menuitems table exists.
 */
package com.me.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.streaming.CommonParser;
import com.me.ui.common.TransActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ReadStream 
{	
	SAXParser saxparser;
	/**
	 * Written by the inner SAXHandler from the Status text of a Server_Resp; starts at -7.
	 */
	String device_cad_request_status = "-7";
	MeApp Me = new MeApp();
	DBUtils dbutils = new DBUtils();
	   /**
	    * Reads and Returns String object from InputStream
	    *
	    * @param input InputStream
	    **/
	    private String readStreamToString (InputStream input) 
	    {
	        try 
	        {
	            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	            // available() is only used to size the read buffer; 0 or less falls back to 1024
	            // bytes, and the loop keeps reading until read returns 0 or -1.
	            int available = input.available();
	            if (available < 1)
	            	available = 1024;
	            
	            byte[] bytes = new byte[available];
	            
	            int readBytes;
	            while (true) 
	            {
	            	
	                readBytes = input.read (bytes);
	                if (readBytes <= 0)
	                	break; 
	                
	                buffer.write (bytes, 0, readBytes);
	            }
	            
	            byte[] byteData = buffer.toByteArray();
	            // An empty stream or a failure yields a sentinel text rather than null. That text
	            // then fails the XML parse in readInputStream(String), which returns -1.
	            if (byteData.length < 1) 
	            	return "readStreamToString byteData.length is less than 1";
	            
	            return new String (byteData);
	        } 
	        catch (final Exception e) 
	        {
	            e.printStackTrace ();
	            return "readStreamToString Exception Caught";
	        }
	    }
	    
	    public int readInputStream(final InputStream input) throws IOException 
		{
			
			int return_value = 0;
			// A CommonParser failure reaches the caller only as the -1 return; polling is also
			// switched off on CommonInstance.commonthreads.
			if(Me.getCompatibilityVerOfServer() >= 2)
			{
				try
				{
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					saxparser = factory.newSAXParser();
			    	saxparser.parse(input, new CommonParser());
				 
				}
				catch(Exception e)
				{
					return_value = -1;
					Me.appLog("Exception in Common Parser :- "+e.toString());
					e.printStackTrace();
					CommonInstance.commonthreads.setNeedToPollAgain(false);
				}
			}
			else
			{
				String xml = readStreamToString(input);
				return_value = readInputStream(xml);
			}
			
			return return_value;
		
		}
		
		
		
		
		
		
		public int readInputStream(String xml) throws IOException 
		{
		        
			if("EmptyBisResponse".equals(xml))
					return -1;
		
		
			// Checked once here; most branches below act only when the CAD tables are present.
			boolean is_cad_exists = dbutils.isTableExist("cad_menuitems");
			
			
			
			try
			{
				int index_header_start = xml.indexOf("#HEADER-START#");
				int index_header_end = xml.indexOf("#HEADER-END#");
				
				// Either marker routes the message as a download chunk. The header starts at
				// offset 14, the length of "#HEADER-START#", so the start marker must open the
				// message. The XML begins 12 characters after the end marker, the length of
				// "#HEADER-END#". A missing end marker makes substring throw, which returns -1.
				// Without CAD tables the chunk is dropped, yet 0 is returned.
				if (index_header_start >= 0 || index_header_end >= 0)
				{
					if(is_cad_exists)
					{	
						String headerData = xml.substring(14, index_header_end);
						String xmlData = xml.substring((index_header_end + 12), xml.length());
						/*Start of ParseDownloadRes*/
						new ParseDownloadRes().processDownloadResponse(headerData, xmlData);
						/*End of ParseDownloadRes*/
					}
					return 0;
				}
			}
			catch(Exception e)
			{
				return -1;
			}
		
			
			// -1 means the XML could not be parsed and -7 means no known element was found; both
			// are reported as failures.
			int operation_number = checkRootAndFindOperation(xml);
			if (operation_number == -1)
				return -1;
			// 37 comes only from a Server_Resp whose Oper text is DeviceRequest or CadRequest, and
			// it is handled even without CAD tables.
			if (operation_number == -7)
				return -1;
			else if(operation_number == 37)
			{
				/*parse server response of device requests*/
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			//CRM-Apps
			else if(operation_number == 1)
			{
				// A new CAD that arrives when one already exists clears the activation preferences
				// and restarts at TransActivity with FLAG_ACTIVITY_CLEAR_TOP; with no existing CAD
				// nothing more happens.
				Me.actlog("CAD is recieved");
				//To reload if cad exists
				if(is_cad_exists)
				{
					SharedPreferences activationPref = MeMain.me.getSharedPreferences("activation_information", 0);
					SharedPreferences.Editor prefsEditor = activationPref.edit();
					prefsEditor.clear();
					prefsEditor.commit();
					
					Context context = MeMain.me ;
					
					Intent intent = new Intent(context, TransActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
					context.startActivity(intent);
				}
				return 0;
			}
			else if(operation_number == 19 && is_cad_exists)
			{	
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			
			else if(operation_number == 2 && is_cad_exists)
			{
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else if(operation_number == 3 && is_cad_exists)
			{
				new ParseLookupRes().parseLookupResponse(xml);
				return 0;
			}
			//CRM-Login
			else if(operation_number == 8 && is_cad_exists)
			{
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else if(operation_number == 9 && is_cad_exists)
			{
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else if(operation_number == 10 && is_cad_exists)
			{
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else if(operation_number == 11 && is_cad_exists)
			{
				// Reload, switch-connection and GPS messages return 0 without further work. 12
				// needs no CAD tables, while 11 and 13 need them to reach these branches, though
				// every fall-through returns 0 as well.
				return 0;
			}
			else if(operation_number == 12 || (operation_number == 13 && is_cad_exists))
			{		
				return 0;
			}
			else if(operation_number == 14 && is_cad_exists)
			{		
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else if(operation_number == 15 && is_cad_exists)
			{		
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else if(operation_number == 20)
			{
				// ActivationResponse (20) is parsed even without CAD tables. Dwnld_Resp (4), New
				// (7), and any operation whose CAD check fails reach the final else and return 0
				// unprocessed.
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else if(operation_number == 0 && is_cad_exists)
			{
				new ParseServerRes().parseServerResponse(xml);
				return 0;
			}
			else
				return 0;
		}
		
		/**
		 * Parses the xml to know which operation to be performed.
		 * return the operation number
		 **/
		private int checkRootAndFindOperation(final String data) 
		{
			// Starts at -1, so any exception from parser setup or parsing reports the data as
			// unparseable. This pass sets no external-entity features, but the handler's
			// resolveEntity replaces every external entity with empty text.
			int operation_number = -1;
			try 
			{
				ByteArrayInputStream inputStream = new ByteArrayInputStream(data.getBytes());
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxparser = factory.newSAXParser();
				SAXHandler sh = new SAXHandler();
				
				saxparser.parse(inputStream, sh);
				operation_number = sh.getOperation_number();
			} 
			catch (Exception e) 
			{
				
			}
			return operation_number;
		}
		

		

		
		/**
		 * An inner class, so it writes device_cad_request_status of the enclosing ReadStream. Each
		 * recognised start element overwrites operation_number, so the last recognised element in
		 * the document decides. Unrecognised elements leave it unchanged, and -7 remains if none
		 * match.
		 */
		class SAXHandler extends DefaultHandler 
		{
			

			private String _name = "";

			private int operation_number = -7;

						
			public int getOperation_number() 
			{
				return operation_number;
			}
			
			@Override
			public void startDocument() throws SAXException 
			{}
			
			@Override
			public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
			{
				_name = localName;
				
			
				if (localName.equals("CrmAppDef"))
					operation_number = 1;
				else if(localName.equals("ServerRequest"))
					operation_number = 19;
				else if(localName.equals("Ping"))
					operation_number = 2;
				else if(localName.equals("Lkup_Resp"))
					operation_number = 3;
				else if(localName.equals("Dwnld_Resp"))
					operation_number = 4;
				else if(localName.equals("New"))
					operation_number = 7;
				else if(localName.equals("Login_Resp"))
					operation_number = 8;
				else if(localName.equals("Server_Resp"))
					operation_number = 9;
				else if(localName.equals("ClearDevice"))
					operation_number = 10;
				else if(localName.equals("CRMUpdate"))
					operation_number = 0;
				else if(localName.equals("ReloadDevice"))
					operation_number = 11;
				else if(localName.equals("SwitchConnectiontypeResp"))//SwitchConnection on device
					operation_number = 12;
				else if(localName.equals("GpsRequest"))				//Gps request
					operation_number = 13;
				else if(localName.equals("ClearCadAndData"))
					operation_number = 14;
				else if(localName.equals("DataLoad"))
					operation_number = 15;
				else if(localName.equals("ActivationResponse"))
					operation_number = 20;
			}
			
			
			@Override
			public void endElement(String uri, String localName, String qName)
				throws SAXException 
			{}
		
			@Override
			public void endDocument() throws SAXException 
			{}
			
			
			@Override
			public void characters(final char[] ch, final int start,
					final int length) throws SAXException  
			{
				final String text = new String(ch, start, length);
				
				// Only inside a Server_Resp (9): Status text is copied out, and an Oper of
				// DeviceRequest or CadRequest turns the operation into 37. Example: a Server_Resp
				// with Oper "CadRequest" gives 37, which is routed to ParseServerRes even without
				// CAD tables.
				if(operation_number == 9)
				{		
					if("Status".equals(_name))
						device_cad_request_status = text;
					else if("Oper".equals(_name))
					{
						if("DeviceRequest".equals(text) || "CadRequest".equals(text))
							operation_number = 37;
					}
				}

				
				
				
		}
			
			@Override
			public void fatalError(SAXParseException e) throws SAXException 
			{
				// Errors force -1, so checkRootAndFindOperation reports the message as
				// unparseable.
				operation_number = -1;
			}

			@Override
			public void error(SAXParseException e) throws SAXException 
			{
				operation_number = -1;
			}

			@Override
			public void warning(SAXParseException e) throws SAXException {}
			
			@Override
			public void skippedEntity(String name) throws SAXException 
			{}

			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException
			{
				// Every external entity resolves to empty content, so none is fetched.
				return new InputSource(new StringReader(""));
			}

		}
		
		
}
