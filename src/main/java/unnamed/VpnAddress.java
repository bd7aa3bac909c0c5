package unnamed;

// The VPN interface's private address; tun2socks acts as the router beside it in the same /24
public class VpnAddress {

	public String address = "10.0.0.2";

	public int getPrefixLength() {
		// Must keep the address and the gateway in one network.
		return 24;
	}

	public String getGatewayAddress() {
		return "10.0.0.1";
	}
}
