/*
 * Stand-in for the app's hidden string table: it decodes nothing and gives each id back as its
 * own text, so the same id yields the same key everywhere while no hidden text is revealed.
 */
package unnamed;

public class StringCodec {

	/**
	 * Same id, same text: -5 gives "-5".
	 */
	public static String decode(long id) {
		return Long.toString(id);
	}
}
