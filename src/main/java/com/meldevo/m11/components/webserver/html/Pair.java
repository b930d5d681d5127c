package com.meldevo.m11.components.webserver.html;

/**
 *
 * Pair an entry (HTML tag, such as label, radio button, combobox, etc) with a
 * header (just text).
 *
 */
public class Pair extends Container {
	/**
	 * Construct a pair.
	 * 
	 * @param anEntryHeader The header.
	 * @param anEntry       The entry.
	 */
	public Pair(HTML anEntryHeader, HTML anEntry) {
		// The header renders before the entry, and null for either throws NullPointerException
		// from add.
		add(anEntryHeader);
		add(anEntry);
	}
}
