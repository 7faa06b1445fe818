package lanrira.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's local (Unix domain) socket, which Robolectric can't create: a stream
 * each way to a name bound by {@link ShadowLocalServerSocket}, with its read timeout and close.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	Socket socket;

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(),
				ShadowLocalServerSocket.portOf(endpoint.getNamespace(), endpoint.getName()));
	}

	@Implementation
	protected void setSoTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Implementation
	protected void close() throws IOException {
		if (socket != null)
			socket.close();
	}
}
