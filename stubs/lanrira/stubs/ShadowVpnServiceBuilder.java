package lanrira.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the tun device that VpnService.Builder sets up (Robolectric's Builder fails in
 * addAddress): it keeps what the service asks for, refuses a route with host bits set as
 * Android does, and establish() hands a file that stands for the tun.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	/** What a tun was set up with. */
	public static class Tun {
		public String address;
		public final List<String> routes = new ArrayList<>();
		public final List<String> dnsServers = new ArrayList<>();
		public final List<String> searchDomains = new ArrayList<>();
		public String session;

		@Override
		public String toString() {
			return "tun " + session + ": address " + address + ", DNS " + dnsServers + ", search " + searchDomains
					+ ", routes " + routes;
		}
	}

	/** The tun that was last established, null before. */
	public static volatile Tun established;

	@RealObject
	private VpnService.Builder builder;
	private final Tun tun = new Tun();

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		// Only the last address is kept, and none is checked, unlike Android's Builder, which
		// checks each address and keeps them all.
		tun.address = address + "/" + prefixLength;
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
		byte[] b = InetAddress.getByName(address).getAddress();
		long ip = ((b[0] & 0xffL) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		if (prefixLength < 0 || prefixLength > 32 || (ip & (0xffffffffL >>> prefixLength)) != 0)
			throw new IllegalArgumentException("Bad address");
		tun.routes.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		tun.dnsServers.add(address);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addSearchDomain(String domain) {
		tun.searchDomains.add(domain);
		return builder;
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		tun.session = session;
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		// Always a plain temporary file, never null, unlike Android, where establish() returns
		// null when the app has not been prepared for VPN.
		File device = File.createTempFile("tun", null);
		device.deleteOnExit();
		established = tun;
		return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
