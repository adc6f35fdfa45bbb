/*
 * Turns camel-case into spaced words: the first character is upper-cased, and a space goes before
 * each upper-case letter that follows a lower-case one.
 */
package com.nortetix.shared;

public class StringUtils {
	private StringUtils() {
	}

	/** "firstName" gives "First Name". */
	public static String beautifyAttributeName(String name) {
		StringBuffer result = new StringBuffer(name.length() + 4);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i == 0) {
				c = Character.toUpperCase(c);
			} else if (Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
				result.append(' ');
			}
			result.append(c);
		}
		return result.toString();
	}
}
