/*
 * Wraps the tunnel service's connectWithRetry as a Runnable, so it runs on whatever thread or
 * executor is given it.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

public class TunnelRunnable implements Runnable {

	public SSHTunnelService service;

	public TunnelRunnable(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.connectWithRetry();
	}
}
