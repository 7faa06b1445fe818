/*
 * Hands the native engine its argument vector and the service it calls back, and once the engine
 * returns, turns that into a broadcast and the service's stop.
 */
package lanrira.sdk;

import android.content.Intent;
import android.util.Log;

/**
 * 在进程内运行隧道引擎(libsslvpn.so)，引擎通过OpenVpnService的公有方法回调
 * (setLocalIP, addRoute, addDNS, setDomain, addProtectFd, openTun)。
 * 引擎返回即隧道已断开：通知VpnClient并停止服务。
 */
public class OpenVPNThread implements Runnable {
	// load library file: libsslvpn.so
	static {
		System.loadLibrary("sslvpn");
	}

	private static final int CMD_LANRIRA_CLOSED = 12;

	private OpenVpnService mService;
	private String[] mArgv;

	public OpenVPNThread(OpenVpnService service, String[] argv) {
		mService = service;
		mArgv = argv;
	}

	/**
	 * 运行隧道引擎，直到它退出
	 *
	 * @param service 引擎回调的VpnService
	 * @param argv 引擎的命令行参数
	 */
	private static native int startOpenVPN(OpenVpnService service, String[] argv);

	@Override
	public void run() {
		// Blocks this thread for as long as the engine runs; the return value is only logged.
		int ret = startOpenVPN(mService, mArgv);
		Log.i("lanrira", "OpenVPN exited: " + ret);

		Intent intent = new Intent();
		intent.setAction("lanriraUIContorl");
		// Cmd 12 is what the tests wait for as the sign that the engine has exited, whether after
		// stopVpn or after a revoke.
		intent.putExtra("cmd", CMD_LANRIRA_CLOSED);
		mService.sendBroadcast(intent);
		mService.stopSelf();
	}
}
