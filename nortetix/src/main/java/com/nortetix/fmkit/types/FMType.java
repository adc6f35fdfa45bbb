package com.nortetix.fmkit.types;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A value handed back to the host. toString gives the text the host shows.
 */
public abstract class FMType {
	public abstract String toString();

	/**
	 * Null gives null, a String text, and a Collection or array the text of its elements, one per
	 * line (CR, the host's line break).
	 */
	public static FMType bestTypeForJavaObject(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Object[]) {
			return bestTypeForJavaObject(Arrays.asList((Object[]) value));
		} else if (value instanceof Collection) {
			StringBuffer result = new StringBuffer();
			for (Iterator iterator = ((Collection) value).iterator(); iterator.hasNext();) {
				result.append(iterator.next());
				if (iterator.hasNext()) result.append('\r');
			}
			return new FMText(result.toString());
		}
		return new FMText(value.toString());
	}
}
