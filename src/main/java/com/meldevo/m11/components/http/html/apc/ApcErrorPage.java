/*
 * Renders the standard error page. The constructor puts a level-2 heading holding one shared Text
 * element into an ApcPage. Each toHTML call fills that text from the context's "HttpError" value,
 * HTML-escaped, then renders the whole page between debug comments.
 */
package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.http.html.document.Heading;

/**
 * Standard Error page shown to the user.
 */
public class ApcErrorPage implements HTML
{
    /**
     * Page-context key that toHTML reads for the error text.
     */
    public static final String kHttpErrorId = "HttpError";

    private ApcPage thePage = new ApcPage();  // HTML page
    /** Textual error description */
    private Text theMessage = new Text();

    public ApcErrorPage()
    {
        Heading h1 = new Heading(2);
        // The heading holds the same Text object as theMessage, so setText in toHTML changes what
        // the heading renders.
        h1.add(theMessage);


        thePage.add(h1);
    }

    // HTML interface implementation
    public StringBuilder toHTML(PageContext inContext)
    {
    	if (inContext.hasValue(kHttpErrorId))
    	{
       		// Without this value, the message from an earlier render, or the empty default, is
       		// shown.
       		theMessage.setText(escapeHtml(inContext.stringValue(kHttpErrorId)));
    	}

        StringBuilder theHTML=new StringBuilder();
        HTMLDebug.htmlComment(theHTML, "Begin ApcErrorPage");
        theHTML.append(thePage.toHTML(inContext));
        HTMLDebug.htmlComment(theHTML, "End ApcErrorPage");
        return theHTML;
    }

    private static String escapeHtml(String inText)
    {
        // Each of the five HTML-special characters becomes an entity, so "5 > 3" becomes "5 &gt;
        // 3". Every other character is copied unchanged.
        StringBuffer theResult = new StringBuffer(inText.length());
        for (int i = 0; i < inText.length(); i++)
        {
            char c = inText.charAt(i);
            switch (c)
            {
                case '<':  theResult.append("&lt;");   break;
                case '>':  theResult.append("&gt;");   break;
                case '&':  theResult.append("&amp;");  break;
                case '"':  theResult.append("&quot;"); break;
                case '\'': theResult.append("&#39;");  break;
                default:   theResult.append(c);
            }
        }
        return theResult.toString();
    }
}
