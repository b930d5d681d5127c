/*
 * Produces an HTML comment: text is held in a StringBuilder that setText replaces and addText
 * extends, and toHTML wraps it in comment delimiters on its own lines.
 */
package com.meldevo.m11.components.webserver.html.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Comment
	implements HTML
{
	private StringBuilder theText = new StringBuilder();

	public Comment()
	{
	}

	public Comment( String text )
	{
		setText( text );
	}

	public void setText( String text )
	{
		theText = new StringBuilder( text );
	}

	public void addText( String text )
	{
		theText.append( text );
	}

	@Override
	public StringBuilder toHTML( PageContext pageContext )
	{
		// A fresh builder is made on each call, so rendering leaves the stored text untouched;
		// text "x" yields a newline, "<!-- x -->" and another newline.
		StringBuilder	result = new StringBuilder();

		result.append( "\n<!-- " );
		result.append( theText );
		result.append( " -->\n" );

		result.trimToSize();
		return( result );
	}
}
