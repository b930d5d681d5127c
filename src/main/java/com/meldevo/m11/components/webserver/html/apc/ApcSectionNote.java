package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;

public class ApcSectionNote extends HTMLTagWithClassStyle {
	/**
	 * Notes are hidden by default; setVisible(true) is needed before they show on the page.
	 */
	private boolean visible = false;

	/**
	 * Default constructor for the note
	 */
	public ApcSectionNote() {
		// Starts with the plain note class; the tag must be set before rendering.
		setHighlight(false);
		setTag("div");
	}

	/**
	 * Constructor for the note with default text
	 *
	 * @param text the note
	 */
	public ApcSectionNote(String text) {
		this();
		add(new Text(text));
	}

	/**
	 * Clears the current text and sets the note text
	 *
	 * @param text the text
	 */
	public void setText(String text) {
		// Removes every child, not only the text, before adding the new text.
		clear();
		add(new Text(text));
	}

	/**
	 * Sets the highlight CSS class
	 *
	 * @param highlight true to turn on the highlight false to turn off
	 */
	public void setHighlight(boolean highlight) {
		if (highlight) {
			setCssClass("SectionNoteHighlight");
		} else {
			setCssClass("SectionNote");
		}
	}

	/**
	 * Returns true if the note is visible, false otherwise.
	 *
	 * @return True if it will make it to the page.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets if the note will show up on the page or not.
	 *
	 * @param visible True if it will show up.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Generate the text for the note with the div beginning and end tags
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		// A hidden note yields an empty builder, not null.
		StringBuilder str = new StringBuilder();

		if (isVisible()) {
			str = super.toHTML(context);
		}

		str.trimToSize();

		return str;
	}
}
