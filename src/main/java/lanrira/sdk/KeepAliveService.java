/*
 * An Android service that performs one keepalive check each time it is started. onStartCommand
 * reads server, user, version flag, session cookie and httpok from the intent, then runs a
 * KeepaliveThread on a new background thread. The thread POSTs the user name and current time to
 * the server's type.cgi over HTTPS, sending the session as a Cookie header. It maps the trimmed
 * reply to a command code that is broadcast with action "lanriraUIContorl" in the int extra "cmd".
 */
package lanrira.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.URLEncoder;

public class KeepAliveService extends Service {
	public static final String ACTION = "lanrira.sdk.KeepAliveService.action";

	/**
	 * Command codes carried in the "cmd" extra; this class itself only broadcasts 5, 8, 9 and 11.
	 */
	public static final int CMD_START_SERVICE = 0;
	public static final int CMD_RELOGIN = 1;
	public static final int UM_DOWNCONF = 2;
	public static final int CMD_START_VPN = 3;
	public static final int CMD_START_ALIVE = 4;
	public static final int CMD_OTHER_LOGIN = 5;
	public static final int CMD_NOT_ONLINE = 6;

	public static final int CMD_ALLVIP_USED = 7;
	public static final int CMD_ALIVE_FAILED = 8;
	public static final int CMD_ALIVE_SUCC = 9;
	public static final int CMD_CANCEL_AUTHORIZED = 10;
	public static final int CMD_KICK_OFF = 11;

	private String server = "";
	private String username = "";
	private String oldvers = "";
	private String session = "";

	private int httpok = 0;
	
	private KeepaliveThread mKeepalive;

	private Thread mKeepaliveThread;

	/**
	 * Takes its values at construction, so each thread keeps its own copy even if a later start
	 * command overwrites the service fields.
	 */
	public class KeepaliveThread implements Runnable {
		private String server = "";
		private String username = "";
		private String oldvers = "";
		private String session = "";

		public KeepaliveThread(String server, String user, String oldvers, String session) {
			this.server = server;
			this.username = user;
			this.oldvers = oldvers;
			this.session = session;
		}

		@Override
		public void run() {
			Log.i("KeepAliveService", "KeepaliveThread");
			
			try {
				String str = "";
				String postdata = "";

				// When oldvers is "1" the user name is sent unencoded; otherwise it is
				// URL-encoded, so "a b" becomes "a+b". A missing "oldv" extra makes oldvers null,
				// and the resulting exception is reported as CMD_ALIVE_FAILED.
				if (oldvers.equals("1")) {
					postdata = "UserName=" + username + "&Flag=" + System.currentTimeMillis() + "&Version=1000";
				} else {
					postdata = "encode=UTF-8" + "&UserName="
							+ URLEncoder.encode(username, "utf-8") + "&Flag="
							+ System.currentTimeMillis() + "&Version=1000";
				}
				Log.i("KeepAliveService", "postdata:" + postdata);
				
				// httpok is read from the service field when the thread runs rather than being
				// captured, so a later start command can change it first.
				if (httpok == 0) {
					HttpsClient hc = new HttpsClient().setRespEncode("GBK");
					hc.addRequestProperty("Cookie", session);
					str = hc.doPost("https://" + server + "/cgi-bin/type.cgi", postdata)
							.trim();
				} else {
					HttpSecClient hpc = new HttpsClient().setRespEncode("GBK");
					hpc.addRequestProperty("Cookie", session);
					str = hpc.doPost("https://" + server + "/cgi-bin/type.cgi", postdata)
							.trim();
				}
				
				Log.i("KeepAliveService", "str:" + str);

				// The reply is decoded as GBK and trimmed of the appended CRLF. Only "0", "-115"
				// and "-116" have their own codes; anything else, including an empty reply, counts
				// as a failure.
				if ("0".equals(str)) {
					sendBroadCast("lanriraUIContorl", CMD_ALIVE_SUCC);
				} else if ("-115".equals(str)) {
					sendBroadCast("lanriraUIContorl", CMD_OTHER_LOGIN);
				} else if ("-116".equals(str)) {
					sendBroadCast("lanriraUIContorl", CMD_KICK_OFF);
				} else {
					sendBroadCast("lanriraUIContorl", CMD_ALIVE_FAILED);
				}
				
			} catch (Exception e) {
				// Any exception, such as a non-200 status, a timeout or a null extra, is broadcast
				// as CMD_ALIVE_FAILED.
				Log.i("KeepAliveService", "keepalivefailed:" + e.getMessage());
				sendBroadCast("lanriraUIContorl", CMD_ALIVE_FAILED);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("KeepAliveService", "onCreate=");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command overwrites these fields; a missing string extra yields null.
		server = intent.getStringExtra("server");
		username = intent.getStringExtra("user");
		oldvers = intent.getStringExtra("oldv");
		session = intent.getStringExtra("session");
		httpok = intent.getIntExtra("httpok", 0);
		Log.i("KeepAliveService", "onStartCommand");
		
		mKeepalive = new KeepaliveThread(server, username, oldvers, session);
		// A new thread is created for every start command, and earlier ones are neither stopped
		// nor joined, so checks can overlap.
		mKeepaliveThread = new Thread(mKeepalive, "LANRIRAMgmtThread");
		mKeepaliveThread.start();
		
		// If the process is killed, the service is not recreated until it is explicitly started
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("KeepAliveService", "ondestroy() exec");
		super.onDestroy();
	}
	
	/**
	 * Any receiver registered for the action gets the code in the int extra "cmd".
	 */
	private void sendBroadCast(String action, int what) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("cmd", what);
		sendBroadcast(intent);
	}

}
