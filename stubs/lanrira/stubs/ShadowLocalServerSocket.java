package lanrira.stubs;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress.Namespace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Android's local (Unix domain) server socket, which Robolectric can't create.
 * Each name, abstract or a file path, is bound in this process to a loopback stream socket;
 * a name can be bound once, and a connection to a name that nobody listens on is refused.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
	private static final Map<String, ServerSocket> BOUND = new ConcurrentHashMap<>();

	private String name;
	private ServerSocket server;

	@Implementation
	protected void __constructor__(String name) throws IOException {
		this.name = name;
		server = bind(Namespace.ABSTRACT, name);
	}

	@Implementation
	protected LocalSocket accept() throws IOException {
		LocalSocket accepted = new LocalSocket();
		((ShadowLocalSocket) Shadow.extract(accepted)).socket = server.accept();
		return accepted;
	}

	@Implementation
	protected void close() throws IOException {
		unbind(Namespace.ABSTRACT, name);
	}

	/** Binds a name in a namespace, as a server socket does. */
	public static ServerSocket bind(Namespace namespace, String name) throws IOException {
		// Binding a FILESYSTEM name makes no file here, unlike Android, where binding that
		// namespace creates a socket file at the path; here the name only keys the map.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		if (BOUND.putIfAbsent(namespace + ":" + name, server) != null) {
			server.close();
			throw new IOException("Address already in use");
		}
		return server;
	}

	public static void unbind(Namespace namespace, String name) throws IOException {
		unbind(namespace + ":" + name);
	}

	private static void unbind(String key) throws IOException {
		ServerSocket server = BOUND.remove(key);
		if (server != null)
			server.close();
	}

	static int portOf(Namespace namespace, String name) throws IOException {
		ServerSocket server = BOUND.get(namespace + ":" + name);
		if (server == null)
			throw new IOException("Connection refused");
		return server.getLocalPort();
	}

	/** Unbinds every name, as the end of the process would. */
	public static void unbindAll() throws IOException {
		for (String key : BOUND.keySet())
			unbind(key);
	}
}
