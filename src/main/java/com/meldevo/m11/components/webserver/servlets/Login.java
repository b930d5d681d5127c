package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.formatters.AccountLockOutFormatter;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaLoginPage;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.WebServerEvents;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *            <p>
 *            This servlet class control user display for Authenticate the
 *            User.
 *            </p>
 */
public class Login extends M11Servlet {


  /**
   * This variable is 'kAccountLockOutOid' that holds the object id of
   * account lockout event
   */
  private static final ObjectId kAccountLockOutOid = WebServerEvents.AccountLockOut.getObjectId();
  
  private static final long serialVersionUID = -161047779930501641L;


  /**
   * Static instance of logger
   */
  private static final Logger logger = LogManager.getLogger(Login.class);

  /**
   * Maximum number of failed login attempts. After this is reached, the
   * account will be locked out.
   */
  private static int maxLoginFailedCount;
  
  /**
   * 	Configured lockout duration in milliseconds
   */
  private static long lockOutDuration;

  /**
   * This Hashtable variables to manage the LoginFailedCount.
   */
  private static Hashtable<String, Vector<Comparable>> theLockOutAddress = new Hashtable<>();
  
  /**
   * Held on the servlet instance, not in the session, so the alternation in doGet is shared by
   * every client this servlet serves.
   */
  private Boolean lockoutShown;

  public Login(ServiceManager m) {
    super(m);
  }

  /**
   * This method is used to the user-request and generate the HTML contents
   * and user authentication. 
   * If user already logged in,
   * Return to the home page.instead.
   *
   * @param request HTTP attribute from the Request screen
   * @param response HTTP attribute to the Response screen
   * @throws ServletException
   * @throws java.io.IOException
   */
  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {
    Locale currentLocale = getCurrentLocale(request);
    initRequest(request, response, currentLocale);

    final HttpSession session = request.getSession(true);

    final PrintWriter out = response.getWriter();
    writeDoctype(out);
    final PageContext loginPage = new PageContext(currentLocale, out, getDataSource(), session, request, response);
    
    final String remoteAddr = Utils.getRemoteAddress(loginPage);  

    // Prevent resubmit attacks on the login form
     setFormToken(request);

    // inUse is read once and then removed, so the notice about another logged-in session appears
    // on a single page load only.
    final Object attribute = session.getAttribute("inUse");
    session.removeAttribute("inUse");
    // User is already logged in, redirect user to index.html. Unless they
    // have inUse set
    if (attribute != null) {
      loginPage.setValue("InUse", attribute);
      loginPage.writeHTML(new OmahaLoginPage(services));
    } else if (!isAuthenticationInitialised()) {     	
      response.sendRedirect(response.encodeRedirectURL("/cfgwizard"));
    } else if (isLoginActiveBySession(session.getId())) {
      logger.info("Already logged on: redirecting to home page");
      response.sendRedirect(response.encodeRedirectURL("/index.html"));
    } else {
      if (isLockedOut(remoteAddr)) {
        // Recorded in the session so that a later POST from it is refused even when the
        // credentials are right.
        session.setAttribute("LockOut", Boolean.TRUE);
        loginPage.setValue("Login", Boolean.FALSE);
        // lockoutShown alternates across locked-out requests: the first renders LockedOut false,
        // the next true, then false again.
        if (lockoutShown == null || lockoutShown == Boolean.FALSE) {
          lockoutShown = Boolean.TRUE;
          loginPage.setValue("LockedOut", Boolean.FALSE);
        } else {
          loginPage.setValue("LockedOut", Boolean.TRUE);
          lockoutShown = Boolean.FALSE;
        }
      } else {
          session.setAttribute("LockOut", Boolean.FALSE);
        // status is set by a failed POST and keeps the login page in its failed state.
        if (session.getAttribute("status") != null) {
          loginPage.setValue("Login", Boolean.FALSE);
        } else {
          loginPage.setValue("Login", Boolean.TRUE);
        }
      }
      // generate serialised HTML
      loginPage.writeHTML(new OmahaLoginPage(services));
    }

    out.close();

  }

  /**
   * This method is used to the user-request and generate the HTML contents
   * and user authentication.
   *
   * @param request HTTP attribute from the Request screen
   * @param response HTTP attribute to the Response screen
   * @throws IOException
   * @throws ServletException
   */
  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException {
	  
	  // Redirect to config wizard if we haven't been configured for the first time
	  if (!isAuthenticationInitialised()) {     	
		  response.sendRedirect(response.encodeRedirectURL("/cfgwizard"));
	  } else {
	      // Both limits are re-read on every POST, so configuration changes apply to the next
	      // attempt; until the first POST they stay 0. The duration arrives in seconds, e.g. 120 s
	      // becomes 120000 ms.
	      maxLoginFailedCount = services.getLoginHelper().getLockoutFailCount();	      
	      lockOutDuration = TimeUnit.MILLISECONDS.convert(services.getLoginHelper().getLockoutDuration(), TimeUnit.SECONDS); 
		  
	      // get user and pass from request
		  final String user = request.getParameter("user");
		  final String nPass = request.getParameter("pass");
		    
		  // getSession(false) does not create a session; a POST without one is sent back to
		  // /login.
		  final HttpSession session = request.getSession(false);
		  final Locale currentLocale = getCurrentLocale(request);
		  final PrintWriter out = response.getWriter();
		  final PageContext loginPage = new PageContext(currentLocale, out, getDataSource(), session, request, response);
		    
		  final String remoteAddr = Utils.getRemoteAddress(loginPage);  
	
		  if (session != null) {   
			  initRequest(request, response, currentLocale);            
		      
		      if (verifyFormToken(loginPage)) {
			        boolean authenticated = false;
			        boolean locked = false;
			        if (!isLockedOut(remoteAddr)) {
			          authenticated = services.getAuthHelper().checkCredentials(user, nPass);
			        } else {
			          logger.debug("doPost() - remote address {} already locked out, not checking credentials", remoteAddr);
			          locked = true;
			          loginPage.setValue("LockedOut", Boolean.TRUE);
			        }
			        session.removeAttribute("InUse");
			        
			        // from login page (wizard)?
			       final int fromPage = (Integer)session.getAttribute("fromPage");
			       
			       // The session flag from the last GET overrides the address check. A session
			       // shown the lockout page stays refused, and one marked FALSE clears locked,
			       // although its credentials were never checked. fromPage must already be an
			       // Integer in the session, because a null value fails on unboxing.
			       if (session.getAttribute("LockOut") != null) {
			    	   locked = (Boolean)session.getAttribute("LockOut");
			       }
			        
			        if (authenticated && !locked) {
			          if (isLoginSessionFree(session.getId())) {
			            /* Mark the session as logged in, register it
			             * under a new session id and clear any lockout
			             * recorded for this address.
			             */
			            session.setAttribute("login", "OK");
			            // The authenticated session gets a new id, and only that new id is
			            // registered, so an id known before login is not the one that logs in.
			            addLoginSession(request.changeSessionId());
			            // A successful login clears both the failure count and any lockout for
			            // this address.
			            theLockOutAddress.remove(remoteAddr);
			            String redirectUrl = "/index.html";
			            // original_url is used once and then removed.
			            if (session.getAttribute("original_url") != null) {
			              redirectUrl = (String) session.getAttribute("original_url");
			              session.removeAttribute("original_url");
			            }
			            session.setAttribute("isInUse", Boolean.FALSE);
			            response.sendRedirect(response.encodeRedirectURL(redirectUrl));
			          } else {
					    // Another session already holds the login. Its id goes to doGet through
					    // inUse, and doGet shows it once.
					    session.setAttribute("inUse", getLoggedInUserSession());
					    session.setAttribute("isInUse", Boolean.TRUE);
					    response.sendRedirect(response.encodeRedirectURL("/login"));
			          }
			        } else {
			          String redirectUrl = "";
			          String inUseSession;
			          
			          // A failure to look up the logged-in session is treated as no active
			          // session.
			          try {
			      
			            inUseSession = getLoggedInUserSession();
			     
			          } catch (Exception e) {
			                inUseSession = "";

			          }

			          boolean isActiveSession = false;
			          if (inUseSession != null && inUseSession.length() > 0) {
			                isActiveSession = true;

			          }

				      if (isActiveSession) {
				        session.setAttribute("showMsg", 2);
				      }
				      
			          session.setAttribute("isInUse", Boolean.FALSE);
			          
		                  // count the failure towards lockout only when fromPage is 0
		                  if (fromPage == 0) {
		                      // Failures made while already locked are counted as well, but they
		                      // do not extend the lockout.
		                      countUpLockOut(remoteAddr);
		                  }
			          
					  //Send log
			          services.getVirtualLoggingUtils().logLoginFailure(user, remoteAddr);
			          session.setAttribute("status", "Not Auth");
			          response.sendRedirect(response.encodeRedirectURL("/login"));
			        }
		      }
		  } else {
		      response.sendRedirect(response.encodeRedirectURL("/login"));
		  }
	      
	      
      }
      
    }
  

  /**
   * Method to count up login attempt.
   */
  public static synchronized void countUpLockOut(final String netAddress) {

    Vector failedLogonDetail = new Vector(); // [0]:Count [1]:LockoutTimeStamp

    // cleanup old Data.
    cleanUpLockOutList();

    // when a failure has already been recorded for this address.
    if (theLockOutAddress.containsKey(netAddress)) {
      failedLogonDetail = theLockOutAddress.get(netAddress);
      Integer cntUp = (Integer) failedLogonDetail.elementAt(0);
      // Locks on the failure that reaches maxLoginFailedCount. With a limit of 3, failures one and
      // two raise the count to 2, and the third adds the timestamp. The count itself is not raised
      // past that point.
      if (cntUp >= maxLoginFailedCount - 1) {
    	  
    	// Only the first locking failure stamps the time and posts the event. Later failures keep
    	// that timestamp, so the lockout runs from the first moment.
    	if (failedLogonDetail.size() <= 1) {
    		
      	  failedLogonDetail.add(1, new Date());
          
          final AccountLockOutFormatter formatter = new AccountLockOutFormatter(netAddress);
          final Event event = new Event(kAccountLockOutOid, true, formatter);
          getEventProducer().postEvent(event); 

          logger.info("account locked out :" + netAddress);
    		
    	}

      } else {
        cntUp++;
        failedLogonDetail.clear();
        failedLogonDetail.add(0, cntUp);
        theLockOutAddress.put(netAddress, failedLogonDetail);
      }
    } else {
      failedLogonDetail.add(0, 1);
      theLockOutAddress.put(netAddress, failedLogonDetail);
    }

  }

  /**
   * Method is used to determine whether locked out or not.
   */
  public static synchronized boolean isLockedOut(final String netAddress) {
    // An address is locked exactly when its entry holds a timestamp at index 1. An entry holding
    // only a count throws on elementAt(1), and the empty catch turns that into "not locked". The
    // cleanup runs first, so expired lockouts never count.
    boolean locked = false;

    // cleanup old Data.
    cleanUpLockOutList();

    // when net address already exists.
    if (theLockOutAddress.containsKey(netAddress)) {
      final Vector failedLogonDetail = theLockOutAddress.get(netAddress);
      try {
        failedLogonDetail.elementAt(1);
        locked = true;
      } 
      catch (Exception e) {} 
    }

    return locked;

  }

  /**
   * Method to clean up account information
   *
   */
  private static synchronized void cleanUpLockOutList() {

    for (final Enumeration keyEnum = theLockOutAddress.keys(); keyEnum.hasMoreElements();) {
      final String addressKey = (String) keyEnum.nextElement();
      final Vector failedLogonDetail = theLockOutAddress.get(addressKey);
      // Entries holding only a count throw here and are kept. Such counts never expire; only a
      // successful login clears them.
      try {
        final Date lockOutTime = (Date) failedLogonDetail.elementAt(1);
        final Date currentTime = new Date();
                   
        // An entry expires lockOutDuration ms after its lockout time: locked at t with 120000 ms,
        // it is removed once the clock passes t + 120000. The whole entry goes, so the count
        // restarts from zero.
        if (currentTime.getTime() > lockOutTime.getTime() + lockOutDuration) {
          theLockOutAddress.remove(addressKey);
          
                logger.info("account unlock :" + addressKey);          

        }
      } 
      catch (Exception e) {}

    }

  }

}
