/*
 * Runs tun2socks on its own thread over the VPN interface's file descriptor. It passes the MTU,
 * router, netmask, SOCKS, udpgw and DNS values given at construction. Tun2Socks.start blocks for
 * the whole session, and its return code then goes to listener.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import renz.javacodez.vpn.service.SSHTunnelService;

import tun2socks.Tun2Socks;

// Runs tun2socks on the VPN interface until interrupted, then tells its listener
public class Tun2SocksThread extends Thread {

	public SSHTunnelService service;
	public ParcelFileDescriptor tunnelInterface;
	public int mtu;
	public String router;
	public String netmask;
	public String socks;
	public String udpgw;
	public String dns;
	public Tun2SocksListener listener;

	public Tun2SocksThread(SSHTunnelService service, ParcelFileDescriptor tunnelInterface, int mtu, String router, String netmask, String socks, String udpgw, String dns) {
		this.service = service;
		this.tunnelInterface = tunnelInterface;
		this.mtu = mtu;
		this.router = router;
		this.netmask = netmask;
		this.socks = socks;
		this.udpgw = udpgw;
		this.dns = dns;
	}

	@Override
	public void run() {
		int code = Tun2Socks.start(tunnelInterface.getFd(), mtu, router, netmask, socks, udpgw, dns);
		// listener must be assigned before start(), since run() calls it directly.
		listener.onStopped(code);
	}
}
