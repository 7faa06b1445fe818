/*
 * An HttpSecClient whose HTTPS requests first get the socket factory and hostname verifier built
 * here; fetchReqMap then carries out the request in the superclass as before.
 */
package lanrira.sdk;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS版的HttpSecClient。
 * 网关证书是网关自己签发的，其根证书ca.crt要登录之后才下载，所以这里接受网关的证书和主机名。
 */
public class HttpsClient extends HttpSecClient {

	private static final TrustManager[] TRUST_GATEWAY = { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	/**
	 * Stays null when building the TLS context fails, since the exception is only printed.
	 */
	private static SSLSocketFactory gatewaySockets;

	static {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, TRUST_GATEWAY, new SecureRandom());
			gatewaySockets = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Calls the superclass and returns this, only narrowing the return type so that calls chain on
	 * an HttpsClient.
	 */
	@Override
	public HttpsClient setRespEncode(String respEncode) {
		super.setRespEncode(respEncode);
		return this;
	}

	@Override
	protected HttpSecClient fetchReqMap(HttpURLConnection connection) {
		// Plain HTTP connections pass through untouched. When gatewaySockets is null, an HTTPS
		// connection keeps its default factory but still gets ANY_HOST.
		if (connection instanceof HttpsURLConnection) {
			if (gatewaySockets != null)
				((HttpsURLConnection) connection).setSSLSocketFactory(gatewaySockets);
			((HttpsURLConnection) connection).setHostnameVerifier(ANY_HOST);
		}
		return super.fetchReqMap(connection);
	}
}
