/*
 * Builds the XML request and response bodies that the client sends to a server, and returns each
 * one as a String. Every call uses a fresh Android XmlSerializer that writes into its own
 * StringWriter. Most builders test isNewXml, which returns true. They then call
 * addHeaderToSerializer, which opens a Request root with an operation attribute and writes a
 * Header from the shared Me field. Next they open Data, write their payload, and close Data and
 * Request before endDocument. The other branch writes a flat root with Name, Pwd and PIN children,
 * and a few builders write a headerless root of their own.
 */
package com.me.utils;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.me.main.MeApp;
import com.me.main.MeMain;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no state other than the Me field, so each call builds its own document. The methods take
 * plain strings and maps and return the serialized text.
 */
public class XMLUtils {

	/**
	 * Created once per XMLUtils instance. Every header and every flat-layout branch reads its user
	 * name, password, device id and version strings from this object at the moment the document is
	 * written.
	 */
	MeApp Me = new MeApp();

	/**
	 * Writes the XML declaration, then opens Request with version 1 and the given type as its
	 * operation attribute, then writes a complete Header. Request is left open, so every caller
	 * must later close Data (if it opened one) and then Request itself. The serializer must
	 * already have its output set. Any exception is printed and not rethrown, so the caller goes
	 * on writing after a partial header.
	 */
	private void addHeaderToSerializer(XmlSerializer serializer, String type) {
		try {

			// Passing true writes standalone='yes' in the declaration. The declaration must be the
			// first output, which is why callers invoke this helper right after setOutput.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Request");
			serializer.attribute("", "version", "1");
			serializer.attribute("", "operation", type);

			// Header children are taken from Me in this order: Name, Password, Pin (the unique
			// device id), ClientVersion and CadVersion.
			serializer.startTag("", "Header");
			serializer.startTag("", "Name");
			serializer.text(Me.getCrmUserName());
			serializer.endTag("", "Name");
			serializer.startTag("", "Password");
			serializer.text(Me.getCrmPassword());
			serializer.endTag("", "Password");
			serializer.startTag("", "Pin");
			serializer.text(Me.getUniqueDeviceID());
			serializer.endTag("", "Pin");
			serializer.startTag("", "ClientVersion");
			serializer.text(Me.getClientVersion());
			serializer.endTag("", "ClientVersion");
			serializer.startTag("", "CadVersion");
			serializer.text(Me.getCADVersion());
			serializer.endTag("", "CadVersion");
			serializer.endTag("", "Header");

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns a constant true, so every method that tests it writes the Request/Header layout
	 * built by addHeaderToSerializer.
	 */
	private boolean isNewXml() {
		return true;
	}

	/**
	 * Entry point for record payloads; because isNewXml is true, it hands the whole list to
	 * writeXmlForFirstCompatible. Each map describes one element. xml_tag is its name and value is
	 * its content. A texttype of cdata selects a CDATA section, and every other key becomes an
	 * attribute.
	 */
	public String writeXml(String mainTag,
			ArrayList<HashMap<String, String>> tagsAndValues) {
		if (isNewXml()) {
			return writeXmlForFirstCompatible(mainTag, tagsAndValues);
		} else {
			// In the flat layout, mainTag is the root and Me's Name and Pwd are written before the
			// entries, without a PIN element.
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", mainTag);
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				for (int i = 0; i < tagsAndValues.size(); i++) {

					HashMap<String, String> dataHash = tagsAndValues.get(i);
					String value = dataHash.get("value");
					String xml_tag = dataHash.get("xml_tag");
					// Entries with an empty value are dropped. If a map has no value key, value is
					// null, length() throws, and the catch below rethrows the error as a
					// RuntimeException.
					if (value.length() > 0) {

						serializer.startTag("", xml_tag);
						// Attributes are written in HashMap iteration order, which need not match
						// the order in which keys were put into the map.
						for (String key : dataHash.keySet()) {
							if (key.equals("xml_tag") || key.equals("value")
									|| key.equals("texttype")) {
								continue;
							} else {
								serializer.attribute("", key,
										dataHash.get(key));
							}
						}
						String texttype = dataHash.get("texttype");
						if (texttype != null && texttype.equals("cdata")) {
							serializer.cdsect(value);
						} else {
							serializer.text(String.valueOf(value));
						}
						serializer.endTag("", xml_tag);

					}
				}

				serializer.endTag("", mainTag);

				serializer.endDocument();

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return writer.toString();
		}

	}

	/**
	 * Builds a Request whose operation is mainTag, then walks tagsAndValues twice. The first pass
	 * lifts the identifying entries into Data, and the second writes the rest as Field elements
	 * inside DsFields. Example: mainTag New with {xml_tag=Type, value=3} and {xml_tag=Subject,
	 * value=Hi, texttype=cdata, label=L} gives DsModuleId 3, then DsFields holding <Field
	 * name="Subject" label="L"> with Hi in a CDATA section.
	 */
	public String writeXmlForFirstCompatible(String mainTag,
			ArrayList<HashMap<String, String>> tagsAndValues) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			// setOutput must come before addHeaderToSerializer, because the helper starts writing
			// the declaration immediately.
			serializer.setOutput(writer);
			addHeaderToSerializer(serializer, mainTag);

			serializer.startTag("", "Data");
			// The first pass maps Type to DsModuleId, UID to DsRecordId and requestId to
			// ClientRequestId. It has no empty-value check, so an empty Type still yields an empty
			// DsModuleId, and a repeated tag yields a repeated element. This pass must finish
			// before DsFields opens, because these elements sit directly under Data.
			for (int i = 0; i < tagsAndValues.size(); i++) {
				HashMap<String, String> dataHash = tagsAndValues.get(i);
				String value = dataHash.get("value");
				String xml_tag = dataHash.get("xml_tag");

				if ("Type".equals(xml_tag)) {
					serializer.startTag("", "DsModuleId");
					serializer.text(value);
					serializer.endTag("", "DsModuleId");
				} else if ("UID".equals(xml_tag)) {
					serializer.startTag("", "DsRecordId");
					serializer.text(value);
					serializer.endTag("", "DsRecordId");
				} else if ("requestId".equals(xml_tag)) {
					serializer.startTag("", "ClientRequestId");
					serializer.text(value);
					serializer.endTag("", "ClientRequestId");
				}
			}

			serializer.startTag("", "DsFields");

			for (int i = 0; i < tagsAndValues.size(); i++) {
				HashMap<String, String> dataHash = tagsAndValues.get(i);
				String value = dataHash.get("value");
				String xml_tag = dataHash.get("xml_tag");
				// Empty values are skipped unless mainTag is Update, in which case they are
				// written as Field elements with empty text. A null value throws here, as it does
				// in writeXml.
				if (value.length() > 0 || "Update".equals(mainTag)) {

					// Header-level tags are written above, not as fields
					if ("Type".equals(xml_tag)) {

					} else if ("UID".equals(xml_tag)) {

					} else if ("PIN".equals(xml_tag)) {

					} else if ("requestId".equals(xml_tag)) {

					} else {

						// Every remaining tag becomes <Field name=xml_tag>. Type, UID and
						// requestId are excluded because the first pass already wrote them. PIN is
						// excluded too, and since the first pass does not write it either, it does
						// not appear anywhere in the output.
						serializer.startTag("", "Field");
						serializer.attribute("", "name", xml_tag);
						// Map keys other than xml_tag, value and texttype follow name as further
						// attributes, in HashMap order.
						for (String key : dataHash.keySet()) {
							if (key.equals("xml_tag") || key.equals("value")
									|| key.equals("texttype")) {
								continue;
							} else {
								serializer.attribute("", key,
										dataHash.get(key));
							}
						}

						String texttype = dataHash.get("texttype");
						// A texttype of cdata puts the value in a CDATA section without escaping
						// it; any other or missing texttype writes escaped text.
						if (texttype != null && texttype.equals("cdata")) {
							serializer.cdsect(value);
						} else {
							serializer.text(String.valueOf(value));
						}

						serializer.endTag("", "Field");

					}

				}
			}
			// Closes DsFields, Data and the Request opened by addHeaderToSerializer, in the
			// reverse of the order they were opened.
			serializer.endTag("", "DsFields");
			serializer.endTag("", "Data");
			serializer.endTag("", "Request");
			// endDocument closes any unclosed tags and flushes the output into the StringWriter,
			// so the string is read only after this call.
			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

	/**
	 * Builds the Cad_Resp document describing this device: model, a fixed token and type, time
	 * zone, OS release, app version and an emulator flag. The version lookup runs before
	 * serialization starts. If it fails, the defaults stay and Client-Ver reads " (0)".
	 */
	public String cadResponseXml() {
		Context context = MeMain.me;
		String versionName = "";
		int versionCode = 0;
		try {
			// Both lookups ask the package manager of MeMain.me about this app's own package. If
			// the first lookup throws, the second is skipped and versionCode stays 0.
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e1) {
			// Just print the stack trace.
			e1.printStackTrace();
		}

		boolean isNewXml = isNewXml();
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			if (isNewXml) {
				// In the header layout the device fields are wrapped in Data, which is closed at
				// the end together with Request.
				addHeaderToSerializer(serializer, "Cad_Resp");
				serializer.startTag("", "Data");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Cad_Resp");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}
			// Build.MODEL is the device model string. When Me reports an emulator it is replaced
			// by a fixed name, and the same check later sets IsSimulator.
			String deviceName = Build.MODEL;

			if (Me.isEmulator()) {
				deviceName = "Android Emulator";
			}
			serializer.startTag("", "DeviceName");
			serializer.text(deviceName);
			serializer.endTag("", "DeviceName");
			serializer.startTag("", "DeviceToken");
			serializer.text("nil");
			serializer.endTag("", "DeviceToken");
			serializer.startTag("", "DeviceType");
			serializer.text("Android");
			serializer.endTag("", "DeviceType");

			// The zone ID comes from the default Calendar, so it reflects the device's default
			// time zone at call time, for example America/New_York.
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			serializer.startTag("", "TimeZone");
			serializer.text(tz.getID());
			serializer.endTag("", "TimeZone");

			serializer.startTag("", "OsVersion");
			serializer.text(Build.VERSION.RELEASE);
			serializer.endTag("", "OsVersion");

			serializer.startTag("", "Client-Ver");
			// Formatted as the name, a space, then the code in parentheses. For example,
			// versionName 2.1 and versionCode 15 give 2.1 (15).
			serializer.text(versionName + " (" + versionCode + ")");
			serializer.endTag("", "Client-Ver");

			// Written as 1 on an emulator and 0 otherwise; the local variable isDebug holds that
			// flag.
			serializer.startTag("", "IsSimulator");
			String isDebug = "0";
			if (Me.isEmulator()) {
				isDebug = "1";
			}
			serializer.text(isDebug);
			serializer.endTag("", "IsSimulator");

			// Closing mirrors the opening branch: Data then Request for the header layout, or the
			// flat Cad_Resp root otherwise.
			if (isNewXml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "Cad_Resp");
			}
			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

	/**
	 * Build a XML which should be passed before activation.
	 */
	public String getActivationXML(String Email) {

		// Writes an ActivationRequest root containing only CustomerEmail. No header and no Me
		// values are used, and isNewXml is not consulted.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "ActivationRequest");
			serializer.startTag("", "CustomerEmail");
			serializer.text(Email);
			serializer.endTag("", "CustomerEmail");
			serializer.endTag("", "ActivationRequest");
			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Build a XML for the polling request
	 */
	public String getPollingRequest() {
		// In the header layout the request has no payload, only an empty Data element. The flat
		// layout adds a fixed TIMEOUT of 1 instead.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			if (isNewXml()) {
				addHeaderToSerializer(serializer, "PollingRequest");
				serializer.startTag("", "Data");
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "PollingRequest");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");
				serializer.startTag("", "TIMEOUT");
				serializer.text("1");
				serializer.endTag("", "TIMEOUT");
				serializer.endTag("", "PollingRequest");
			}
			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Build a XML which should be requested for getting user CADId
	 */

	public String getDEviceRequest(String Email, String username,
			String password, String CompatibilityVersion) {
		// Writes a DeviceRequest root using the caller's username and password rather than Me's,
		// plus Me's device id and the given email. It adds fixed values (Language 1,
		// CommunicationMode BIS), the app version as versionName (versionCode), and
		// CompatibilityVersion. It never tests isNewXml, so its layout is always the same. If the
		// package lookup fails, Version reads " (0)".
		Context context = MeMain.me;
		String versionName = "";
		int versionCode = 0;
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e1) {
			// Just print the stack trace.
			e1.printStackTrace();
		}
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();

		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "DeviceRequest");
			serializer.startTag("", "Name");
			serializer.text(username);
			serializer.endTag("", "Name");
			serializer.startTag("", "Pwd");
			serializer.text(password);
			serializer.endTag("", "Pwd");
			serializer.startTag("", "Pin");
			serializer.text(Me.getUniqueDeviceID());
			serializer.endTag("", "Pin");
			serializer.startTag("", "CustomerEmail");
			serializer.text(Email);
			serializer.endTag("", "CustomerEmail");
			serializer.startTag("", "Language");
			serializer.text("1");
			serializer.endTag("", "Language");
			serializer.startTag("", "CommunicationMode");
			serializer.text("BIS");
			serializer.endTag("", "CommunicationMode");
			serializer.startTag("", "Version");
			serializer.text(versionName + " (" + versionCode + ")");
			serializer.endTag("", "Version");
			serializer.startTag("", "CompatibilityVersion");
			serializer.text(CompatibilityVersion);
			serializer.endTag("", "CompatibilityVersion");

			serializer.endTag("", "DeviceRequest");
			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Build a XML for the CAD request
	 */
	public String getCadRequest() {
		// The header layout puts a single DeviceType of Android inside Data.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			if (isNewXml()) {

				addHeaderToSerializer(serializer, "CadRequest");
				serializer.startTag("", "Data");
				serializer.startTag("", "DeviceType");
				serializer.text("Android");
				serializer.endTag("", "DeviceType");
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "CadRequest");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "Pin");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "Pin");
				serializer.startTag("", "DeviceType");
				serializer.text("Android");
				serializer.endTag("", "DeviceType");
				serializer.endTag("", "CadRequest");
			}
			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Build a XML which should be passed to login
	 */
	public String getLoginRequest(String username, String pwd) {
		// Builds the header inline instead of calling addHeaderToSerializer, because the name and
		// password come from the arguments. Only Pin is taken from Me, ClientVersion and
		// CadVersion are not written, and Data stays empty.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			if (isNewXml()) {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Request");
				serializer.attribute("", "version", "1");
				serializer.attribute("", "operation", "Login");
				serializer.startTag("", "Header");
				serializer.startTag("", "Name");
				serializer.text(username);
				serializer.endTag("", "Name");
				serializer.startTag("", "Password");
				serializer.text(pwd);
				serializer.endTag("", "Password");
				serializer.startTag("", "Pin");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "Pin");
				serializer.endTag("", "Header");
				serializer.startTag("", "Data");
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Login");
				serializer.startTag("", "Name");
				serializer.text(username);
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(pwd);
				serializer.endTag("", "Pwd");
				serializer.startTag("", "UID");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "UID");
				serializer.endTag("", "Login");

			}

			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Acknowledges a CRM operation. The operation name is option with _Resp appended, so Update
	 * gives Update_Resp. moduleid and uid become DsModuleId and DsRecordId, Status is always 0,
	 * and RowIndex echoes the caller's value.
	 */
	public String getCRMUpdateResponse(String option, String moduleid,
			String uid, String RowIndex) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				// The operation string is computed from option, so a null option produces the text
				// null_Resp through string concatenation.
				addHeaderToSerializer(serializer, option + "_Resp");
				serializer.startTag("", "Data");
				serializer.startTag("", "DsModuleId");
				serializer.text(moduleid);
				serializer.endTag("", "DsModuleId");
				serializer.startTag("", "DsRecordId");
				serializer.text(uid);
				serializer.endTag("", "DsRecordId");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", option + "_Resp");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "Pin");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "Pin");
				serializer.startTag("", "Type");
				serializer.text(moduleid);
				serializer.endTag("", "Type");
				serializer.startTag("", "UID");
				serializer.text(uid);
				serializer.endTag("", "UID");
			}

			// Status and RowIndex are written after either opening branch, so both layouts share
			// them. The closing branch then ends whichever root is open.
			serializer.startTag("", "Status");
			serializer.text("0");
			serializer.endTag("", "Status");
			serializer.startTag("", "RowIndex");
			serializer.text(RowIndex);
			serializer.endTag("", "RowIndex");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", option + "_Resp");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Requests record uid of module moduleid together with its lookup records and related modules.
	 * lookupRecordid must not be null because its length is read; an empty array gives an empty
	 * LookUpIds. A null contextIds still gives an empty RelatedDsModuleIds, and each element is
	 * written through toString, so elements must be non-null. Example: lookups {a, b} and
	 * contextIds [7] give two LookUpId elements and one RelatedDsModuleId 7.
	 */
	public String getDownloadRequest(String moduleid, String uid,
			String[] lookupRecordid, ArrayList<Object> contextIds) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "Dwnld");
				serializer.startTag("", "Data");
				serializer.startTag("", "DsModuleId");
				serializer.text(moduleid);
				serializer.endTag("", "DsModuleId");
				serializer.startTag("", "DsRecordId");
				serializer.text(uid);
				serializer.endTag("", "DsRecordId");
				serializer.startTag("", "LookUpIds");
				for (int i = 0; i < lookupRecordid.length; i++){
					serializer.startTag("", "LookUpId");
					serializer.text(lookupRecordid[i]);
					serializer.endTag("", "LookUpId");
				}
				serializer.endTag("", "LookUpIds");
				serializer.startTag("", "RelatedDsModuleIds");
				if (contextIds != null) {
					for (int i = 0; i < contextIds.size(); i++) {
						serializer.startTag("", "RelatedDsModuleId");
						serializer.text(contextIds.get(i).toString());
						serializer.endTag("", "RelatedDsModuleId");
					}
				}
				serializer.endTag("", "RelatedDsModuleIds");
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");

			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Dwnld");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");
				serializer.startTag("", "Type");
				serializer.text(moduleid);
				serializer.endTag("", "Type");
				serializer.startTag("", "UID");
				serializer.text(uid);
				serializer.endTag("", "UID");
				for (int i = 0; i < lookupRecordid.length; i++)
				{
					serializer.startTag("", "LKPID");
					serializer.text(lookupRecordid[i]);
					serializer.endTag("", "LKPID");
				}
				if (contextIds != null) {
					for (int i = 0; i < contextIds.size(); i++){
						serializer.startTag("", "AssocType");
						serializer.text(contextIds.get(i).toString());
						serializer.endTag("", "AssocType");
					}
				}
				serializer.endTag("", "Dwnld");

			}

			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Reports the status of one packet. requestId becomes DsRecordId, and CONTENTID and Status
	 * follow in both layouts. In the header layout the operation attribute is Dwnld.
	 */
	public String getPacketResponse(String requestId, String contentReqId,
			String Status) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "Dwnld");
				serializer.startTag("", "Data");
				serializer.startTag("", "DsRecordId");				
				serializer.text(requestId);
				serializer.endTag("", "DsRecordId");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Packt_Resp");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "Pin");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "Pin");
				serializer.startTag("", "UID");
				serializer.text(requestId);
				serializer.endTag("", "UID");

			}
			serializer.startTag("", "CONTENTID");
			serializer.text(contentReqId);
			serializer.endTag("", "CONTENTID");
			serializer.startTag("", "Status");
			serializer.text(Status);
			serializer.endTag("", "Status");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "Packt_Resp");
			}

			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * isInitLoad picks the operation name: Init_Resp when true, Dnload_Resp otherwise. The payload
	 * is DsRecordId from requestId followed by Status.
	 */
	public String getDownloadResponse(String requestId, String Status,
			boolean isInitLoad) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			String rootTag = "Dnload_Resp";
			if (isInitLoad) {
				rootTag = "Init_Resp";
			}
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				// The same rootTag serves as the header operation here and as the root element
				// name in the flat branch.
				addHeaderToSerializer(serializer, rootTag);
				serializer.startTag("", "Data");
				serializer.startTag("", "DsRecordId");				
				serializer.text(requestId);
				serializer.endTag("", "DsRecordId");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", rootTag);
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "Pin");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "Pin");
				serializer.startTag("", "UID");
				serializer.text(requestId);
				serializer.endTag("", "UID");

			}
			serializer.startTag("", "Status");
			serializer.text(Status);
			serializer.endTag("", "Status");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", rootTag);
			}

			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Answers a Ping with the app version, the given CompatibilityVersion, and a Modules list
	 * built from hash. The map's keys become element-name suffixes and its values become counts.
	 * If the package lookup fails, Client-Ver reads " (0)".
	 */
	public String getPingResponse(HashMap<String, String> hash,
			String CompatibilityVersion) {
		Context context = MeMain.me;
		String versionName = "";
		int versionCode = 0;

		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;

		} catch (Exception e1) {

			e1.printStackTrace();
		}

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "ClientResponse");
				serializer.startTag("", "Data");

			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientResponse");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}

			// The Action is fixed to Ping, which distinguishes this ClientResponse from the other
			// builders that share the same operation name.
			serializer.startTag("", "Action");
			serializer.text("Ping");
			serializer.endTag("", "Action");
			serializer.startTag("", "Client-Ver");
			serializer.text(versionName + " (" + versionCode + ")");
			serializer.endTag("", "Client-Ver");
			serializer.startTag("", "CompatibilityVersion");
			serializer.text(CompatibilityVersion);
			serializer.endTag("", "CompatibilityVersion");
			serializer.startTag("", "Modules");
			// Each entry becomes an element named Type plus the key; for example, key 5 with value
			// 12 gives <Type5>12</Type5>. Keys must therefore contain only characters valid in an
			// XML name, and the order follows HashMap iteration.
			for (Object k : hash.keySet()) {
				String key = k.toString();
				String count = hash.get(key);
				serializer.startTag("", "Type" + key);
				serializer.text(count);
				serializer.endTag("", "Type" + key);
			}
			serializer.endTag("", "Modules");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientResponse");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Reports the caller's action with a fixed Status of 0 under a ClientResponse operation.
	 */
	public String getClearDeviceDataResponse(String action) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "ClientResponse");
				serializer.startTag("", "Data");

			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientResponse");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}

			serializer.startTag("", "Action");
			serializer.text(action);
			serializer.endTag("", "Action");

			serializer.startTag("", "Status");
			serializer.text("0");
			serializer.endTag("", "Status");

			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientResponse");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Same shape as getClearDeviceDataResponse, with the action fixed to DataLoad.
	 */
	public String getDataLoadResponse() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {

				addHeaderToSerializer(serializer, "ClientResponse");
				serializer.startTag("", "Data");

			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientResponse");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");
			}
			serializer.startTag("", "Action");
			serializer.text("DataLoad");
			serializer.endTag("", "Action");

			serializer.startTag("", "Status");
			serializer.text("0");
			serializer.endTag("", "Status");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientResponse");
			}

			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Writes an MERegistration root with CompatibilityVersion 2 as an attribute and the
	 * registration fields as children, with no header or Me values. product is written twice, as
	 * ProductType and as DataSource, while RegistrationType and ProductOfInterest are fixed
	 * strings.
	 */
	public String getMERegestrationRequest(String firstname, String lastname,
			String CompanyName, String phone, String country, String email,
			String product, String device) {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "MERegistration");
			serializer.attribute("", "CompatibilityVersion", "2");
			serializer.startTag("", "FirstName");
			serializer.text(firstname);
			serializer.endTag("", "FirstName");

			serializer.startTag("", "LastName");
			serializer.text(lastname);
			serializer.endTag("", "LastName");

			serializer.startTag("", "CompanyName");
			serializer.text(CompanyName);
			serializer.endTag("", "CompanyName");

			serializer.startTag("", "PhoneNumber");
			serializer.text(phone);
			serializer.endTag("", "PhoneNumber");

			serializer.startTag("", "Country");
			serializer.text(country);
			serializer.endTag("", "Country");

			serializer.startTag("", "MailAddress");
			serializer.text(email);
			serializer.endTag("", "MailAddress");

			serializer.startTag("", "ProductType");
			serializer.text(product);
			serializer.endTag("", "ProductType");

			serializer.startTag("", "Device");
			serializer.text(device);
			serializer.endTag("", "Device");

			serializer.startTag("", "RegistrationType");
			serializer.text("1");
			serializer.endTag("", "RegistrationType");

			serializer.startTag("", "DataSource");
			serializer.text(product);
			serializer.endTag("", "DataSource");

			serializer.startTag("", "ProductOfInterest");
			serializer.text("Swift MEAP");
			serializer.endTag("", "ProductOfInterest");
			serializer.endTag("", "MERegistration");
			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Asks to remove record uid of module moduleid. In the header layout requestid goes into
	 * ClientRequestId. isremovefromcrm is written unchanged into IsRemoveFromCrm in both layouts.
	 */
	public String getRemoveRecordRequest(String moduleid, String uid,
			String requestid, String isremovefromcrm) {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {

				addHeaderToSerializer(serializer, "Rem");
				serializer.startTag("", "Data");
				serializer.startTag("", "DsModuleId");
				serializer.text(moduleid);
				serializer.endTag("", "DsModuleId");
				serializer.startTag("", "DsRecordId");
				serializer.text(uid);
				serializer.endTag("", "DsRecordId");
				serializer.startTag("", "ClientRequestId");
				serializer.text(requestid);
				serializer.endTag("", "ClientRequestId");
			} else {

				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Rem");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");
				serializer.startTag("", "Type");
				serializer.text(moduleid);
				serializer.endTag("", "Type");
				serializer.startTag("", "UID");
				serializer.text(uid);
				serializer.endTag("", "UID");

			}

			serializer.startTag("", "IsRemoveFromCrm");
			serializer.text(isremovefromcrm);
			serializer.endTag("", "IsRemoveFromCrm");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "Rem");
			}

			serializer.endDocument();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Echoes a data download step. Every argument is written as text in this fixed order: Action,
	 * LoadId, CommonResponseId, DownLoadMode, Status, ModuleIds, IsAnyNew. These follow either the
	 * header or the flat opening.
	 */
	public String getDataDownloadResponse(String action, String loadid,
			String commonResId, String downloadMode, String moduleIds,
			String anynew, String Status) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "DataDownLoadResponse");
				serializer.startTag("", "Data");
			} else {

				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "DataDownLoadResponse");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}

			serializer.startTag("", "Action");
			serializer.text(action);
			serializer.endTag("", "Action");

			serializer.startTag("", "LoadId");
			serializer.text(loadid);
			serializer.endTag("", "LoadId");

			serializer.startTag("", "CommonResponseId");
			serializer.text(commonResId);
			serializer.endTag("", "CommonResponseId");

			serializer.startTag("", "DownLoadMode");
			serializer.text(downloadMode);
			serializer.endTag("", "DownLoadMode");

			serializer.startTag("", "Status");
			serializer.text(Status);
			serializer.endTag("", "Status");

			serializer.startTag("", "ModuleIds");
			serializer.text(moduleIds);
			serializer.endTag("", "ModuleIds");

			serializer.startTag("", "IsAnyNew");
			serializer.text(anynew);
			serializer.endTag("", "IsAnyNew");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "DataDownLoadResponse");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * The most general ClientResponse builder: only the caller's action and status are written
	 * inside Data.
	 */
	public String getClientResponse(String action, String status) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);

			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "ClientResponse");
				serializer.startTag("", "Data");

			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientResponse");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}

			serializer.startTag("", "Action");
			serializer.text(action);
			serializer.endTag("", "Action");
			serializer.startTag("", "Status");
			serializer.text(status);
			serializer.endTag("", "Status");

			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientResponse");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Requests a file by name, with the fixed action DownloadAttachment, under a ClientRequest
	 * operation.
	 */
	public String getAttachmentDownloadRequest(String filename) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "ClientRequest");
				serializer.startTag("", "Data");
			} else {

				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientRequest");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}

			serializer.startTag("", "Action");
			serializer.text("DownloadAttachment");
			serializer.endTag("", "Action");
			serializer.startTag("", "FileName");
			serializer.text(filename);
			serializer.endTag("", "FileName");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientRequest");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Same as getAttachmentDownloadRequest except that the action is DownloadJSFile. The url
	 * argument is written under the FileName tag.
	 */
	public String getFileDownloadRequest(String url) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "ClientRequest");
				serializer.startTag("", "Data");
			} else {

				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientRequest");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}

			serializer.startTag("", "Action");
			serializer.text("DownloadJSFile");
			serializer.endTag("", "Action");
			serializer.startTag("", "FileName");
			serializer.text(url);
			serializer.endTag("", "FileName");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientRequest");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Reports the given action, with requestid in a RequestId element, inside a ClientResponse.
	 */
	public String getDatabaseUploadResponse(String action, String requestid) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();

			if (isNewxml) {
				addHeaderToSerializer(serializer, "ClientResponse");
				serializer.startTag("", "Data");

			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientResponse");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");

			}

			serializer.startTag("", "Action");
			serializer.text(action);
			serializer.endTag("", "Action");
			serializer.startTag("", "RequestId");
			serializer.text(requestid);
			serializer.endTag("", "RequestId");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientResponse");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Requests a single record. ClientRequestId comes first, then Action DownloadRecords, then
	 * DsModuleId, then uid as the only DsRecordId inside DsRecordIds.
	 */
	public String getDownloadRequest(String moduleid, String uid,
			String requestId) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			boolean isNewxml = isNewXml();
			if (isNewxml) {
				addHeaderToSerializer(serializer, "ClientRequest");
				serializer.startTag("", "Data");
			} else {
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "ClientResponse");
				serializer.startTag("", "Name");
				serializer.text(Me.getCrmUserName());
				serializer.endTag("", "Name");
				serializer.startTag("", "Pwd");
				serializer.text(Me.getCrmPassword());
				serializer.endTag("", "Pwd");
				serializer.startTag("", "PIN");
				serializer.text(Me.getUniqueDeviceID());
				serializer.endTag("", "PIN");
			}

			serializer.startTag("", "ClientRequestId");
			serializer.text(requestId);
			serializer.endTag("", "ClientRequestId");
			serializer.startTag("", "Action");
			serializer.text("DownloadRecords");
			serializer.endTag("", "Action");
			serializer.startTag("", "DsModuleId");
			serializer.text(moduleid);
			serializer.endTag("", "DsModuleId");
			serializer.startTag("", "DsRecordIds");
			serializer.startTag("", "DsRecordId");
			serializer.text(uid);
			serializer.endTag("", "DsRecordId");
			serializer.endTag("", "DsRecordIds");
			if (isNewxml) {
				serializer.endTag("", "Data");
				serializer.endTag("", "Request");
			} else {
				serializer.endTag("", "ClientRequest");
			}

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Sends usage figures as a JSON string inside a Report element. It never tests isNewXml, so it
	 * always uses the header layout with a ClientRequest operation.
	 */
	public String getDeviceUsageRequest(String requestId,
			HashMap<String, String> usageDetails) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			
			addHeaderToSerializer(serializer, "ClientRequest");
			serializer.startTag("", "Data");
			serializer.startTag("", "ClientRequestId");
			serializer.text(requestId);
			serializer.endTag("", "ClientRequestId");
			serializer.startTag("", "Action");
			serializer.text("Report");
			serializer.endTag("", "Action");
			// created_date is the send time in epoch milliseconds, not a value taken from
			// usageDetails.
			String timemillis= String.valueOf(System.currentTimeMillis());
			JSONObject repObject=new JSONObject();
			// minutes_in_use arrives in milliseconds and is converted to whole minutes,
			// truncating, so 150000 becomes 2. A missing or empty value gives 0. A non-numeric
			// value throws NumberFormatException, which the catch rethrows.
			String usagemilli=usageDetails.get("minutes_in_use");
			long usageminute=0;
			if(usagemilli!=null&&usagemilli.length()>0){
				usageminute = TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(usagemilli));
			}
			
			repObject.put("minutes_in_use", Long.toString(usageminute));
			// The record counters are copied as given. With org.json, putting a null value removes
			// the key, so counters absent from usageDetails are left out of the report.
			repObject.put("records_deleted", usageDetails.get("records_deleted"));
			repObject.put("created_date", timemillis);
			repObject.put("records_created", usageDetails.get("records_created"));
			repObject.put("records_edited", usageDetails.get("records_edited"));
			
			
			// The JSON text is written as ordinary element text, so characters such as & and < are
			// escaped by the serializer; no CDATA section is used.
			String strReport=repObject.toString();
			serializer.startTag("", "Report");
			serializer.text(strReport);
			serializer.endTag("", "Report");
			serializer.endTag("", "Data");
			serializer.endTag("", "Request");

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return writer.toString();
	}

	/**
	 * Acknowledges a record operation described by response. Oper selects the operation name: New
	 * gives New_Resp_In, Update gives Upd_Resp_In, and anything else, including a missing Oper,
	 * gives Rem_Resp_In. The map's Type, UID and ClientRequestId become DsModuleId, DsRecordId and
	 * ClientRequestId, with the given status written between the record id and the request id.
	 */
	public String getClientAckResponse(String status,
			HashMap<String, String> response) {
		String result = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			String optype = response.get("Oper");
			String root_tag = "Rem_Resp_In";
			if ("New".equals(optype)) {
				root_tag = "New_Resp_In";
			} else if ("Update".equals(optype)) {
				root_tag = "Upd_Resp_In";
			}
			// Unlike most builders it does not test isNewXml and always writes the header layout.
			addHeaderToSerializer(serializer,root_tag);
			serializer.startTag("", "Data");
			serializer.startTag("", "DsModuleId");
			serializer.text(response.get("Type"));
			serializer.endTag("", "DsModuleId");
			serializer.startTag("", "DsRecordId");
			serializer.text(response.get("UID"));
			serializer.endTag("", "DsRecordId");
			serializer.startTag("", "Status");
			serializer.text(status);
			serializer.endTag("", "Status");
			serializer.startTag("", "ClientRequestId");
			serializer.text(response.get("ClientRequestId"));
			serializer.endTag("", "ClientRequestId");
			serializer.endTag("", "Data");
			serializer.endTag("", "Request");			
			serializer.endDocument();						
			// result is set only after endDocument succeeds. On failure the catch throws, so the
			// method never returns the initial null.
			result = writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

}
