/*
 * Runs TunnelProxyData against a one-connection proxy on a loopback port. answer serves one client
 * in the background: it records the request up to the blank line, sends a canned reply and waits
 * for the client before completing. The tests check that CONNECT names the target and that the
 * bytes after the headers stay readable. They also check that a non-200 status becomes the
 * exception message and that direct mode writes nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.service.SSHTunnelService;

@RunWith(RobolectricTestRunner.class)
public class TunnelProxyDataTest {

	public ServerSocket proxy;
	public SSHTunnelService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the OS pick a free port, and the loopback address keeps the proxy local.
		proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		service = Robolectric.buildService(SSHTunnelService.class).create().get();
		service.statusListener = resourceId -> { };
		// Accepts every socket, so openConnection runs without a real VpnService.
		VpnBridge.protector = socket -> true;
	}

	@After
	public void tearDown() throws IOException {
		proxy.close();
	}

	// The proxy reads what the client sends until the blank line ending a request, or until the client closes
	public CompletableFuture<String> answer(String reply) {
		return CompletableFuture.supplyAsync(() -> {
			try (Socket client = proxy.accept()) {
				InputStream in = client.getInputStream();
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				int b;
				// The end check comes before the read, so reading stops right after the blank line
				// and never waits for bytes the client will not send.
				while (!request.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) >= 0)
					request.write(b);
				client.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
				client.getOutputStream().flush();
				// Blocks until the client closes or sends more, so the reply is not cut off by the
				// proxy closing first.
				in.read();
				return request.toString("ISO-8859-1");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	public TunnelProxyData data(boolean direct) {
		return new TunnelProxyData(service, "localhost", proxy.getLocalPort(), direct);
	}

	@Test
	public void connectThroughTheProxyGivesTheSocketWithTheSshStreamUntouched() throws Exception {
		// The SSH banner follows the headers in the same write. The assert below passes only if
		// readLine consumed none of it.
		CompletableFuture<String> request = answer("HTTP/1.1 200 Connection established\r\nVia: test\r\n\r\nSSH-2.0-test\r\n");
		try (Socket socket = data(false).openConnection("ssh.example", 22, 5000)) {
			assertEquals("SSH-2.0-test", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
		assertTrue(request.get().startsWith("CONNECT ssh.example:22 HTTP/1.1\r\n"));
		// Idles the main looper before the log check, so any log work queued there has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(VpnBridge.logger.logs.contains("HTTP/1.1 200 Connection established"));
	}

	@Test
	public void anAnswerOtherThan200Throws() throws Exception {
		// The future is not kept. openConnection closes its socket on the 403, which ends the
		// proxy's wait.
		answer("HTTP/1.1 403 Forbidden\r\n\r\n");
		try {
			data(false).openConnection("ssh.example", 22, 5000);
			fail();
		} catch (IOException e) {
			assertEquals("HTTP/1.1 403 Forbidden", e.getMessage());
		}
	}

	@Test
	public void directSendsNothing() throws Exception {
		// With an empty reply the proxy only waits for the close, and the recorded request must be
		// empty.
		CompletableFuture<String> request = answer("");
		data(true).openConnection("ssh.example", 22, 5000).close();
		assertEquals("", request.get());
	}
}
