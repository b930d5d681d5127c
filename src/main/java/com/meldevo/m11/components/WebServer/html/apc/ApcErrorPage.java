package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.document.Heading;

/**
 * Page that shows an http error message as its heading.
 */
public class ApcErrorPage implements HTML {

    /**
     * The id for the http error message.
     * '<HTML>
     * <BODY>
     * <%= new ApcErrorPage().toHTML(PageContext) %>
     * </BODY>
     * </HTML>
     * '
     */
    public static final String kHttpErrorId = "HttpError";

    // M E M B E R S -----------------------------------------------------------
    private ApcPage thePage = new ApcPage(ServiceManager.getInstance());
    /**
     * The heading holds this Text node, so setting its text in toHTML updates the page. Without an
     * "HttpError" value the previous message stays.
     */
    private Text theMessage = new Text();
    //  M E T H O D S

    // Constructors -----------------------------------------------------------


    public ApcErrorPage() {
        Heading h2 = new Heading(2);
        h2.add(theMessage);

        thePage.add(h2);
    }


    /**
     * The "HttpError" variable drives the message of the page heading.
     *
     * @param pc  The page context
     * @return    The rendered HTML
     */
    public StringBuilder toHTML(PageContext pc) {
        // intercept this message from the environment
        if (pc.hasValue(kHttpErrorId)) {
            String error = pc.stringValue(kHttpErrorId);
            theMessage.setText(error);
        }
        StringBuilder html = new StringBuilder();
       
        HTMLDebug.htmlComment(html, "Begin ApcErrorPage");
        html.append(thePage.toHTML(pc));
        HTMLDebug.htmlComment(html, "End ApcErrorPage");
        
        return html;
    }

}
