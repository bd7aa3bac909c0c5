/*
 * Passes DNS relay errors into the tunnel service's log as "DNS relay: " plus the exception
 * message.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

public class DnsListener {

	public SSHTunnelService service;

	public DnsListener(SSHTunnelService service) {
		this.service = service;
	}

	public void onError(Exception e) {
		service.appendLog("DNS relay: " + e.getMessage());
	}
}
