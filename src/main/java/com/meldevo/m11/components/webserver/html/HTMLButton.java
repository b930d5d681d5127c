package com.meldevo.m11.components.webserver.html;

/**
 *
 * HTML button tag.
 *
 */
public class HTMLButton extends HTMLTagWithAlignClassStyle {
	private static final String kTag = "button";

	/**
	 * Constructor. Tag name set to HTML button tag.
	 *
	 */
	public HTMLButton() {
		setTag(kTag);
		// Sets type="button" so the element does not act as a submit button inside a form.
		setOption("type", "button");
	}
}
