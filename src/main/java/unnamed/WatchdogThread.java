package unnamed;

import android.content.Intent;

import renz.javacodez.vpn.service.SSHTunnelService;

// Now and then, when the tunnel is down and nobody is stopping or reconnecting it, asks the service to reconnect
public class WatchdogThread extends Thread {

	public SSHTunnelService service;

	public WatchdogThread(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				// Sleeps first, so nothing is requested in the first 10 seconds.
				sleep(10000);
			} catch (InterruptedException e) {
				return;
			}
			// All three must hold: stopped keeps a deliberate stop stopped, reconnecting avoids a
			// second attempt during one.
			if (!service.tunnelEstablished && !service.stopped && !service.reconnecting)
				service.startService(new Intent(service, SSHTunnelService.class).setAction(StringCodec.decode(-6297294366923936405L)));
		}
	}
}
