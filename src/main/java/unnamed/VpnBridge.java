/*
 * Holds process-wide static hooks. protector must be assigned before any socket is protected.
 * logger is one shared Logger whose list keeps every added message in order.
 */
package unnamed;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class VpnBridge {

	public static SocketProtector protector;
	public static Logger logger = new Logger();

	public interface SocketProtector {
		boolean protect(Socket socket);
	}

	public static class Logger {

		public final List<String> logs = new ArrayList<>();

		public void addLog(String message) {
			logs.add(message);
		}
	}
}
