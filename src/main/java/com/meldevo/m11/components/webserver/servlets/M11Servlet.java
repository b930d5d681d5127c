package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.webserver.WebServerEventProducer;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.util.SecurityUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.licensing.ILicensingUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * M11Servlet Class Clients call an HTTP request to the M11servlet, it there is an abstract class, you should override
 * the doGet or doPost method.
 *
 */
public abstract class M11Servlet extends HttpServlet {

  /**
   * Session attribute whose presence marks a logged-in session; a session without it is
   * invalidated and redirected to the login page on every request.
   */
  private static final String LOGIN_KEY = "login";

  private static final long serialVersionUID = 5574476591486292503L;

  /**
   * logger for this class.
   */
  private static final Logger logger = LogManager.getLogger(M11Servlet.class);

  /**
   * Constant String used as key name for the form token used to identify and dispatch to the proper object.
   */
  public static final String ATTR_TOKEN_KEY = "formtoken";

  /**
   * Constant String used as key name for the form token ID used to identify and dispatch to the proper object.
   */
  public static final String ATTR_TOKEN_ID = "formtokenid";

  /**
   * Request attribute name for storing the url the client was attempting to access before logging in.
   */
  public static final String ATTR_ORIGINAL_URL = "original_url";


  /**
   * the data source.
   */
  protected static IDataSource theDataSource = null;

  /**
   * Event producer.
   */
  private static WebServerEventProducer theEventProducer = null;

  /**
   * Administrator passwd (unused).
   */
  private static String thePassword = null;

  /**
   * Administrator user name (unused).
   */
  private static String theUsername = null;
  
  /**
   * Stays -1 until setInstallGroup is called; isSecondaryGroup treats -1, 0 and 1 alike as
   * secondary, and only values above 1 count as primary.
   */
  private static int theInstallGroup = -1;

  private static int theInstalledGroupCount = -1;

  /**
   * We store the current state of the web server
   */
  private static boolean theSslEnabled = true;

  /**
   * This flag is only stored and reported here; no request handling in this class reads it.
   */
  private static boolean theWebUIProtocolChangePendingFlag = false;

  /**
   * Session attribute which, when set to true, forces the configuration wizard to be shown.
   */
  public static final String kWizardFlag = "wizardFlag";

  /**
   * This {@link Hashtable} holds the ids of all users that are logged in and their last activity time. It is used to
   * prevent multiple logins.
   **/
  protected static final Hashtable<String, Date> theLoginSession = new Hashtable<>();

  /**
   * Set once per instance in the constructor; the null check on the argument comes from the lombok
   * annotation.
   */
  protected ServiceManager services;

  /**
   * Static, so the last constructed servlet overwrites it for every subclass; checkLicense always
   * uses whichever manager was assigned last.
   */
  protected static ILicensingManager licensingManager;

  /**
   * M11Servlet Constructor
   * 
   * @param sm The ServiceManager
   */
  public M11Servlet(@NonNull ServiceManager sm) {
    this.services = sm;
    licensingManager = services.getLicensingManager();
  }

  /**
   * M11Servlet Constructor for the servlets that take no ServiceManager: they use the one the
   * application holds.
   */
  protected M11Servlet() {
    this(ServiceManager.getInstance());
  }

  public static void setDataSource(IDataSource dataSource) {
    theDataSource = dataSource;
  }

  public static int getInstalledGroupCount() {
    return theInstalledGroupCount;
  }

  public static void setEventProducer(WebServerEventProducer evtProducer) {
    theEventProducer = evtProducer;
  }

  public static void setInstallGroup(int grpNum) {
    theInstallGroup = grpNum;
  }

  public static void setSslEnabled(boolean sslEnabled) {
    theSslEnabled = sslEnabled;
  }

  public static boolean getSslEnabled() {
    return theSslEnabled;
  }
  
  public static void setWebUIProtocolChangePending(boolean mode) {
    theWebUIProtocolChangePendingFlag = mode;
  }

  public static boolean isWebUIProtocolChangePending() {
    return theWebUIProtocolChangePendingFlag;
  }

  /**
   * Any group number of 1 or less, including the -1 default, counts as secondary.
   */
  public static boolean isSecondaryGroup() {
    boolean isSecondary = true;
    if (theInstallGroup > 1) {
      isSecondary = false;
    }
    return isSecondary;
  }
  
  public static int getCurrentGroup() {
    return theInstallGroup;
  }

  /**
   * Servlet main method
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // At container init only the data source is known, so locale, writer, session, request and
    // response are passed as null; overrides of init(PageContext) must not touch them.
    init(new PageContext(null, null, theDataSource, null, null, null));
  }

  public Locale getCurrentLocale(HttpServletRequest req) {
    return Locale.getDefault();
  }

  public String getLocalHostIpAddress() {
    // This is the fallback if the host lookup throws; it is also returned when no other interface
    // address is found.
    String sAddress = "127.0.0.1"; 
    try {
      sAddress = java.net.InetAddress.getLocalHost().getHostAddress();
      //user using Hostname sends Localhost return IP addfress of Server
      if (sAddress.equals("127.0.0.1")){
        
        try {
          Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
          NetworkInterface cni;
          while (nis.hasMoreElements()) {
            cni = nis.nextElement();
            Enumeration<InetAddress> ias = cni.getInetAddresses();
            
            while (ias.hasMoreElements()) {
              try {
                InetAddress ia = ias.nextElement();
                String sHostAddress = ia.getHostAddress();
                
                if (!sHostAddress.equals("127.0.0.1")) {
                  sAddress = sHostAddress;
                  // This break leaves only the inner loop, so the outer loop keeps going and a
                  // later interface's address can overwrite this one. IPv6 loopback text such as
                  // "0:0:0:0:0:0:0:1" also passes this test.
                  break;
                }
              }
              catch (Exception e) {
                continue;
              }
            }
          }
        }
        catch (Exception ex) {
          logger.error(ex);
        }
        
      }
      
    }
    catch (Exception e) {
      logger.error(e);
    }
    return sAddress;
  }


  /**
   * Servlet main method
   * 
   * @param req the request
   * @param resp the response
   * @throws ServletException thrown if something breaks
   * @throws IOException thrown when transferring characters.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    logger.debug("doGet() - start");
    try {
      // The wizard check runs before any session or login handling, so an unconfigured system
      // reaches the wizard even without a login.
      if (isWizardNeeded(req)) {
        resp.sendRedirect("/cfgwizard");
      } 
      else {
        Locale locale = getCurrentLocale(req);
        initRequest(req, resp, locale);

        // The false argument matters here: a missing session has to stay distinguishable from a
        // new one so the request can go to login.
        HttpSession sess = req.getSession(false);

        PrintWriter toClient = resp.getWriter();

        PageContext ctx = new PageContext(locale, toClient, theDataSource, sess, req, resp);

        // The doctype is written before the login checks, so redirect paths still put bytes into
        // the buffer; sendRedirect succeeds only while the response is uncommitted.
        writeDoctype(toClient);

        if (sess == null) {
          // We never had a session before, so we are always clear here.
          // Log in if necessary.
          // first get the requested url
          req.getSession(true).setAttribute(ATTR_ORIGINAL_URL, createOriginalURL(req));
          notLoggedIn(resp, toClient);
        } 
        else {
          Object login = sess.getAttribute(LOGIN_KEY);

          // Expired entries are purged first, so a session idle longer than the configured timeout
          // counts as inactive even if it still holds the login attribute.
          boolean passive = !this.isLoginActiveBySession(sess.getId());

          if (passive || login == null) {
            sess.invalidate();
            // first get the requested url
            req.getSession(true).setAttribute(ATTR_ORIGINAL_URL, createOriginalURL(req));

            notLoggedIn(resp, toClient);
          } else {

            // Refreshes the last-activity time; every authenticated request pushes the idle
            // timeout forward.
            this.addLoginSession(sess.getId());

            // Licensing paths are matched with contains here, but doPost and doDelete use an exact
            // equals on "/licensing", so sub-paths are exempt only for GET.
            if (!req.getServletPath().startsWith("/cfgwizard") && !req.getServletPath().startsWith("/error")
                && !req.getServletPath().contains("/licensing")) {
              checkLicense(resp);
            }

            // checkLicense may already have redirected; if it did, the page handler is skipped so
            // it doesn't write to a committed response.
            if (!resp.isCommitted()) {
              // Every request to this servlet instance is handled one at a time, so subclasses may
              // keep state between calls; a slow page blocks all other requests to it.
              synchronized (this) {
                try {
                  doGet(ctx);
                } catch (Throwable t) {
                  logger.error("Error retreiving page {}", req.getRequestURI(), t);
                  // A RuntimeException or Error is rethrown past the handler below, which only
                  // catches ServletException and IOException, so the writer is not closed on that
                  // path.
                  throw t;
                }
              }
            }
          }
        }

        toClient.close();
      }
    } catch (ServletException | IOException e) {
      // Servlet and IO failures end up only at debug level, and the caller never sees them;
      // doDelete logs the same case as an error.
      logger.debug("doGet() - Exception: ", e);
    }

  }

  private String createOriginalURL(HttpServletRequest req) {
    StringBuffer url = new StringBuffer();

    // The first part contains the context and servlet path
    url.append(req.getContextPath()).append(req.getServletPath());

    // the path info is appended after it
    String moreInfo = req.getPathInfo();
    if (moreInfo != null) {
      url.append(moreInfo);
    }

    String queryString = req.getQueryString();
    if(queryString != null) {
      url.append("?");
      try {
        // The query is stored decoded, so encoded characters such as "%26" become "&" and the
        // saved URL may split into different parameters when it is reused.
        url.append(URLDecoder.decode(queryString, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        url.append(queryString);
      }
    }

    logger.debug("originalURL=" + url);

    return url.toString();
  }

  /**
   * Sends the user to the login page.
   * 
   * @param resp the response to the client.
   * @param ptw contains the response to echo back to the client.
   */
  protected void notLoggedIn(HttpServletResponse resp, PrintWriter ptw) throws IOException {
    resp.sendRedirect("/login");
  }

  protected void checkLicense(final HttpServletResponse resp) {
    // Reinitialises the shared licensing manager on every authenticated request that is not
    // exempt, before reading its state.
    licensingManager.init();

    final ILicensingUtils licensingUtil = services.getLicensingUtils();
    final VirtualConfigurationManager vcm = services.getVirtualConfigurationManager();
    final boolean tierLicenseExists = licensingUtil.isLicensedTier();
    final boolean cf = vcm.isConfigWizardComplete();
    final boolean isLicenseAvailableOrActivated = licensingManager.isLicensed();

    try {
      // An incomplete configuration wizard takes priority over licensing. A tier license that is
      // not activated sends the user to /licensing; without a tier license nothing is redirected.
      if (!cf) {
        resp.sendRedirect("/cfgwizard");

      } else if (tierLicenseExists && !isLicenseAvailableOrActivated) {
        resp.sendRedirect("/licensing");
      }

    } catch (IOException ex) {
      logger.error(ex);
    }
  }

  /**
   * Servlet main method
   * 
   * @param req the request
   * @param resp the response
   * @throws ServletException thrown if there is an error
   * @throws IOException thrown when transferring characters.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      if (isWizardNeeded(req)) {
        resp.sendRedirect("/cfgwizard");
      } else {
        Locale locale = getCurrentLocale(req);
        initRequest(req, resp, locale);
        HttpSession sess = req.getSession(false);
  
        PrintWriter toClient = resp.getWriter();
  
        PageContext ctx = new PageContext(locale, toClient, theDataSource, sess, req, resp);
  
        writeDoctype(toClient);
  
        if (sess == null) {
          // We never had a session before, so we are always clear here.
          notLoggedIn(resp, toClient);
        } else {
          Object login = sess.getAttribute(LOGIN_KEY);
  
          boolean passive = !this.isLoginActiveBySession(sess.getId());
  
          // Unlike doGet, the original URL is not saved, so after login a POST is not replayed.
          if (login == null || passive) {
            sess.invalidate();
            notLoggedIn(resp, toClient);
          } else {
            this.addLoginSession(sess.getId());
            if (!req.getServletPath().startsWith("/cfgwizard") && !req.getServletPath().startsWith("/error")
                && !req.getServletPath().equals("/licensing")) {
              checkLicense(resp);
            }
  
            if (!resp.isCommitted()) {
              synchronized (this) {
                doPost(ctx);
              }
            }
          }
        }
  
        toClient.close();
      }
    } catch (ServletException | IOException e) {
      logger.debug("doPost() - Exception: ", e);
    }
  }

  /**
   * This calls another doDelete() when someone fires a delete event.
   * 
   * @param req the request
   * @param resp the response
   * @throws ServletException thrown if anything goes wrong
   * @throws IOException thrown when transferring characters.
   */
  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      if (isWizardNeeded(req)) {
        resp.sendRedirect("/cfgwizard");
      } else {
        Locale locale = getCurrentLocale(req);
        initRequest(req, resp, locale);
        HttpSession sess = req.getSession(false);
  
        PrintWriter toClient = resp.getWriter();
  
        PageContext ctx = new PageContext(locale, toClient, theDataSource, sess, req, resp);
  
        writeDoctype(toClient);
  
        if (sess == null) {
          // We never had a session before, so we are always clear here.
          notLoggedIn(resp, toClient);
        } else {
          Object login = sess.getAttribute(LOGIN_KEY);
  
          boolean passive = !this.isLoginActiveBySession(sess.getId());
  
          if (login == null || passive) {
            sess.invalidate();
            notLoggedIn(resp, toClient);
          } else {
            this.addLoginSession(sess.getId());
            if (!req.getServletPath().startsWith("/cfgwizard") && !req.getServletPath().startsWith("/error")
                && !req.getServletPath().equals("/licensing")) {
              checkLicense(resp);
            }
            if (!resp.isCommitted()) {
              synchronized (this) {
                // The false argument marks this as a plain servlet call and not a JSR168 one.
                doDelete(ctx, false);
              }
            }
          }
        }
        toClient.close();
      }
    } catch (ServletException | IOException e) {
      logger.error("doDelete() - Exception: ", e);
    }
  }

  protected boolean isValidLocale(Locale l) {
    boolean flag = true;
    try {
      // Locale throws MissingResourceException for codes it cannot map, so that is what usually
      // clears the flag; the null checks act only as a fallback.
      if (l.getISO3Language() == null) {
        flag = false;
      }
      if (l.getISO3Country() == null) {
        flag = false;
      }
    } catch (MissingResourceException e) {
      flag = false;
    }
    return flag;
  }
  

  /**
   * Initialize the request or override if necessary.
   * 
   * @param req THe ServletRequest
   * @param resp The ServletResponse
   * @param locale The Locale
   */
  protected void initRequest(HttpServletRequest req, HttpServletResponse resp, Locale locale) {
    setDefaultResponseHeader(req, resp, locale);

    try {
      req.setCharacterEncoding("UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error("initRequest", e);
    }
  }

  /**
   * Sets the default caching, framing and content headers of the response.
   * 
   * @param req the request
   * @param resp the response
   * @param locale the Locale
   */
  private void setDefaultResponseHeader(HttpServletRequest req, HttpServletResponse resp, Locale locale) {
    // A fixed past date together with the no-store headers keeps browsers and proxies from caching
    // any page.
    resp.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
    resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
    resp.setHeader("Pragma", "no-cache");
    // Framing is allowed from any origin when the web client plugin is enabled, presumably so the
    // plugin host can embed the UI; otherwise only same-origin framing is allowed.
    if (!services.getVirtualConfigurationManager().isWebClientPluginEnabled()) {
      resp.setHeader("X-Frame-Options", "sameorigin");
    }
    /*
     * The following should make IE work right in all versions.
     */
    resp.setHeader("X-UA-Compatible", "IE=edge");
    resp.setLocale(locale);
    // This matches the UTF-8 request encoding set in initRequest; that must run before any
    // parameter is read to take effect.
    resp.setContentType("text/html;charset=utf-8");
  }


  /**
   * Initialize the servlet or override if necessary.
   * 
   * @param aCtx The initial page context
   */
  protected void init(PageContext aCtx) throws ServletException {
    // Default is empty method, override if necessary.
  }

  /**
   * Method for doing the clients Get or override this method if necessary.
   * 
   * @param aCtx The PageContext to process.
   */
  protected void doGet(PageContext aCtx) throws ServletException, IOException {
    sendNotImplemented(aCtx);
  }

  /**
   * Method for doing the clients Post or override this method if necessary.
   * 
   * @param aCtx The PageContext to process.
   */
  protected void doPost(PageContext aCtx) throws ServletException, IOException {
    sendNotImplemented(aCtx);
  }

  /**
   * Method for doing the clients Delete request or override if necessary
   * 
   * @param aCtx The PageContext to process
   * @param useJSR168 true if we are processing from a JSR168 servlet.
   */
  protected void doDelete(PageContext aCtx, boolean useJSR168) throws ServletException, IOException {
    sendNotImplemented(aCtx);
  }

  /**
   * Send a 404_NOT_FOUND to the caller if the resources for some reason fail to be found
   * 
   * @param aCtx The Page context.
   */
  protected void sendNotFound(@NonNull PageContext aCtx) {
    try {
      aCtx.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
    } catch (IOException e) {
      // not a vell way to handle this, however, it will keep the area from
      // just failing if there is a problem
      logger.error(e);
    }
  }

  /**
   * Send a SC_BAD_REQUEST to the client if something in the data breaks or is the wrong type.
   * 
   * @param aCtx The PageContext for the call.
   */
  protected void sendBadRequest(@NonNull PageContext aCtx) {
    try {
      aCtx.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST);
    } catch (IOException e) {
      // not a vell way to handle this, however, it will keep the area from
      // just failing if there is a problem
      logger.error(e);
    }
  }

  /**
   * Used to send a SC_NOT_IMPLEMENTED to the Client.
   * 
   * @param aCtx The PageContext for the call.
   */
  protected void sendNotImplemented(PageContext aCtx) {
    try {
      aCtx.getResponse().sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    } catch (IOException e) {
      // not a vell way to handle this, however, it will keep the area from
      // just failing if there is a problem
      logger.error(e);
    }
  }

  /**
   * Checks to see if the wizard needs to be started.
   * 
   * @param req the Request
   * @return true If we need tp start the wizard
   */
  protected boolean isWizardNeeded(HttpServletRequest req) {
    boolean flag = false;

    // Wizard and error pages are never redirected to the wizard, which avoids a redirect loop.
    if (!req.getServletPath().startsWith("/cfgwizard") && !req.getServletPath().startsWith("/error")) {

      // Missing credentials or an incomplete wizard forces the wizard for everyone; otherwise only
      // a session with kWizardFlag set to Boolean true forces it.
      if (!isAuthenticationInitialised() || !isAppInitialised()) {
        flag = true;
      } else {
        HttpSession sess = req.getSession(false);
        if (sess != null) {
          Object obj = sess.getAttribute(kWizardFlag);
          if (obj instanceof Boolean) {
            if (((Boolean) obj).booleanValue()) {
              flag = true;
            }
          }
        }
      }
    }
    return flag;
  }

  /**
   *
   * @return is the authentication initialized or not.
   */
  public boolean isAuthenticationInitialised() {
    return services.getAuthHelper().hasCredentials();
  }

  /**
   * is this application properly initialized
   * 
   * @return true if this app is created fine.
   */
  protected boolean isAppInitialised() {
    return services.getVirtualConfigurationManager().isConfigWizardComplete();
  }


  protected void writeDoctype(PrintWriter aOut) {
    aOut.print("<!doctype html>");
  }

  public static IDataSource getDataSource() {
    return theDataSource;
  }

  protected static WebServerEventProducer getEventProducer() {
    return theEventProducer;
  }

  protected boolean isLoginActive(HttpServletRequest req) {
    boolean flag = false;
    if (isAuthenticationInitialised()) {
      // getSession() with no argument creates a session if none exists, so this check never sees
      // null but can leave an empty session behind.
      if (this.isLoginActiveBySession(req.getSession().getId())) {
        flag = true;
      }
    } else {
      // With no credentials configured, every request counts as logged in.
      flag = true;
    }
    logger.info("login active :" + flag);
    return flag;
  }

  protected synchronized void logout(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    if (session != null) {
      theLoginSession.remove(session.getId());
      session.invalidate();
    }
  }

  protected synchronized void addLoginSession(String sessionId) {
    Date date = new Date();
    theLoginSession.put(sessionId, date);
  }

  public synchronized boolean isLoginActiveBySession(String sessionId) {
    boolean flag = false;
    this.cleanUpLoginList();
    if (theLoginSession.containsKey(sessionId)) {
      flag = true;
    }
    return flag;
  }

  /**
   * True if this session already holds the login or nobody is logged in after expiry cleanup; this
   * lets only one active login exist at a time.
   */
  public synchronized boolean isLoginSessionFree(String sessionId) {
    // session ids are not logged, only the number of active logins
    logger.info("isLoginFree: checking session");
    logger.info("isLoginFree: login before Cleanup" + theLoginSession.size());
    this.cleanUpLoginList();
    logger.info("isLoginFree: login after Cleanup" + theLoginSession.size());
    logger.info("isLoginFree: Return" + (theLoginSession.containsKey(sessionId) || theLoginSession.isEmpty()));

    return theLoginSession.containsKey(sessionId) || theLoginSession.isEmpty();
  }

  protected synchronized String getLoggedInUserSession() {
    Enumeration<String> keys = theLoginSession.keys();
    // Returns an arbitrary logged-in session; nextElement throws NoSuchElementException when the
    // table is empty.
    return keys.nextElement();
  }

  /**
   * Hashtable.keys() is not fail-fast, so removing entries during the loop is allowed. Each entry
   * is evicted when its idle time exceeds the timeout, for example 1800 s gives 1,800,000 ms.
   */
  private synchronized void cleanUpLoginList() {
    Enumeration<String> keys = theLoginSession.keys();

    while (keys.hasMoreElements()) {
      try {
        String sessionId = keys.nextElement();
        Date lastRefresh = theLoginSession.get(sessionId);
        Date now = new Date();
        long tmpTmeSpan = (now.getTime() - lastRefresh.getTime());
        if(tmpTmeSpan > TimeUnit.MILLISECONDS.convert(services.getApplicationSettings().getSessionTimeoutSeconds(), TimeUnit.SECONDS) ) {
          theLoginSession.remove(sessionId);
        } 
      }catch(Exception e) {
        //User has alreay removed the login
      }
    }
  }

  protected String getIPv4Address(String ipAddress) {
    String ipV4 = ipAddress;
    try {
      InetAddress inetAddress = InetAddress.getByName(ipAddress);
      if (inetAddress instanceof Inet4Address) {
        ipV4 = inetAddress.getHostAddress();
      } else if (inetAddress instanceof Inet6Address) {
        // An IPv6 address goes through reverse then forward name lookup; the result can still be
        // IPv6 or the input when resolution fails.
        ipV4 = InetAddress.getByName(inetAddress.getHostName()).getHostAddress();
      }
    } catch (Exception e) {
      logger.error("Invalid address : ", e);
    }
    return ipV4;
  }

  /**
   * Puts the form token into the request context. The name of the key used in the context is automatically
   * {@link #ATTR_TOKEN_ID} and the name of the attribute is automatically {@link #ATTR_TOKEN_KEY}.
   * 
   * @param req to set the attributes.
   * @throws ServletException thrown if there is a problem.
   */
  protected void setFormToken(HttpServletRequest req) throws ServletException {
    String formTokenKey = createFormTokenKey(req);
    setFormToken(req, formTokenKey);
  }

  /**
   * Puts the form token into the request context.
   * 
   * @param req to set the attributes.
   * @param formTokenKey the key to set the attributes within the request. This key can be retreived from the request
   *        attribute {@link #ATTR_TOKEN_ID}.
   * @throws ServletException thrown if there is a problem.
   */
  protected void setFormToken(HttpServletRequest req, String formTokenKey) throws ServletException {
    String token = "";
    try {
      token = SecurityUtils.getRandomToken(req.getSession(), formTokenKey);
    } catch (NoSuchAlgorithmException e) {
      throw new ServletException(e);
    }

    req.setAttribute(ATTR_TOKEN_KEY, token);
    req.setAttribute(ATTR_TOKEN_ID, formTokenKey);
  }

  /**
   * Creates a new form token key name.
   * 
   * @param req used to create the key.
   * @return the new form token key.
   */
  protected String createFormTokenKey(HttpServletRequest req) {
    // One key per servlet path, for example "/nmcdetails_formtoken", so pages do not invalidate
    // each other's tokens.
    return req.getServletPath() + "_formtoken";
  }

  /**
   * Checks if the form token is valid. If it is not valid then the user is logged out, via {@link #logout(HttpServletRequest)}.
   * 
   * @param ctx the Page Context from which to retreive the info.
   * @return true if the form is still valid else it returns false.
   */
  protected boolean verifyFormToken(PageContext ctx) throws ServletException, IOException {

    boolean isFormValid = true;

    HttpSession session = ctx.getSession();
    if (session == null) {
      throw new ServletException("No valid session found");
    }

    /**
     * Translates initial param value from web.xml to a boolean value. If this value is true the form token is invalidated after each request and a new one must be created uppon every request.
     */
    boolean perRequestFormToken = Boolean.valueOf(session.getServletContext().getInitParameter("FormTokenPerRequest"));

    if (verifyFormToken(ctx, perRequestFormToken) == false) {

      isFormValid = false;

      // A bad token is treated as a forged or stale form: the session ends and the user is
      // redirected to login.
      logout(ctx.getRequest());
      notLoggedIn(ctx.getResponse(), ctx.getOutputWriter());


    }

    return isFormValid;
  }


  /**
   * Checks if the form token is valid.
   * 
   * @param ctx the Page Context from which to retreive the info.
   * @param perRequest whether to recreate a new token
   * @return true if the token is valid false otherwise.
   */
  protected boolean verifyFormToken(PageContext ctx, boolean perRequest) {

    boolean isTokenValid = false;
    String formTokenKey = ctx.getPostQueryValue(ATTR_TOKEN_ID);

    // A post without the token id field always fails verification.
    if (formTokenKey != null) {
      try {
        isTokenValid = SecurityUtils.verifyRandomToken(ctx, ATTR_TOKEN_KEY, formTokenKey, perRequest);
      } catch (NoSuchAlgorithmException | ServletException e) {
        logger.error(e);
        isTokenValid = false;
      }
    }

    return isTokenValid;
  }
}
