package com.meldevo.m11.components.http.html;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

/**
 * Simple Text HTML element.<br><br>
 *
 * Default text is an empty text element.
 */
public class Text implements HTML
{
    /**
     * String buffer holding the text to be accumulated and
     * returned as output.
     */
    private StringBuilder theText = null;


    /**
     * The default text is an empty buffer, so toHTML never returns null for a Text built this way.
     */
    public Text()
    {
        this.setText("");
    }

    public Text(String inText)
    {
        this.setText(new StringBuilder(inText));
    }
    public Text(StringBuilder inText)
    {
        this.setText(inText);
    }

    /**
     * Sets the text used by the toHTML method when it is called.
     */
    public void setText(StringBuilder inText)
    {
        // The buffer is held, not copied, so later changes by the caller show up in the output.
        theText = inText;
    }

    /**
     * Sets the text used by the toHTML method when it is called.
     */
    public void setText(String inText)
    {
        theText = new StringBuilder(inText);
    }

    /**
     * Function which builds a text string to be rendered by an HTML
     * render (such as a browser). The passed in parameter is currently unused.
     * @param inContext ignored
     * @return retrieve the text set via setText
     */
    public StringBuilder toHTML(PageContext inContext)
    {
        // The same buffer is returned each time, so a caller that appends to the result changes
        // this element's text.
        return theText;
    }

    public String toString()
    {
        return theText.toString();
    }
}
