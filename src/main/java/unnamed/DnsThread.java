package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Arrays;

import renz.javacodez.vpn.service.SSHTunnelService;

// A local DNS relay: each UDP query goes over TCP through the SSH SOCKS forwarder, the answer comes back over UDP
public class DnsThread extends Thread {

	public SSHTunnelService service;
	public String[] servers;
	public String address;
	public int port;
	public DnsListener listener;
	public DatagramSocket socket;

	public DnsThread(SSHTunnelService service, String[] servers, String address, int port) {
		this.service = service;
		this.servers = servers;
		this.address = address;
		this.port = port;
	}

	@Override
	public void run() {
		try {
			socket = new DatagramSocket(new InetSocketAddress(address, port));
			// One buffer serves every query. The copy made before resolve keeps only the received
			// bytes, so the answer never depends on leftovers from a longer earlier query.
			byte[] buffer = new byte[4096];
			while (!isInterrupted()) {
				DatagramPacket query = new DatagramPacket(buffer, buffer.length);
				socket.receive(query);
				byte[] answer = resolve(Arrays.copyOf(query.getData(), query.getLength()));
				if (answer != null)
					socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
			}
		} catch (IOException e) {
			// An interrupt closes the socket, which makes receive() throw. That expected exception
			// is not reported.
			if (!isInterrupted())
				listener.onError(e);
		}
	}

	public byte[] resolve(byte[] query) {
		for (String server : servers) {
			try (Socket tcp = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)))) {
				tcp.setSoTimeout(10000);
				tcp.connect(new InetSocketAddress(server, 53), 10000);
				DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
				out.writeShort(query.length);
				out.write(query);
				DataInputStream in = new DataInputStream(tcp.getInputStream());
				// readUnsignedShort keeps lengths from 32768 to 65535 positive. readFully blocks
				// until every byte arrives, or until the 10 s timeout throws and the next server
				// is tried.
				byte[] answer = new byte[in.readUnsignedShort()];
				in.readFully(answer);
				return answer;
			} catch (IOException e) {
				listener.onError(e);
			}
		}
		// Returns null when servers is empty or every server failed, and run() then sends no
		// reply.
		return null;
	}

	@Override
	public void interrupt() {
		super.interrupt();
		if (socket != null)
			socket.close();
	}
}
