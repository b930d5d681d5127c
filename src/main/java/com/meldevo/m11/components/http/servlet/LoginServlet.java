/*
 * Serves the login page and the logoff and access-denied paths that reach this servlet, keeping
 * per-address lockout counts in the static M11UserInformation state. doGet first handles logoff or
 * sends an already authenticated user home, then chooses which message the login JSP shows: locked
 * out, invalid login or already logged on. A denied attempt counts against the client address, and
 * if that count now locks the address, the user is sent to password reset help instead of the
 * form. The form posts to j_security_check, the container's form authentication, so doPost only
 * answers 501.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;
import com.meldevo.m11.components.http.servlet.helper.FormPage;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginServlet extends PCBEServlet {

    private static final Logger theLogger = LogManager.getLogger(LoginServlet.class);
    private static final String FORM_NAME = "loginForm";
    private static final String FORM_ACTION = "j_security_check";
    /**
     * Fetched lazily from DataModelRegistry when first needed and kept for later requests; if the
     * registry has none it stays null, and the event is then skipped.
     */
    private IEventGenerator theEventGenerator;

    /**
     * After a logoff the method falls through to render the login page; only an already
     * authenticated user returns early, before any lockout check.
     */
    @Override
    protected void doGet(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Hashtable httpFormData, LocaleData localeData) throws javax.servlet.ServletException, java.io.IOException {

        if (servletRequest.getServletPath().endsWith("/logoff")) {
            HttpSession session = servletRequest.getSession(false);
            if (session != null) {
                session.invalidate();
                theLogger.info("logging off: invalidating session");
                // Resets the static login flags and the active session id once the session is
                // invalidated; all of this is skipped when no session exists.
                M11UserInformation.setLoggedIn(false);
                M11UserInformation.setClientLocked(false);
                M11UserInformation.setActiveSessionId(null);
                if (theEventGenerator == null) {
                    theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);
                    if (theEventGenerator == null) {
                        theLogger.error("Cannot retrieve EventGenerator Data Model from DataModelRegistry!");
                    }
                }

                if (theEventGenerator != null) {
                    theEventGenerator.logUserLoggedOff();
                }
            }
        } else if (servletRequest.getRemoteUser() != null) {
            theLogger.info("Already logged on: redirecting to home page");
            servletResponse.sendRedirect(servletResponse.encodeRedirectURL("/"));
            return;
        }

        if (M11UserInformation.isClientLocked()) {
            theLogger.info("User Already logged on");
            displayAlreadyLoginMessage(servletRequest);
        }

        // The locked-out check comes first, so a locked address is not counted again; accessDenied
        // runs only otherwise, and it logs the invalid-login event as a side effect.
        if (addressLockedOut(servletRequest)) {
            // if currently locked out, display lockout message
            displayLockedOutMessage(servletRequest);

        } else if (accessDenied(servletRequest)) {
            // if trying to access a resource and permission was denied, increment invalid login count
            incrementInvalidLoginAttempts(servletRequest);
            // Checked again after counting, so the attempt that reaches the lockout limit
            // redirects to help while earlier attempts show the invalid message.
            if (addressLockedOut(servletRequest)) {
                // if this altered lockout to state, don't display any message and redirect to the password reset help page
                redirectToPasswordResetHelp(servletResponse, localeData);
                return;
            } else {
                // otherwise, just display invalid login message
                theLogger.warn("Invalid login attempt");
                displayLoginInvalidMessage(servletRequest);
            }
        } else if (addressLockedOut(servletRequest)) {
            // otherwise, if the user is locked out, just display lock out message again
            displayLockedOutMessage(servletRequest);
        }

        forwardToLoginPage(servletRequest, servletResponse, localeData);
    }

    private boolean accessDenied(HttpServletRequest servletRequest) {
        // True only when the request came in on a path ending in /accessdenied.
        boolean result =  servletRequest.getServletPath().endsWith("/accessdenied");
        if (result){
            if (theEventGenerator == null) {
                theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);
                if (theEventGenerator == null) {
                    theLogger.error("Cannot retrieve EventGenerator Data Model from DataModelRegistry!");
                }
            }

            if (theEventGenerator != null) {
                theEventGenerator.logInvalidLogin();
            }
        }
        return result;
    }

    private void redirectToPasswordResetHelp(HttpServletResponse servletResponse, LocaleData localeData) throws IOException {
        servletResponse.sendRedirect(servletResponse.encodeRedirectURL(getHelpDirectory(localeData) + "/index.html#context/PCSS/General_ResetUnamePword"));
    }

    private void displayLoginInvalidMessage(HttpServletRequest servletRequest) {
        servletRequest.setAttribute("loginInvalid", true);
    }
    
    private void displayAlreadyLoginMessage(HttpServletRequest servletRequest) {
        servletRequest.setAttribute("alreadyLoggedOn", true);
    }

    private void displayLockedOutMessage(HttpServletRequest servletRequest) {
        servletRequest.setAttribute("lockedOut", true);
    }

    private boolean addressLockedOut(HttpServletRequest servletRequest) {
        // Lockout is tracked per address, as M11UserInformation derives it from the request.
        return M11UserInformation.isLockedOut(M11UserInformation.getRemoteAddress(servletRequest));
    }

    private void incrementInvalidLoginAttempts(HttpServletRequest servletRequest) {
        M11UserInformation.countUpLockOut(M11UserInformation.getRemoteAddress(servletRequest));
    }

    private void forwardToLoginPage(HttpServletRequest servletRequest, HttpServletResponse servletResponse, LocaleData localeData) throws javax.servlet.ServletException, java.io.IOException {
        // No help page is passed, and the form action is j_security_check rather than a servlet
        // path.
        FormPage thePage = new FormPage(localeData, "Login.TitleOfPage", FORM_NAME, FORM_NAME, FORM_ACTION, null);
        thePage.setBanner(getBanner(servletRequest, localeData));
        servletRequest.setAttribute("page", thePage);
        servletRequest.setAttribute("localeData", localeData);
        // A token is stored here as on every PCBEServlet form page.
        setFormToken(servletRequest);
        servletRequest.getRequestDispatcher("/jsp/login.jsp").forward(servletRequest, servletResponse);
    }

    @Override
    protected void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Hashtable httpFormData, LocaleData localeData) throws javax.servlet.ServletException, java.io.IOException {
        // Login credentials go to the container, so a POST here is answered with 501 Not
        // Implemented.
        servletResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);

    }

}
