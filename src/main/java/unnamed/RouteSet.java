package unnamed;

import java.util.ArrayList;
import java.util.List;

public class RouteSet {

	public final List<Route> entries = new ArrayList<>();

	public void add(CidrAddress block, boolean included) {
		entries.add(new Route(block, included));
	}

	/**
	 * The argument names the set wanted: true returns the excluded entries, false the included
	 * ones.
	 */
	public List<Route> getRoutes(boolean excluded) {
		List<Route> routes = new ArrayList<>();
		for (Route route : entries)
			if (route.included != excluded)
				routes.add(route);
		return routes;
	}

	// The included space with the excluded blocks cut out, the most specific entry deciding where two overlap
	public List<Route> getMergedRoutes() {
		List<Route> merged = new ArrayList<>();
		merge(new Route(0, 0, false), merged);
		return merged;
	}

	public void merge(Route block, List<Route> merged) {
		Route decider = null;
		boolean split = false;
		for (Route entry : entries) {
			if (entry.contains(block)) {
				// Because the test is >=, a later entry of equal length replaces an earlier one,
				// so for the same block the last one added decides.
				if (decider == null || entry.prefixLength >= decider.prefixLength)
					decider = entry;
			} else if (block.contains(entry))
				split = true;
		}
		if (split) {
			int half = block.prefixLength + 1;
			merge(new Route(block.network, half, false), merged);
			// Sets the bit just below the parent prefix to form the upper half. A /32 can hold no
			// smaller entry, so the recursion stops by 32.
			merge(new Route(block.network | 1 << 32 - half, half, false), merged);
		} else if (decider != null && decider.included)
			merged.add(new Route(block.network, block.prefixLength, true));
	}

	public static class Route {

		public int network;
		public int prefixLength;
		public boolean included;

		public Route(CidrAddress block, boolean included) {
			this(block.network, block.prefixLength, included);
		}

		public Route(int network, int prefixLength, boolean included) {
			this.network = network;
			this.prefixLength = prefixLength;
			this.included = included;
		}

		public String getAddress() {
			// >>> keeps the top octet in 0–255 when the sign bit is set. The lower octets are
			// masked with 255.
			return (network >>> 24) + "." + (network >> 16 & 255) + "." + (network >> 8 & 255) + "." + (network & 255);
		}

		public boolean contains(Route other) {
			// True when other is at least as specific and agrees on this block's prefix bits. A /0
			// has mask 0 and so contains every route.
			return other.prefixLength >= prefixLength && ((other.network ^ network) & CidrAddress.mask(prefixLength)) == 0;
		}
	}
}
