package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.document.Body;
import com.meldevo.m11.components.webserver.html.document.Head;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.webserver.html.document.Script;
import com.meldevo.m11.components.webserver.html.document.Title;

/**
 * This class implements a generic page for the Omaha UI.
 */
public class ApcPage implements HTML {
  private Html thePage = new Html();
  private Body theBody = new Body();
  private Head theHead = new Head();
  private ApcBanner theBanner = new ApcBanner();
/**
 * Creates the page with its head, body, banner and default script.
 */
public ApcPage() {
  super();
  
  // The head is added first so it is written before the body.
  thePage.add(theHead);
  thePage.add(theBody);
  theBody.add(theBanner);
  theBody.setBackgroundColor("white"); 
  
  final Script lScript = new Script();
  lScript.setLanguage("JavaScript");
  // Every page loads this shared script, which holds the functions that JavaScript menu actions
  // call.
  lScript.setSource("scripts/all.js");
  theHead.add(lScript);
}
/**
 * Adds a banner and a line under the banner.
 *<p>
 * @param aSectionTitle String - Section's title.
 * @param aErrorMessage String - General error message for section.
 */
public void addSection(String aSectionTitle, String aErrorMessage) {
  theBody.add(new ApcSectionHeader(aSectionTitle, aErrorMessage));
}
/**
 * Adds a banner and a line under the banner.
 *<p>
 * @param aSectionTitle String - Section's title.
 */
public void addSection(String aSectionTitle) {
  // A null error message means the section has no error line.
  theBody.add(new ApcSectionHeader(aSectionTitle, null));
}
/**
 * Adds an HTML element to the page.
 *<p>
 * @param aHTML - Element's HTML
 */
public void add(HTML aHTML) {
  theBody.add(aHTML);
}
/**
 * Adds a script to the page.  Scripts are normally
 * put in the <HEAD> of the document.
 *<p>
 * @param aScript Script - Script to add.
 */
public void addScript(Script aScript) {
  // Scripts added later come after the default script, so they can use its functions.
  theHead.add(aScript);
}
/**
 * Adds a title to the head of the page.
 *<p>
 * @param aText String - The text to be added to the title.
 */
public void addTitle(String aText) {
  final Title lTitle = new Title();
  lTitle.add(new Text(aText));
  theHead.add(lTitle);
}
/** 
 * Renders an HTML element as a string.
 * @param aPageContext The page context containing the current state
 * for the page being rendered.
 * @return StringBuffer representing the HTML element.
 */
public StringBuilder toHTML(PageContext aPageContext) {
  final StringBuilder lHTML = new StringBuilder();
  HTMLDebug.htmlComment(lHTML, "Begin ApcPage");
  lHTML.append(thePage.toHTML(aPageContext));
  HTMLDebug.htmlComment(lHTML, "End ApcPage");
  return lHTML;
}
}
