package com.meldevo.m11.components.http.servlet;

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

/**
 * The Class ErrorServlet.
 */
public class ErrorServlet extends PCBEServlet
{
   /**
    * Default Constructor. ErrorServlet
    */
   public ErrorServlet()
   {
   }

   /**
    * This method writes out the error page, with the stack traces of the error when a user is logged in.
    *
    * @param request the request
    * @param response the response
    * @param params the params
    * @param localeData the locale data
    *
    * @throws ServletException the servlet exception
    * @throws IOException the io exception
    */
   @Override
   protected void doGet(
      final HttpServletRequest request,
      final HttpServletResponse response,
      @SuppressWarnings("rawtypes") final Hashtable params,
      final LocaleData localeData)
      throws ServletException, IOException
   {
      // One entry per throwable in the cause chain, outermost first; stays empty for anonymous
      // users so no trace detail is exposed to them.
      final Vector<String> stacktrace = new Vector<String>();

      // Error Attributes

      Throwable cause = (Throwable) request.getAttribute("javax.servlet.error.exception");

      // Generate the Page
      final SimplePage page = new SimplePage(localeData, "ErrorPage.TitleOfPage", "ErrorPage.Header");

      // Set Header from Page attribute if present
      final Object oPage = request.getAttribute("page");
      // A page left on the request by the failing servlet lends its header, so the error page
      // keeps the context of where the error happened; an empty or null header is ignored and the
      // default stays.
      if (null != oPage && oPage instanceof SimplePage)
      {
         final SimplePage pass_in_page = (SimplePage) oPage;
         final String page_header = pass_in_page.getHeader();
         if (null != page_header && !page_header.equals(""))
         {
            page.setHeader(page_header);
         }
      }

      // Add Banner
      page.setBanner(getBanner(request, localeData));

      // Add Menus
      if (request.getRemoteUser() != null)
      {
         page.setMenus(getMenus(localeData));
      }

      // Save Page to request
      request.setAttribute("page", page);

      // Save Locale Data to request
      request.setAttribute("localeData", localeData);

      // check For endDateStartDateException
      if ((request.getParameter("endDateStartDateException") != null)
          && (request.getParameter("endDateStartDateException").equals("errorOccurred")))
      {
         // The two date flags are mutually exclusive with the stack trace: when either is set, no
         // "stacktrace" attribute is stored at all, so the JSP must tolerate its absence.
         request.setAttribute("endDateStartDateException", "errorOccurred");
      }
      else if ((request.getParameter("sytemPcbeInstallDateException") != null)
               && (request.getParameter("sytemPcbeInstallDateException").equals("errorOccurred")))
      {
         request.setAttribute("sytemPcbeInstallDateException", "errorOccurred");
      }
      else
      {
         // Add any detail if login was made
         if (request.getRemoteUser() != null)
         {
            // Walks getCause until null; each printStackTrace already includes "Caused by"
            // sections, so deeper causes appear both nested and as their own entries.
            while (cause != null)
            {
               final StringWriter strWriter = new StringWriter();
               final PrintWriter ps = new PrintWriter(strWriter);
               cause.printStackTrace(ps);
               ps.flush();
               // Traces may carry request text or exception messages with markup, so each is
               // HTML-escaped before the JSP writes it out.
               stacktrace.add(this.deScript(strWriter.getBuffer().toString()));
               cause = cause.getCause();
            }
         }

         // Save dump to request
         request.setAttribute("stacktrace", stacktrace);
      }

      // Go to JSP and pass result
      final RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/error.jsp");
      // The page and locale attributes must be set before forwarding, since the JSP reads them
      // from the request.
      dispatch.forward(request, response);
   }

   /**
    * Escapes HTML special characters using deScript.
    *
    * @param s the String to be sanitized
    *
    * @return the sanitized String
    */
   protected String deScript(final String s)
   {
      // Null passes through unchanged so callers can escape optional values without a check.
      String tofix = s;
      if (tofix == null)
      {
         return null;
      }

      // Escape the HTML
      tofix = StringUtil.replace(tofix, "&", "&amp;");
      // The ampersand is replaced first; doing it later would turn the "&lt;" and "&gt;" produced
      // here into "&amp;lt;" and "&amp;gt;".
      tofix = StringUtil.replace(tofix, "<", "&lt;");
      tofix = StringUtil.replace(tofix, ">", "&gt;");

      return tofix;
   }

   @Override
   protected void doPost(
      final HttpServletRequest request,
      final HttpServletResponse response,
      @SuppressWarnings("rawtypes") final Hashtable params,
      final LocaleData localeData)
      throws ServletException, IOException
   {
      // POST is answered exactly like GET, so an error raised during a form submission still
      // renders the error page.
      this.doGet(request, response, params, localeData);
   }
}
