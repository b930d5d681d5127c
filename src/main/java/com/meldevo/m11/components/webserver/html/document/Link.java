/*
 * Writes a link element directly instead of using a tag base class. Each setter stores one string,
 * and toHTML writes only the non-null ones as quoted attributes in the fixed order type, title,
 * rel, rev and href. Values are inserted verbatim, and no closing tag is emitted, so the output is
 * a single start tag. The PageContext argument is not read.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

// This class makes a link tag
public class Link implements HTML
{
    private static final String kTag = "link";
    
    private String theMIMEType = null;
    private String theTitle  = null;
    private String theReverseRelationship = null;
    private String theRelationship = null;
    private String theHref = null;
    
    public void setHypertextReference(String href)
    {
        theHref = href;
    }

    public void setRelationship(String rel)
    {
        theRelationship = rel;
    }
 
    public void setReverseRelationship(String rev)
    {
        theReverseRelationship = rev;
    }
    
    public void setTitle(String title)
    {
        theTitle = title;
    }
    
    public void setMIMEType(String type)
    {
        theMIMEType = type;
    }
    
    
    /// ..........................................................................................................................................................
    /// HTML implmentation methods.
    /// ..........................................................................................................................................................
    @Override
    public StringBuilder toHTML(PageContext context)
    {
        StringBuilder htmlOut = new StringBuilder();
        
        htmlOut.append("<" + kTag);

        // The order of these checks fixes the attribute order. With only title "Main" and href
        // "a.css" set, the output is <link title="Main" href="a.css">.
        if (theMIMEType != null)
        {
            htmlOut.append(" type=" + '\"' + theMIMEType + '\"' );
        }
        
        if (theTitle != null)
        {
            htmlOut.append(" title=" + '\"' + theTitle + '\"' );
        }
        
        if (theRelationship != null)
        {
            htmlOut.append(" rel=" + '\"' + theRelationship + '\"' );
        }
        
        if (theReverseRelationship != null)
        {
            htmlOut.append(" rev=" + '\"' + theReverseRelationship + '\"' );
        }
        
        if (theHref != null)
        {
            htmlOut.append(" href=" + '\"' + theHref + '\"' );
        }
        htmlOut.append(">");
        
        // Drops the builder's spare capacity before the builder is returned to the caller.
        htmlOut.trimToSize();
        
        return htmlOut;
    }
 }
