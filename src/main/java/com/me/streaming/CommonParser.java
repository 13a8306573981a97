/*
 * Routes SAX callbacks for several XML response types to a concrete parser chosen by the first
 * recognized element name. The parser field is the only shared state: it is null until a match,
 * then receives every later startElement, endElement, characters and endDocument call. Callbacks
 * that arrive before a match are ignored. The CrmAppDef branch also resets app state and opens the
 * loading screen before delegating.
 */
package com.me.streaming;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.me.main.CommonInstance;
import com.me.main.MeApp;
import com.me.main.MeMain;
import com.me.ui.common.CadLoadingScreen;
import com.me.utils.DBUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommonParser extends DefaultHandler implements StreamInterface {
	/**
	 * Once set, this is never replaced, so a later element named like another root still goes to
	 * the first chosen parser.
	 */
	StreamInterface parser = null;
	MeApp Me = new MeApp();

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String rawName,
			Attributes attributes) throws SAXException {

		// A matching element is forwarded to the new parser, so that parser also sees its own root
		// tag; a Dwnld_Resp or unknown name leaves this null, so nested elements are still tested.
		if (parser == null) {
			if (rawName.equals("DataDownLoad")) {
				parser = new DataDownloadParser();
				parser.startElement(uri, localName, rawName, attributes);
			} else if (rawName.equals("Server_Resp")) {
				parser = new ServerResParser();
				parser.startElement(uri, localName, rawName, attributes);
			} else if (rawName.equals("ServerRequest")) {
				parser = new ServerResParser();
				parser.startElement(uri, localName, rawName, attributes);
			} else if (rawName.equals("Login_Resp")) {
				parser = new ServerResParser();
				parser.startElement(uri, localName, rawName, attributes);
			} else if (rawName.equals("Lkup_Resp")) {
				parser = new LookupParser();
				parser.startElement(uri, localName, rawName, attributes);
			} else if (rawName.equals("Dwnld_Resp")) {
				// download responses are not handled here
			} else if (rawName.equals("CrmAppDef")) {

				// The loading screen gets false when the cad_menuitems table already exists and
				// true otherwise.
				boolean	 isCadWithActivation = true;
				DBUtils dbUtil = new DBUtils();
				if(dbUtil.isTableExist("cad_menuitems")	)
					isCadWithActivation = false;
				
				Me.appLog("___ CAD is Recieved: Started parsing...");
				
				CommonInstance.commonthreads.setNeedContinousAction(false);
				CommonInstance.commonthreads.clearMeNotifications();
				
				SharedPreferences settings = MeMain.me.getSharedPreferences("activation_information", 0);
	            SharedPreferences.Editor prefsEditor = settings.edit();
			    // Removes every stored activation_information entry and writes synchronously
			    // before the loading screen starts.
			    prefsEditor.clear();
			    prefsEditor.commit();
	    			    
			    Me.clearAppStores();

				Context me = MeMain.me;
				Intent mHomeIntent = new Intent(me, CadLoadingScreen.class);
				mHomeIntent.putExtra("isCadWithActivation", isCadWithActivation);
				// If CadLoadingScreen is already in the task, the activities above it are
				// finished.
				mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				me.startActivity(mHomeIntent);
				
				CommonInstance.commonthreads.stopPollingthread();
				
				parser = new CadParser();
				parser.startElement(uri, localName, rawName, attributes);
			}

		} else {
			if (rawName.equals("Action")) {
				// no special handling; delegated like any other element
			}
			parser.startElement(uri, localName, rawName, attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String rawName) throws SAXException {
		if (parser != null)
			parser.endElement(uri, localName, rawName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (parser != null)
			parser.characters(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		// Only forwarded when some element selected a parser.
		if (parser != null)
			parser.endDocument();
	}

}
