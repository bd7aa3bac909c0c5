package unnamed;

import java.io.IOException;

import renz.javacodez.vpn.service.SSHTunnelService;

// Pings the SSH connection now and then while the tunnel is up
public class KeepAliveThread extends Thread {

	public SSHTunnelService service;

	public KeepAliveThread(SSHTunnelService service) {
		this.service = service;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				sleep(15000);
				// Skipped while the tunnel is down.
				if (service.tunnelEstablished)
					service.sshConnection.ping();
			} catch (InterruptedException e) {
				// An interrupt during sleep ends the thread at once.
				return;
			} catch (IOException e) {
				service.appendLog(e.getMessage());
			}
		}
	}
}
