package com.meldevo.m11.components.http.html;

import com.meldevo.m11.components.webserver.html.PageContext;

/**
 * Generic and extensible HTML element which contains
 * other HTML elements inbetween a begin and end tag.
 * It provides the basic functionality needed to render an
 * HTML element inbetween begin and end tags.<br><br>
 *
 * Generic example of the output from this HTML element is:<br><br>
 *
 * < &lt;TAG&gt; &gt; <br>
 *      (contents of all contained HTML elements) <br>
 * < &lt;/TAG&gt  &gt>; <br>
 */
public class HTMLTag extends Container
{
    private String theTag = null;

    /**
     * Method used to retrieve the name of the HTML tag associated
     * with this particular HTMLTag object.
     */
    public String getTag()
    {
        return theTag;
    }

    // Overriding Container's version
    public StringBuilder toHTML(PageContext inContext)
    {
        StringBuilder theHTML = new StringBuilder();

        // The tag name is not checked, so if setTag was never called the output is "<null>" and
        // "</null>".
        theHTML.append("<" + theTag + ">");
        theHTML.append(this.contentsToHTML(inContext));
        theHTML.append("</" + theTag + ">");

        return theHTML;
    }

    /**
     * Method used to specify the HTML tag associated with this
     * class. It should be called directly by the concrete implementers.
     */
    protected void setTag(String inTag)
    {
        theTag = inTag;
    }
}
