package com.meldevo.m11.components.webserver.html;

/**
 *
 * Interface to manage conversion to HTML format. All class that implement this
 * interface can be displayed on the client.
 *
 */
public interface HTML {
	/**
	 * Convert this to HTML format.
	 * 
	 * @param aPageContext PageContext of the current page.
	 * @return The HTML representation of this.
	 */
	public StringBuilder toHTML(PageContext aPageContext);
}
