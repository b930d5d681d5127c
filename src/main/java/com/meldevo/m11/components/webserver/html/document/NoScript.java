/*
 * Wraps a Container's rendered contents in noscript tags by inserting the start tag at position 0
 * of the builder the superclass returns and appending the end tag.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;

public class NoScript extends Container 
{
    @Override
    public StringBuilder contentsToHTML(PageContext context)
    {
        StringBuilder htmlOut = super.contentsToHTML(context);
        
        htmlOut.insert(0,"<noscript>");
        htmlOut.append("</noscript>");
        htmlOut.trimToSize();

        return htmlOut;
    }

}
