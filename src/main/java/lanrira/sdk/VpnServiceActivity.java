/*
 * Gets the user's VPN consent and then starts OpenVpnService. onCreate reads the SERVER, USER and
 * PWD extras and calls VpnService.prepare; if a consent screen is needed it is shown, otherwise
 * consent counts as already given. On approval the activity broadcasts CMD_GET_AUTHORIZED, starts
 * the service from a worker thread and finishes through mHandler. On refusal it just finishes.
 */
package lanrira.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;

public class VpnServiceActivity extends Activity {

	String server;
	String user;
	String passwd;

	private static final int START_LANRIRA = 1;

	public static final int CMD_STOP_SERVICE = 0;
	public static final int CMD_RECONNECT_SERVICE = 1;

	public static final int FINISH_ACTIVITY = 0x9011;
	
	public static final int CMD_GET_AUTHORIZED = 13;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == START_LANRIRA && resultCode == RESULT_OK) // 首先判断requestCode是否与startActivityForResult方法传递的requestCode相同，然后判断resultCode是否为Activity.RESULT_OK
		{
			System.out.println("1111onActivityResult requestCode == START_LANRIRA && resultCode == Activity.RESULT_OK");
			// 请求成功时，在自己的线程中调用startService方法或者bindService方法来启动Service，而不是在UI线程来启动
			Intent intent = new Intent();
			intent.setAction("lanriraUIContorl");
			intent.putExtra("cmd", CMD_GET_AUTHORIZED);
			sendBroadcast(intent);
			
			new startVpnThread().start();

		}
		else if (requestCode == START_LANRIRA) // 用户拒绝授权，关闭空白的授权界面
		{
			finish();
		}
	}
	
	
	private class startVpnThread extends Thread{
		@Override
		public void run() {
			startLanriRa();
		}
		
		void startLanriRa() {
			System.out.println("startLanriRa begin");
			Intent startVPN = new Intent(getBaseContext(),
					OpenVpnService.class);
			// Each double quote in the user name is escaped with a backslash, so a"b is sent as
			// a\"b.
			startVPN.putExtra("user", user.replace("\"", "\\\""));
			startVPN.putExtra("pass", passwd);
			startVPN.putExtra("server", server);
			startService(startVPN);
			
			// finish must run on the main thread, so the worker posts FINISH_ACTIVITY to mHandler
			// instead of calling it directly.
			mHandler.sendEmptyMessage(FINISH_ACTIVITY);
		}
	}

	/**
	 * Created with the activity on the main thread, so its messages are handled there.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FINISH_ACTIVITY:
				finish();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		};
	};

	@SuppressLint("NewApi") 
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vpn_service);

		Bundle bl = getIntent().getExtras();
		if (bl != null) {
			server = bl.getString("SERVER");
			user = bl.getString("USER");
			passwd = bl.getString("PWD");
			try {
				Intent intent = VpnService.prepare(getApplicationContext());
				if (intent != null) {
					// 请求用户授权
					startActivityForResult(intent, START_LANRIRA);
				} else {
					// No consent screen is needed, so the success path runs directly.
					onActivityResult(START_LANRIRA, RESULT_OK, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		} else {
			// 当用户退出之后，需要主动调用prepare()函数以复位用户凭据。
			try {
				VpnService.prepare(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
