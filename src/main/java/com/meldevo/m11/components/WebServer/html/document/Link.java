/*
 * Builds a LINK element from up to five string attributes held in fields. Setters store the
 * values, and toHTML writes each non-null one into a single opening tag. Nothing is shared between
 * instances, and the setters may be called in any order before rendering.
 */
package com.meldevo.m11.components.WebServer.html.document;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Link implements HTML
{
	private static final String kTag = "LINK";
	private static final String kHypertextReferenceOption = "href";
	private static final String kRelationshipOption = "rel";
	private static final String kReverseRelationshipOption = "rev";
	private static final String kTitleOption = "title";
	private static final String kMIMETypeOption = "type";
	
	/**
	 * Each field stays null until its setter runs, and null means the attribute is left out of the
	 * output.
	 */
	private String theMIMEType = null;
	private String theTitle = null;
	private String theReverseRelationship = null;
	private String theRelationship = null;
	private String theHref = null;
	
	// ********** Property Setting Methods >>>>>>>>>>
	
	public void setHypertextReference(String theHref) {
	
		this.theHref = theHref;
	}
	
	public void setRelationship(String theRelationship) {
	
		this.theRelationship = theRelationship;
	}
	
	public void setReverseRelationship(String theReverseRelationship) {
	
		this.theReverseRelationship = theReverseRelationship;
	}
	
	public void setTitle(String theTitle) {
	
		this.theTitle = theTitle;
	}
	
	public void setMIMEType(String theMIMEType) {
	
		this.theMIMEType = theMIMEType;
	}
	
	// ********** Association of HTML Methods >>>>>>>>>>
	
	public StringBuilder toHTML(PageContext context)
	{
		StringBuilder buffer = new StringBuilder();
		
		// Attributes are written in a fixed order (type, title, rel, rev, href), whatever order
		// the setters ran in; e.g. href "a.css" and rel "stylesheet" give <LINK rel="stylesheet"
		// href="a.css">.
		buffer.append("<" + Link.kTag);
		
		if (theMIMEType != null)
			buffer.append(" type=\"" + theMIMEType + "\"");
		
		if (theTitle != null)
			buffer.append(" title=\"" + theTitle + "\"");
		
		if (theRelationship != null)
			buffer.append(" rel=\"" + theRelationship + "\"");
		
		if (theReverseRelationship != null)
			buffer.append(" rev=\"" + theReverseRelationship + "\"");
		
		if (theHref != null)
			buffer.append(" href=\"" + theHref + "\"");
		
		buffer.append(">");
		
		return buffer;
	}
}
