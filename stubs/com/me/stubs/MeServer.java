// Stand-in for the ME middleware server, which cannot be had here (see the class comment).
package com.me.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A stand-in for the ME middleware server, speaking the protocol the client code writes
 * (utils/XMLUtils) and reads (streaming/*Parser, utils/SAXHandler, ReadStream) at
 * http://127.0.0.1:port/me/CRMRecords and /me/PullMobileEdgeData. It holds users, CRM records and
 * attachment files in memory, seeded from stubs/seed.xml, and serves the CAD stubs/cad.xml and the
 * HTML component files in stubs/html. They are read from the file system: the folder "stubs" of the
 * working directory (the project root), or the folder given to the constructor.
 *
 * Each device (keyed by the Pin its requests carry) has a queue of messages; a poll takes one, or
 * gets EmptyBisResponse. Changes made by one device, or by a test through addRecord, updateRecord
 * and deleteRecord, reach every other device as a getupdates DataDownLoad (except a device that
 * is waiting for its CAD).
 */
public class MeServer {

	public static final String CONTEXT = "me";

	static final String ACK = "<Server_Resp><Oper>Ack</Oper><Status>0</Status></Server_Resp>";

	/** A CRM record: its CRM id, module id and field values by xml tag. */
	public static class Record {
		public final String id, moduleId;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		boolean initload = true;

		Record(String id, String moduleId) {
			this.id = id;
			this.moduleId = moduleId;
		}

		Record copy() {
			Record r = new Record(id, moduleId);
			r.fields.putAll(fields);
			return r;
		}
	}

	/** One request as received: servlet path, operation (or root element), device id, body. */
	public static class Received {
		public final String path, operation, pin, xml;

		Received(String path, String operation, String pin, String xml) {
			this.path = path;
			this.operation = operation;
			this.pin = pin;
			this.xml = xml;
		}
	}

	/** What the server keeps per device. */
	static class Device {
		final Deque<String> queue = new ArrayDeque<String>();
		boolean ready = true;	// false from its CadRequest to its Cad_Resp: no getupdates then
		boolean cadReload;	// the queued CAD is a reload: no initial load after its Cad_Resp
	}

	private final String cadXml;
	private final File htmlDir;
	private final List<String> moduleOrder = new ArrayList<String>();
	private final Map<String, Map<String, String>> fieldTypes = new HashMap<String, Map<String, String>>();
	private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
	private final Map<String, Record> records = new LinkedHashMap<String, Record>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> localIds = new HashMap<String, String>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, List<String>> lookups = new HashMap<String, List<String>>();
	private final Map<String, Integer> loads = new HashMap<String, Integer>();
	private final List<Received> received = new ArrayList<Received>();
	private int counter = 1000;
	private HttpServer http;

	public MeServer() throws Exception {
		this(new File("stubs"));
	}

	public MeServer(File dir) throws Exception {
		htmlDir = new File(dir, "html");
		String cad = new String(Files.readAllBytes(new File(dir, "cad.xml").toPath()), StandardCharsets.UTF_8);
		cadXml = cad.replaceAll("(?s)<!--.*?-->", "").replaceAll("<\\?xml.*?\\?>", "").replaceAll(">\\s+<", "><").trim();
		Document d = parse(cadXml);
		for (Element item : elements(d, "Item"))
			moduleOrder.add(item.getAttribute("id"));
		for (Element form : elements(d, "Form")) {
			Map<String, String> types = new HashMap<String, String>();
			for (Element fld : children(form)) {
				String[] p = fld.getTextContent().split("\\|");
				types.put(p[5], p[2]);
			}
			fieldTypes.put(form.getAttribute("id"), types);
		}
		Document seed = parse(new String(Files.readAllBytes(new File(dir, "seed.xml").toPath()), StandardCharsets.UTF_8));
		for (Element u : elements(seed, "User"))
			addUser(u.getAttribute("Name"), u.getAttribute("Password"), u.getAttribute("UserHostCrmId"), u.getAttribute("UserId"));
		long now = System.currentTimeMillis();
		for (Element e : elements(seed, "Record")) {
			Record r = new Record(e.getAttribute("RecordId"), e.getAttribute("ModuleId"));
			r.initload = !"0".equals(e.getAttribute("Initload"));
			for (Element f : children(e)) {
				String v = f.getTextContent();
				r.fields.put(f.getTagName(), v.startsWith("now") ? String.valueOf(now + (v.length() > 3 ? Long.parseLong(v.substring(3)) : 0)) : v);
			}
			records.put(r.id, r);
		}
		for (Element f : elements(seed, "File"))
			files.put(f.getAttribute("Name"), Base64.getMimeDecoder().decode(f.getTextContent().trim()));
	}

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public synchronized void start(int port) throws IOException {
		http = serve(port, "/" + CONTEXT + "/", this::handle);
	}

	public synchronized void stop() {
		halt(http);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getContext() {
		return CONTEXT;
	}

	/** The server URL the app stores: http://127.0.0.1:port/me */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/" + CONTEXT;
	}

	/** What to type in the app's activation screen to use this server. */
	public String getRegistrationCode(String email) {
		return "me:reg/" + email + "/127.0.0.1/" + getPort() + "/" + CONTEXT;
	}

	public synchronized void addUser(String name, String password, String userHostCrmId, String userId) {
		users.put(name, new String[] { password, userHostCrmId, userId });
	}

	/** User names and their passwords. */
	public synchronized Map<String, String> getUsers() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> e : users.entrySet())
			m.put(e.getKey(), e.getValue()[0]);
		return m;
	}

	/** A copy of the record, or null. */
	public synchronized Record getRecord(String id) {
		Record r = records.get(id);
		return r == null ? null : r.copy();
	}

	/** Copies of the module's records. */
	public synchronized List<Record> getRecords(String moduleId) {
		List<Record> list = new ArrayList<Record>();
		for (Record r : records.values())
			if (r.moduleId.equals(moduleId))
				list.add(r.copy());
		return list;
	}

	/** Adds a record as a CRM user would; devices get it as a new record. Returns its CRM id. */
	public synchronized String addRecord(String moduleId, Map<String, String> fields) {
		Record r = new Record("CRM" + (++counter), moduleId);
		r.fields.putAll(fields);
		records.put(r.id, r);
		broadcast(null, record(r, "New", r.fields));
		return r.id;
	}

	/** Changes fields of a record (an empty value clears one); devices get the update. */
	public synchronized void updateRecord(String id, Map<String, String> fields) {
		Record r = records.get(id);
		merge(r, fields);
		broadcast(null, record(r, "Update", fields));
	}

	/** Deletes a record; devices get the deletion. */
	public synchronized void deleteRecord(String id) {
		Record r = records.remove(id);
		broadcast(null, record(r, "Delete", Collections.<String, String> emptyMap()));
	}

	/** Every request received so far, oldest first. */
	public synchronized List<Received> getRequests() {
		return new ArrayList<Received>(received);
	}

	/** The messages waiting for the device's next polls. */
	public synchronized List<String> getQueued(String pin) {
		Device d = devices.get(String.valueOf(pin));
		return d == null ? new ArrayList<String>() : new ArrayList<String>(d.queue);
	}

	/** Queues a Ping for every device; each answers with its record counts. */
	public synchronized void queuePing() {
		toDevices("<ServerRequest><Action>Ping</Action></ServerRequest>");
	}

	/** Queues ClearDevice: the devices wipe their data. */
	public synchronized void queueClearDevice() {
		toDevices("<ServerRequest><Action>ClearDevice</Action></ServerRequest>");
	}

	/** Queues ReloadDevice: the devices wipe their data and this server sends it again. */
	public synchronized void queueReloadDevice() {
		toDevices("<ServerRequest><Action>ReloadDevice</Action></ServerRequest>");
	}

	/** Queues ClearAndLoad; the user may snooze it for intervalMinutes (null: no snooze time). */
	public synchronized void queueClearAndLoad(String intervalMinutes) {
		toDevices("<ServerRequest><Action>ClearAndLoad</Action>" + (intervalMinutes == null ? "" : el("Intervel", intervalMinutes)) + "</ServerRequest>");
	}

	/** Queues a poll answer with this status; 401-403, 407 and 430-433 make the devices log in again. */
	public synchronized void queuePollingStatus(String status) {
		toDevices(resp("PollingRequest", status));
	}

	/** Queues the CAD again; the devices rebuild their tables and keep their data. */
	public synchronized void queueCadReload() {
		for (Device d : devices.values())
			if (d.ready) {
				d.cadReload = true;
				d.queue.add(cadXml);
			}
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] answer;
		try {
			String xml = readXml(ex);
			Document doc = parse(xml);
			String path = ex.getRequestURI().getPath();
			Element root = doc.getDocumentElement();
			String op = root.hasAttribute("operation") ? root.getAttribute("operation") : root.getTagName();
			String pin = text(doc, "Pin") != null ? text(doc, "Pin") : text(doc, "PIN");
			synchronized (this) {
				received.add(new Received(path, op, pin, xml));
				if (path.endsWith("/PullMobileEdgeData"))
					answer = utf8(poll(pin));
				else if (path.endsWith("/CRMRecords"))
					answer = crmRecords(op, pin, doc);
				else
					answer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, null);
			return;
		}
		send(ex, answer == null ? 404 : 200, answer);
	}

	private String poll(String pin) {
		String m = device(pin).queue.poll();
		return m != null ? m : "<Server_Resp><Oper>EmptyBisResponse</Oper><Status>0</Status></Server_Resp>";
	}

	private byte[] crmRecords(String op, String pin, Document doc) throws IOException {
		Device d = device(pin);
		String action = text(doc, "Action");
		if ("DeviceRequest".equals(op)) {
			String[] u = user(text(doc, "Name"), text(doc, "Pwd"));
			if (u == null)
				return utf8(resp("DeviceRequest", "401"));
			return utf8(resp("DeviceRequest", "0", "UserHostCrmId", u[1], "UserId", u[2], "CompatibilityVersion", "2"));
		} else if ("Login".equals(op)) {
			String[] u = user(text(doc, "Name"), text(doc, "Password"));
			if (u == null)
				return utf8("<Login_Resp>" + el("Status", "401") + "</Login_Resp>");
			return utf8("<Login_Resp>" + el("Status", "0") + el("UserHostCrmId", u[1]) + el("UserId", u[2]) + "</Login_Resp>");
		} else if ("CadRequest".equals(op)) {
			d.queue.clear();
			d.ready = false;
			d.cadReload = false;
			d.queue.add(cadXml);
		} else if ("Cad_Resp".equals(op)) {
			d.ready = true;
			if (d.cadReload)
				d.cadReload = false;
			else
				queueLoad(d, "800", true);
		} else if ("New".equals(op) || "Update".equals(op) || "Rem".equals(op)) {
			return utf8(change(op, pin, doc));
		} else if ("Lkup".equals(op)) {
			return utf8(lookup(doc));
		} else if ("Dwnld".equals(op)) {
			download(d, doc);
		} else if ("DataDownLoadResponse".equals(op)) {
			return utf8(loadAck(doc));
		} else if ("ClientResponse".equals(op)) {
			if ("ReloadDevice".equals(action))
				queueLoad(d, "801", false);
			else if ("ClearAndLoad".equals(action) && "0".equals(text(doc, "Status")))
				queueLoad(d, "800", true);
		} else if ("ClientRequest".equals(op) && "DownloadAttachment".equals(action)) {
			byte[] f = files.get(text(doc, "FileName"));
			return f == null ? new byte[0] : f;
		} else if ("ClientRequest".equals(op) && "DownloadJSFile".equals(action)) {
			File f = new File(htmlDir, text(doc, "FileName"));
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;	// null: 404
		} else if ("ClientRequest".equals(op) && "DownloadRecords".equals(action)) {
			List<Record> send = new ArrayList<Record>();
			for (Element e : elements(doc, "DsRecordId"))
				if (records.containsKey(e.getTextContent()))
					send.add(records.get(e.getTextContent()));
			String req = text(doc, "ClientRequestId");
			d.queue.add(dataDownLoad("DownloadRecords", req, req, "806", records(send)));
		}
		return utf8(ACK);
	}

	/** New, Update and Rem from a device's queue. */
	private String change(String op, String pin, Document doc) {
		String mid = text(doc, "DsModuleId"), uid = text(doc, "DsRecordId");
		String id = localIds.containsKey(uid) ? localIds.get(uid) : uid;
		Record r = records.get(id);
		if ("New".equals(op)) {
			r = new Record("CRM" + (++counter), mid);
			r.fields.putAll(fields(doc, mid, r.id));
			records.put(r.id, r);
			localIds.put(uid, r.id);
			broadcast(pin, record(r, "New", r.fields));
			return resp("New", "0", "Type", mid, "UID", uid, "CrmId", r.id);
		}
		Map<String, String> f = fields(doc, mid, id);
		if ("Rem".equals(op)) {
			String remove = f.containsKey("IsRemoveFromCrm") ? f.get("IsRemoveFromCrm") : text(doc, "IsRemoveFromCrm");
			// "0" only takes the record off the device; the CRM keeps it
			if (("1".equals(remove) || "true".equalsIgnoreCase(remove)) && records.remove(id) != null)
				broadcast(pin, record(r, "Delete", Collections.<String, String> emptyMap()));
			return resp("Rem", "0", "Type", mid, "UID", uid);
		}
		if (r == null)
			return resp("Update", "1", "Type", mid, "UID", uid, "ErrorMessage", "Record not found");
		merge(r, f);
		broadcast(pin, record(r, "Update", f));
		return resp("Update", "0", "Type", mid, "UID", uid);
	}

	/** Searches the module for records whose fields contain the given values (ignoring case). */
	private String lookup(Document doc) {
		String luid = text(doc, "DsRecordId"), mid = text(doc, "DsModuleId");
		Map<String, String> f = fields(doc, mid, null);
		List<String> hits = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (Record r : records.values()) {
			boolean match = r.moduleId.equals(mid);
			for (Map.Entry<String, String> c : f.entrySet()) {
				String v = r.fields.get(c.getKey());
				match &= v != null && v.toLowerCase().contains(c.getValue().toLowerCase());
			}
			if (!match)
				continue;
			hits.add(r.id);
			sb.append("<LkupRespUID RecordId=\"").append(esc(r.id)).append("\">").append(el("Id", String.valueOf(hits.size())));
			for (Map.Entry<String, String> e : r.fields.entrySet()) {
				String type = fieldTypes.get(mid).get(e.getKey());
				if (type != null && !"13".equals(type) && e.getValue().length() > 0)
					sb.append(el(e.getKey(), e.getValue()));
			}
			sb.append("</LkupRespUID>");
		}
		lookups.put(luid, hits);
		return "<Lkup_Resp>" + el("UID", luid) + el("Type", mid) + el("Count", String.valueOf(hits.size())) + sb + "</Lkup_Resp>";
	}

	/** Dwnld: queues the chosen lookup hits, and their records in the related modules asked for. */
	private void download(Device d, Document doc) {
		String luid = text(doc, "DsRecordId");
		List<String> hits = lookups.containsKey(luid) ? lookups.get(luid) : new ArrayList<String>();
		List<Record> send = new ArrayList<Record>();
		List<String> ids = new ArrayList<String>();
		for (Element e : elements(doc, "LookUpId")) {
			int i = Integer.parseInt(e.getTextContent().trim()) - 1;
			if (i >= 0 && i < hits.size() && records.containsKey(hits.get(i))) {
				send.add(records.get(hits.get(i)));
				ids.add(hits.get(i));
			}
		}
		for (Element e : elements(doc, "RelatedDsModuleId"))
			for (Record r : records.values())
				if (r.moduleId.equals(e.getTextContent()) && !send.contains(r) && !Collections.disjoint(r.fields.values(), ids))
					send.add(r);
		d.queue.add(dataDownLoad("download", luid, luid, "806", records(send)));
	}

	/** Answers the DataDownLoadResponse of a batch: not completed (with Position) or completed. */
	private String loadAck(Document doc) {
		String action = text(doc, "Action"), loadId = text(doc, "LoadId");
		Integer n = loads.get(loadId);
		if ("initload".equals(action) && n != null) {
			int k = Integer.parseInt(text(doc, "CommonResponseId"));
			if (k < n)
				return resp("DataDownLoadResponse", "0", "Action", action, "LoadId", loadId, "IsCompleted", "No", "Position", k + "|" + n);
			loads.remove(loadId);
		}
		return resp("DataDownLoadResponse", "0", "Action", action, "LoadId", loadId, "DownLoadMode", text(doc, "DownLoadMode"), "IsCompleted", "Yes");
	}

	/** Queues the device's data in one initload batch per module, optionally after a DataLoad. */
	private void queueLoad(Device d, String mode, boolean kickoff) {
		if (kickoff)
			d.queue.add("<ServerRequest><Action>DataLoad</Action><Status>1</Status></ServerRequest>");
		List<String> batches = new ArrayList<String>();
		for (String mid : moduleOrder) {
			List<Record> list = new ArrayList<Record>();
			for (Record r : records.values())
				if (r.initload && r.moduleId.equals(mid))
					list.add(r);
			if (!list.isEmpty())
				batches.add(records(list));
		}
		if (batches.isEmpty())
			batches.add("");
		String loadId = "L" + (++counter);
		loads.put(loadId, batches.size());
		for (int k = 0; k < batches.size(); k++)
			d.queue.add(dataDownLoad("initload", loadId, String.valueOf(k + 1), mode, batches.get(k)));
	}

	/** Queues a getupdates message for every device holding the CAD, except the sender. */
	private void broadcast(String fromPin, String record) {
		for (Map.Entry<String, Device> e : devices.entrySet())
			if (e.getValue().ready && !e.getKey().equals(String.valueOf(fromPin)))
				e.getValue().queue.add(dataDownLoad("getupdates", "U" + (++counter), "1", "803", record));
	}

	private void toDevices(String message) {
		for (Device d : devices.values())
			if (d.ready)
				d.queue.add(message);
	}

	private Device device(String pin) {
		Device d = devices.get(String.valueOf(pin));
		if (d == null)
			devices.put(String.valueOf(pin), d = new Device());
		return d;
	}

	private String[] user(String name, String password) {
		String[] u = users.get(name);
		return u != null && u[0].equals(password) ? u : null;
	}

	private static void merge(Record r, Map<String, String> fields) {
		for (Map.Entry<String, String> e : fields.entrySet())
			if (e.getValue().length() == 0)
				r.fields.remove(e.getKey());
			else
				r.fields.put(e.getKey(), e.getValue());
	}

	/**
	 * The request's DsFields by name. Device ids of records this server has given CRM ids are
	 * replaced by those; an attachment (type 13, base64) is kept as a file named after the record.
	 */
	private Map<String, String> fields(Document doc, String mid, String recordId) {
		Map<String, String> f = new LinkedHashMap<String, String>();
		Map<String, String> types = fieldTypes.containsKey(mid) ? fieldTypes.get(mid) : new HashMap<String, String>();
		for (Element e : elements(doc, "Field")) {
			String name = e.getAttribute("name"), v = e.getTextContent();
			if ("13".equals(types.get(name)) && recordId != null && v.length() > 0) {
				String file = recordId + "-" + (e.hasAttribute("FileName") ? e.getAttribute("FileName") : name);
				files.put(file, Base64.getMimeDecoder().decode(v.trim()));
				v = file;
			}
			f.put(name, localIds.containsKey(v) ? localIds.get(v) : v);
		}
		return f;
	}

	private static String dataDownLoad(String action, String loadId, String responseId, String mode, String records) {
		return "<DataDownLoad>" + el("Action", action) + el("LoadId", loadId) + el("CommonResponseId", responseId)
				+ el("DownLoadMode", mode) + el("Status", "0") + records + "</DataDownLoad>";
	}

	private static String records(List<Record> list) {
		StringBuilder sb = new StringBuilder();
		for (Record r : list)
			sb.append(record(r, "New", r.fields));
		return sb.toString();
	}

	private static String record(Record r, String operation, Map<String, String> fields) {
		StringBuilder sb = new StringBuilder("<Record RecordId=\"" + esc(r.id) + "\" ModuleId=\"" + esc(r.moduleId) + "\" Operation=\"" + operation + "\">");
		for (Map.Entry<String, String> e : fields.entrySet())
			if (e.getValue().length() > 0 || !"New".equals(operation))
				sb.append(el(e.getKey(), e.getValue()));
		return sb.append("</Record>").toString();
	}

	/** Server_Resp with Oper, Status and then name, value pairs. */
	private static String resp(String oper, String status, String... pairs) {
		StringBuilder sb = new StringBuilder("<Server_Resp>" + el("Oper", oper) + el("Status", status));
		for (int i = 0; i < pairs.length; i += 2)
			sb.append(el(pairs[i], pairs[i + 1]));
		return sb.append("</Server_Resp>").toString();
	}

	static String el(String tag, String value) {
		return "<" + tag + ">" + esc(value) + "</" + tag + ">";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static List<Element> elements(Document doc, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = doc.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++)
			list.add((Element) nl.item(i));
		return list;
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/** Text of the first element of that name anywhere in the document, or null. */
	static String text(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

	/** The XML of a request: a raw body, or the xmldata field of a form. */
	static String readXml(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (!body.startsWith("<"))
			for (String pair : body.split("&")) {
				String v = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8").trim();
				if (pair.startsWith("xmldata=") || v.startsWith("<"))
					return v;
			}
		return body;
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		boolean empty = body == null || body.length == 0;
		ex.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		ex.close();
	}

	static HttpServer serve(int port, String context, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(context, handler);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-http");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	static void halt(HttpServer server) {
		if (server != null) {
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdownNow();
		}
	}

	/**
	 * Starts this server and the activation-service stand-in on 127.0.0.1 and prints what the app
	 * needs. Run from the project root: java -cp target/test-classes com.me.stubs.MeServer
	 * [mePort [activationPort [email]]] (ports default to free ones).
	 */
	public static void main(String[] args) throws Exception {
		MeServer me = new MeServer();
		me.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		ActivationServer activation = new ActivationServer();
		activation.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		String email = args.length > 2 ? args[2] : "demo@example.com";
		System.out.println("ME server stand-in:          " + me.getUrl() + " (port " + me.getPort() + ")");
		System.out.println("Activation service stand-in: " + activation.getUrl() + " (port " + activation.getPort() + ")");
		System.out.println("Registration code:           " + me.getRegistrationCode(email));
		System.out.println("Users (name=password):       " + me.getUsers());
	}
}
