/*
 * Tests the tunnel half. VpnServiceActivity and OpenVpnService are built by hand as Android would
 * build them, the tun the service establishes is read back from ShadowVpnServiceBuilder, and the
 * engine's status messages are sent over a local socket to the SDK's listener. The tests check
 * routes and callbacks, and that stopping or revoking ends the engine, the service and the
 * listener.
 */
package lanrira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import lanrira.stubs.ShadowVpnServiceBuilder;
import lanrira.stubs.ShadowVpnServiceBuilder.Tun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

public class TunnelTest extends SdkTest {

	/** Android's part: the user grants the VPN, the activity and then the service are started. */
	private OpenVpnService startTunnelService(Intent intent) {
		// Cleared first, so that a wait on established sees this start's tun and not the previous
		// one.
		ShadowVpnServiceBuilder.established = null;
		return Robolectric.buildService(OpenVpnService.class, intent).create().startCommand(0, 1).get();
	}

	private OpenVpnService bringTunnelUp() {
		connect("0");
		// No consent intent, so the activity goes straight on to starting the service.
		ShadowVpnService.setPrepareResult(null);
		Robolectric.buildActivity(VpnServiceActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		Waits.until(() -> shadowOf(app).peekNextStartedService() != null);
		OpenVpnService service = startTunnelService(shadowOf(app).getNextStartedService());
		// Callback 200 is the sign that the tunnel is up.
		Waits.until(() -> calls.contains("200 VPN隧道已成功建立"));
		return service;
	}

	/** Plays the engine's part on the status socket: one message a connection. */
	private static boolean report(String message) {
		// Each message is one connection to the abstract-namespace name pym_local_socket. The
		// result is false when nothing listens, which lets tests wait for the listener to appear
		// or to go away.
		LocalSocket socket = new LocalSocket();
		try {
			socket.connect(new LocalSocketAddress("pym_local_socket"));
			socket.getOutputStream().write(message.getBytes());
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void aPasswordStartReachesTheTunnelSetUpFromTheGatewaysConfig() {
		assertEquals(VpnClient.VPN_NO_CONNECT, vpn.getVPNConnState());
		bringTunnelUp();
		assertEquals(VpnClient.VPN_CONNECTED, vpn.getVPNConnState());
		Tun tun = ShadowVpnServiceBuilder.established;
		// The session name is built from the server host.
		assertEquals("10.8.0.6/24", tun.address);
		assertEquals(List.of("10.8.0.1"), tun.dnsServers);
		assertEquals(List.of("corp.example"), tun.searchDomains);
		assertEquals("lanrira-127.0.0.1", tun.session);
		// 0.0.0.0/0 split around the gateway 127.0.0.1, then the two routes as given
		assertEquals(List.of("128.0.0.0/1", "0.0.0.0/2", "64.0.0.0/3"), tun.routes.subList(0, 3));
		assertEquals(List.of("127.0.0.0/32", "192.168.10.0/24", "172.16.0.0/32"), tun.routes.subList(31, 34));
	}

	@Test
	public void routesHoldingTheGatewayAreSplitAroundItAndItsOwnRouteIsLeftOut() throws Exception {
		// Writing client.conf directly skips the log-in, since the service reads this file from
		// the files dir.
		Files.write(file("client.conf").toPath(), List.of("ifconfig 10.8.0.6 255.255.255.0", "route 0.0.0.0 0.0.0.0",
				"route 200.1.2.0 255.255.255.0", "route 200.1.2.3 255.255.255.255", "route 172.16.0.0 255.0.255.0"));
		OpenVpnService service = startTunnelService(new Intent().putExtra("server", "200.1.2.3:443")
				.putExtra("user", "alice").putExtra("pass", "seed"));
		Waits.until(() -> ShadowVpnServiceBuilder.established != null);
		List<String> routes = ShadowVpnServiceBuilder.established.routes;
		assertEquals(List.of("0.0.0.0/1", "128.0.0.0/2", "224.0.0.0/3"), routes.subList(0, 3));
		assertEquals("200.1.2.2/32", routes.get(31));
		assertEquals(List.of("200.1.2.128/25", "200.1.2.64/26", "200.1.2.32/27", "200.1.2.16/28", "200.1.2.8/29",
				"200.1.2.4/30", "200.1.2.0/31", "200.1.2.2/32", "172.16.0.0/32"), routes.subList(32, routes.size()));

		LocalSocket management = new LocalSocket();
		// The management socket is a file named smgment in the files dir, and sending SIGINT over
		// it makes the service stop itself.
		management.connect(new LocalSocketAddress(file("smgment").getPath(), LocalSocketAddress.Namespace.FILESYSTEM));
		management.getOutputStream().write("signal SIGINT\n".getBytes());
		management.close();
		Waits.until(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void statusMessagesDoWhatTheListenerSays() {
		connect("0");
		// The first report is retried until the SDK's listener is bound.
		Waits.until(() -> report("Certificate verify error"));
		report("SSL initialization failed");
		report("connect to server failed(timeout)");
		report("ssl_reset");
		report("TLS Auth Error: Username/Password verification failed");
		// Five messages produce only four callbacks, because ssl_reset makes none.
		Waits.until(() -> calls.size() == 4);
		assertEquals(List.of("104 VPN客户端校验服务端证书失败", "105 VPN客户端初始化失败",
				"106 connect to server failed(timeout)", "105 VPN客户端校验用户名口令失败"), calls);
		assertFalse(vpn.vpnrun);

		// Once alice has no session on the gateway, the same authentication error is reported as
		// 202 instead of 105.
		gateway.kick("alice");
		report("TLS Auth Error: Username/Password verification failed");
		Waits.until(() -> calls.size() == 5);
		assertEquals("202 客户端隧道已经断开(当前用户已离线)", calls.get(4));
		// After the 202, the listener stops accepting connections.
		Waits.until(() -> !report("ssl_completed"));
	}

	@Test
	public void stopVpnStopsTheEngineTheServiceAndTheListener() {
		OpenVpnService service = bringTunnelUp();
		vpn.stopVpn(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cmd 12 is the broadcast that OpenVPNThread sends when the engine returns.
		Waits.until(() -> stopped && cmds.contains(12) && shadowOf(service).isStoppedBySelf());
		assertFalse(vpn.vpnrun);
		// The status listener is closed as well.
		assertFalse(report("ssl_completed"));
	}

	@Test
	public void aRevokedVpnLogsOutAndStopsTheEngine() {
		OpenVpnService service = bringTunnelUp();
		// A revoke needs no confirmation: it logs out at the gateway, and the engine exits just as
		// it does after stopVpn.
		service.onRevoke();
		Waits.until(() -> stopped && cmds.contains(12));
		assertTrue(cmds.contains(VpnClient.CMD_CANCEL_AUTHORIZED));
		assertNull(gateway.session("alice"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
