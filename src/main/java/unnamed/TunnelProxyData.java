/*
 * Supplies the SSH client's socket. openConnection connects to the configured host and port
 * outside the VPN, through VpnBridge.protector. It then either returns the socket as it is or
 * first asks that host, acting as an HTTP proxy, to CONNECT to the SSH server's hostname and port.
 * The status line is logged and the headers are skipped. Only a 200 hands the socket on; any other
 * status closes it and throws with the status line as the message.
 */
package unnamed;

import com.trilead.ssh2.ProxyData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import renz.javacodez.vpn.service.SSHTunnelService;

// Opens the SSH connection's socket outside the VPN, through an HTTP proxy's CONNECT unless direct
public class TunnelProxyData implements ProxyData {

	public SSHTunnelService service;
	public String host;
	public int port;
	public boolean direct;

	public TunnelProxyData(SSHTunnelService service, String host, int port, boolean direct) {
		this.service = service;
		this.host = host;
		this.port = port;
		this.direct = direct;
	}

	@Override
	public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
		Socket socket = new Socket();
		// protect must come before connect so that the socket's traffic leaves outside the VPN
		// instead of looping back into it. VpnBridge.protector must already be set.
		VpnBridge.protector.protect(socket);
		socket.connect(new InetSocketAddress(host, this.port), connectTimeout);
		if (direct)
			return socket;

		// The port parameter here is the SSH target's, while this.port above is the proxy's.
		String target = hostname + ":" + port;
		socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = socket.getInputStream();
		String status = readLine(in);
		service.appendLog(status);
		while (!readLine(in).isEmpty()) {
			// skip the proxy's headers
		}
		// Accepts "HTTP/1.1 200 Connection established" or a bare "HTTP/1.0 200". Statuses such as
		// "HTTP/1.1 2000" or 403 are refused.
		if (!status.matches("HTTP/\\d\\.\\d 200( .*)?")) {
			socket.close();
			throw new IOException(status);
		}
		return socket;
	}

	// One byte at a time, so nothing of the SSH stream after the headers is taken
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// A line ends at LF, and CR bytes are dropped anywhere in it. The end of the stream before
		// an LF throws.
		while ((b = in.read()) != '\n') {
			if (b < 0)
				throw new IOException("proxy closed the connection");
			if (b != '\r')
				line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
