package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.formatters.AccountLockOutFormatter;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.WebServer.pages.OmahaLoginPage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.webServer.AccountLockOut;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
*	The web servlet to pop up the login form
 *
 */
public class Login extends M11Servlet {
    //******************************************************************************
    //  Constants
    //******************************************************************************

    // the maximum login attempt count
    private static final int kMaxLoginFailedCount = 2;

    // lock out duration :milliseconds
    private static final long kLockOutDuration = 120000;

    //******************************************************************************
    //  Class data
    //******************************************************************************

    // the lock out address
    private static Hashtable theLockOutAddress = new Hashtable();

    // the account lock out event
    private static final ObjectId kAccountLockOutOid =
            AccountLockOut.kOid;



    /** Constructs an Login servlet and shall do initialization specific to
     *	this servlet but not requiring any HTTP request data */
    protected void init(PageContext page) throws ServletException {
        // Do nothing
    }

    /** Returns the page identified by the <i>page</i>
     *	argument.  Depending on the user's locale, the wrong
     *	local-dependent bean may be fetched from the implied
     *	data source (<i>locale</i> which is based on the development
     *	default locale). */
    protected void doGet(PageContext page) throws ServletException,
                                                  IOException {
        // Do nothing        
    }

    /** Returns the page identified by the <i>page</i>
     *	argument.  Depending on the user's locale, the wrong
     *	local-dependent bean may be fetched from the implied
     *	data source (<i>locale</i> which is based on the development
     *	default locale). */
    protected void doPost(PageContext page) throws ServletException,
                                                  IOException {
        // Do nothing        
    }

    // Process an HTTP "GET" request.
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Disable caching
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-cache");

        response.setContentType("text/html");
        HttpSession sess = request.getSession(true);
        sess.setMaxInactiveInterval(this.kSessionTimeoutSec);

        // Get a writer for the response
        PrintWriter out = response.getWriter();

        Locale loc = Locale.US;
        // Create the PageContext
        PageContext pageContext =
                new PageContext(loc, out, super.getDataSource(), sess, request, response);

        // Check if the address is locked out
        String address = getRemoteAddress(request, sess);
        if (isLockedOut(address)) {
            pageContext.setValue("LockOut", Boolean.TRUE);
            pageContext.setValue("Login", Boolean.FALSE);
            sess.invalidate();
        }
        else {
            pageContext.setValue("LockOut", Boolean.FALSE);

            // If a login attempt has already failed in this session, clear login form
            Object status = sess.getAttribute("status");
            if (status != null) {
                pageContext.setValue("Login", Boolean.FALSE);
            }
            else { // otherwise, display login form
                pageContext.setValue("Login", Boolean.TRUE);
            }
        }

        // Write out the page.
        pageContext.writeHTML(new OmahaLoginPage());
    }

    // Process an HTTP "POST" request.
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Disable caching
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-cache");

        response.setContentType("text/html");

        String user = request.getParameter("user");
        String pass = request.getParameter("pass");

        HttpSession sess = request.getSession(false);
        if (sess != null && !isLockedOut(getRemoteAddress(request, sess))) {
            if (super.checkAuthentication(user, pass)) {
                sess.setAttribute("login", "OK");
                response.sendRedirect("/index.html");
            }
            else {
                countUpLockOut(getRemoteAddress(request, sess));
                sess.setAttribute("status", "Not Auth");
                doGet(request, response);
            }
        }
        else {
            doGet(request, response);            
        }
    }

    /**
     * count up lockout attemp
     */
    private synchronized void countUpLockOut(String address) {

        // create the new vector
        Vector addressData = new Vector();

        // Remove the unlocked account
        cleanUpLockOutList();


        // if an entry exists and lockout is in effect, do nothing
        // continue to check expiration
        if (theLockOutAddress.containsKey(address)) {
            addressData = (Vector)theLockOutAddress.get(address);

            int count = ( (Integer) addressData.elementAt(0)).intValue();
            if (count >= kMaxLoginFailedCount) {
                if (addressData.size() <= 1) {
                    // add the lock out time
                    addressData.add(1, new Date());

                    AccountLockOutFormatter lockOut =
                            new AccountLockOutFormatter(address);
                    Event event = new Event(kAccountLockOutOid,true,lockOut);
                    super.getEventProducer().postEvent(event);
                    if (M11Debug.Development) {
                        M11Debug.log("account locked out :" +
                                     address);
                    }
                }
            } 
            else {
                // otherwise, increase the count and update the hash table
                Integer c = new Integer(++count);

                addressData.clear();
                addressData.add(0,c);

                // replace an object in the Hashtable with a new value
                theLockOutAddress.put(address,addressData);
            }
        }
        else {
            // Add the first failed login
            Integer c = new Integer(1);
            addressData.add(0,c);

            // add an entry into the HashTable
            theLockOutAddress.put(address,addressData);
        }
    }


//   ----------------------------------------------------------------------------
//   This method checkes to see if the specified address is locked out nor not
//   @parameter an address
//
    private synchronized boolean isLockedOut(String address) {
        // Check to see if the address is locked out
        boolean result = false;
        Date unLockDate = null;

        // Remove the unlocked entry
        cleanUpLockOutList();

        if (theLockOutAddress.containsKey(address)) {
            Vector addressData = (Vector) theLockOutAddress.get(address);

            try {
                unLockDate = (Date)addressData.elementAt(1);
                // the account is locked out
                result = true;
            }
            catch (Exception e) {
                result = false;
            }
        }

        return result;
    }

    //   ----------------------------------------------------------------------------
    //   This method removes expired entries out of the lock out list
    private synchronized void cleanUpLockOutList() {
        Date currentTime = null;
        Date unLockDate = null;

        Enumeration addrKeys = theLockOutAddress.keys();
        while (addrKeys.hasMoreElements()) {
            String addrKey = (String) addrKeys.nextElement();
            Vector addressData = (Vector) theLockOutAddress.get(addrKey);

            try {
                unLockDate = (Date) addressData.elementAt(1);
                currentTime = new Date();
                if (currentTime.getTime() > (unLockDate.getTime() +
                                             kLockOutDuration)) {
                    theLockOutAddress.remove(addrKey);
                    if (M11Debug.Development) {
                        M11Debug.log("account unlock :" +
                                     addrKey);
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }
}
