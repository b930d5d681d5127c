package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;

/**
 * A label is just its text inside a container, bracketed by debug comments.
 */
public class ApcSectionLabel implements HTML {
	private Text theText = new Text();
	private Container theContents = new Container();

	/**
	 * Constructor for the text
	 */
	public ApcSectionLabel() {
		theContents.add(theText);
	}

	/**
	 * Constructor for the text label with default text
	 *
	 * @param text the text
	 */
	public ApcSectionLabel(String text) {
		this();
		// Sets the text object added by this(), so the container and the text stay the same
		// object.
		setText(text);
	}

	/**
	 * Sets the text
	 *
	 * @param text the text
	 */
	public void setText(String text) {
		theText.setText(text);
	}

	/**
	 * Creates the HTML for the text
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		StringBuilder sb = new StringBuilder();
		HTMLDebug.htmlComment(sb, "Begin ApcSectionLabel: " + theText.toString());
		sb.append(theContents.toHTML(context));
		HTMLDebug.htmlComment(sb, "End ApcSectionLabel: " + theText.toString());
		sb.trimToSize();
		return sb;
	}
}
