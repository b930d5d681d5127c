package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.ServeUtils;
import com.meldevo.m11.components.http.Utils;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.EmptyAuthenticationPacket;
import com.meldevo.m11.ds.services.Security.http.EmptyFormAuthenticationPacket;
import com.meldevo.m11.ds.services.Security.http.FormSignatureFieldName;
import com.meldevo.m11.ds.services.Security.http.IAuthenticationPacket;
import com.meldevo.m11.ds.services.Security.http.IFormAuthenticationPacket;
import com.meldevo.m11.ds.services.Security.http.RedirectPage;
import com.meldevo.m11.ds.services.Security.http.VerifyAuthentication;
import com.meldevo.m11.ds.services.Security.http.VerifyForm;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Base class for the servlets of the web interface.
 * <p>
 * Each request is checked against the configured security type before it is passed on to the
 * subclass's doGet or doPost implementation. Data is read and written through the shared data
 * source.
 * <p>
 * Locale-specific strings are loaded from the resource bundle named by getResourceFilename(),
 * using the keys returned by getResourceKeys().
 */
public abstract class M11Servlet extends HttpServlet {
  /**
   * Reference to the data source shared by all servlets.
   */
  private static IDataSource theDataSource = null;

  /** Directory to search for static .html files. */
  private static String theHtmlDirectory = null;

  /** Constant indicating the Http servlet is to be treated as insecure. */
  public final static int kInsecure = 0;

  /** Constant indicating a secure page is to be used. */
  public final static int kSecurePage = 1;

  /** Constant indicating a secure form is to be used. This page will use a form signature. */
  public final static int kSecureForm = 2;

  /** The type of security we use. All servlets default to secure page. */
  private int theServletSecurityType = kSecurePage;

  /** ID created after a successful authentication. */
  private String theSessionID = "";

  /**
   * Table of locale-specific data, keyed by locale.
   */
  private Hashtable theLocaleDataTable = new Hashtable();

  /**
   * Flag indicating whether parameter help is to be showed or not. Two states: true - parameter
   * help will be showed, false (default) - no parameter help will appear.
   */
  private static boolean theParameterHelpFlag = false;

  /** Security Constants. */
  private final static int kAccessGranted = 0;

  private final static int kRedirectToLogin = 1;

  private final static int kSessionExpired = 2;

  private final static int kAccessDenied = 3;

  public M11Servlet() {
    super();
  }

  /**
   * This method sets the data source used by all M11Servlets.
   */
  public static void SetDataSource(IDataSource theDataSource) {
    M11Servlet.theDataSource = theDataSource;
  }


  /**
   * This method sets the name of the directory to search for static .html files.
   */
  public static void SetHtmlDirectory(String theHtmlDirectory) {
    M11Servlet.theHtmlDirectory = theHtmlDirectory;
  }

  /**
   * This method retrieves the name of the directory to search for static .html files.
   */
  public static String GetHtmlDirectory() {
    return theHtmlDirectory;
  }

  /**
   * This method checks security on a GET request and forwards it to the subclass's doGet() method.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // try to get the locale from the request
    Locale locale = ServeUtils.getLocale(request);
    // Stays null when the request has no query string; checkSecurity then returns kRedirectToLogin
    // for any secured servlet, and subclasses receive null as initParams.
    Hashtable parameters = null;
    String query = request.getQueryString();
    if (query != null) {
      // Each value in the resulting table is a String array, because a query name may repeat;
      // checkSecurity reads only element 0 of the authentication field.
      parameters = HttpUtils.parseQueryString(query);
    }
    LocaleData theLocale;
    // get the LocaleData object that corresponds to this locale
    theLocale = getLocaleData(locale);
    // set the HTTP response header to make the web content non-cacheable
    response.setHeader("Expires", "0");
    response.setHeader("Cache-Control", "no-cache");
    response.setContentType("text/html");
    // check security by validating the authentication value
    int access;
    // Prevent simultaneous access to servlets
    synchronized (this) {
      // The security check and the subclass handler run in one synchronized block. setSessionID
      // stores the session ID in an instance field, and a subclass reads it back through
      // getSessionID while building its page. Holding the lock for both steps keeps another
      // request from replacing that ID in between. Requests to one servlet instance are therefore
      // handled one at a time.
      access = checkSecurity(request, parameters);
      if (kAccessGranted == access) {
        doGet(request, response, parameters, theLocale);
      }
    }
    // The error pages are written after the lock is released. They depend only on this request and
    // its locale, not on shared servlet state.
    switch (access) {
      case kAccessGranted:
        break;
      case kRedirectToLogin:
        // send the redirect page provided for the requested URI
          try {
            // The page to send is looked up by the request URI, so each secured path can have its
            // own login page. Any failure, including a null page, is swallowed, and the client
            // then gets an empty response with the headers already set.
            String page = (String) theDataSource.get(RedirectPage.kOid, request.getRequestURI()).getValue();
            PrintWriter out = new PrintWriter(response.getOutputStream());
            out.println(page);
            out.close();
          } catch (Exception e) {
          }
        break;
      case kSessionExpired:
        // Redirect the user to the session timeout page.
          try {
            PrintWriter out = new PrintWriter(response.getOutputStream());
            out.print("<html lang=\"");
            out.print(theLocale.getLocale().toString());
            out.println("\">");
            // The browser is sent to the timeout page through a script that sets top.location
            // rather than an HTTP redirect. In a frameset this moves the whole window, not just
            // the frame that made the request.
            out.println("<BODY><SCRIPT Language=JavaScript>top.location=\"/security/sessiontimeout\"</SCRIPT></BODY></HTML>");
            out.close();
          } catch (Exception e) {
          }
          break;
        case kAccessDenied:
        // We need to redirect the user to an Access Denied page.
          try {
            PrintWriter out = new PrintWriter(response.getOutputStream());
            out.print("<html lang=\"");
            out.print(theLocale.getLocale().toString());
            out.println("\">");
            // Sets top.location for the same reason as the session timeout page, so the denial
            // replaces the entire frameset.
            out.println("<BODY><SCRIPT Language=JavaScript>top.location=\"/security/accessdenied\"</SCRIPT></BODY></HTML>");
            out.close();
          } catch (Exception e) {
          }
          break;
      default:
        break;
    }
  }

  /**
   * This method checks security on a POST request and forwards it to the subclass's doPost() method.
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // try to get the locale from the request
    Locale locale = ServeUtils.getLocale(request);
    Hashtable initParams = null;
    // getContentLength returns -1 when the length is unknown. In that case, and for an empty body,
    // initParams stays null and secured servlets redirect to login.
    int ct = request.getContentLength();
    if (ct > 0) {
      // The body is parsed as form-encoded data, so values arrive as String arrays keyed by field
      // name, just as they do for GET.
      initParams = HttpUtils.parsePostData(ct, request.getInputStream());
    }
    LocaleData theLocale;
    // get the LocaleData object that corresponds to this locale
    theLocale = getLocaleData(locale);
    // the expires header is set explicitly to the current time
    SimpleDateFormat theDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    String now = theDateFormat.format(new Date());
    response.setHeader("Expires", now);
    response.setHeader("Cache-Control", "no-cache");
    response.setContentType("text/html");
    // check security by validating the authentication value
    int access;
    // Prevent simultaneous access to servlets
    synchronized (this) {
      // Same locking as doGet. The form check and the subclass handler run as one step, so the
      // stored session ID stays consistent for the handler.
      access = checkSecurity(request, initParams);
      if (kAccessGranted == access) {
        doPost(request, response, initParams, theLocale);
      }
    }
    switch (access) {
      case kAccessGranted:
        break;
      case kRedirectToLogin:
        // send the redirect page provided for the requested URI
          try {
            String page = (String) theDataSource.get(RedirectPage.kOid, request.getRequestURI()).getValue();
            PrintWriter out = new PrintWriter(response.getOutputStream());
            out.println(page);
            out.close();
          } catch (Exception e) {
          }
        break;
      case kSessionExpired:
        // Redirect the user to the session timeout page.
          try {
            PrintWriter out = new PrintWriter(response.getOutputStream());
            out.print("<html lang=\"");
            out.print(theLocale.getLocale().toString());
            out.println("\">");
            out.println("<BODY><SCRIPT Language=JavaScript>top.location=\"/security/sessiontimeout\"</SCRIPT></BODY></HTML>");
            out.close();
          } catch (Exception e) {
          }
          break;
        case kAccessDenied:
        // We need to redirect the user to an Access Denied page.
          try {
            PrintWriter out = new PrintWriter(response.getOutputStream());
            out.print("<html lang=\"");
            out.print(theLocale.getLocale().toString());
            out.println("\">");
            out.println("<BODY><SCRIPT Language=JavaScript>top.location=\"/security/accessdenied\"</SCRIPT></BODY></HTML>");
            out.close();
          } catch (Exception e) {
          }
          break;
      default:
        break;
    }
  }

  /**
   * Gets a data value for the given objectId.
   * @see get(ObjectId oid, Object instanceArg)
   */
  public Object get(ObjectId oid) {
    // Returns null for a null oid and for any lookup failure. Callers cannot tell a missing value
    // from an error; failures are logged only.
    Object value = null;
    // check for a null OID
    if (null == oid) {
      return value;
    }
    // nope not null, try to get a value
    try {
      value = theDataSource.get(oid).getValue();
    } catch (InvalidObjectIdException e) {
      String msg = "getObject: InvalidObjectIdException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (CommunicationException e) {
      String msg = "getObject: CommunicationException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    }
    return value;
  }

  /**
   * @param oid - The oid of the value you want to get.
   * @param instanceArg - The argument passed along with the request.
   * @return A datum of the value at the given Oid.
   */
  public Object get(ObjectId oid, Object instanceArg) {
    Object value = null;
    // check for a null OID
    if (null == oid) {
      return value;
    }
    // nope not null, try to get a value
    try {
      // instanceArg is passed to the data source unchanged. Here it carries values such as a
      // request URI or an authentication packet.
      value = theDataSource.get(oid, instanceArg).getValue();
    } catch (InvalidObjectIdException e) {
      String msg = "getObject: InvalidObjectIdException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (InvalidValueException e) {
      String msg = "getObject: InvalidValueException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (CommunicationException e) {
      String msg = "getObject: CommunicationException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    }
    return value;
  }

  /** Gets a vector of the allowed values for the provided OID. */
  public Object getAllowedValues(ObjectId oid) {
    // Returns null on a null oid or a failed lookup. printEEPROMSelectControl treats a null here
    // as "no value" and falls back to a plain label.
    Object value = null;
    // check for a null OID
    if (null == oid) {
      return value;
    }
    // nope not null, try to get a value
    try {
      // 2 requests the allowed values
      value = theDataSource.get(oid, 2).getValue();
    } catch (InvalidObjectIdException e) {
      String msg = "getObject: InvalidObjectIdException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (CommunicationException e) {
      String msg = "getObject: CommunicationException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    }
    return value;
  }

  /**
   * Gets the formatter for the provided OID.
   */
  public IFormatter getFormatter(ObjectId oid) {
    // A null result means no formatter is available. Callers then fall back to the value's
    // toString.
    IFormatter value = null;
    // check for a null OID
    if (null == oid) {
      return value;
    }
    // nope not null, try to get a value
    try {
      // 3 requests the formatter
      value = (IFormatter) theDataSource.get(oid, 3).getValue();
    } catch (InvalidObjectIdException e) {
      String msg = "getFormatter: InvalidObjectIdException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (CommunicationException e) {
      String msg = "getFormatter: CommunicationException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    }
    return value;
  }

  /**
   * Sets a data value for the given objectId.
   */
  public boolean set(ObjectId oid, Object value) {
    // Returns false for a null oid, for any thrown exception, or when the data source reports that
    // the set failed. The caller only gets true when the set succeeds.
    boolean status = false;
    // check for a null OID
    if (null == oid) {
      return status;
    }
    // nope not null, try to set a value
    try {
      status = theDataSource.set(oid, value).wasSuccessful();
    } catch (InvalidValueException e) {
      String msg = "setObject: InvalidValueException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (InvalidObjectIdException e) {
      String msg = "setObject: InvalidObjectIdException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (CommunicationException e) {
      String msg = "setObject: CommunicationException - " + oid.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));
    } catch (Exception e) {
      // In this catch-all branch, the log message calls value.toString, so a null value throws
      // again at this point.
      String msg = "setObject: " + e.toString() + " OID: " + oid.toString() + " ,VALUE: " +
            value.toString();
      DEBUG.Trace(msg);
      DEBUG.Log(this.getClass().getName(), msg, new StackTraceDebugModel(e));

    }
    return status;
  }

  /**
   * doGet implementation required of all subclasses.
   *
   * @param request HTTP request
   * @param response HTTP response
   * @param initParams Parsed request parameters, or null if there are none.
   * @param locale The LocaleData object associated with this HTTP GET request.
   */
  protected abstract void doGet(HttpServletRequest request, HttpServletResponse response,
                                Hashtable initParams, LocaleData locale) throws ServletException,
        IOException;

  /**
   * doPost implementation required of all subclasses.
   *
   * @param request HTTP request
   * @param response HTTP response
   * @param initParams Parsed request parameters, or null if there are none.
   * @param locale The LocaleData object associated with this HTTP POST request.
   */
  protected abstract void doPost(HttpServletRequest request, HttpServletResponse response,
                                 Hashtable initParams, LocaleData locale)
        throws ServletException, IOException;

  /**
   * This method returns an array of Resource String keys which will be loaded for each server
   * locale.
   *
   * @return String keys used to get the locale-specific string from the loaded resource.
   */
  protected abstract String[] getResourceKeys();
  /**
   * Name of the resource bundle for this servlet. A null return skips bundle loading, and the
   * locale then has no properties.
   */
  protected abstract String getResourceFilename();

  /**
   * This method retrieves a LocaleData reference from a Hashtable field. Previously created
   * LocaleData objects are reused.
   *
   * @return The LocaleData object associated with the given locale.
   * @param locale The locale of the user who has called the servlet.
   */
  protected synchronized LocaleData getLocaleData(Locale locale) {
    // The cache is per servlet instance and keyed by the requested Locale. Each locale builds its
    // bundle once; later requests reuse the stored LocaleData.
    LocaleData theLocale = (LocaleData) theLocaleDataTable.get(locale);
    if (null == theLocale) {
      theLocale = makeNewLocale(locale);
      // makeNewLocale never returns null, so every new locale is cached, even one whose bundle
      // failed to load.
      if (null != theLocale) {
        // add the new LocaleData to the Hashtable
        theLocaleDataTable.put(locale, theLocale);
      }
    }
    return theLocale;
  }

  /**
   * This method retrieves All of the resources that are associated with this particular http
   * servlet AND locale.
   *
   * @return The LocaleData object associated with the given locale.
   * @param locale The locale of the user who has called the servlet.
   */
  protected LocaleData makeNewLocale(Locale locale) {
    // The LocaleData keeps the requested locale even when no bundle is found. Callers can
    // therefore always read getLocale for the lang attribute and for number formatting.
    LocaleData newLocale = new LocaleData();
    newLocale.setLocale(locale);
    String[] theKeys = getResourceKeys();
    // Make sure that there has been resource keys added and that we can
    // attempt to parse the file.
    if (null != theKeys) {
      ResourceBundle theBundle = null;
      // Attempt to get the resource bundle
      String theResString = getResourceFilename();
      if (null != theResString) {
        try {
          theBundle = ResourceBundle.getBundle(theResString, locale);
        } catch (MissingResourceException e) {
          DEBUG.Trace("Http cannot load a needed resource called: " + theResString);
          DEBUG.Log(this.getClass().getName(), "Malformed resource file",
              new StackTraceDebugModel(e));
        }
      }
      if (null != theBundle) {
        // ResourceBundle may fall back to a parent or default bundle. The locale actually loaded
        // is recorded separately from the one requested; for example, a request for fr_CA served
        // from the fr bundle records fr.
        newLocale.setActualLocale(theBundle.getLocale());
        for (int k = 0; k < theKeys.length; k++) {
          // Each key is loaded on its own, so a single missing key is logged and skipped without
          // dropping the others.
          try {
            theResString = theKeys[k];
            newLocale.setProperty(theResString, theBundle.getString(theResString));
          } catch (MissingResourceException e) {
            DEBUG.Trace("Http cannot load a needed resource called: " + theResString);
            DEBUG.Log(this.getClass().getName(), "Malformed resource file",
                new StackTraceDebugModel(e));
          }
        }
      }
    }
    return newLocale;
  }

  /**
   * Sets the type of this servlet. The default is kSecurePage.
   *
   * @param type - Either: kInsecure, kSecurePage, or kSecureForm
   */
  protected void setServletSecurityType(int type) {
    // No range check is made. Any value other than kInsecure or kSecureForm is handled as a
    // secured page, with the authentication field checked.
    theServletSecurityType = type;
  }
  /**
   * Returns the security type.
   *
   * @return security type.
   */
  protected int getServletSecurityType() {
    return theServletSecurityType;
  }
  /**
   * Checks security on an http request. The case to be checked can be set by the subclasses.
   *
   * @param request HTTP request containing the parameters to be authenticated.
   * @param initParams Parsed parameters contained as field in the request.
   */
  private int checkSecurity(HttpServletRequest request, Hashtable initParams) {
    // if the security type is kInsecure immediately grant access
    if (kInsecure == theServletSecurityType) {
      return kAccessGranted;
    }
    try {
      String key = null;
      // get the key from the appropriate field
      if (kSecureForm == theServletSecurityType && request.getMethod().equals("POST")) {
        key = (String) theDataSource.get(FormSignatureFieldName.kOid).getValue();
      } else {
        key = (String) theDataSource.get(AuthenticationFieldName.kOid).getValue();
      }
      // A missing parameter table or a missing key field sends the user to login rather than
      // denying access.
      if (null == initParams || initParams.get(key) == null) {
        // inform the user that they need to authenticate
        return kRedirectToLogin;
      }
      // When a field name repeats, only the first value is checked.
      String value = ((String[]) initParams.get(key))[0];
      int status;
      // verify security
      if (kSecureForm == theServletSecurityType && request.getMethod().equals("POST")) {
        // create a forms authentication object
        IFormAuthenticationPacket packet =
            (IFormAuthenticationPacket) theDataSource.get(EmptyFormAuthenticationPacket.kOid).getValue();
        // Both packet types are given the same fixed resource ID string.
        packet.setResourceID("picard"); // generic resource
        packet.setAuthField(value);
        // initialize the forms authentication object
        Enumeration e = initParams.keys();
        String k;
        while (e.hasMoreElements()) {
          k = (String) e.nextElement();
          // do not include the authentication parameter
          if (!k.equals(key)) {
            String[] v = (String[]) initParams.get(k);
            // add each parameter to the forms authentication
            for (int i = 0; i < v.length; i++) {
              if (v[i] != null) {
                packet.add(k, v[i]);
              }
            }
          }
        }
        // do the verification
        status = ((Integer) theDataSource.get(VerifyForm.kOid, packet).getValue()).intValue();
      } else {
        // create an authentication packet
        IAuthenticationPacket packet =
            (IAuthenticationPacket) theDataSource.get(EmptyAuthenticationPacket.kOid).getValue();
        packet.setResourceID("picard"); // generic resource
        packet.setAuthField(value);
        // do the verification
        status = ((Integer) theDataSource.get(VerifyAuthentication.kOid, packet).getValue()).intValue();
        // get the session ID from the packet (only useful if success occurs)
        setSessionID(packet.getSessionID());
      }
      // map the verification status to an access result
      switch (status) {
        case 0:
          return kAccessGranted;
        case 1:
          return kAccessDenied;
        case 2:
          return kAccessDenied;
        case 3:
          return kAccessDenied;
        case 4:
          return kAccessDenied;
        case 5:
          return kSessionExpired;
        default:
          return kAccessDenied;
      }
    } catch (Exception e) {
      return kAccessDenied;
    }
  }

  /**
   * Inform user that authentication failed.
   *
   * @param response User's HTTP response.
   */
  private void failed(HttpServletResponse response) {
    try {
      response.setHeader("WWW-Authenticate", "Basic realm=\"Picard\"");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    } catch (IOException e) {}
  }

  /**
   * Returns the parameter help flag.
   *
   * @return theParameterHelpFlag - TRUE = parameter help will be shown
   */
  public boolean parameterHelp() {
    // The flag is static, so setting it on any servlet changes it for all of them.
    return theParameterHelpFlag;
  }

  /**
   * Sets the parameter help flag.
   *
   * @param flag - TRUE = parameter help will be shown
   */
  public void setParameterHelp(boolean flag) {
    theParameterHelpFlag = flag;
  }

  /**
   * A routine to print the label, value, and unit in a form that is common
   *
   * to ECU parameters. This method appends a label with a text string value and a units string.
   * @param writer the PrintWriter associated with the current servlet output
   * @param theLocale The LocaleData object associated with the given locale.
   * @param labelKey Key used to get the label for this attribute
   * @param unitKey Key used to get the unit for this attribute (or null)
   * @param helpKey Key used to get the help text for this attribute
   * @param headerFlag Boolean indicating if a header needs to be drawn
   * @param noValueKey Key used to get the text to display if no value is available.
   * @param oid The OID associated with this attribue. OID is used to obtain the current value of
   *        this attribute.
   */
  protected void printLabelAndValue(PrintWriter writer, LocaleData theLocale, String labelKey,
                                    String unitKey, String helpKey, boolean headerFlag,
                                    String noValueKey, ObjectId oid) {
    // Value and formatter are fetched separately, so the data source is queried twice for this
    // oid.
    Object theValue = get(oid);
    IFormatter theFormatter = getFormatter(oid);
    if (null != theValue) {
      // Always use a format object if available
      Object obj = theValue;
      String val = obj.toString();
      try {
        if (null != theFormatter) {
          // If the formatter throws, the raw toString is shown instead, so a formatting error
          // never stops the row from being written.
          val = theFormatter.format(obj, theLocale.getLocale());
        }
      } catch (Exception e) {
        val = obj.toString();
      }
      WebSpec.MakeLabelAndValue(theLocale.getProperty(labelKey),
          Utils.toHTML(val), // converts special tags
          theLocale.getProperty(unitKey), theLocale.getProperty(helpKey),
          headerFlag, writer);
    } else {
      WebSpec.MakeLabelAndValue(theLocale.getProperty(labelKey),
          theLocale.getProperty(noValueKey),
          null, theLocale.getProperty(helpKey), headerFlag,
          writer);
    }
    WebSpec.BlankRow(writer);
  }

  /**
   * A routine to print the label, double floating point value, and unit in a form that is common to
   * ECU parameters. This routine is typically used to print values the require more than one
   * decimal's worth accuracy.
   *
   * @param writer the PrintWriter associated with the current servlet output
   * @param theLocale the LocaleData object associated with this invocation of doPost
   * @param labelKey Key used to get the label for this attribute
   * @param unitKey Key used to get the unit for this attribute (or null)
   * @param fractions number of decimal places
   * @param helpKey Key used to get the help text for this attribute
   * @param headerFlag Boolean indicating if a header needs to be drawn
   * @param noValueKey key used to get the text to display if no value is available.
   * @param oid The OID associated with this attribute. OID is used to obtain the current value of
   *        this attribute.
   * @see LocaleData
   * @see PrintWriter
   */
  protected void printLabelAndDoubleValue(PrintWriter writer, LocaleData theLocale,
                                          String labelKey, String unitKey, int fractions,
                                          String helpKey, boolean headerFlag, String noValueKey,
                                          ObjectId oid) {
    Object theValue = get(oid);
    if (null != theValue) {
      // The value is parsed through its string form, so any non-numeric value throws
      // NumberFormatException out of this method.
      Double d = new Double(theValue.toString());
      double val = d.doubleValue();
      NumberFormat nf = NumberFormat.getInstance(theLocale.getLocale());
      // Setting both minimum and maximum fixes the decimal count. For example, with fractions 2,
      // the value 3.5 prints as "3.50" in an English locale.
      nf.setMaximumFractionDigits(fractions);
      nf.setMinimumFractionDigits(fractions);
      String displayVal = nf.format(val);
      WebSpec.MakeLabelAndValue(theLocale.getProperty(labelKey),
          displayVal, theLocale.getProperty(unitKey),
          theLocale.getProperty(helpKey),
          headerFlag, writer);
    } else {
      WebSpec.MakeLabelAndValue(theLocale.getProperty(labelKey),
          theLocale.getProperty(noValueKey),
          null, theLocale.getProperty(helpKey), headerFlag, writer);
    }
    WebSpec.BlankRow(writer);
  }

  /**
   * This is a rouine to print a label with a combined celsius and fahrenheit value.
   *
   * @param writer the PrintWriter associated with the current servlet output
   * @param theLocale the LocaleData object associated with this invocation of doPost
   * @param labelKey Key used to get the label for this attribute
   * @param fractions number of decimals to display in the combined string
   * @param celsiusUnitKey Key used to get the celcius units for this attribute (or null)
   * @param fahrenheitUnitKey Key used to get the fahrenheit units for this attribute (or null)
   * @param patternKey key used to get the format pattern string
   * @param helpKey Key used to get the help text for this attribute
   * @param headerFlag Boolean indicating if a header needs to be drawn
   * @param noValueKey key used to get the text to display if no value is available.
   * @param oid The OID for the storage associated with this value.
   *
   * @see LocaleData
   * @see PrintWriter
   */
  protected void printLabelAndTempValues(PrintWriter writer, LocaleData theLocale, String labelKey,
                                         int fractions, String celsiusUnitKey,
                                         String fahrenheitUnitKey, String patternKey,
                                         String helpKey, boolean headerFlag, String noValueKey,
                                         ObjectId oid) {
    Object theValue = get(oid);
    if (null != theValue) {
      String celsiusUnit = theLocale.getProperty(celsiusUnitKey);
      String fahrenheitUnit = theLocale.getProperty(fahrenheitUnitKey);
      Double d = new Double(theValue.toString());
      double val = d.doubleValue();
      // convert the celsius to fahrenheit
      double fahrenheitVal = val * 1.8 + 32.0;
      NumberFormat nf = NumberFormat.getInstance(theLocale.getLocale());
      nf.setMaximumFractionDigits(fractions);
      nf.setMinimumFractionDigits(fractions);
      String displayFValue = nf.format(fahrenheitVal);
      String displayCValue = nf.format(val);
      String pattern = theLocale.getProperty(patternKey);
      // The pattern gets four arguments in the order: {0} Celsius value, {1} Celsius unit, {2}
      // Fahrenheit value, {3} Fahrenheit unit.
      String msg = MessageFormat.format(pattern,
          displayCValue, celsiusUnit,
          displayFValue, fahrenheitUnit);
      WebSpec.MakeLabelAndValue(theLocale.getProperty(labelKey),
          msg, null, theLocale.getProperty(helpKey),
          headerFlag, writer);
    } else {
      WebSpec.MakeLabelAndValue(theLocale.getProperty(labelKey),
          theLocale.getProperty(noValueKey),
          null, theLocale.getProperty(helpKey), headerFlag,
          writer);
    }
    WebSpec.BlankRow(writer);
  }

  /**
   * A routine to print the label, value, and unit in a form that is common to ECU parameters. This
   * routine prints up a select menu using the allowed values to list the options and the current
   * value to determine which option is selected.
   *
   * @param writer the PrintWriter associated with the current servlet output
   * @param theLocale The LocaleData object associated with the given locale.
   * @param labelKey Key used to get the label for this attribute (or null)
   * @param unitKey Key used to get the units for this attribute
   * @param helpKey Key used to get the help text for this attribute
   * @param headerFlag Boolean indicating if a header needs to be drawn
   * @param noValueKey Key used to get the text to display if no value is available.
   * @param oid The oid for the value that we are working with.
   */
  protected void printEEPROMSelectControl(PrintWriter writer, LocaleData theLocale,
                                          String labelKey, String unitKey, String helpKey,
                                          boolean headerFlag, String noValueKey, ObjectId oid) {
    // may get a value that is not in the allowed value list
    Object allowedValues = getAllowedValues(oid);
    Object defaultValue = get(oid);
    int index = 0;
    IFormatter theFormatter = getFormatter(oid);
    if (null != allowedValues && null != defaultValue) {
      // The allowed values must be a Vector. The cast throws if the data source returns another
      // type.
      Vector stringValues = (Vector) allowedValues;
      index = stringValues.indexOf(defaultValue);
      // If we couldn't find it make sure we have one in the list.
      if (index == -1) {
        // The current value is added to the Vector returned by the data source itself, so it is
        // always offered as a choice.
        stringValues.addElement(defaultValue);
        // set the index to the end of the list.
        index = stringValues.size() - 1;
      }
      Vector formattedStrings = stringValues;
      if (null != theFormatter) {
        try {
          formattedStrings = new Vector();
          Object obj;
          String str;
          // Format the Allowed values strings.
          for (Enumeration e = stringValues.elements(); e.hasMoreElements();) {
            obj = e.nextElement();
            // Every allowed value must be a String. Any other type throws, and the catch falls
            // back to showing the raw values.
            str = (String) obj;
            str = theFormatter.format(str, theLocale.getLocale());
            formattedStrings.add(str);
          }
        } catch (Exception e) {
          formattedStrings = stringValues;
        }
      }
      WebSpec.MakeLabelAndControl(theLocale.getProperty(labelKey),
          theLocale.getProperty(unitKey),
          formattedStrings, stringValues, index,
          // add oid as the name of the parameter
          oid.toString(), theLocale.getProperty(helpKey),
          headerFlag, writer);
    } else {
      WebSpec.MakeLabelAndValue(theLocale.getProperty(labelKey),
          theLocale.getProperty(noValueKey),
          null,
          theLocale.getProperty(helpKey),
          headerFlag, writer);
    }
    WebSpec.BlankRow(writer);
  }

  protected boolean processQueryData(Hashtable initParams, ObjectId oid) {
    boolean theRetVal = true;
    // True means either that nothing was submitted for this oid or that the set succeeded. False
    // only comes from a failed set.
    String newVal = WebSpec.getNewValue(initParams, oid.toString());
    if (null != newVal) {
      theRetVal = set(oid, newVal);
    }
    return theRetVal;
  }

  protected boolean processCheckbox(Hashtable initParams, ObjectId oid) {
    boolean retVal = true;
    // A null result means the form carried no checkbox state for this oid, so nothing is written.
    Boolean newVal = WebSpec.processCheckBox(initParams, oid.toString());
    if (null != newVal) {
      retVal = set(oid, newVal);
    }
    return retVal;
  }

  /**
   * This method sets the session ID.
   *
   * @param sid String containing session ID.
   */
  private void setSessionID(String sid) {
    theSessionID = sid;
  }

  /**
   * This method returns the session ID.
   *
   * @return String containing session ID.
   */
  protected String getSessionID() {
    return theSessionID;
  }
}
