/*
 * Renders a line break as the fixed void tag <br>, ignoring the page context.
 */
package com.meldevo.m11.components.webserver.html.layout;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

public class Break
implements HTML
{
    /*
     * @see HTML#toHTML(PageContext)
     */
    @Override
    public StringBuilder toHTML(PageContext aPageContext)
    {
    	StringBuilder lBuffer = new StringBuilder("<br>");
    	// Shrinks capacity from 20, the string's length plus 16, to the 4 characters of <br>.
    	lBuffer.trimToSize();
    	return lBuffer;
    }
}
