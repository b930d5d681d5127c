/*
 * Wraps a two-column borderless frameset, passes added frames straight to it, and wraps its output
 * in begin and end debug comments.
 */
package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.frame.Frameset;

/**
 * APC Frame set page.
 */
public class ApcFrameset implements HTML
{
	private Frameset theFrameSet = new Frameset();

    public ApcFrameset()
    {
        // The first column is 230 pixels wide and the * column takes the remaining width; the
        // single * row fills the full height.
        theFrameSet.setColumns("230,*");
        theFrameSet.setRows("*");
        theFrameSet.setBorder("0");
        theFrameSet.setFrameBorder("no");
    }

	public void add(HTML inFrame)
	{
        theFrameSet.add(inFrame);
	}

	// HTML implementation
    public StringBuilder toHTML(PageContext inContext)
    {
        StringBuilder theHTML = new StringBuilder();
        HTMLDebug.htmlComment(theHTML, "Begin ApcFrameSet");
        theHTML.append(theFrameSet.toHTML(inContext));
        HTMLDebug.htmlComment(theHTML, "End ApcFrameSet");
        return theHTML;
    }
}
