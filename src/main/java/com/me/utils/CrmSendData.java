/*
 * Every request is a single form-encoded POST: getStreamForTheRequest does the sending,
 * getResponseForTheRequest reads the whole reply as UTF-8 text, and sendData discards the reply.
 */
package com.me.utils;

import com.me.main.MeApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a request XML to the ME server as the form field "xmldata" (the name the database upload
 * gives its XML part) and hands back the answer. A request that cannot be made gives null.
 */
public class CrmSendData {

	MeApp Me = new MeApp();

	/**
	 * Sends the request; whatever the server answers comes back through polling.
	 */
	public void sendData(String url, String xml) {
		// Asking for the input stream is what completes the exchange, so the stream is opened and
		// closed without being read.
		InputStream in = getStreamForTheRequest(url, xml);
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public String getResponseForTheRequest(String url, String xml) {
		InputStream in = getStreamForTheRequest(url, xml);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// Copies 4096-byte chunks until read returns -1 at the end of the stream.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Me.appLog("Reading the response of " + url + " failed: " + e.getMessage());
			return null;
		}
	}

	public InputStream getStreamForTheRequest(String url, String xml) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			// The XML is URL-encoded as one field value; e.g. <x/> is sent as xmldata=%3Cx%2F%3E.
			out.write(("xmldata=" + URLEncoder.encode(xml, "UTF-8")).getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here for error statuses such as 404 or 500, and the catch
			// turns that into null, as it does any network failure.
			return connection.getInputStream();
		} catch (Exception e) {
			Me.appLog("Request to " + url + " failed: " + e);
			return null;
		}
	}
}
