/*
 * Has one static join routine that builds its result in a StringBuilder.
 */
package com.selrotix.helpers;

import java.util.Collection;

/**
 * Static string helpers.
 */
public class StringHelper {

	/**
	 * Joins the parts with the glue between them, e.g. ["a", "b"] and " " give "a b". A null
	 * collection gives "".
	 */
	public static String implode(Collection<String> parts, String glue) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			// The first flag puts the glue only between parts, so ["a"] gives "a" and an empty
			// collection gives "". A null element is appended as "null".
			boolean first = true;
			for (String part : parts) {
				if (!first) {
					sb.append(glue);
				}
				sb.append(part);
				first = false;
			}
		}
		return sb.toString();
	}
}
