// Stand-in for the vendor activation (licence) service: it always refuses (see the class comment).
package com.me.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A stand-in for the vendor activation service, the licence service that MeActivation asks (at the
 * address in the "activation_server" preferences, key "url"; see getUrl). It refuses every
 * ActivationRequest with status 401, which the code reads as "email not found" and answers with
 * the offer to register. The MERegistration requests of the registration screens, posted to any
 * path of this server, are recorded for tests to read.
 */
public class ActivationServer {

	public static final String PATH = "/activate/getservice";

	private final List<String> activations = new ArrayList<String>();
	private final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();
	private HttpServer http;

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public synchronized void start(int port) throws IOException {
		http = MeServer.serve(port, "/", this::handle);
	}

	public synchronized void stop() {
		MeServer.halt(http);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The activation address to store in the app's "activation_server" preferences, key "url". */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + PATH;
	}

	/** The CustomerEmail of each activation request, oldest first. */
	public synchronized List<String> getActivationEmails() {
		return new ArrayList<String>(activations);
	}

	/** Each registration request as element name to text (FirstName, MailAddress, ...). */
	public synchronized List<Map<String, String>> getRegistrations() {
		return new ArrayList<Map<String, String>>(registrations);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			Document doc = MeServer.parse(MeServer.readXml(ex));
			Element root = doc.getDocumentElement();
			synchronized (this) {
				if ("MERegistration".equals(root.getTagName())) {
					Map<String, String> reg = new LinkedHashMap<String, String>();
					for (Element e : MeServer.children(root))
						reg.put(e.getTagName(), e.getTextContent());
					registrations.add(reg);
					reply = "<MERegistrationResponse><Status>0</Status></MERegistrationResponse>";
				} else {
					activations.add(MeServer.text(doc, "CustomerEmail"));
					reply = "<ActivationResponse><Status>401</Status><Description>Email not found</Description></ActivationResponse>";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MeServer.send(ex, 400, null);
			return;
		}
		MeServer.send(ex, 200, MeServer.utf8(reply));
	}
}
