/*
 * Renders the fragment shown to a visitor without a session: a localized notice followed by a link
 * to the /login page, framed by debug HTML comments. toHTML calls setupLanguage first because it
 * reads the two text fields that method fills from the web server resource bundle for the page
 * locale.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * Displays the login span object.
 */
public class AJAXNotLoggedInPage implements HTML {
    /**
     * Resource bundle keys for the notice and for the link label.
     */
    private static final String kMsgId = "Login.NotLoggedIn";
    private static final String kLinkTextId = "Login.NotLoggedInLinkText";

    /**
     * Message text.
     */
    private String theMsgText;

    /**
     * Link text.
     */
    private String theLinkText;

    @Override
    public StringBuilder toHTML(PageContext pageContext) {
        // Reloaded on every call so the text follows the locale of the current request.
        setupLanguage(pageContext.getLocale());

        StringBuilder html = new StringBuilder();

        HTMLDebug.htmlComment(html, "Begin AJAXNotLoggedIn");

        Anchor anchor = new Anchor();
        anchor.setHypertextReference("/login");
        anchor.add(new Text(theLinkText));

        // Append the elements
        html.append(new Text(theMsgText));
        html.append(anchor.toHTML(pageContext));

        HTMLDebug.htmlComment(html, "End AJAXNotLoggedIn");
        // Drops unused buffer capacity before the builder is handed back.
        html.trimToSize();

        return html;
    }

    /**
     * Sets up the language support for this page.
     *
     * @param locale Identifies the locale of the text to use for this page.
     */
    public void setupLanguage(Locale locale) {
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);

        theMsgText = Utils.getResourceString(bundle, kMsgId);
        theLinkText = Utils.getResourceString(bundle, kLinkTextId);
    }
}
