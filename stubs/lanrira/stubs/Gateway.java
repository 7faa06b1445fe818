package lanrira.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SSL VPN gateway's web front (no gateway can be had here), written from the
 * SDK's own calls. It serves HTTPS with its own key (gateway/gateway.p12), in GBK. Its accounts,
 * client.conf and resource list are the plain files in its data folder (stubs/gateway).
 *
 * Run it: Gateway HTTPS_PORT [DATA_DIR]
 */
public class Gateway {
	/** The text that a certificate log-in signs. */
	private static final String AUTH_MATERIAL = "This is SecWay VPN client authenticate protocol sign material for certificate & private key bind check!";

	/** Seconds between keepalives, and the misses after which the client logs in again. */
	public int interval = 30;
	public int times = 3;

	private final File dir;
	private final KeyStore keys = KeyStore.getInstance("PKCS12");
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();  // user -> current SessionId
	private final Map<String, String> seeds = new HashMap<>();     // user -> secret of that session
	private final Map<String, String> ended = new HashMap<>();     // SessionId -> keepalive answer
	private HttpsServer https;

	public Gateway(File dir) throws Exception {
		this.dir = dir;
		try (FileInputStream in = new FileInputStream(new File(dir, "gateway.p12"))) {
			keys.load(in, "changeit".toCharArray());
		}
		for (String line : Files.readAllLines(new File(dir, "users.txt").toPath())) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && !f[0].startsWith("#"))
				passwords.put(f[0], f[1]);
		}
	}

	public static void main(String[] args) throws Exception {
		Gateway gw = new Gateway(new File(args.length > 1 ? args[1] : "stubs/gateway"));
		gw.start(Integer.parseInt(args[0]));
		System.out.println("gateway stand-in: https on " + gw.httpsPort());
	}

	/** Starts the server on loopback; a port of 0 takes a free one. */
	public void start(int httpsPort) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	/** The user's current SessionId, null when the user has no session. */
	public synchronized String session(String user) {
		return sessions.get(user);
	}

	public synchronized String seed(String user) {
		return seeds.get(user);
	}

	/** The operator kicks the user off: the session's keepalive is answered -116. */
	public synchronized void kick(String user) {
		String id = sessions.remove(user);
		if (id != null)
			ended.put(id, "-116");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = pairs(ex.getRequestURI().getRawQuery(), "&");
		Map<String, String> cookies = pairs(ex.getRequestHeaders().getFirst("Cookie"), ";");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		try {
			if (path.equals("/client.conf") || path.equals("/cgi-bin/main.cgi") && "gettcp".equals(query.get("oper")))
				answer = Files.readString(new File(dir, path.equals("/client.conf") ? "client.conf" : "resources.xml").toPath());
			else if (path.equals("/ca.crt"))
				answer = "-----BEGIN CERTIFICATE-----\n"
						+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getCertificate("gateway").getEncoded())
						+ "\n-----END CERTIFICATE-----\n";
			else if (path.equals("/cgi-bin/main.cgi") && "getsta".equals(query.get("oper")))
				answer = sessions.containsKey(URLDecoder.decode(query.get("username"), "UTF-8")) ? "0" : "-67";
			else if (path.equals("/cgi-bin/main.cgi") && "logout".equals(query.get("oper"))) {
				sessions.remove(cookies.get("UserName"));
				answer = page("window.location='/';");
			} else if (path.equals("/cgi-bin/main.cgi") && ex.getRequestMethod().equals("POST"))
				answer = logIn(ex, pairs(body, "&"));
			else if (path.equals("/cgi-bin/type.cgi")) {
				String id = cookies.get("SessionId");
				answer = id != null && sessions.containsValue(id) ? "0" : ended.getOrDefault(id, "-1");
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
		} catch (Exception e) {
			answer = page("alert('" + e.getMessage() + "');");
		}
		byte[] out = answer.getBytes("GBK");
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=GBK");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String logIn(HttpExchange ex, Map<String, String> form) throws Exception {
		String user;
		if (form.containsKey("cert")) {
			X509Certificate cert;
			try {
				cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(Base64.getMimeDecoder().decode(unescape(form.get("cert")))));
			} catch (Exception e) {
				return page("alert('没有收到有效的证书');");
			}
			Signature sig = Signature.getInstance("MD5withRSA");
			sig.initVerify(cert.getPublicKey());
			sig.update(AUTH_MATERIAL.getBytes());
			if (!sig.verify(Base64.getMimeDecoder().decode(unescape(form.getOrDefault("sig", "")))))
				return page("alert('证书签名校验失败');");
			user = "";
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN"))
					user = rdn.getValue().toString();
			if (!passwords.containsKey(user))
				return page("alert('证书用户不存在');");
		} else {
			user = URLDecoder.decode(form.getOrDefault("username", ""), "UTF-8");
			if (!URLDecoder.decode(form.getOrDefault("passwd", ""), "UTF-8").equals(passwords.get(user)))
				return page("alert('用户名或口令错误');");
		}
		String old = sessions.get(user);
		if (old != null)
			ended.put(old, "-115");
		String id = hex(16), seed = hex(16);
		sessions.put(user, id);
		seeds.put(user, seed);
		for (String c : new String[] { "SessionId=" + id, "UserName=" + user, "MobileName=" + URLEncoder.encode(user, "GBK"),
				"Interval=" + interval, "Times=" + times, "Seed=" + seed })
			ex.getResponseHeaders().add("Set-Cookie", c);
		return page("window.location='/cgi-bin/main.cgi?oper=tomain';");
	}

	private static String page(String script) {
		return "<html><script>\n" + script + "\n</script></html>\n";
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** key=value pairs, such as a=b&c=d or a Cookie header's a=b; c=d, the values as sent. */
	private static Map<String, String> pairs(String s, String separator) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String f : s.split(separator)) {
				int eq = f.indexOf('=');
				if (eq > 0)
					m.put(f.substring(0, eq).trim(), f.substring(eq + 1));
			}
		return m;
	}

	/** Undoes the client's escape() (%XX and %uXXXX). */
	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '%' && i + 2 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				sb.append(c);
		}
		return sb.toString();
	}
}
