package unnamed;

// An IPv4 block; the third argument is kept as every caller passes it, nothing reads it
public class CidrAddress {

	public int network;
	public int prefixLength;

	public CidrAddress(String address, int prefixLength, int x) {
		String[] octets = address.split("\\.");
		if (octets.length != 4)
			throw new IllegalArgumentException(address);
		int value = 0;
		for (String octet : octets)
			value = value << 8 | Integer.parseInt(octet);
		this.network = value & mask(prefixLength);
		this.prefixLength = prefixLength;
	}

	public static int mask(int prefixLength) {
		// Zero is special because Java shifts an int by the count mod 32, so -1 << 32 stays -1.
		return prefixLength == 0 ? 0 : -1 << 32 - prefixLength;
	}
}
