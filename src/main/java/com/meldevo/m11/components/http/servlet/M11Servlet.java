/*
 * Abstract base servlet that prepares each request, optionally checks hashed credentials, and then
 * hands the request to subclass handlers together with parsed form data and per-locale strings.
 * doGet and doPost pick the locale data, set character encodings, parse the parameters, and reject
 * unauthenticated requests to the console context before calling processRequest, which calls the
 * abstract four-argument handlers. The static data source and help flag are shared by every
 * subclass instance. Subclasses read and write device values through get, set and the print and
 * process helpers, which fetch values, format them for the request locale and render them into
 * HTML rows or forms.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.Utils;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.identification.PowerSourceID;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.util.MD5;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.NumberFormat;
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

public abstract class M11Servlet extends HttpServlet {
    /**
     * Shared by all servlets and starts null, so SetDataSource must be called before any request
     * reaches get or set, or those calls throw a NullPointerException.
     */
    private static IDataSource theDataSource = null;
    private static String theHtmlDirectory = null;

    public static final int kInsecure = 0;
    public static final int kSecurePage = 1;
    public static final int kSecureForm = 2;
    public static final long OUTLET_SUBMIT_SLEEP = 2000L;
    public static final String NO_HELP_KEY = "nohelp";

    private int theServletSecurityType = kSecurePage;
    /**
     * Starts empty and getSessionID returns this value.
     */
    private String theSessionID = "";

    /**
     * Per-instance cache of LocaleData keyed by the request Locale, filled lazily by getLocaleData
     * so each bundle is loaded once per servlet.
     */
    private Hashtable theLocaleDataTable = new Hashtable();

    public static void SetDataSource(IDataSource dataSource) {
        theDataSource = dataSource;
    }

    public static void SetHtmlDirectory(String htmlDir) {
        theHtmlDirectory = htmlDir;
    }

    public static String GetHtmlDirectory() {
        return theHtmlDirectory;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Hashtable h = null;

        // The locale is resolved first because initRequest uses it to pick the charset before any
        // parameter is read.
        LocaleData localeData = getLocaleData(req.getLocale());

        // The request encoding must be set before getRequestData reads parameters, because the
        // servlet container ignores setCharacterEncoding once parameters have been parsed.
        initRequest(req, resp, localeData);

        h = WebServerUtils.getRequestData(req);

        // Requests under /console need credentials in the parameters, except error pages, so that
        // a rejected request can still render its error page without credentials.
        if (isConsoleRequest(req) && !isErrorPageRequest(req)) {
            if (!verifyConsoleRequest(h)) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }

        processRequest(req.getMethod(), req, resp, h, localeData);
    }


    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Hashtable h = null;
        // getContentLength returns -1 when the length is unknown and 0 for an empty body; both
        // leave h null.
        int len = req.getContentLength();
        LocaleData localeData = getLocaleData(req.getLocale());

        initRequest(req, resp, localeData);

        if (len > 0) {
            h = getPostData(req);
        }

        // If no body was parsed, h is null and getAuthData returns null for both keys, so a
        // console POST with no body always gets 401.
        if (isConsoleRequest(req) && !isErrorPageRequest(req)) {
            if (!verifyConsoleRequest(h)) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }

        processRequest(req.getMethod(), req, resp, h, localeData);
    }


    /**
     * Locale.equals compares language, country and variant, so only locales exactly equal to these
     * two constants get a charset attribute; getCharacterEncoding later reads the attribute or
     * falls back to the default set from WebServerUtils.
     */
    protected void initRequest(HttpServletRequest req, HttpServletResponse resp, LocaleData localeData) throws ServletException, IOException {
        // Set top level JSP pages to the correct charset
        if (localeData.getResourcesLocale().equals(Locale.PRC)) {
            req.setAttribute("charset", "GB2312");
        } else if (localeData.getResourcesLocale().equals(Locale.JAPANESE)) {
            req.setAttribute("charset", "Shift_JIS");
        }
        setResponseHeader(resp, localeData, getCharacterEncoding(req));
        // The request body is decoded with whatever encoding the response ended up with after
        // setLocale and setContentType, so form posts and pages use one encoding.
        req.setCharacterEncoding(resp.getCharacterEncoding());
    }

    /**
     * Any method other than POST, including HEAD routed through doGet by HttpServlet, goes to the
     * GET handler.
     */
    protected void processRequest(String reqMethod, HttpServletRequest req, HttpServletResponse resp, Hashtable data, LocaleData localeData) throws ServletException, IOException {
        if (reqMethod.equals("POST")) {
            doPost(req, resp, data, localeData);
        } else {
            doGet(req, resp, data, localeData);
        }
    }

    protected void setResponseHeader(HttpServletResponse resp, LocaleData localeData, String charset) {
        // Expires 0 and no-cache make browsers refetch the page, so device values shown are read
        // fresh each time.
        resp.setHeader("Expires", "0");
        resp.setHeader("Cache-Control", "no-cache");
        resp.setLocale(localeData.getResourcesLocale());
        resp.setContentType("text/html");
    }

    protected Hashtable getPostData(HttpServletRequest req) {
        return WebServerUtils.getRequestData(req);
    }

    /**
     * Returns null for a null oid and when the lookup throws either caught exception; callers
     * treat null as "no value". Other runtime exceptions pass through.
     */
    public Object get(ObjectId oid) {
        Object retVal = null;

        if (null == oid) {
            return retVal;
        }

        try {
            retVal = theDataSource.get(oid).getValue();
        } catch (InvalidObjectIdException e) {
            String s = "getObject: InvalidObjectIdException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (CommunicationException e) {
            String s = "getObject: CommunicationException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        }

        return retVal;
    }

    /**
     * The second argument is passed unchanged to the data source; getPassword uses it to pass a
     * user id rather than a fallback value.
     */
    public Object get(ObjectId oid, Object defaultValue) {
        Object retVal = null;
        if (null == oid) {
            return retVal;
        }
        try {
            retVal = theDataSource.get(oid, defaultValue).getValue();
        } catch (InvalidObjectIdException e) {
            String s = "getObject: InvalidObjectIdException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (InvalidValueException e) {
            String s = "getObject: InvalidValueException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (CommunicationException e) {
            String s = "getObject: CommunicationException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        }
        return retVal;
    }

    public Object getAllowedValues(ObjectId oid) {
        Object retVal = null;

        if (null == oid) {
            return retVal;
        }

        try {
            // 2 requests the allowed values of the object
            retVal = theDataSource.get(oid, 2).getValue();
        } catch (InvalidObjectIdException e) {
            String s = "getObject: InvalidObjectIdException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (CommunicationException e) {
            String s = "getObject: CommunicationException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        }

        return retVal;
    }

    /**
     * Returns null for a null oid or a failed lookup; printLabelAndValue and
     * printEEPROMSelectControl then show raw values.
     */
    public IFormatter getFormatter(ObjectId oid) {
        IFormatter retVal = null;

        if (null == oid) {
            return retVal;
        }
        try {
            // 3 requests the formatter of the object
            retVal = (IFormatter) theDataSource.get(oid, 3).getValue();
        } catch (InvalidObjectIdException e) {
            String s = "getFormatter: InvalidObjectIdException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (CommunicationException e) {
            String s = "getFormatter: CommunicationException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        }

        return retVal;
    }

    /**
     * Returns the data source's success flag, or false when the oid is null or any exception is
     * thrown, so callers see one boolean for every failure.
     */
    public boolean set(ObjectId oid, Object value) {
        boolean retVal = false;

        if (null == oid) {
            return retVal;
        }

        try {
            retVal = theDataSource.set(oid, value).wasSuccessful();
        } catch (InvalidValueException e) {
            String s = "setObject: InvalidValueException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (InvalidObjectIdException e) {
            String s = "setObject: InvalidObjectIdException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (CommunicationException e) {
            String s = "setObject: CommunicationException - " + oid.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        } catch (Exception e) {
            String s = "setObject: " + e.toString() + " OID: " + oid.toString() + " ,VALUE: " + value.toString();
            DEBUG.Trace(s);
            DEBUG.Log(getClass().getName(), s, new StackTraceDebugModel(e));
        }

        return retVal;
    }

    // Derived class must override these methods.
    protected abstract void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable data, LocaleData localeData) throws ServletException, IOException;

    protected abstract void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable data, LocaleData localeData) throws ServletException, IOException;

    /**
     * Keys read from the bundle into each LocaleData; returning null skips bundle loading
     * entirely.
     */
    protected abstract String[] getResourceKeys();

    /**
     * Base name passed to ResourceBundle.getBundle; null also skips loading.
     */
    protected abstract String getResourceFilename();

    /**
     * Looks in the per-instance cache, builds and stores a new entry on a miss, and returns the
     * cached object on later calls for an equal Locale.
     */
    protected LocaleData getLocaleData(Locale locale) {
        LocaleData retVal = (LocaleData) theLocaleDataTable.get(locale);
        if (null == retVal) {
            retVal = makeNewLocale(locale);
            if (null != retVal) {
                theLocaleDataTable.put(locale, retVal);
            }
        }

        return retVal;
    }


    // Make a new Locale data item
    protected LocaleData makeNewLocale(Locale locale) {
        // A LocaleData is always returned; if keys or the bundle are missing it carries only the
        // requested locale and no properties.
        LocaleData newLocale = new LocaleData();

        newLocale.setLocale(locale);

        //Get string resources for this derived class

        String[] resourceKeys = getResourceKeys();

        if (null != resourceKeys) {
            ResourceBundle resources = null;
            String resourceName = getResourceFilename();
            String keyName = null;

            if (null != resourceName) {
                try {
                    resources = ResourceBundle.getBundle(resourceName, locale);
                } catch (MissingResourceException e) {
                    DEBUG.Trace("Http cannot load a needed resource called: " + resourceName);
                    DEBUG.Log(getClass().getName(), "Malformed resource file", new StackTraceDebugModel(e));
                }
            }

            if (null != resources) {
                // ResourceBundle falls back to a parent bundle when no exact match exists, so the
                // actual locale can differ from the requested one, for example a base or
                // language-only bundle for a country-specific request.
                newLocale.setActualLocale(resources.getLocale());
                for (int i = 0; i < resourceKeys.length; ++i) {
                    // A missing key is logged and skipped, and the loop goes on, so one absent
                    // string does not stop the others loading.
                    try {
                        keyName = resourceKeys[i];
                        newLocale.setProperty(keyName, resources.getString(keyName));
                    } catch (MissingResourceException e) {
                        DEBUG.Trace("Http cannot load a needed resource called: " + keyName);
                        DEBUG.Log(getClass().getName(), "Malformed resource file", new StackTraceDebugModel(e));
                    }
                }
            }
        }

        return newLocale;
    }

    protected void setServletSecurityType(int type) {
        theServletSecurityType = type;
    }

    protected int getServletSecurityType() {
        return theServletSecurityType;
    }

    /**
     * True only when the status lookup returns an Integer equal to 1; a failed lookup gives null
     * and therefore false.
     */
    protected boolean isCommunicationEstablished() {
        boolean retVal = false;
        Integer i = (Integer) get(CommunicationStatus.kOid);
        if (null != i) {
            if (i.intValue() == 1) {
                retVal = true;
            }
        }

        return retVal;
    }

    private static final String AUTH_KEY = "auth";
    private static final String USER_KEY = "user";
    private static final String kEUC = new String("EUC-JP");
    private static final String kSJIS = new String("Shift_JIS");
    private static final String kUTF8 = new String("UTF-8");
    private static final String kGBK = new String("GBK");


    private void failed(HttpServletResponse resp) {
        try {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Picard\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (IOException e) {
        }
    }

    protected String getPassword(String user_id) {
        String pass = null;
        try {
            // The user id goes through the two-argument get; a failed lookup, a null packet or a
            // wrong type all end in the catch, and null is returned.
            IUserDataPacket p = (IUserDataPacket) get(UserData.kOid, user_id);
            pass = p.getPassword();
        } catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log("Unable to get password.");
            }
            if (M11Debug.Critical) {
                M11Debug.log(e);
            }
        }
        return pass;
    }

    protected String getCharacterEncoding(HttpServletRequest req) {
        String response = (String) req.getAttribute("charset");

        if (response == null) {
            response = WebServerUtils.getCharacterSet();
        }
        return response;
    }

    /**
     * Request data maps each parameter name to a String array, and only the first value is used;
     * for example user=a&user=b yields "a". A null table, null key or empty array gives null.
     */
    protected String getAuthData(Hashtable requestData, String key) {
        String ret = null;
        if ((requestData != null) && key != null) {
            String[] tmp = (String[]) requestData.get(key);
            if ((tmp != null) && tmp.length > 0) {
                ret = tmp[0];
            }
        }
        return ret;
    }

    /**
     * MD5 of the user name followed by the stored password, in hex, must equal the submitted hash;
     * for user "op" and password "pw" the digest of "oppw" is compared. String.equals is
     * case-sensitive, so the client must send hex in the same letter case as asHex.
     */
    protected boolean verifyHash(String user, String pass, String hash) {
        boolean retVal = false;

        String h = user + pass;

        MD5 md5 = new MD5();
        md5.Init();
        md5.Update(h);
        String hh = md5.asHex();

        if (hh.equals(hash)) {
            retVal = true;
        }

        return retVal;
    }

    // Escapes characters that would break out of an HTML attribute value.
    private static String escapeAttribute(String s) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Writes the user and auth values as hidden fields so the next form post carries the same
     * credentials and passes verifyConsoleRequest; nothing is written unless both are present.
     */
    protected void addFormCredentials(Hashtable requestData, PrintWriter out) {
        String auth = getAuthData(requestData, AUTH_KEY);
        String user = getAuthData(requestData, USER_KEY);

        if (auth != null && user != null) {
            out.println("<input type=\"hidden\" name=\"" + AUTH_KEY + "\" value=\"" + escapeAttribute(auth) + "\"/>");
            out.println("<input type=\"hidden\" name=\"" + USER_KEY + "\" value=\"" + escapeAttribute(user) + "\"/>");
        }
    }

    /**
     * Returns "" when either value is missing, otherwise a query string starting with '?', such as
     * "?user=op&auth=abc" for user "op" and auth "abc", so it must be appended to a path that has
     * no query yet.
     */
    protected String getUrlCredentials(Hashtable requestData) {
        String auth = getAuthData(requestData, AUTH_KEY);
        String user = getAuthData(requestData, USER_KEY);

        StringBuffer ret = new StringBuffer();

        if (auth != null && user != null) {
            ret.append('?');
            ret.append(USER_KEY);
            ret.append('=');
            ret.append(user);
            ret.append('&');
            ret.append(AUTH_KEY);
            ret.append('=');
            ret.append(auth);
        }
        return ret.toString();
    }

    protected String getRedirectContextPath() {
        String ret = getServletContext().getContextPath();
        // Turns "/" into "" so that appending a path such as "/page" does not give "//page".
        if (ret.equals("/")) {
            ret = "";
        }
        return ret;
    }

    /**
     * True when both credential parameters are present; it does not check that they are valid.
     */
    protected boolean isSilentAuthentication(Hashtable data) {
        boolean retval = false;
        String auth = getAuthData(data, AUTH_KEY);
        String user = getAuthData(data, USER_KEY);
        if (auth != null && user != null) {
            retval = true;
        }
        return retval;
    }

    protected boolean isConsoleRequest(HttpServletRequest req) {
        // Exact match, so a context such as "/console2" is not treated as the console.
        return req.getContextPath().equals("/console");
    }

    protected boolean isErrorPageRequest(HttpServletRequest req) {
        return req.getServletPath().endsWith("/error");
    }

    protected boolean verifyConsoleRequest(Hashtable data) {
        boolean retVal = false;

        String hv = getAuthData(data, AUTH_KEY);
        String user = getAuthData(data, USER_KEY);

        // Both parameters are needed; the stored password for the user is combined with the name
        // and hashed, and any missing value makes the check fail.
        if (user != null && hv != null) {
            String passwordHash = getPassword(user);
            if (passwordHash != null) {
                retVal = verifyHash(user, passwordHash, hv);
            }
        }

        return retVal;
    }

    /**
     * Static, so setParameterHelp on one servlet changes the result of parameterHelp for every
     * servlet in the class loader.
     */
    private static boolean theParameterHelpFlag = false;

    public boolean parameterHelp() {
        return theParameterHelpFlag;
    }

    public void setParameterHelp(boolean b) {
        theParameterHelpFlag = b;
    }


    protected void printFormHeader(HttpServletResponse resp, String formName, PrintWriter out) {
        // Uses the one string as name, id and action, so the form posts back to a path equal to
        // its name.
        printFormHeader(resp, formName, formName, formName, out);
    }

    protected void printFormHeader(HttpServletResponse resp, String sName, String sID, String sAction, PrintWriter out) {
        // encodeURL may add the session id to the action when the container tracks sessions
        // through URLs.
        out.println("<form action=\"" + resp.encodeURL(sAction) + "\" method=\"post\" id=\"" + sID + "\" name=\"" + sName + "\">");
    }


    protected void printLabelAndValue(PrintWriter out, LocaleData localeData, String sLabel, String sUnitIndex, String sHelp, boolean bStyle, String sValueIndex, ObjectId oid) {
        String sText = null;
        // The value and formatter are read as separate data-source calls.
        Object value = get(oid);
        IFormatter formatter = getFormatter(oid);

        if (null != value) {
            Object o = value;
            sText = o.toString();

            // Attempt to format the result.
            try {
                // Only format if the formatter exists.
                if (null != formatter) {
                    // The formatter gets the resources locale, so numbers and dates follow the
                    // loaded bundle rather than the raw request locale.
                    sText = formatter.format(o, localeData.getResourcesLocale());
                }
            } catch (Exception e
                    ) {
                // Problems just display the undecorated value.
                sText = o.toString();
            }
            WebSpec.MakeLabelAndValue(
                    localeData.getProperty(sLabel),
                    Utils.toHTML(sText),
                    localeData.getProperty(sUnitIndex),
                    localeData.getProperty(sHelp),
                    bStyle,
                    out
            );

        } else {
            // With no value, the localized text under sValueIndex is shown in its place, with no
            // unit.
            WebSpec.MakeLabelAndValue(
                    localeData.getProperty(sLabel),
                    localeData.getProperty(sValueIndex),
                    null,
                    localeData.getProperty(sHelp),
                    bStyle,
                    out
            );
        }
        // Every branch ends with a blank row, so successive rows stay evenly spaced.
        WebSpec.BlankRow(out);
    }

    protected void printLabelAndDoubleValue(
            PrintWriter out,
            LocaleData localeData,
            String sLabel,
            String sUnitIndex,
            int fixed,
            String sHelp,
            boolean bStyle,
            String sValueIndex,
            ObjectId oid
    ) {
        String sText = null;

        Object value = get(oid);

        if (null != value) {
            // The value is parsed from its text, so an Integer or a numeric String both work.
            // Minimum and maximum fraction digits are set equal so the output always has exactly
            // fixed decimals; with fixed 2 in a US locale, 1234.5 prints as "1,234.50".
            double d = Double.parseDouble(value.toString());
            NumberFormat nf = NumberFormat.getInstance(localeData.getResourcesLocale());
            nf.setMaximumFractionDigits(fixed);
            nf.setMinimumFractionDigits(fixed);
            sText = nf.format(d);
            WebSpec.MakeLabelAndValue(
                    localeData.getProperty(sLabel),
                    sText,
                    localeData.getProperty(sUnitIndex),
                    localeData.getProperty(sHelp),
                    bStyle,
                    out
            );
        } else {
            WebSpec.MakeLabelAndValue(
                    localeData.getProperty(sLabel),
                    localeData.getProperty(sValueIndex),
                    null,
                    localeData.getProperty(sHelp),
                    bStyle,
                    out
            );
        }
        WebSpec.BlankRow(out);
    }

    protected void printLabelAndTempValues(
            PrintWriter out,
            LocaleData localeData,
            String sLabel,
            int fixed,
            String sCelsius,
            String sFahrenheit,
            String sFormatStr,
            String sHelp,
            boolean bStyle,
            String sValueIndex,
            ObjectId oid
    ) {
        String sText = null;

        Object value = get(oid);
        if (null != value) {
            String sCUnit = localeData.getProperty(sCelsius);
            String sFUnit = localeData.getProperty(sFahrenheit);

            double dC = Double.parseDouble(value.toString());
            // Celsius to Fahrenheit: for 25.0, 25 × 9/5 + 32 gives 77.0, and with fixed 1 the
            // texts are "25.0" and "77.0".
            double dF = (dC * (9.0 / 5.0)) + 32.0;
            NumberFormat nf = NumberFormat.getInstance(localeData.getResourcesLocale());
            nf.setMaximumFractionDigits(fixed);
            nf.setMinimumFractionDigits(fixed);
            String sF = nf.format(dF);
            String sC = nf.format(dC);

            // The pattern's placeholders are filled as {0} Celsius text, {1} Celsius unit, {2}
            // Fahrenheit text and {3} Fahrenheit unit, so translations may reorder them freely.
            sText = MessageFormat.format(localeData.getProperty(sFormatStr), sC, sCUnit, sF, sFUnit);

            WebSpec.MakeLabelAndValue(
                    localeData.getProperty(sLabel),
                    sText,
                    null,
                    localeData.getProperty(sHelp),
                    bStyle,
                    out
            );
        } else {
            WebSpec.MakeLabelAndValue(
                    localeData.getProperty(sLabel),
                    localeData.getProperty(sValueIndex),
                    null,
                    localeData.getProperty(sHelp),
                    bStyle,
                    out
            );
        }
        WebSpec.BlankRow(out);
    }


    protected void printEEPROMSelectControl(PrintWriter out, LocaleData localeData, String label, String name, String help, boolean style, String value, ObjectId oid) {
        Object retVal = getAllowedValues(oid);
        Object currentSelection = get(oid);
        IFormatter formatter = getFormatter(oid);

        if (null != retVal && null != currentSelection) {
            //Return a string vector of the allowed values;

            //If the current selection is not in the allowed values, add it.
            Vector v = (Vector) retVal;
            // When the current value is absent from the allowed list it is appended and selected,
            // so the control never shows a selection that is not in its options.
            int count = v.indexOf(currentSelection);
            if (count == -1) {
                v.addElement(currentSelection);
                count = v.size() - 1;
            }

            Vector labelVector = v;

            if (null != formatter) {
                labelVector = new Vector();
                Enumeration e = v.elements();
                Object o = null;
                // Any failure while formatting a label reverts to the raw values, which keeps
                // labels and values the same length for the control.
                try {
                    while (e.hasMoreElements()) {
                        labelVector.add(formatter.format((String) e.nextElement(), localeData.getResourcesLocale()));
                    }
                } catch (Exception e2) {
                    labelVector = v;
                }
            }

            // The control name is the oid text, which processQueryData and waitForQueryData later
            // use to find the submitted value.
            WebSpec.MakeLabelAndControl(
                    localeData.getProperty(label),
                    localeData.getProperty(name),
                    labelVector,
                    v,
                    count,
                    oid.toString(),
                    localeData.getProperty(help),
                    style,
                    out
            );
        } else {
            WebSpec.MakeLabelAndValue(
                    localeData.getProperty(label),
                    localeData.getProperty(value),
                    null,
                    localeData.getProperty(help),
                    style,
                    out
            );
        }
        WebSpec.BlankRow(out);
    }

    /**
     * Returns true when no new value was submitted, so an absent field counts as success;
     * otherwise returns the result of set.
     */
    protected boolean processQueryData(Hashtable data, ObjectId oid) {
        boolean retVal = true;
        String s = WebSpec.getNewValue(data, oid.toString());
        if (null != s) {
            retVal = set(oid, s);
        }
        return retVal;
    }

    protected void waitForQueryData(Hashtable data, ObjectId oid) throws InterruptedException {
        String value = WebSpec.getNewValue(data, oid.toString()); // if not requested, then return.
        if (value == null) {
            return;
        }

        // Polls until the device reports the submitted text: up to 1000 reads compared, with a 10
        // ms sleep after each mismatch, so about 10 seconds plus read time before it returns
        // silently on timeout.
        int count = 0;
        while (true) {
            Object response = get(oid);
            ++count;
            if (count > 1000) {
                return;
            }

            // Comparison is on text, so the submitted string must match the device value's
            // toString exactly.
            if (value.equals(response.toString())) {
                return;
            }
            Thread.sleep(10);
        }
    }

    protected boolean processCheckbox(Hashtable data, ObjectId oid) {
        boolean retVal = true;
        // A null Boolean means the checkbox was not part of the submission, and nothing is
        // written.
        Boolean b = WebSpec.processCheckBox(data, oid.toString());
        if (null != b) {
            retVal = set(oid, b);
        }
        return retVal;
    }

    private void setSessionID(String s) {
        theSessionID = s;
    }

    protected String getSessionID() {
        return theSessionID;
    }

    protected boolean isProtocolMicroLink() {
        boolean retVal = false;
        // True only when the power source id is a String starting with "MicroLink",
        // case-sensitive; other types or a failed lookup give false.
        Object o = get(PowerSourceID.kOid);
        if (o instanceof String) {
            if (null != o) {
                try {
                    String test = (String) o;
                    if (test.startsWith(kProtocolMicroLink)) {
                        retVal = true;
                    }
                } catch (Exception e) {
                    M11Debug.log("Problem occurred whilst detecting if protocol is MicroLink.");
                }
            }
        }
        return retVal;
    }

    private static final String kProtocolMicroLink = "MicroLink";
}
