package unnamed;

public class StringBuilders {

	public static StringBuilder of(String s) {
		return new StringBuilder(s);
	}
}
