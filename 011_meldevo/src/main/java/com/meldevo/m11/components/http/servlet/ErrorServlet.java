/*
 * Builds and shows the error page. A fresh SimplePage takes any non-empty header from a page
 * already set on the request, and gets the banner, plus menus only when a remote user is logged
 * in. Two known EnergyUsageException messages become flag attributes for the JSP. Any other
 * throwable gives a logged-in user the escaped stack trace of each throwable in its cause chain.
 * POST is handled exactly like GET.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.EnergyUsageException;
import com.meldevo.m11.components.http.servlet.helper.SimplePage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.StringUtil;

public class ErrorServlet extends PCBEServlet
{
   
   @SuppressWarnings({ "rawtypes", "unchecked" })
   protected void doGet(HttpServletRequest req, HttpServletResponse res, Hashtable parameters, LocaleData localeData)  throws ServletException,
                                                                                                                                IOException
   {
      Vector<String> messages = new Vector<String>();
      // Can be null, for example when another servlet forwards here itself; then neither the
      // energy branch nor the trace loop does anything.
      Throwable t = (Throwable)req.getAttribute ("javax.servlet.error.exception");      
      SimplePage page = new SimplePage( localeData, "ErrorPage.TitleOfPage", "ErrorPage.Header");
      Object objPage = req.getAttribute( "page" );
      
      // A forwarded page only lends its header; a null or empty header keeps "ErrorPage.Header".
      if( null != objPage && objPage instanceof SimplePage )
      {
         String headerMessage = ((SimplePage)objPage).getHeader();
         if(null != headerMessage && !headerMessage.equals(""))
         {
            page.setHeader( headerMessage );
         }
         
      }
      
      page.setBanner(getBanner(req,localeData));
      if(req.getRemoteUser() != null)
         page.setMenus(getMenus(localeData));
      req.setAttribute("page", page);
      req.setAttribute( "localeData", localeData);
      
      // Display custom error messages if this is an energy usage exception
      if(t instanceof EnergyUsageException)
      {
         EnergyUsageException agent = (EnergyUsageException) t;
         // Matched as exact strings; any other message sets no flag and shows no stack trace.
         if(agent.getMessage().equals("End Date can not be before Start Date."))
            req.setAttribute("endDateStartDateException", "errorOccurred");
         else if(agent.getMessage().equals("Server-PCBE Installation Date Error."))
            req.setAttribute("sytemPcbeInstallDateException", "errorOccurred");
      }
      else
      {
         if(req.getRemoteUser() != null)
         {
            // Follows getCause() until it returns null, adding one escaped trace per throwable in
            // the chain.
            while(t != null)
            {  
               StringWriter sw = new StringWriter();
               PrintWriter pw = new PrintWriter(sw);
               t.printStackTrace(pw);
               pw.flush();
               messages.add(deScript(sw.getBuffer().toString()));
               t = t.getCause();
            }
         }
         // Set even when empty, as for an anonymous user, so the JSP always finds a list.
         req.setAttribute("stacktrace", messages);
      }
      
      RequestDispatcher requestDispatcher = req.getRequestDispatcher("/jsp/error.jsp");
      requestDispatcher.forward(req, res);
   }
   
   protected String deScript(String str)
   {
      if (str == null)
         return null;
      
      // '&' is escaped first so the entities added below are not escaped again: "a<b" becomes
      // "a&lt;b", not "a&amp;lt;b".
      str = StringUtil.replace(str,"&","&amp;");
      str = StringUtil.replace(str,"<","&lt;");
      str = StringUtil.replace(str,">","&gt;");
      return str;
   }
   
   @SuppressWarnings({ "rawtypes" })
   protected void doPost(HttpServletRequest req, HttpServletResponse res, Hashtable parameters, LocaleData localeData)  throws ServletException,
                                                                                                                         IOException
   {
      doGet( req, res, parameters, localeData);
   }
}
