package com.meldevo.m11.components.webserver.html;

/**
 *
 * HTML tag with an alignment, html class, and/or style.
 *
 */
public class HTMLTagWithAlignClassStyle extends HTMLTagWithClassStyle {
	/**
	 * Attribute name written by setAlignment; the kLeft, kCenter and kRight constants are the
	 * expected values.
	 */
	public static final String kAlignOption = "align";

	public static final String kLeft = "left";
	public static final String kCenter = "center";
	public static final String kRight = "right";

	/**
	 * Set the alignment of this tag.
	 * 
	 * @param anAlignment The alignment.
	 */
	public void setAlignment(String anAlignment) {
		// A null alignment throws NullPointerException, since the options are held in a Hashtable.
		setOption(kAlignOption, anAlignment);
	}
}
