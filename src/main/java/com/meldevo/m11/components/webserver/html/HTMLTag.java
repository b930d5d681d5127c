package com.meldevo.m11.components.webserver.html;

/**
 * HTML tag.
 *
 */
public class HTMLTag extends Container {

	private String theTag;

	/**
	 * Constructor. No tag name set to an empty tag.
	 *
	 */
	public HTMLTag() {
		// Tag stays null until setTag is called; subclasses set it in their constructors.
		theTag = null;
	}

	/**
	 * Get the tag name.
	 *
	 * @return The tag.
	 */
	public String getTag() {
		return theTag;
	}

	/**
	 * Convert this element to an HTML format.
	 *
	 * @param aPageContext
	 *            PageContext of current page.
	 * @return The HTML representation of this element.
	 */
	@Override
	public StringBuilder toHTML(PageContext aPageContext) {
		StringBuilder theBuffer;

		theBuffer = new StringBuilder();

		// A null tag renders as "<null>" because string concatenation turns null into "null".
		theBuffer.append("<" + theTag + ">");
		theBuffer.append(contentsToHTML(aPageContext));
		theBuffer.append("</" + theTag + ">");

		theBuffer.trimToSize();

		return theBuffer;
	}

	/**
	 * Set the tag name.
	 *
	 * @param aTag
	 *            The tag name.
	 */
	public void setTag(String aTag) {
		theTag = aTag;
	}
}
