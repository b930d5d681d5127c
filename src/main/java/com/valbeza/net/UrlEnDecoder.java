package com.valbeza.net;

import java.net.URLEncoder;
import java.util.StringTokenizer;

/**

	Translates strings to and from their URL form.

	Decoding uses a StringTokenizer.

*/
public class UrlEnDecoder {

	/**
		Translates special characters to their web equivalent %xx values
		so they can be passed through a URL.

		@param path	String to translate.
		@return A String with the special characters translated.
	*/
	public static String encode(String path) {
		return URLEncoder.encode(path);
	}

	/**
		Translates special characters in a URL to their actual ASCII values.
		For example %20 becomes a space, etc.

		@param path	String to translate.
		@return A String with the special characters translated.
	*/
	public static String decode(String path) {
		final String TokenString = "%+";
		String result = "";

		StringTokenizer st = new StringTokenizer(path, TokenString, true);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			while (token.equals("%") && st.hasMoreTokens()){
				// A trailing "%" with nothing after it is kept as it is.
				String next = st.nextToken();
				if (next.length() < 2) {
					// Too short for an escape: keep the "%" and handle the next token normally.
					result += token;
					token = next;
					continue;
				}
				String value = hexValue(next);
				// The rest of the token
				// is kept after the decoded character, so "%41BC" gives "ABC".
				result += (value + next.substring(2));
				token = "";
			}
			if (token.equals("+")) {
				result += " ";
			} else {
				result += token;
			}
		}

		return result;
	}

	private static String hexValue(String s) {

		final String image = "0123456789ABCDEF";
		int value1,value2;
		String hex = s.toUpperCase();
		char ch;

		try {
			value1 = image.indexOf (hex.charAt(0));
		} catch (StringIndexOutOfBoundsException e) {
			value1 = 0;
		}

		try {
			value2 = image.indexOf (hex.charAt(1));
		} catch (StringIndexOutOfBoundsException e) {
			value2 = 0;
		}

		// A missing second digit counts as 0, and a non-hex digit gives -1 from indexOf, which
		// yields a wrong character rather than an exception.
		ch = (char) (((value1)*16) + (value2));

		char[] c = new char[1];
		c[0] = ch;
		return new String (c);
	}
}
