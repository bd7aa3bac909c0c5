/*
 * Keeps a port busy with a socket on an OS-chosen port. It then checks that pickPort skips that
 * port within ten tries, and still returns it when it is the only candidate.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class PortUtilsTest {

	@Test
	public void pickPortPassesABusyPortAndFallsBackToTheFirst() throws IOException {
		try (ServerSocket busy = new ServerSocket(0)) {
			int port = busy.getLocalPort();
			assertNotEquals(port, PortUtils.pickPort(port, 10));
			assertEquals(port, PortUtils.pickPort(port, 1));
		}
	}
}
