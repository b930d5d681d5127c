package com.meldevo.m11.components.webserver.html;

/**
 * HTML tag with options bgcolor, class, and/or style.
 *
 */
public class HTMLTagWithBackgroundColorClassStyle extends HTMLTagWithClassStyle {
	public static final String kBackgroundColorOption = "bgcolor";

	/**
	 * Set the background color.
	 * 
	 * @param aBackgroundColor The background color (rgb, or text).
	 */
	public void setBackgroundColor(String aBackgroundColor) {
		// Emits the legacy bgcolor attribute; a null value throws NullPointerException from the
		// Hashtable.
		setOption(kBackgroundColorOption, aBackgroundColor);
	}

}
