/*
 * Tests VpnClient's public calls against the gateway. Covered are a password log-in and what it
 * leaves behind (downloaded files, the tunnel activity's extras, the keepalive alarm), refusals
 * with alerts or callbacks, and stopping with or without a confirmation.
 */
package lanrira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class VpnClientTest extends SdkTest {

	private static List<String> lines(java.io.File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void passwordLogInDownloadsTheConfigurationAndStartsTheTunnelAndKeepalive() throws Exception {
		assertEquals(0, start("0", "0", "alice", "secret"));
		Waits.until(() -> alarm() != null);

		// The log-in writes client.conf, ca.crt in PEM form, the resource list split into
		// tcpapp.txt and httpproxy.txt, and option.txt.
		assertTrue(lines(file("client.conf")).contains("ifconfig 10.8.0.6 255.255.255.0"));
		assertEquals("-----BEGIN CERTIFICATE-----", lines(file("ca.crt")).get(0));
		assertEquals("192.168.10.5 80 127.0.0.1 10080 http tcp", lines(file("tcpapp.txt")).get(0));
		assertEquals(2, lines(file("tcpapp.txt")).size());
		assertEquals(List.of("wiki.corp.example 80 /wiki/*?a=1&b=2"), lines(file("httpproxy.txt")));
		assertEquals(List.of("1"), lines(file("option.txt")));

		Intent tunnel = shadowOf(activity).getNextStartedActivity();
		assertEquals(VpnServiceActivity.class.getName(), tunnel.getComponent().getClassName());
		assertEquals("127.0.0.1:" + gateway.httpsPort(), tunnel.getStringExtra("SERVER"));
		assertEquals("alice", tunnel.getStringExtra("USER"));
		// The tunnel password is the gateway's per-session seed, not the user's password.
		assertEquals(gateway.seed("alice"), tunnel.getStringExtra("PWD"));

		Intent keepalive = alarmIntent();
		assertEquals(KeepAliveService.class.getName(), keepalive.getComponent().getClassName());
		assertEquals("SessionId=" + gateway.session("alice"), keepalive.getStringExtra("session"));
		assertEquals("alice", keepalive.getStringExtra("user"));
		assertEquals("0", keepalive.getStringExtra("oldv"));
		assertEquals(1, keepalive.getIntExtra("httpok", -1));
		// The alarm repeats every 1000 ms because SdkTest sets the gateway's interval to 1 second.
		assertEquals(1000, alarm().interval);
		// The state is still connecting here, since this test never builds the tunnel service.
		assertEquals(VpnClient.VPN_CONNECTING, vpn.getVPNConnState());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void aPasswordWithFormCharactersLogsIn() {
		// Each of &, +, % and = would break a form field if sent raw, so a successful log-in shows
		// the password was escaped.
		start("0", "0", "dave", "p&ss+w%rd=1");
		Waits.until(() -> alarm() != null);
		assertEquals("SessionId=" + gateway.session("dave"), alarmIntent().getStringExtra("session"));
	}

	@Test
	public void theTunnelPasswordKeepsTheDigestsLeadingZeros() throws Exception {
		// The expected digest begins with 0, so formatting that drops leading zeros would give 31
		// hex digits instead of 32.
		assertEquals("079e6ab63ed4276d4f8679953c0ad845", VpnClient.getMd5DigestStr("session10"));
	}

	@Test
	public void anOldGatewayGetsEightFieldResourceLines() throws Exception {
		connect("1");
		// With flag 1, the line has eight space-separated fields, the last two empty, against six
		// fields in the flag-0 line of the first test.
		assertEquals("192.168.10.6 25 127.0.0.1 10025 tcp smtp  ", lines(file("tcpapp.txt")).get(1));
		assertEquals("1", alarmIntent().getStringExtra("oldv"));
	}

	@Test
	public void emptyFieldsAndASecondStartAreRefusedWithAnAlert() {
		// A single space counts as an empty user name.
		assertEquals(-1, start("0", "0", " ", "secret"));
		assertEquals("启动VPN的用户名不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(-1, start("0", "0", "alice", ""));
		assertEquals("启动VPN的用户口令不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		assertEquals(0, start("0", "0", "alice", "secret"));
		Waits.until(() -> vpn.getVPNConnState() == VpnClient.VPN_CONNECTING);
		// A second start made while the first is still connecting is refused.
		assertEquals(-1, start("0", "0", "alice", "secret"));
		assertEquals("VPN已启动，请不要重复启动", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aRefusedLogInCallsBackTheGatewaysReason() {
		start("0", "0", "alice", "wrong");
		Waits.until(() -> !calls.isEmpty());
		assertEquals("107 VPN认证失败:用户名或口令错误", calls.get(0));
		// A refused log-in leaves no session at the gateway.
		assertNull(gateway.session("alice"));
	}

	@Test
	public void aGatewayThatDoesNotAnswerCalls106() throws Exception {
		int closed;
		// The port is bound and released at once, so nothing listens and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		vpn.startVpn(new String[] { "0", "127.0.0.1:" + closed, "0", "alice", "secret" }, activity,
				(code, text) -> calls.add(code + " " + text));
		Waits.until(() -> !calls.isEmpty());
		assertTrue(calls.get(0), calls.get(0).startsWith("106 连接服务器失败:"));
	}

	@Test
	public void stopVpnAsksThenLogsOutAndCancelsTheKeepalive() {
		// Without a connection, stopVpn only shows an alert.
		vpn.stopVpn(activity);
		assertEquals("VPN尚未连接", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		connect("0");
		vpn.stopVpn(activity);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要断开VPN连接吗？", shadowOf(confirm).getMessage());
		// The positive button logs out, cancels the alarm and calls the stop listener, and cmd 14
		// reaches the cmd listener on the way.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(() -> stopped);
		assertNull(gateway.session("alice"));
		assertNull(alarm());
		assertTrue(cmds.contains(14));
		assertEquals(VpnClient.VPN_NO_CONNECT, vpn.getVPNConnState());
	}

	@Test
	public void exitVpnShowsProgressWhileItLogsOut() {
		connect("0");
		// exitVpn asks nothing: the progress dialog is shown at once and dismissed when the
		// log-out is done.
		vpn.exitVpn(activity);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Waits.until(() -> stopped);
		assertFalse(progress.isShowing());
		assertNull(gateway.session("alice"));
		assertNull(alarm());
	}
}
