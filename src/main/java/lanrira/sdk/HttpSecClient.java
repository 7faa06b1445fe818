/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the response body as
 * text. Request headers build up in two parallel lists, and fetchReqMap copies them onto each new
 * connection before it connects; the constructor seeds a Content-Type of text/xml. Every POST
 * overload turns its input into bytes, either the file contents or the string encoded with
 * reqEncode, and passes them to doPost(String, byte[], boolean). That method rejects any status
 * other than 200 and can collect Set-Cookie headers. Responses are decoded with respEncode, line
 * by line.
 */
package lanrira.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpSecClient {

	/*
	 * 连接主机超时时间（单位：毫秒）
	 */
	private final int timeout = 6000;
	/**
	 * Parallel lists in which key i pairs with value i; they are only ever changed together, so
	 * their sizes stay equal, which the index loop in fetchReqMap relies on.
	 */
	private List<String> reqPropertyKey = null;
	private List<String> reqPropertyValue = null;

	private String reqEncode = "UTF-8";
	private String respEncode = "UTF-8";

	public HttpSecClient() {
		reqPropertyKey = new ArrayList<String>();
		reqPropertyValue = new ArrayList<String>();

		// 设置默认的xml请求头
		addRequestProperty("Content-Type", "text/xml");
	}

	/**
	 * 设置请求header的属性，每一个属性的设置都将追加到头部
	 */
	public HttpSecClient addRequestProperty(String key, String value) {
		// A repeated key appends another pair instead of replacing the earlier one; because
		// fetchReqMap applies them in order with setRequestProperty, the later value ends up on
		// the connection.
		reqPropertyKey.add(key);
		reqPropertyValue.add(value);
		return this;
	}

	/**
	 * 清除请求header的所有属性
	 */
	public HttpSecClient clearRequestProperty() {
		// This also removes the default Content-Type header added by the constructor.
		reqPropertyKey.clear();
		reqPropertyValue.clear();
		return this;
	}

	/**
	 * 使用get发起请求
	 * 
	 * @param urlstr
	 *            请求的url
	 * @return 处理后的返回结果
	 * @throws IOException
	 */
	public String doGet(String urlstr) throws IOException {
		URL url = new URL(urlstr);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Headers must be applied before connect(), since HttpURLConnection refuses request
		// properties once connected.
		fetchReqMap(connection);
		// The same 6000 ms limit applies to connecting and to each read.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("GET");
		String ret = "";
		try {
			connection.connect();

			// For error statuses getInputStream throws an IOException, which propagates to the
			// caller after the finally block disconnects.
			InputStream is = connection.getInputStream();
			BufferedReader aReader;
			aReader = new BufferedReader(new InputStreamReader(is, getRespEncode()));
			String aLine = null;

			// readLine strips line terminators, so each line gets CRLF appended. A two-line body
			// "a\nb" becomes "a\r\nb\r\n", and an empty body gives "".
			while ((aLine = aReader.readLine()) != null) {
				ret += aLine + "\r\n";
			}
			aReader.close();
		} finally {
			connection.disconnect();
		}
		return ret;
	}

	/**
	 * 使用post提交请求
	 * 
	 * @param urlstr
	 *            请求的url
	 * @param data
	 *            要post的数据，byte[]格式
	 * @param bNeedCookie
	 *            是否需要处理返回的cookie
	 * @return string[]。[0]--返回正文内容；[1]--返回cookie信息（如果需要）
	 * @throws Exception
	 */
	public String[] doPost(String urlstr, byte[] data, boolean bNeedCookie)
			throws Exception {
		URL url = new URL(urlstr);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		fetchReqMap(connection);

		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);

		connection.setRequestMethod("POST");
		// The connection is opened explicitly, and the body is then written through
		// getOutputStream before the response is read.
		connection.connect();

		OutputStream out = connection.getOutputStream();
		out.write(data);
		out.flush();
		out.close();

		// Only exactly 200 counts as success; a 204, for example, is thrown as "HTTP response
		// code: 204" after disconnecting.
		int httpResponseCode = connection.getResponseCode();
		if (httpResponseCode != 200) {
			connection.disconnect();
			throw new Exception("HTTP response code: " + httpResponseCode);
		}

		InputStream is = connection.getInputStream();
		BufferedReader aReader;
		aReader = new BufferedReader(new InputStreamReader(is, getRespEncode()));
		String aLine = null;
		String ret = "";

		while ((aLine = aReader.readLine()) != null) {
			ret += aLine + "\r\n";
		}
		aReader.close();

		String cookie = "";

		if (bNeedCookie) {
			// 处理cookie
			String key = "";
			// Header index 0 is the status line with a null key, so the scan starts at 1 and stops
			// at the first null key. Two Set-Cookie values "a=1" and "b=2" give "a=1;b=2;". When
			// bNeedCookie is false the cookie stays "".
			for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null; i++) {
				if (key.equalsIgnoreCase("set-cookie")) {
					cookie += connection.getHeaderField(i) + ";";
				}
			}
		}

		connection.disconnect();
		return new String[] { ret, cookie };
	}

	/**
	 * 使用post发起请求，提交数据以文件形式提供
	 * 
	 * @param urlstr
	 *            请求的url
	 * @param inputFile
	 *            要post提交的数据
	 * @return 处理后的返回结果
	 * @throws Exception
	 */
	public String doPost(String urlstr, File inputFile) throws Exception {
		FileInputStream fis = new FileInputStream(inputFile);
		// The buffer is sized from the file length cast to int, and a single read fills it to
		// become the request body.
		byte[] data = new byte[(int) inputFile.length()];
		fis.read(data);
		fis.close();
		// Only the body element of the result is returned; cookies are not collected.
		return doPost(urlstr, data, false)[0];
	}

	/**
	 * 使用post提交请求，提交数据以文件形式提供
	 * 
	 * @param urlstr
	 *            请求的url
	 * @param inputFile
	 *            要post提交的数据文件
	 * @param bNeedCookie
	 *            是否需要处理返回的cookie
	 * @return string[]。[0]--返回的正文内容；[1]--返回cookie信息（如果需要）
	 * @throws Exception
	 */
	public String[] doPost(String urlstr, File inputFile, boolean bNeedCookie)
			throws Exception {
		FileInputStream fis = new FileInputStream(inputFile);
		byte[] data = new byte[(int) inputFile.length()];
		fis.read(data);
		fis.close();
		return doPost(urlstr, data, bNeedCookie);
	}

	/**
	 * 使用post提交请求，提交数据为一String
	 * 
	 * @param urlstr
	 *            请求的url
	 * @param inputStr
	 *            要提交的String类型数据
	 * @return 返回的正文内容
	 * @throws Exception
	 */
	public String doPost(String urlstr, String inputStr) throws Exception {
		// The string is encoded with reqEncode (UTF-8 by default); the Content-Type header is not
		// changed to match.
		byte[] data = inputStr.getBytes(getReqEncode());
		return doPost(urlstr, data, false)[0];
	}

	/**
	 * 使用post提交请求，提交数据为一String
	 * 
	 * @param urlstr
	 *            请求的url
	 * @param inputStr
	 *            要提交的String类型数据
	 * @param bNeedCookie
	 *            是否需要处理返回的cookie
	 * @return string[]。[0]--返回的正文内容；[1]--返回cookie信息（如果需要）
	 * @throws Exception
	 */
	public String[] doPost(String urlstr, String inputStr, boolean bNeedCookie)
			throws Exception {
		byte[] data = inputStr.getBytes(getReqEncode());
		return doPost(urlstr, data, bNeedCookie);
	}

	/**
	 * Both doGet and doPost call this before connecting.
	 */
	protected HttpSecClient fetchReqMap(HttpURLConnection connection) {
		for (int i = 0; i < reqPropertyKey.size(); i++) {
			connection.setRequestProperty(reqPropertyKey.get(i),
					reqPropertyValue.get(i));
		}
		return this;
	}

	public String getReqEncode() {
		return reqEncode;
	}

	public String getRespEncode() {
		return respEncode;
	}

	public HttpSecClient setReqEncode(String reqEncode) {
		this.reqEncode = reqEncode;
		return this;
	}

	public HttpSecClient setRespEncode(String respEncode) {
		this.respEncode = respEncode;
		return this;
	}
}
