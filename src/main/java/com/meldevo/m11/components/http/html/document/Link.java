/*
 * Renders a LINK element for a document head, writing only the attributes that were set and no
 * closing tag.
 */
package com.meldevo.m11.components.http.html.document;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Link implements HTML {
    private static final String kTag = "LINK";
	private static final String kHypertextReferenceOption = "href";
	private static final String kRelationshipOption = "rel";
	private static final String kReverseRelationshipOption = "rev";
	private static final String kTitleOption = "title";
	private static final String kMIMETypeOption = "type";
	/**
	 * Every field starts null, and a null field is left out of the output.
	 */
	private String theMIMEType = null;
	private String theTitle = null;
	private String theReverseRelationship = null;
	private String theRelationship = null;
	private String theHref = null;
	
	public Link() {
	}
	
	public void setHypertextReference(String hypertextReference) {
		theHref = hypertextReference;
	}
	
	public void setRelationship(String relationship) {
		theRelationship = relationship;
	}
	
	public void setReverseRelationship(String reverseRelationship) {
		theReverseRelationship = reverseRelationship;
	}
	
	public void setTitle(String title) {
		theTitle = title;
	}
	
	public void setMIMEType(String mimeType) {
		theMIMEType = mimeType;
	}
	
	/**
	 * Attributes come out in a fixed order (type, title, rel, rev, href), whatever order the
	 * setters were called in. Values are written between double quotes exactly as given. For
	 * example, rel "stylesheet" and href "site.css" produce <LINK rel="stylesheet"
	 * href="site.css">, and with nothing set the result is just <LINK>.
	 */
	public StringBuilder toHTML(PageContext context) {
		StringBuilder buffer = new StringBuilder();
		buffer.append((new StringBuffer()).append("<").append("LINK").toString());
		if (theMIMEType != null)
			buffer.append((new StringBuffer()).append(" ").append("type").append("=\"").append(theMIMEType).append("\"").toString());
		if (theTitle != null)
			buffer.append((new StringBuffer()).append(" ").append("title").append("=\"").append(theTitle).append("\"").toString());
		if (theRelationship != null)
			buffer.append((new StringBuffer()).append(" ").append("rel").append("=\"").append(theRelationship).append("\"").toString());
		if (theReverseRelationship != null)
			buffer.append((new StringBuffer()).append(" ").append("rev").append("=\"").append(theReverseRelationship).append("\"").toString());
		if (theHref != null)
			buffer.append((new StringBuffer()).append(" ").append("href").append("=\"").append(theHref).append("\"").toString());
		// A new builder is returned on each call, so unchanged fields give the same text on every
		// call.
		buffer.append((new StringBuffer()).append(">").toString());
		return buffer;
	}
}
