/*
 * Renders a localized error page for the web server. toHTML first loads label text for the
 * request's locale. It then adds a section header, a main division holding the failing URI and the
 * reason, and a back link to /index.html to the ApcPage built in the constructor, and returns that
 * page's HTML. The reason comes from request attributes and takes one of two forms: a code
 * followed by a message, or a message alone. Every call adds its content again to the same ApcPage
 * object.
 */
package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * The standard error page.
 */
public class ApcErrorPage implements HTML {

   /**
    * Request attribute names read in toHTML; ATTR_ERROR_URL also serves as the id of the URL row,
    * and ATTR_ERROR_MESSAGE as the id of the message-only reason row.
    */
   public static final String ATTR_ERROR_MESSAGE = "message";
   public static final String ATTR_ERROR_CODE = "code";
   public static final String ATTR_ERROR_URL = "uri";
   
   /**
    * Keys into the web server resource bundle, resolved on each request in setupLanguage.
    */
   private static final String kErrorHeader = "PCNS.ErrorHeader";
   private static final String kURLLabel = "PCNS.ErrorURLLabel";
   private static final String kReasonLabel = "PCNS.ErrorReasonLabel";
   private static final String kBackLink = "PCNS.ErrorBackLink";
   
   private String theErrorHeaderText;
   
   private ApcPage thePage;
   private String theURLLabelText;
   private String theReasonLabelText;
   private String theBackLinkText;
   
   /**
    * The same flag is passed as both of ApcPage's boolean arguments.
    */
   public ApcErrorPage(boolean inDisplaySettings, ServiceManager inSvcMgr) {
      thePage = new ApcPage(inDisplaySettings, inDisplaySettings, inSvcMgr);
   }
   
   /**
    * Generate the HTML.
    * @param inPageContext
    */
   @Override
public StringBuilder toHTML(PageContext inPageContext) {
      // Must run first: the header, the labels and the back link below read the text fields, which
      // stay null until this call fills them.
      setupLanguage(inPageContext.getLocale());
      thePage.addStyleSheet("styles/form.css");
      
      // add header 
      ApcSectionHeader header = new ApcSectionHeader(theErrorHeaderText, "");
      header.setHelpId(ApcHelp.NO_HELP);
      thePage.add(header);
      
      // create the main display
      Division mainDiv = new Division();
      // The division is added before it is filled; the later additions go into this same Division
      // object, so they still appear when the page renders at the end.
      thePage.add(mainDiv);
      mainDiv.setId("maindiv");
      mainDiv.setCssClass("formdiv");
      
      // Add the URL that caused the error
      
      if (inPageContext.getRequest().getAttribute(ATTR_ERROR_URL) != null) {
         // The attribute is cast to String, so a value of any other type throws
         // ClassCastException.
         mainDiv.add(FormHelper.createLabelValueDiv(ATTR_ERROR_URL, theURLLabelText, 
            (String)inPageContext.getRequest().getAttribute(ATTR_ERROR_URL), null));
      }
      
      // this is a non-standard web server error and we have a (code + message)
      if (inPageContext.getRequest().getAttribute(ATTR_ERROR_CODE) != null) {
         // A code takes precedence over the message-only branch below. With code 404 and message
         // Not Found the reason reads 404 Not Found; if the message attribute is absent, string
         // concatenation writes the word null in its place.
         String errorReason = inPageContext.getRequest().getAttribute(ATTR_ERROR_CODE) + " " + 
            inPageContext.getRequest().getAttribute(ATTR_ERROR_MESSAGE);

         mainDiv.add(FormHelper.createLabelValueDiv("reason", theReasonLabelText, 
            errorReason, null));
      } else if (inPageContext.getRequest().getAttribute(ATTR_ERROR_MESSAGE) != null) {
         // this is a standard web server error, so we have a message
         mainDiv.add(FormHelper.createLabelValueDiv(ATTR_ERROR_MESSAGE, theReasonLabelText, 
               (String)inPageContext.getRequest().getAttribute(ATTR_ERROR_MESSAGE), null));
      }
      
      Anchor anchor = new Anchor();
      mainDiv.add(anchor);
      anchor.setId("buttondiv");
      anchor.setHypertextReference("/index.html");
      anchor.add(new Text(theBackLinkText));
       
      return thePage.toHTML(inPageContext);
   }
   
   /**
    * Looks up all four label texts in the bundle for the given locale and stores them in fields
    * that toHTML reads afterwards.
    */
   private void setupLanguage(Locale theLocale) {
      ResourceBundleWrapper wrapper = Utils.getWebServerResourceBundle (theLocale); 

      theErrorHeaderText = Utils.getResourceString(wrapper, kErrorHeader);
      theURLLabelText = Utils.getResourceString(wrapper, kURLLabel);
      theReasonLabelText = Utils.getResourceString(wrapper, kReasonLabel);
      theBackLinkText = Utils.getResourceString(wrapper, kBackLink);
   }
}
