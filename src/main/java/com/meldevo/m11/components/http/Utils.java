package com.meldevo.m11.components.http;

/**
 * The text helpers of the web pages that write their html themselves (WebSpec, 015's M11Servlet, the recipients pages): a text
 * put into html, and a form value URL-decoded. Written from their callers (the class stands nowhere in the tree).
 */
public class Utils
{
	/**
	 * The text with the characters that html gives a meaning (&amp;, &lt;, &gt;, &quot;) escaped, so that it
	 * shows as it is in an element or in an attribute's value; null gives an empty text.
	 */
	public static String toHTML(String aText)
	{
		if (aText == null)
		{
			return "";
		}
		StringBuffer html = new StringBuffer(aText.length());
		for (int i = 0; i < aText.length(); i++)
		{
			char c = aText.charAt(i);
			switch (c)
			{
				case '&': html.append("&amp;"); break;
				case '<': html.append("&lt;"); break;
				case '>': html.append("&gt;"); break;
				case '"': html.append("&quot;"); break;
				default: html.append(c);
			}
		}
		return html.toString();
	}

	/**
	 * The text with a backslash put before each of the given character and before each backslash, so that it stays inside a script's
	 * string quoted with that character (the recipients pages' delete confirmations); null gives an empty text.
	 */
	public static String escapeChar(String aText, char aChar)
	{
		if (aText == null)
		{
			return "";
		}
		StringBuffer escaped = new StringBuffer(aText.length());
		for (int i = 0; i < aText.length(); i++)
		{
			char c = aText.charAt(i);
			if (c == aChar || c == '\\')
			{
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * A form value URL-decoded, as the web server's utilities decode the values they compare.
	 */
	public static String urlDecoder(String aValue)
	{
		return WebServerUtils.urlDecoder(aValue);
	}
}
