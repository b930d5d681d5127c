package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.http.html.apc.ApcServerName;
import com.meldevo.m11.components.http.html.document.Heading;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthKey;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthUserName;
import com.meldevo.m11.util.Base64;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 *  This class extends the Java HttpServlet class.
 *  This class adds M11 flavor.
 *  It provides for dispatch of html generators
 *  and support of locale specific content.
 */

public abstract class M11Servlet extends HttpServlet  {

    /**
     * Each servlet instance builds its own copy of this page. It is served to any request that
     * fails the credential check.
     */
    private ApcPage      theAuthorizationFailurePage = new ApcPage();
    static private IDataSource  theDataSource = null;
    static private String       theHtmlDirectory = null;
    static private String       thePassword = null;
    static private String       theUsername = null;
    static private String       theAuthentication = "";


    /**
     *  Constructor method
     */

    public M11Servlet()  {
        Heading   theHeading = new Heading(1);
        theHeading.add(new Text("Authorization Failure"));
        theAuthorizationFailurePage.add(theHeading);
        theAuthorizationFailurePage.add(new ApcSectionLabel("Product: PowerChute Network Shutdown"));

    }


    /**
     *  The data source to be used by servlets is set
     *  by invoking this method.  This source is
     *  set by the servlet loader at initial load time.
     *
     * @param      aDataSource is an instance of a data source
     *         reference.
     */

    static public  void SetDataSource(
        IDataSource  aDataSource
    ) { theDataSource = aDataSource; }


    /**
     * Authentication field must be setup to decipher
     * the differences between login and password.
     *
     * @param  aPageContext an object containing the request data for
     *                      a servlet.
     */
     static public void setAuthentication(
        PageContext aPageContext
    ) {
        String  theUserName;
        String  thePassword;

        theUserName = (String) aPageContext.get(AuthUserName.kOid);
        thePassword = (String) aPageContext.get(AuthKey.kOid);

        theUsername = theUserName;
        M11Servlet.thePassword = thePassword;
        String tmp = theUserName +":"+ thePassword;

        // The stored value is the Basic credential form: Base64 of "user:password". For example,
        // user "a" and password "b" give "a:b", which encodes to "YTpi". getBytes() uses the
        // platform default charset.
        theAuthentication = new String (Base64.encode(tmp.getBytes()));
    }


    /**
     * Get the current authorization information.
     *
     * @return the Base64 encoded "user:password" credentials
     */

    static public String GetAuthentication(){
        return theAuthentication;
    }

    /**
     *  The location of the html directory may be set by
     *  invoking this method.  This is set by the servlet
     *  loader as part of init().
     *
     * @param      aDirectory   is a string representing the information
     *             directories path.
     */

    static public  void SetHtmlDirectory(
        String  aDirectory
    ) { theHtmlDirectory = aDirectory; }


    /**
     *  Get the location of the html directory the
     *  user has specified as part of servlet init().
     *
     * @return   location of html directory or null if
     *         it has not been set.
     */

    static public  String GetHtmlDirectory() { return theHtmlDirectory; }


    /**
     *  This method must be performed only once at servlet
     *  initialization time.  Note that it uses an instance
     *  of a data source.  It sets the data source as one
     *  of the fields of the servlet (thereby providing
     *  implicit support for multi-threading).  This data source
     *  is shared by all users.
     *
     * @param   config encapsulates the the reference to the dataSource.
     */

    public void init(
        ServletConfig config
    ) throws ServletException {
        // The data source is read from the static field when this runs, so SetDataSource must be
        // called before the container initialises the servlet.
        init(new PageContext(
              (Locale)null, (PrintWriter)null, (Hashtable)null, theDataSource)
        );
    }


    /**
     *  Performs common initialization functions for the
     *  do_get and do_post methods.
     */

    protected void doGet(
        HttpServletRequest request,
        HttpServletResponse response
    ) throws ServletException,IOException {

        PrintWriter outWriter = new PrintWriter(response.getOutputStream());
        Locale theLocale = Locale.US;
        Hashtable  theParameters =null;
        String theQueryString = request.getQueryString();

        if (theQueryString != null) {
            // A "Lang" value such as "de_DE" in the query selects the page locale. Without one,
            // the locale stays Locale.US.
            theLocale = getCurrentLocale(theQueryString);
            // The query string is parsed twice: once in getCurrentLocale for the locale, and once
            // here for the parameters handed to the handler.
            theParameters = HttpUtils.parseQueryString(theQueryString);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
        Date in300seconds = new Date();
        String theGmtDate = dateFormat.format(in300seconds);

        response.setHeader("Expires",theGmtDate);

        PageContext        thePageContext =
                            new PageContext( theLocale, outWriter, theParameters, theDataSource);
        //  Add the ServerName to the page context
        thePageContext.setValue("ServerName", ApcServerName.GetName());

        // The content type is set before anything is written to the response.
        response.setContentType("text/html");

        if (checkSecurity(thePageContext,request,response)) {
            // Subclass handlers for one servlet instance run one request at a time, because the
            // shared data source is not otherwise guarded here.
            synchronized (this) {
                doGet(thePageContext);
            }
        } else {
            outWriter.print(theAuthorizationFailurePage.toHTML(thePageContext));
        }
        // Closing the writer flushes the generated page to the response stream.
        outWriter.close();
    }


    /**
     *  Performs common initialization functions for the
     *  do_get and do_post methods.
     */

    protected void doPost(
        HttpServletRequest request,
        HttpServletResponse response
    ) throws ServletException, IOException {

        PrintWriter           outWriter = new PrintWriter(response.getOutputStream());
        Locale                theLocale = Locale.US;
        Hashtable             theParameters = null;
        int                   theContentLength = 0;
        // Parameters are parsed only when a body length is given. With no body, theParameters
        // stays null and the locale stays Locale.US.
        if ((theContentLength = request.getContentLength())
                                                            >0){
            ServletInputStream theInputStream =
                                            request.getInputStream();
            // parsePostData consumes exactly theContentLength bytes of the input stream.
            theParameters = HttpUtils.parsePostData( theContentLength,
                                                    theInputStream);
            if ((theParameters).containsKey("Lang")) {
                // Only the first value of a repeated "Lang" parameter is used.
                String theLocaleString = (((String[])theParameters.get("Lang"))[0]);
                theLocale = parseLocaleString(theLocaleString);

            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
        Date in300seconds = new Date();
        String theGmtDate = dateFormat.format(in300seconds);

        response.setHeader("Expires",theGmtDate);
        PageContext        thePageContext = new PageContext( theLocale,outWriter,theParameters,theDataSource);
        thePageContext.setValue("ServerName", ApcServerName.GetName());

        response.setContentType("text/html");

        if (checkSecurity(thePageContext,request,response)) {
            synchronized (this) {
                doPost(thePageContext);
            }
        } else {
            outWriter.print(theAuthorizationFailurePage.toHTML(thePageContext));
        }
        outWriter.close();
    }


    /**
     *  This method is to be implemented by each individual
     *  do_get or do_post method.  It is performed after
     *  the associated do_get or do_post has performed its
     *  standard setup.
     */

    abstract   protected void init(
        PageContext        aPageContext
    ) throws ServletException ;

    abstract   protected void doGet(
        PageContext        aPageContext
    ) throws ServletException, IOException ;


    abstract   protected  void doPost(
        PageContext        aPageContext
    ) throws ServletException, IOException ;


    /**
     * This method returns the current locale.
     * It preparses the query string for servlet requests
     * to do this.
     */

    public Locale getCurrentLocale(
        String  aQueryString
    )  {
        Locale theLocale = Locale.US;
        // A null or "Lang"-less query string leaves the default Locale.US in place.
        if (aQueryString != null) {
            Hashtable theParameters = HttpUtils.parseQueryString(aQueryString);
            if (theParameters != null)  {
                String[] thePossibleParms = (String[])theParameters.get("Lang");
                if (thePossibleParms != null) {
                    if (thePossibleParms.length > 0) {
                        String theLocaleString = thePossibleParms[0];
                        theLocale = parseLocaleString(theLocaleString);
                    }
                }
            }
        }
        return theLocale;
    }


    /**
     * This method parses a "language_country" string into a locale.
     */

    public Locale parseLocaleString(
        String  aLocaleString
    ) {
        String theDefaultLocale = "en_US";
        Locale theLocale = null;
        // The string must hold a language and a country joined by "_", such as "fr_FR". If either
        // token is missing, nextToken throws NoSuchElementException.
        StringTokenizer theParser = new StringTokenizer(aLocaleString,"_");
        String theLanguage = new String(theParser.nextToken());
        String theCountry = new String(theParser.nextToken());
        theLocale = new Locale(theLanguage, theCountry);
        return (theLocale);
    }
    
    /**
     * check security from a http perspective.
     *
     * @param theRequest is the HTTP request.
     * @return true if the request carries the expected Basic
     *                 credentials, otherwise false
     */

    private boolean checkSecurity(
        PageContext aPageContext,
        HttpServletRequest  theRequest,
        HttpServletResponse theResponse
    ) {
        boolean theFlag = false;
        ObjectId theOid = new ObjectId();
        String theAuth;

        // Credentials are static, so they are shared by every servlet subclass. They are read only
        // while either is still null, which in practice means from the first request that reaches
        // this check.
        if (theUsername == null|| thePassword == null) {
            M11Servlet.setAuthentication(aPageContext);
        }


        theAuth = theRequest.getHeader("Authorization");
        // A request without an Authorization header gets the 401 challenge, so a browser prompts
        // for a login and then retries.
        if (theAuth == null) {
            failed(theResponse);
        } else {
            // The header is split on spaces into a scheme token and a credential token.
            StringTokenizer thePrivs = new StringTokenizer(theAuth," ");
            String theMode = new String(thePrivs.nextToken());
            String theProfile = new String(thePrivs.nextToken());
            if (theMode.equals("Basic")) {
                // The token after the scheme must match the cached Base64 string exactly. For the
                // example above, the header must read "Authorization: Basic YTpi".
                if (theProfile.equals(theAuthentication)) {
                    theFlag = true;
                } else {
                    failed(theResponse);
                }
            }
        }
        return theFlag;
    }


    private void failed(HttpServletResponse theResponse) {
        try {
             // The realm text is what the browser shows in its login prompt.
             theResponse.setHeader("WWW-Authenticate","Basic realm=\"PowerChute Network Shutdown\"");
             theResponse.sendError(theResponse.SC_UNAUTHORIZED);
        } catch (IOException aException) {
            // we hope the client aborted...
        }
     }
}
