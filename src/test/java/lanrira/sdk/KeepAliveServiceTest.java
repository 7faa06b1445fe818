/*
 * Plays Android's part for the keepalive. Each case connects, then starts KeepAliveService with
 * the intent of the alarm that connect left. It checks the cmd broadcast against the gateway's
 * answer for that session: alive, logged in elsewhere, kicked or unknown.
 */
package lanrira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

public class KeepAliveServiceTest extends SdkTest {

	/** Android starts the service with the alarm's intent; returns the cmd it broadcast. */
	private int keepalive(Intent intent) {
		// Counting before the start makes the result the first cmd of this run, not one left over
		// from connect or an earlier keepalive.
		int before = cmds.size();
		Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1);
		Waits.until(() -> cmds.size() > before);
		return cmds.get(before);
	}

	private String tunnelStarted() {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void anAnsweredKeepaliveRestartsATunnelThatIsDown() {
		connect("0");
		// Drains the tunnel activity that connect started, so that the next check sees only a
		// restart.
		tunnelStarted();
		// Marks the tunnel as down, so a successful keepalive must start VpnServiceActivity again.
		vpn.vpnrun = false;
		assertEquals(VpnClient.CMD_ALIVE_SUCC, keepalive(alarmIntent()));
		assertEquals(VpnServiceActivity.class.getName(), tunnelStarted());

		// once the VPN is granted, a tunnel service that Android no longer runs is restarted too
		app.sendBroadcast(new Intent("lanriraUIContorl").putExtra("cmd", VpnClient.CMD_GET_AUTHORIZED));
		Waits.until(() -> cmds.contains(VpnClient.CMD_GET_AUTHORIZED));
		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, OpenVpnService.class);
		// With the tunnel service listed as running, nothing is started; with an empty list, the
		// keepalive starts the tunnel again.
		ShadowActivityManager android = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		android.setServices(List.of(running));
		keepalive(alarmIntent());
		assertNull(tunnelStarted());
		android.setServices(List.of());
		keepalive(alarmIntent());
		assertEquals(VpnServiceActivity.class.getName(), tunnelStarted());
	}

	@Test
	public void aNewerLogInElsewhereStopsTheTunnel() throws Exception {
		connect("0");
		// A second log-in as alice makes the gateway answer the old session with -115. The SDK
		// turns that into CMD_OTHER_LOGIN, a toast, a cancelled alarm and a not-connected state.
		new HttpsClient().doPost("https://127.0.0.1:" + gateway.httpsPort() + "/cgi-bin/main.cgi",
				"oper=UTF-8&username=alice&passwd=secret&chkCode=5203&strCode=5203", true);
		assertEquals(VpnClient.CMD_OTHER_LOGIN, keepalive(alarmIntent()));
		assertEquals("您的VPN账号已在别处登录，如需继续使用，请重新登录VPN", ShadowToast.getTextOfLatestToast());
		assertNull(alarm());
		assertEquals(VpnClient.VPN_NO_CONNECT, vpn.getVPNConnState());
	}

	@Test
	public void aKickByTheOperatorStopsTheKeepalive() {
		connect("0");
		// The gateway answers the kicked session with -116.
		gateway.kick("alice");
		assertEquals(VpnClient.CMD_KICK_OFF, keepalive(alarmIntent()));
		assertEquals("您的账号已被管理员踢下线，VPN隧道已断开!", ShadowToast.getTextOfLatestToast());
		assertNull(alarm());
	}

	@Test
	public void missedKeepalivesLogInAgainAfterTimesOfThem() throws Exception {
		connect("0");
		String first = gateway.session("alice");
		// A session the gateway does not know is answered with -1, which counts as a missed
		// keepalive.
		Intent unknown = alarmIntent().putExtra("session", "SessionId=unknown");
		Thread.sleep(1100); // longer than the gateway's Interval since the last sign of the tunnel
		assertEquals(VpnClient.CMD_ALIVE_FAILED, keepalive(unknown));
		// With times set to 2 in SdkTest, one miss changes nothing. After the second miss the SDK
		// logs in again, so alice gets a new session and a new alarm.
		assertEquals(first, gateway.session("alice"));
		assertEquals(VpnClient.CMD_ALIVE_FAILED, keepalive(unknown));
		Waits.until(() -> !first.equals(gateway.session("alice")) && alarm() != null);
		assertNotEquals(first, gateway.session("alice"));
	}

	@Test
	public void withHttpOkItStillPostsTheSessionOverHttps() {
		connect("0");
		// The gateway serves only HTTPS, so success here shows that the keepalive still went over
		// HTTPS.
		assertEquals(VpnClient.CMD_ALIVE_SUCC, keepalive(alarmIntent().putExtra("httpok", 1)));
	}
}
