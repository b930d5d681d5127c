package com.meldevo.m11.components.WebServer.pages;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;

/**
 * <P>Main Page of the web server, made of a
 * single ApcPage section
 */
public class OmahaMainPage implements HTML {

/**
 * The ApcPage element that will be written
 * in the toHTML() method
 */
  private ApcPage thePage = new ApcPage(ServiceManager.getInstance());

/**
 * Creates a new OmahaMainPage. All the necessary
 * content for the page is declared in this method
 */
  public OmahaMainPage() {
    // The constructor adds a single section, so rendering always gives that one section.
    thePage.addSection("Michelangelo");
 }


/**
 * It at this method to dump the internal HTML
 * elements to a string and then return that object
 *
 * @param the Page Context that wrapps up the http elements
 * @return the Page with HTML content in a String
 */
  public StringBuilder toHTML(PageContext aContext) {
    // The page is built once. Every call renders the same content for the given context.
    StringBuilder buffer = new StringBuilder();

    HTMLDebug.htmlComment(buffer, "Begin OmahaMainPage");

  /*
   * Get the HTML for the Page component
   */
    buffer.append(thePage.toHTML(aContext));

    HTMLDebug.htmlComment(buffer, "End OmahaMainPage");

    return ( buffer );
  }

}
