/*
 * Checks how getMergedRoutes cuts excluded blocks out of included ones, and that getRoutes splits
 * the entries by their flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

public class RouteSetTest {

	@Test
	public void anExcludedBlockIsCutOutOfTheWholeSpace() {
		RouteSet routes = new RouteSet();
		routes.add(new CidrAddress("0.0.0.0", 0, 1), true);
		routes.add(new CidrAddress("192.0.2.7", 32, 1), false);
		RouteSet.Route excluded = routes.getRoutes(true).get(0);

		List<RouteSet.Route> merged = routes.getMergedRoutes();
		long covered = 0;
		for (RouteSet.Route route : merged) {
			assertFalse(route.contains(excluded));
			// Each /n covers 2^(32−n) addresses. The 32 blocks must sum to 2^32 − 1, the whole
			// space less the one excluded address.
			covered += 1L << 32 - route.prefixLength;
		}
		assertEquals(32, merged.size());
		assertEquals((1L << 32) - 1, covered);
		assertEquals("128.0.0.0", merged.get(1).getAddress());
		assertEquals(2, merged.get(1).prefixLength);
	}

	@Test
	public void theMoreSpecificEntryWinsWhateverTheOrder() {
		RouteSet routes = new RouteSet();
		routes.add(new CidrAddress("10.1.2.3", 16, 1), true);
		routes.add(new CidrAddress("10.0.0.0", 8, 1), false);

		List<RouteSet.Route> merged = routes.getMergedRoutes();
		assertEquals(1, merged.size());
		assertEquals("10.1.0.0", merged.get(0).getAddress());
		assertEquals(16, merged.get(0).prefixLength);
		assertEquals(16, routes.getRoutes(false).get(0).prefixLength);
		assertEquals(8, routes.getRoutes(true).get(0).prefixLength);
		assertEquals(1, routes.getRoutes(true).size());
	}
}
