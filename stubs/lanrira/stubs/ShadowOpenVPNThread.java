package lanrira.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.LocalSocketAddress.Namespace;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import lanrira.sdk.OpenVPNThread;
import lanrira.sdk.OpenVpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the tunnel engine libsslvpn.so that OpenVPNThread runs in-process (it can't be
 * had here). From its arguments it reads the config's ifconfig, route and dhcp-option lines and
 * hands them to the service, opens the tun, reports ssl_completed to the SDK's status socket,
 * then serves its management socket until a client writes "signal SIGINT".
 */
@Implements(value = OpenVPNThread.class, isInAndroidSdk = false)
public class ShadowOpenVPNThread {

	@Implementation
	protected static void __staticInitializer__() {
		// no libsslvpn.so to load
	}

	@Implementation
	protected static int startOpenVPN(OpenVpnService service, String[] argv) {
		List<String> args = Arrays.asList(argv);
		String management = args.get(args.indexOf("--management") + 1);
		ServerSocket server = null;
		try {
			File config = new File(args.get(args.indexOf("--cd") + 1), args.get(args.indexOf("--config") + 1));
			for (String line : Files.readAllLines(config.toPath())) {
				String[] f = line.trim().split("\\s+");
				if (f[0].equals("ifconfig"))
					service.setLocalIP(f[1], f[2]);
				else if (f[0].equals("route"))
					service.addRoute(f[1], f[2]);
				else if (f[0].equals("dhcp-option") && f[1].equals("DNS"))
					service.addDNS(f[2]);
				else if (f[0].equals("dhcp-option") && f[1].equals("DOMAIN"))
					service.setDomain(f[2]);
			}
			server = ShadowLocalServerSocket.bind(Namespace.FILESYSTEM, management);
			service.openTun();
			report("ssl_completed");
			while (true) {
				try (Socket client = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					for (String cmd; (cmd = in.readLine()) != null;)
						if (cmd.trim().equals("signal SIGINT"))
							return 0;
				}
			}
		} catch (IOException e) {
			return 1;
		} finally {
			try {
				if (server != null)
					ShadowLocalServerSocket.unbind(Namespace.FILESYSTEM, management);
			} catch (IOException ignored) {
			}
		}
	}

	/** One message a connection to the SDK's status socket, which may take a moment to listen. */
	private static void report(String message) {
		for (int tries = 0;; tries++) {
			LocalSocket socket = new LocalSocket();
			try {
				socket.connect(new LocalSocketAddress("pym_local_socket"));
				socket.getOutputStream().write(message.getBytes());
				socket.close();
				return;
			} catch (IOException e) {
				if (tries == 30)
					return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
