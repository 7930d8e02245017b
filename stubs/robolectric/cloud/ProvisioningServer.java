/*
 * Stands in for the cloud provisioning server (and the SIP log upload target) that the app talks
 * to, which can't be had here: a small local HTTP server (JDK com.sun.net.httpserver) on this
 * machine, serving from a folder that a test or a try fills:
 *
 *   <root>/<cloud id>/provisioning.xml          GET /provisioning/<cloud id>
 *   <root>/<cloud id>/theme.zip                 GET /theme/<cloud id>
 *   <root>/<cloud id>/accounts/<username>.xml   GET /account?cloudId=..&username=..&password=..
 *   <root>/<cloud id>/update.xml                GET /update/<cloud id> (the update check,
 *                                               Settings.checkUpdateUrl: <ver>, <url>, <description>)
 *
 * provisioning.xml is a <provisioning> document (what Instance.init reads: prefKeys, rewriting);
 * its <initialProvisioningUrl>, when there is one, may be relative ("/account"): the natives
 * resolve it against this server. theme.zip holds a theme.xml (the format of assets/theme/theme.xml)
 * and the files it names.
 *
 * An account is answered when the password given equals the account's <password> (none: empty);
 * otherwise, or for an unknown username, the answer is <error><message>..</message></error>.
 * A missing file is 404. POST /siplog takes a SIP log upload (ShareSaveSipLogActivity posts to
 * Settings.SIP_LOG_URL, which a run points at sipLogUrl()) and keeps it: getSipLogs(), and a file
 * <root>/siplogs/<n>.txt each.
 *
 * While running, the server's URL is in the system property URL_PROPERTY, which the URL natives
 * (natives.ShadowCloudphoneAppContext) build their URLs from; without it they use
 * http://127.0.0.1:DEFAULT_PORT, where main() serves.
 *
 * Run alone (for a try): java cloud.ProvisioningServer <root> [port]
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProvisioningServer {

	/** System property holding the base URL of the running server. */
	public static final String URL_PROPERTY = "cloudsoftphone.server.url";
	public static final int DEFAULT_PORT = 18080;

	/** The answer to a refused login. */
	public static final String REFUSED_MESSAGE = "Invalid username or password";

	private final File mRoot;
	private HttpServer mServer;
	private final List<String> mSipLogs = Collections.synchronizedList(new ArrayList<String>());

	public ProvisioningServer(File root) {
		mRoot = root;
	}

	/**
	 * The base URL the app's URL natives use: the running server's, else the default port on this
	 * machine.
	 */
	public static String baseUrl() {
		return System.getProperty(URL_PROPERTY, "http://127.0.0.1:" + DEFAULT_PORT);
	}

	/**
	 * Starts serving on 127.0.0.1 at the port (0: any free one) and points URL_PROPERTY at it.
	 */
	public ProvisioningServer start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/provisioning/", new FileHandler("provisioning.xml", "text/xml; charset=utf-8"));
		mServer.createContext("/theme/", new FileHandler("theme.zip", "application/zip"));
		mServer.createContext("/account", new AccountHandler());
		mServer.createContext("/update/", new FileHandler("update.xml", "text/xml; charset=utf-8"));
		mServer.createContext("/siplog", new SipLogHandler());
		mServer.start();
		System.setProperty(URL_PROPERTY, getUrl());
		return this;
	}

	public void stop() {
		if (mServer != null) {
			if (getUrl().equals(System.getProperty(URL_PROPERTY))) {
				System.clearProperty(URL_PROPERTY);
			}
			mServer.stop(0);
			mServer = null;
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Where ShareSaveSipLogActivity posts the SIP log (for Settings.SIP_LOG_URL). */
	public String sipLogUrl() {
		return getUrl() + "/siplog";
	}

	/** The SIP log uploads received, oldest first. */
	public List<String> getSipLogs() {
		synchronized (mSipLogs) {
			return new ArrayList<String>(mSipLogs);
		}
	}

	public static void main(String[] args) throws IOException {
		ProvisioningServer server = new ProvisioningServer(new File(args[0]))
				.start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
		System.out.println("Serving " + args[0] + " at " + server.getUrl());
	}

	/** Serves <root>/<cloud id>/<name> for <context path><cloud id>. */
	private class FileHandler implements HttpHandler {
		private final String mName;
		private final String mType;

		FileHandler(String name, String type) {
			mName = name;
			mType = type;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String cloudId = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
				File file = cloudFile(cloudId, mName);
				if (!"GET".equals(exchange.getRequestMethod()) || file == null || !file.isFile()) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				http.setTimeZone(TimeZone.getTimeZone("GMT"));
				exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
				send(exchange, 200, mType, Files.readAllBytes(file.toPath()));
			} finally {
				exchange.close();
			}
		}
	}

	/** Answers the account of a username whose password matches, else a refusal message. */
	private class AccountHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				String username = query.get("username");
				File file = username == null || username.isEmpty() ? null
						: cloudFile(query.get("cloudId"), "accounts/" + username + ".xml");
				if (file == null || !file.isFile()) {
					send(exchange, 200, "text/xml; charset=utf-8", refusal());
					return;
				}
				byte[] account = Files.readAllBytes(file.toPath());
				String password = query.get("password");
				if (!childText(account, "password").equals(password == null ? "" : password)) {
					send(exchange, 200, "text/xml; charset=utf-8", refusal());
					return;
				}
				send(exchange, 200, "text/xml; charset=utf-8", account);
			} finally {
				exchange.close();
			}
		}
	}

	/** Keeps each POSTed body. */
	private class SipLogHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				if (!"POST".equals(exchange.getRequestMethod())) {
					send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
					return;
				}
				byte[] body = readAll(exchange.getRequestBody());
				synchronized (mSipLogs) {
					mSipLogs.add(new String(body, StandardCharsets.UTF_8));
					File dir = new File(mRoot, "siplogs");
					dir.mkdirs();
					Files.write(new File(dir, mSipLogs.size() + ".txt").toPath(), body);
				}
				send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		}
	}

	/** The file under the cloud id's folder, or null for an id that would leave the root. */
	private File cloudFile(String cloudId, String name) {
		if (cloudId == null || cloudId.isEmpty() || cloudId.contains("/") || cloudId.contains("\\") || cloudId.startsWith(".")
				|| name.contains("..")) {
			return null;
		}
		return new File(new File(mRoot, cloudId), name);
	}

	private static byte[] refusal() {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error><message>" + REFUSED_MESSAGE + "</message></error>\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	/** Text of the root element's first child of that name; empty when there is none. */
	private static String childText(byte[] xml, String name) throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(xml));
			for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && name.equals(node.getNodeName())) {
					return node.getTextContent();
				}
			}
			return "";
		} catch (Exception e) {
			throw new IOException("Bad account XML", e);
		}
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				values.put(key, value);
			}
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
