package com.meldevo.m11.components.webserver.html;

/**
 *
 * HTML reference (used for a link to a cross reference in a document)
 *
 */
public class Reference implements HTML {
	private static final String kTag = "a";

	private String theHref;
	private String theSectionName;

	public Reference() {
		theHref = null;
		theSectionName = null;
	}

	/**
	 * Set a new reference.
	 * 
	 * @param aHypertextReference The new cross reference.
	 */
	public void setHypertextReference(String aHypertextReference) {
		theHref = aHypertextReference;
	}

	/**
	 * Set the section name of reference.
	 * 
	 * @param aSectionName A new header of the document.
	 */
	public void setSectionName(String aSectionName) {
		theSectionName = aSectionName;
	}

	/**
	 * Convert this element to an HTML format.
	 * 
	 * @param aPageContext PageContext of the current page.
	 * @return The HTML representation of this element.
	 */
	@Override
	public StringBuilder toHTML(PageContext aPageContext) {
		StringBuilder theBuffer;

		theBuffer = new StringBuilder();

		// The anchor is always wrapped in an h3 heading.
		theBuffer.append("<h3>");
		theBuffer.append("<" + kTag);
		if (theHref != null) {
			// Only double quotes in the href are escaped; with no href the anchor has no
			// attribute.
			theBuffer.append(" href=\"" + theHref.replace("\"", "&quot;") + "\"");
		}
		theBuffer.append(">");
		// The section name is written unescaped; if it is null, "null" is appended.
		theBuffer.append(theSectionName);
		theBuffer.append("</" + kTag);
		theBuffer.append(">");
		theBuffer.append("</h3>");

		theBuffer.trimToSize();

		return theBuffer;
	}
}
