// Stand-in for the outside hosts that the app's sign-in, posting and log upload call (api.twitter.com,
// api.foursquare.com, the maker's builder hosts): one small HTTPS server on 127.0.0.1:443 answering their
// paths in the form the code parses. It is not the services: tokens and ids are made on the spot, nothing
// checks a signature, and what is posted is kept in the lists below. A run maps the host names to
// 127.0.0.1 (jdk.net.hosts.file) and gives the JVM the key store made at build time (javax.net.ssl.*).
package servicehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class ServiceHosts implements AutoCloseable, HttpHandler {
	/** Posted statuses, check-ins and log uploads, each as its form fields (and "screen_name" for a status). */
	public final List<Map<String, String>> statuses = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> checkins = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<Map<String, String>>();

	private final HttpsServer server;
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();

	public ServiceHosts() throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this);
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> oauth = oauthHeader(exchange);
		byte[] body = read(exchange.getRequestBody());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = type.startsWith("multipart/form-data") ? multipart(body, type) : form(new String(body, "UTF-8"));
		String screenName = accessTokens.get(oauth.get("oauth_token"));

		if (path.equals("/oauth/request_token")) {
			String token = token();
			callbacks.put(token, oauth.get("oauth_callback"));
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && callbacks.get(query.get("oauth_token")) != null) {
			// The sign-in screen: a user name signs in and goes back to the app's callback with a verifier.
			String token = query.get("oauth_token");
			if (query.get("screen_name") == null) {
				answer(exchange, 200, "<html><body><form action=\"/oauth/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token
						+ "\"/><input name=\"screen_name\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>");
				return;
			}
			// Any screen name is accepted without a password, unlike the real sign-in page, which
			// checks the account's credentials before it redirects with a verifier.
			String verifier = token();
			verifiers.put(token, verifier + " " + query.get("screen_name"));
			exchange.getResponseHeaders().set("Location", callbacks.remove(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			answer(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String signedIn = verifiers.remove(oauth.get("oauth_token"));
			if (signedIn == null || !signedIn.startsWith(oauth.get("oauth_verifier") + " ")) {
				answer(exchange, 401, "Invalid request token");
				return;
			}
			String name = signedIn.substring(signedIn.indexOf(' ') + 1);
			String token = token();
			accessTokens.put(token, name);
			// The user_id is the absolute hash code of the name rather than a real account id, so
			// every sign-in with the same name gets the same id.
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&user_id=" + Math.abs(name.hashCode())
					+ "&screen_name=" + URLEncoder.encode(name, "UTF-8"));
		} else if (path.equals("/1/users/show.xml") && accessTokens.containsValue(query.get("screen_name"))) {
			// Only names that have finished a sign-in here get a profile, whereas the real
			// users/show answers for any public account. The image URL points back at this server,
			// which answers /profile_images/... with 404 because the path starts with neither /1
			// nor /oauth.
			String name = xml(query.get("screen_name"));
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><user><screen_name>" + name
					+ "</screen_name><profile_image_url>https://api.twitter.com/profile_images/" + name + ".png</profile_image_url></user>");
		} else if (path.equals("/1/statuses/update.xml") && screenName != null) {
			Map<String, String> status = keep(statuses, fields, screenName);
			// The id is the count of statuses kept so far (1 for the first post, 2 for the next),
			// not a service-wide id like the real one.
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><status><created_at>" + status.get("created_at") + "</created_at><id>"
					+ statuses.size() + "</id><text>" + xml(status.get("status")) + "</text><user><screen_name>" + xml(screenName) + "</screen_name></user></status>");
		} else if (path.equals("/1.1/statuses/update_with_media.json") && screenName != null && fields.containsKey("media[]")) {
			Map<String, String> status = keep(statuses, fields, screenName);
			answer(exchange, 200, "{\"created_at\":\"" + status.get("created_at") + "\",\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size()
					+ "\",\"text\":\"" + status.get("status").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		} else if (path.equals("/v2/checkins/add")) {
			if (fields.get("oauth_token") == null) {
				answer(exchange, 200, "{\"meta\":{\"code\":401,\"errorType\":\"invalid_auth\",\"errorDetail\":\"Missing access credentials.\"}}");
				return;
			}
			keep(checkins, fields, null);
			answer(exchange, 200, "{\"meta\":{\"code\":200},\"response\":{\"checkin\":{\"id\":\"" + checkins.size() + "\",\"createdAt\":"
					+ System.currentTimeMillis() / 1000 + "}}}");
		} else if (path.equals("/uploads/android") && fields.get("app") != null) {
			keep(uploads, fields, null).put("host", exchange.getRequestHeaders().getFirst("Host"));
			answer(exchange, 200, "OK");
		} else {
			answer(exchange, path.startsWith("/1") || path.startsWith("/oauth") ? 401 : 404, "");
		}
	}

	private static Map<String, String> keep(List<Map<String, String>> list, Map<String, String> fields, String screenName) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		fields.put("created_at", format.format(new Date()));
		if (screenName != null) {
			fields.put("screen_name", screenName);
		}
		list.add(fields);
		return fields;
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null && encoded.length() > 0) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	/** The oauth_* parameters of an "Authorization: OAuth k="v", ..." header. */
	private static Map<String, String> oauthHeader(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** The parts of a multipart/form-data body by name; a file part gives its size. */
	private static Map<String, String> multipart(byte[] body, String type) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String text = new String(body, "ISO-8859-1");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : text.split(boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (headerEnd < 0 || name < 0 || name > headerEnd) {
				continue;
			}
			String value = part.substring(headerEnd + 4, part.length() - 2);
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			fields.put(key, part.substring(0, headerEnd).contains("filename=") ? String.valueOf(value.length())
					: new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
