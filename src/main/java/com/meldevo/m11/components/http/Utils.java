package com.meldevo.m11.components.http;

/**
 * The text helpers of the web pages that write their html themselves (WebSpec, 015's M11Servlet): a text
 * put into html or into a script's string, and a form value URL-decoded. Written from their callers (the class stands nowhere in the tree).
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
	 * The text with a backslash before each aChar, so that it stands in a script's string quoted by that
	 * character (the recipients page's delete confirmation).
	 */
	public static String escapeChar(String aText, char aChar)
	{
		return aText.replace(String.valueOf(aChar), "\\" + aChar);
	}

	/**
	 * A form value URL-decoded, as the web server's utilities decode the values they compare.
	 */
	public static String urlDecoder(String aValue)
	{
		return WebServerUtils.urlDecoder(aValue);
	}
}
