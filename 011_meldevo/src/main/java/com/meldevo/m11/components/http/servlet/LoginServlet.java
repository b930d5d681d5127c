package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.servlet.helper.FormPage;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Handles login, console and logoff requests.
 * All of them are served by GET requests; POST requests are not supported.
 */

@SuppressWarnings("serial")
public class LoginServlet extends PCBEServlet
{
   /* 
    * Theory of operation:
    * 
    * Log in uses container (JEE FORM) authentication: the login form posts
    * to 'j_security_check', which the container handles.
    * 
    * Requests for the console are answered with a 'not implemented' page.
    * 
    * A logoff request invalidates the current session and shows the login page again.
    * A request ending in 'accessdenied' shows the login page flagged as a failed login.
    * 
    * If a GET request arrives while the user is already authenticated, the user
    * is redirected to the home page.
    */
   
   /**
    * The Logger
    */
   private static final Logger theLogger = Logger.getLogger(LoginServlet.class);
   /** The name of our jsp form. */
   private final static String     FORM_NAME = "loginForm";
   /**
    * Form action
    */
   private final static String FORM_ACTION = "j_security_check";

   /**
    * Called when a get request is received for this servlet.
    * 
    * @param request     The request object
    * @param response    The response object
    * @param qp          The query parameters
    * @param theLocale   The locale data
    * 
    * @exception ServletException
    *               - if the request cannot be handled
    * @exception IOException
    *               - if the response object cannot be read/written
    */
   protected void doGet(
                           HttpServletRequest request, 
                           HttpServletResponse response, 
                           Hashtable qp,
                           LocaleData theLocale
                       )
      throws ServletException, IOException
   {
      // Console requests get 501 before any session or login handling takes place.
      if (request.getServletPath().endsWith("/console"))
      {
         // console logins are not implemented
         response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
         return;
      }
      
      /*
       *  Either the user wants to log off, or access is being denied.
       */
      
      if (request.getServletPath().endsWith("/logoff"))
      {
        // getSession(false) does not create a new session when none exists; the logoff page then
        // falls through to show the login form.
        HttpSession prevSession = request.getSession(false);
        if (prevSession != null)
        {
           prevSession.invalidate();
           theLogger.info("logging off: invalidating session");
       }
      }
      else if (request.getRemoteUser() != null)
      {
         // we are already logged in, so redirect to home page
         theLogger.info("Already logged on: redirecting to home page");
         // This check comes after the logoff test so that an authenticated user can still log off
         // instead of being redirected home.
         response.sendRedirect(response.encodeRedirectURL("/"));
         return;
      }
      
      // This check runs after the logoff and authentication checks, so it is reached only by users
      // who are not logged in.
      if (request.getServletPath().endsWith("/accessdenied"))
      {
         theLogger.info("Failed login attempt");
         // Read by login.jsp to flag the failed attempt.
         request.setAttribute("loginfailed", true);
      }
 
      // Set the target Uri for the login form post
      FormPage  fp = new FormPage(theLocale, 
                                  "Login.TitleOfPage", 
                                  FORM_NAME, 
                                  FORM_NAME,
                                  FORM_ACTION,
                                  null
                                  );
      // The form posts to j_security_check, which the container handles, so this servlet never
      // sees the credentials.
      fp.setBanner(getBanner(request, theLocale));
      request.setAttribute("page", fp);
      request.setAttribute("localeData", theLocale);
      // A form token is set here as on the other form pages.
      setFormToken(request);
      // dispatch to the jsp
      request.getRequestDispatcher("/jsp/login.jsp").forward(request, response);
   }

   /**
    * Called when a post request is received for this servlet.
    * 
    * @param request     The request object
    * @param response    The response object
    * @param qp          The query parameters
    * @param theLocale   The locale data
    * 
    * @exception ServletException
    *               - if the request cannot be handled
    * @exception IOException
    *               - if the response object cannot be read/written
    */
   
   protected void doPost(
                           HttpServletRequest request, 
                           HttpServletResponse response, 
                           Hashtable qp,
                           LocaleData theLocale
                        )
      throws ServletException, IOException
   {
      // POST is not supported
      response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
   }


}
