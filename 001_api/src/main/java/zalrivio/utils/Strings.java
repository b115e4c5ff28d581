package zalrivio.utils;

public class Strings {

	/**
	 * @return n times the character c, empty if n is not positive
	 */
	public static String repeat(int n, char c) {
		return n > 0 ? String.valueOf(c).repeat(n) : "";
	}
}
