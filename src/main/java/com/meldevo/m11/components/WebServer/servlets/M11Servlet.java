package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.webserver.WebServerEventProducer;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcServerName;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthKey;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthUserName;
import com.meldevo.m11.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 *	Base class for servlets that produces HTML replies.
 *	Sets the content type in the response.
 *	Populates the PageContext with values.
 *	Formats the HTML document itself.
 *
 */
public abstract class M11Servlet extends HttpServlet {
    //******************************************************************************
    //  Constants
    //******************************************************************************
    private static final int kMaxGroupCount = 3;
    public static final int kSessionTimeoutSec = 300;

    //******************************************************************************
    //  Class data
    //******************************************************************************

    private static IDataSource theDataSource = null;
    private static WebServerEventProducer theEventProducer = null;

    /** Cache the authentication string for checking on later requests. */
    private static String thePassword = null;
    private static String theUsername = null;
    private static String theAuthentication = "";
    private static final String kInstallGroupKey =
            "PacketRepeater.InstallGroup";
    // this is set after each group reboot, no matter what the last group was
    private static int theInstallGroup = -1;

    // defines the number of installed group
    private static int theInstalledGroupCount = -1;

    // access authentication
    private static boolean theSslEnabled = true;

    // State test and change flag for web server protocol
    private static boolean theWebUIProtocolChangePendingFlag = false;

    // the collection of successfully logged in address
    private static Hashtable theLoginAddress = new Hashtable();

    //  ----------------------------------------------------------------------------
    /**
   *	Sets the DataSource from which this servlet obtains values.
   *	@param ds a <code>IDataSource</code> providing values
     */
    public static void setDataSource(IDataSource ds) {
        theDataSource = ds;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Sets the EventProducer used by this servlet to send/post events.
   *	@param ep a <code>WebServerEventProducer</code> .
     */
    public static void setEventProducer(WebServerEventProducer ep)
    {
        theEventProducer = ep;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Grabs the authentication user name and password from
   *	the PageContext and caches them with their Base64
   *	encoded "name:key" form.
   *	@param	ctx		a PageContext containing the authentication values.
     */
     public static void setAuthentication(PageContext ctx) {
       String name = (String)ctx.get(AuthUserName.kOid);
       String key = (String)ctx.get(AuthKey.kOid);
       theUsername = name;
       thePassword = key;
       name = name + ":" + key;
       theAuthentication = new String(Base64.encode(name.getBytes()));
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Gets the last authentication set by this servlet.
   *	@return A String
     */
    public static String getAuthentication() {
        return theAuthentication;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Sets the install group.
   * @param newGroup the install group.
     */
    public static void setInstallGroup(int newGroup) {
        theInstallGroup = newGroup;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Sets the HTTPS flag
   *	@param a boolean
     */
    public static void setSslEnabled(boolean state) {
        theSslEnabled = state;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Returns the SSL state
     */
    public static boolean getSslEnabled() {
        return theSslEnabled;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Sets the state of WebUI pending protocol change flag
   *	@param boolean
     */
    public static void setWebUIProtocolChangePending(boolean state) {
        theWebUIProtocolChangePendingFlag = state;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Checks the state of WebUI pending protocol change flag
     */
    public static boolean isWebUIProtocolChangePending() {
        return theWebUIProtocolChangePendingFlag;
    }

    //  ----------------------------------------------------------------------------
    /**
    *	Returns whether or not this group is a secondary.  If theInstallGroup is less
   * than 1 then isSecondaryGroup() will always return true.
   *	@return boolean
     */
    public static boolean isSecondaryGroup() {
        boolean result = true;
        if (theInstallGroup > 1)
        {
            result = false;
        }
        return result;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Returns installation group which servlet is running on
   *	@return installation group
     */
    public static int getCurrentGroup() {
        return theInstallGroup;
    }

    //  ----------------------------------------------------------------------------
    /**
    * Returns the number of groups installed
   * @return int number of WEB capable groups installed
     */
    public static int getTheInstalledGroupCount() {
        if (theInstalledGroupCount < 1) {
            int installedGroupCount = 0;
            int group = 1;
            for (group = 1; group <= M11Servlet.kMaxGroupCount; group++) {
                Hashtable configTable = null;
                int installGroup = -1;

                String file =
                        ".." + File.separator + "group" + group + File.separator +
                        "m11.cfg";

                ObjectInputStream inputData;

                try {
                    inputData = new ObjectInputStream(new FileInputStream(file));
                    configTable = (Hashtable) inputData.readObject();
                    inputData.close();
                }
                catch (Exception e) {
                    // do nothing
                }

                if (configTable != null) {
                    try {
                        Integer serviceObj = (Integer) configTable.get(
                                kInstallGroupKey);
                        installGroup = serviceObj.intValue();
                    }
                    catch (Exception e) {
                        // do nothing
                        installGroup = -1;
                    }
                }

                // if this group's config names it as its install group, add 1
                if (group == installGroup) {
                    installedGroupCount++;
                }
            }
            if (installedGroupCount > 0) {
                theInstalledGroupCount = installedGroupCount;
            }
        }
        return theInstalledGroupCount;
    }

    //  ----------------------------------------------------------------------------
    /**
   *
   *	@exception javax.servlet.ServletException
     */
    public void init(ServletConfig config) throws ServletException {
        //  Set the data source before calling the derived class's
        // init for construction purposes but with null for
        // HTTP request data
        init(new PageContext(null, null, theDataSource, null, null, null));
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Given a query string, find the matching locale.
   *	@param	queryString		is a ?<parm>=.. as sent over HTTP
   *	@return		a Locale, Locale.US if none is given
     */
    public Locale getCurrentLocale(String queryString) {
        Locale loc = Locale.US;
        if (queryString != null) {
            Hashtable q = HttpUtils.parseQueryString(queryString);
            String[] sa = (String[]) q.get("Lang");
            if (sa != null && sa.length > 0) {
                loc = parseLocaleString(sa[0]);
            }
        }
        return loc;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Given a locale string, parse it and produce a Locale.
   *	@param	localeString		is a "en_US" or similar string
   *	@return		a Locale
     */
    public Locale parseLocaleString(String localeString) {
        Locale loc = Locale.US;
        StringTokenizer st = new StringTokenizer(localeString, "_");
        String language = new String(st.nextToken());
        String country = new String(st.nextToken());
        loc = new Locale(language, country);

        return loc;
    }

    //  ----------------------------------------------------------------------------
    /**
   *		Gets the IP address of the host backend server
   *		@return a string of ip address
     */
    public String getLocalHostIpAddress() {
        String retVal = "127.0.0.1";

        try {
            retVal = InetAddress.getLocalHost().getHostAddress();
            if (retVal.equals("127.0.0.1")) {
                try {
                    for (Enumeration ne =
                         NetworkInterface.getNetworkInterfaces();
                         ne.hasMoreElements();
                         ) {
                        NetworkInterface ni = (NetworkInterface) ne.nextElement();
                        Enumeration na = ni.getInetAddresses();
                        for (; na.hasMoreElements(); ) {
                            try {
                                Inet4Address ipa = ( (Inet4Address) na.
                                                    nextElement());
                                String hostAddress = ipa.getHostAddress();
                                if (!hostAddress.equals("127.0.0.1")) {
                                    retVal = hostAddress;
                                    break;
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    if (M11Debug.Development) {
                        M11Debug.log("Exception :" + ex.toString());
                    }
                }
            }
        }
        catch (Exception e) {
            if (M11Debug.Development) {
                M11Debug.log("Exception " + e.toString());
            }
        }

        return retVal;
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Process an HTTP "GET" request.
   *	@param	request		an incoming HTTP Servlet request.
   *	@param	response	the outgoing HTTP Servlet response.
   *	@exception  javax.servlet.ServletException
   *	@exception  IOException
     */
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException,
                          IOException {
        // Write through the response output stream
        PrintWriter out = new PrintWriter(response.getOutputStream());

        // Decode a key=value&key2=value2...
        Locale loc = Locale.US;
        String queryString = request.getQueryString();
        Hashtable htQuery = null;
        if (queryString != null) {
            // Actually, only interested in the "Lang" key.
            loc = getCurrentLocale(queryString);
            htQuery = HttpUtils.parseQueryString(queryString);
        }

        // Disable caching
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-cache");

        // Pages are always HTML type.
        response.setContentType("text/html");

        // Create the PageContext
        PageContext page = new PageContext(loc, out, theDataSource, request.getSession(false), request, response);

        // Set the server name
        if (theInstallGroup > 0 &&
            theInstalledGroupCount > 1) {
            String gStr = "Group #" + theInstallGroup + " : ";
            page.setValue("ServerName", gStr+ApcServerName.getInstance().getName());
            page.setValue("InstallGroup", ""+theInstallGroup);
        }
        else {
            page.setValue("ServerName", ApcServerName.getInstance().getName());
        }

        // Get authentification info from the session
        // each group has it own authentication info

        String address = "";
        try {
            address = request.getRemoteAddr();
        }
        catch (Exception e) {
            address = "";
        }

        HttpSession sess = request.getSession(false);
        if (sess == null) {
            if (theInstalledGroupCount > 1) {
                boolean loginAllowed = isLoginActive(request);
                if (loginAllowed) {
                    sess = request.getSession(true);
                    sess.setMaxInactiveInterval(this.kSessionTimeoutSec);
                    sess.setAttribute("login", "OK");
                    addLoginList(address);
                    synchronized (this) {
                        doGet(page);
                    }
                }
                else {
                    // Establish session
                    response.sendRedirect("/login");
                }
            }
            else {
                // Establish session
                response.sendRedirect("/login");
            }
            // reject and redirect
        }
        else if (sess.getAttribute("login") == null) {
            response.sendRedirect("/login");
            // reject the request
        }
        else {
            // accept the request
            addLoginList(address);
            synchronized (this) {
                doGet(page);
            }
        }

        // flush stream
        out.close();
    }

    //  ----------------------------------------------------------------------------
    /**
   *	Process an HTTP "POST" request.
   *	@param	request		an incoming HTTP Servlet request.
   *	@param	response	the outgoing HTTP Servlet response.
   *	@exception  javax.servlet.ServletException
   *	@exception  IOException
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws
                           ServletException, IOException {
        // Write through the response output stream
        PrintWriter out = new PrintWriter(response.getOutputStream());

        // Decode a key=value&key2=value2...
        // Actually, only interested in the "Lang" key.
        Locale loc = Locale.US;
        Hashtable htQuery = null;
        int cLen = request.getContentLength();
        if (cLen > 0) {
            htQuery = new Hashtable(request.getParameterMap());
            if (htQuery.containsKey("Lang")) {
                String[] sa = (String[]) htQuery.get("Lang");
                loc = parseLocaleString(sa[0]);
            }
        }

        // Disable caching
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-cache");

        // Create the PageContext
        PageContext page = new PageContext(loc, out, theDataSource, request.getSession(false), request, response);

        page.setValue("ServerName", ApcServerName.getInstance().getName());
        // Pages are always HTML type.
        response.setContentType("text/html");

        // Get authentification info from the session
        // each group has it own authentication info

        String address = "";
        try {
            address = request.getRemoteAddr();
        }
        catch (Exception e) {
            address = "";
        }

        HttpSession sess = request.getSession(false);
        if (sess == null && theInstalledGroupCount > 1 &&
            isLoginActive(request)) {
            sess = request.getSession(true);
            sess.setMaxInactiveInterval(this.kSessionTimeoutSec);
            sess.setAttribute("login", "OK");
        }

        if (sess == null || sess.getAttribute("login") == null) {
            // reject and redirect
            response.sendRedirect("/login");
        }
        else {
            // accept the request
            addLoginList(address);
            synchronized (this) {
                doPost(page);
            }
        }

        // flush stream
        out.close();
    }

    //  ----------------------------------------------------------------------------
    /**
    *	This is to be implemented by derived classes.  When calling
   *	PageContext.getBean(Oid oid), the data source is already set up.
   *	Constructs a servlet and shall do initialization specific to
   *	this servlet.  The datasource is valid but the PageContext is not.
   *	@param page		a PageContext
   *	@exception  javax.servlet.ServletException
     */
    protected abstract void init(PageContext page) throws ServletException;

    //  ----------------------------------------------------------------------------
    /**
   *	Returns the page identified by the <i>page</i>
   *	argument.  Depending on the user's locale, the wrong
   *	local-dependent bean may be fetched from the implied
   *	data source (<i>locale</i> which is based on the development
   *	default locale).
   *	@param	page		a PageContext
   *	@exception  javax.servlet.ServletException
   *	@exception  IOException
     */
    abstract protected void doGet(PageContext page) throws ServletException,
                                                           IOException;

    //  ----------------------------------------------------------------------------
    /**
   *	Returns the page identified by the <i>page</i>
   *	argument.  Depending on the user's locale, the wrong
   *	local-dependent bean may be fetched from the implied
   *	data source (<i>locale</i> which is based on the development
   *	default locale).
   *	@param	page		a PageContext
   *	@exception  javax.servlet.ServletException
   *	@exception  IOException
     */
    abstract protected void doPost(PageContext page) throws ServletException,
                                                            IOException;


    //  ----------------------------------------------------------------------------
     /**
    * Returns if the passed username and password is correct from the web server
    * authentication view point
	* @param  username
	* @param  password
	* @return true if correct, otherwise false
     */
     protected boolean checkAuthentication(String user, String pass) {
         boolean loginOK = false;

         if (theUsername == null || thePassword == null) {
             try {
                 theUsername = (String) theDataSource.get(AuthUserName.kOid).
                         getValue();
                 thePassword = (String) theDataSource.get(AuthKey.kOid).
                         getValue();
             }
             catch (Exception e) {
                 if(M11Debug.Development)
                 {
                     M11Debug.log("unable to get the login details :"+e);
                 }
                 loginOK = false;
             }
         }

         // otherwise, check if it is ok

         if (theUsername != null && thePassword != null) {
             if (theUsername.equals(user)) {
                 if (thePassword.equals(pass)) {
                     loginOK = true;
                 }
             }
         }

         return loginOK;
     }

     //  ----------------------------------------------------------------------------
     /**
     * Returns the data source
     */
     protected IDataSource getDataSource()  {
       return theDataSource;
     }

     //  ----------------------------------------------------------------------------
     /**
     * Returns the event producer
     */
     protected WebServerEventProducer getEventProducer() {
       return theEventProducer;
     }


     //  ----------------------------------------------------------------------------
     /**
     * Returns if the request carries a session cookie and its address
     * has an active login.
     * @param a HttpServletRequest
     * @return true if active, otherwise false
     */
    private boolean isLoginActive(HttpServletRequest aReq) {
        boolean active = false;

        Cookie cookies[] = aReq.getCookies();
        if (cookies != null) {
            // check if it is the same session id as previously
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equalsIgnoreCase("JSESSIONID")) {
                    String address = "";
                    try {
                        address = aReq.getRemoteAddr();
                    }
                    catch (Exception e) {
                        address = "";
                    }
                    String addressPort = address + ":" +
                                         String.valueOf(aReq.getServerPort());
                    if (isLoginActiveByAddress(address)) {
                        active = true;
                        break;
                    }
                }
            }
        }

        if(M11Debug.Development)
        {
            M11Debug.log("login active :"+active);
        }
        // return login is active or not
        return active;
    }

    //-----------------------------------------------------------------------
    // Add logged in GUI address
    //-----------------------------------------------------------------------
    private synchronized void addLoginList(String aAddress) {
        if (theInstalledGroupCount > 1) {
            Date currentTime = new Date();
            theLoginAddress.put(aAddress, currentTime);
        }
    }

    //-----------------------------------------------------------------------
    // Check if the login for the address is active or not
    //
    private synchronized boolean isLoginActiveByAddress(String aAddress) {
        boolean active = false;

        cleanUpLoginList();

        if (theLoginAddress.containsKey(aAddress)) {
            active = true;
        }

        return active;
    }


    //-----------------------------------------------------------------------
    // Remove old login address
    //
    private synchronized void cleanUpLoginList() {
        Date currentTime = null;
        Date loginTime = null;

        Enumeration addrKeys = theLoginAddress.keys();
        while (addrKeys.hasMoreElements()) {
            try {
                String addrKey = (String) addrKeys.nextElement();
                loginTime = (Date) theLoginAddress.get(addrKey);
                currentTime = new Date();
                if ( (currentTime.getTime() - loginTime.getTime()) >
                    ( (long) kSessionTimeoutSec * 1000)) {
                    theLoginAddress.remove(addrKey);
                }
            }
            catch (Exception e) {
                // do nothing
            }
        }
    }


   //-----------------------------------------------------------------------
   //  Gets the client address from the request but standardized as IPv4.
   //  This v4 address is then added to the port number at the end
   //  with a colon to match what is coming from the event controller.
   //
   public String getRemoteAddress(HttpServletRequest aReq, HttpSession aSess) {
     String serverAddress = "unknown";

     if (aReq == null) {
       return serverAddress;
     }

     if (aSess == null) {
       aSess = aReq.getSession();
     }

     // Get remote IP from request
     try {
       String v6Addr = aReq.getRemoteAddr();
       serverAddress = getIPv4Address(v6Addr);
     }
     catch (Exception e) {
       serverAddress = "session " + aSess.getId();
     }

     // append the server port
     serverAddress = serverAddress + ':' + String.valueOf(aReq.getServerPort());
     return serverAddress;
   }

   //-----------------------------------------------------------------------
   // Takes an IPv4 address out of the possible address notations in the
   // IPv6 world.
   // By default it simply returns the given address.
   // It can take an IPv6 address, resolve it to its hostName and make a new
   // IPv4 address of it.
   protected String getIPv4Address(String anAddress) {
     String iPv4Address = anAddress;
     // Check if this is an IPv6 address
     StringTokenizer st = new StringTokenizer(anAddress, ".");
     if (st.countTokens() != 4) {
       // Assume IPv6
       try {
         InetAddress inadr = InetAddress.getByName(anAddress);

         if ( (inadr instanceof Inet6Address)) {
           // Okay, we got a real IPv6 address. Try to convert it to an IPv4 address now
           String ip6HostName = inadr.getHostName();

           InetAddress i4a = Inet4Address.getByName(
               ip6HostName);
           iPv4Address = i4a.getHostAddress();
         }
       }
       catch (Exception e) {
         // keep the given address
         if(M11Debug.Development)
         {
           M11Debug.log("Invalid address : " + e.toString()) ;
         }
       }

     }
     return iPv4Address;
   }

}
