/*
 * Walks the string with a single cursor, pos, which each nextToken call moves past the next
 * delimiter. hasMoreTokens only checks whether pos is still inside the string.
 */
package com.me.utils;

/**
 * Splits a string at a delimiter, keeping the empty tokens between delimiters so positional
 * fields stay in place: "a||c|" gives "a", "", "c". Nothing follows a trailing delimiter, and
 * nextToken gives "" once the string is used up.
 */
public class STokenizer {

	private String str;
	private String delim;
	private int pos = 0;

	public STokenizer(String str, String delim) {
		this.str = str;
		this.delim = delim;
	}

	public boolean hasMoreTokens() {
		return pos < str.length();
	}

	public String nextToken() {
		if (pos >= str.length()) {
			return "";
		}
		int end = str.indexOf(delim, pos);
		if (end < 0) {
			end = str.length();
		}
		String token = str.substring(pos, end);
		// Skipping the whole delimiter allows delimiters longer than one character: "a::b" with
		// "::" moves pos from 0 to 3.
		pos = end + delim.length();
		return token;
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}
}
