package com.meldevo.m11.components.http.html;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Generic container class that holds other HTML elements.
 * It does not proide any HTML formatting itself.
 * The contained HTML elements are put into the HTML output in the same order as
 * the 'Add' calls were made.
 */
public class Container
	implements HTML
{
	private Vector theContents = new Vector();

	public void add(HTML inItem)
	{
		// Null is rejected here so that rendering can call toHTML on every stored element without
		// a null check.
		if (inItem == null)
		{
			throw new NullPointerException("cannot add null element to HTML container");
		}
		theContents.addElement(inItem);
	}

	// HTML interface implementation
	public StringBuilder toHTML(PageContext inContext)
	{
		return this.contentsToHTML(inContext);
	}

	/** Method used to obtain the HTML version of
	 * any elements contained by this container.
	 */
	public StringBuilder contentsToHTML(PageContext inContext)
	{
		StringBuilder theHtml = new StringBuilder();

		// Elements are emitted in insertion order; an empty container yields an empty buffer.
		Enumeration contents = theContents.elements();
		while (contents.hasMoreElements())
		{
			HTML element = (HTML)contents.nextElement();
			theHtml.append(element.toHTML(inContext));
		}
		return theHtml;
	}
}
