/*
 * Stand-in for the Java face of the native tun2socks library, which no package registry serves.
 * It moves no packets: start() only holds the interface until its thread is interrupted.
 */
package tun2socks;

public class Tun2Socks {

	public static int start(int fd, int mtu, String router, String netmask, String socks, String udpgw, String dns) {
		try {
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return 0;
	}
}
