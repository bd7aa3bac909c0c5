package unnamed;

import java.io.IOException;
import java.net.ServerSocket;

public class PortUtils {

	// The first of first .. first+tries-1 that is free to bind, else first
	public static int pickPort(int first, int tries) {
		for (int port = first; port < first + tries; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException busy) {
			}
		}
		// Also returned when every port was busy, so binding it may fail.
		return first;
	}
}
