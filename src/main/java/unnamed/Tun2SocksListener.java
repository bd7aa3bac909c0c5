/*
 * Writes tun2socks' exit code into the tunnel service's log once Tun2SocksThread's run() returns.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

public class Tun2SocksListener {

	public SSHTunnelService service;

	public Tun2SocksListener(SSHTunnelService service) {
		this.service = service;
	}

	public void onStopped(int code) {
		service.appendLog("tun2socks stopped: " + code);
	}
}
