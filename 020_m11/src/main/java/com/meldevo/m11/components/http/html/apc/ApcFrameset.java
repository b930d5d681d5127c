package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.http.HttpDebug;
import com.meldevo.m11.components.http.html.HTML;
import com.meldevo.m11.components.http.html.PageContext;
import com.meldevo.m11.components.http.html.frame.Frameset;

/**
 * APC Frame set page.
 */
public class ApcFrameset implements HTML
{
	private Frameset theFrameSet = new Frameset();

    public ApcFrameset()
    {
        // Sets a 230-pixel first column with the other frames sharing the rest, inside one
        // full-height row; frames appear in the order add is called.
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
    public StringBuffer toHTML(PageContext inContext)
    {
        StringBuffer theHTML = new StringBuffer();
        HttpDebug.HtmlComment(theHTML, "Begin ApcFrameSet");
        theHTML.append(theFrameSet.toHTML(inContext));
        HttpDebug.HtmlComment(theHTML, "End ApcFrameSet");
        return theHTML;
    }
}
