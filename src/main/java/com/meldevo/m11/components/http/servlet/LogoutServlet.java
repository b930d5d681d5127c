/*
 * Logs the user out by invalidating the HTTP session, then forwards to logout.jsp with the locale
 * data and help link as request attributes; POST is handled the same way.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoutServlet extends M11Servlet
{
   private final String              theResourceFile    = "com.meldevo.m11.components.http.servlet.I18N.Logout";


   // request attributes
   private static final String       ATTR_HELPPAGE      = "helppage";
   private static final String       ATTR_LOCALE_DATA   = "localeData";


   protected static final String[] theResourceKeys =
      { "TitleOfPage", "Header", "APCLinkTip", "LogoutMsg", "LoginMsg" };


   protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable m11HostControlInfo, LocaleData aLocaleData)
   throws ServletException, IOException
   {
      request.getSession().setAttribute("nohelp", Boolean.valueOf(true));
      // The session is looked up without creating one; invalidating it drops all its attributes,
      // so later requests start without them.
      HttpSession session = request.getSession(false);
      if (session != null)
      {
         session.invalidate();
      }
      
      // These are request attributes, so they stay readable in the forwarded page after the
      // session is gone.
      request.setAttribute(ATTR_LOCALE_DATA, aLocaleData);
      request.setAttribute(ATTR_HELPPAGE, "/contexthelp?page=helpContents.htm");

      // forward to the logout page
      request.getRequestDispatcher("/jsp/logout.jsp").forward(
            request, response);
   }


   /**
    * POST needs no separate handling; it logs out exactly like GET.
    */
   protected void doPost(HttpServletRequest request, HttpServletResponse response,
   Hashtable m11HostControlInfo, LocaleData aLocaleData) throws ServletException,
   IOException
   {
      doGet(request, response, m11HostControlInfo, aLocaleData);
   }
   
   
   protected String getResourceFilename()
   {
      return theResourceFile;
   }
   

   protected String[] getResourceKeys()
   {
      return theResourceKeys;
   }


}
