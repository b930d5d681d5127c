/*
 * Answers help requests with a redirect rather than a page. It joins the localized HelpDirectory
 * value and the first value of the page request parameter, and then sends the browser there. POST
 * is handled the same way.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContextHelp extends M11Servlet {
  private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.ContextHelp";

  // Keys for all the resources we'll need.
  private static final String kHelpDirectory = "HelpDirectory";
  private static final String kCharSet = "CharacterSet";
  
  protected static final String[] theResourceKeys =
  {
    kHelpDirectory,
    kCharSet
  };

  
  public ContextHelp() {
    // Security type 0, unlike the console pages, which pass 2.
    setServletSecurityType(0);
  }
  
  
  protected void doGet(HttpServletRequest req, 
                       HttpServletResponse rsp,
                       Hashtable thisServletHashtable,
                       LocaleData thisServletLocaleData) throws ServletException, IOException
  {
    int theSID = 0;
    String theRedirect = thisServletLocaleData.getProperty(kHelpDirectory);

    // Get the parameters
    String[] theParams = (String[]) thisServletHashtable.get("page");
    // Parameter values are held as String arrays, so only the first value of page is used; for
    // example, a HelpDirectory of /help/en with page=index.htm gives /help/en//index.htm.
    theRedirect = theRedirect + "//" + theParams[0];

    // sendRedirect answers the request with a redirect, so no body is written here.
    rsp.sendRedirect(theRedirect);
  }

  protected void doPost(HttpServletRequest req, 
                        HttpServletResponse rsp,
                        Hashtable thisServletHashtable,
                        LocaleData thisServletLocaleData) throws ServletException, IOException
  {
    doGet(req, rsp, thisServletHashtable, thisServletLocaleData);
  }
  
  
  protected String[] getResourceKeys()
  {
    return theResourceKeys;
  }
  
  
  protected String getResourceFilename()
  {
    return theResourceFile;
  }
}
