/*
 * Every GET, POST and DELETE request passes through the same gate before reaching a subclass
 * handler. Each entry point resolves the locale, initialises the request, obtains a session and
 * writer, and builds a PageContext. It then refuses addresses that Login reports as locked out.
 * Next it checks Basic credentials through the service's auth helper, falling back to the
 * session's login state when no Basic header is sent. Only then does it pass the context to the
 * subclass's context-based handler. Failed Basic logins are logged and counted toward the
 * address's lockout. isAuthorized gives subclasses the same credential check plus a form-token
 * alternative.
 */
package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.servlets.Login;
import com.meldevo.m11.components.webserver.servlets.M11Servlet;
import com.meldevo.m11.util.Base64;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RESTServlet is a parent class that allows interaction with a REST api for the M11
 *
 */
public abstract class RESTServlet extends M11Servlet {
    /**
     * Header read by all three entry points and by isAuthorized.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * JSON content type that subclasses set on their replies, for example RESTRemoteShutdownEvent
     * before it writes its serialized result string.
     */
    protected static final String APPLICATION_JSON = "application/json";

    private static final Logger logger = LogManager.getLogger(RESTServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for REST based classes. Constructor handles setting up any shared fields that REST based classes will all have.
     * @param service reference to the M11 {@link ServiceManager}
     */
    public RESTServlet(ServiceManager service) {
        super(service);
    }
    /* (non-Javadoc)
     * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The locale is resolved first because both initRequest and the PageContext take it.
        Locale locale=getCurrentLocale(request);
        initRequest(request, response, locale);
        // With true, getSession creates a session when none exists; its id drives the
        // session-login fallback when no Basic header is present.
        HttpSession session = request.getSession(true);
        PrintWriter out = response.getWriter();

        // The PageContext bundles the locale, writer, data source, session, request and response,
        // and is the only argument the subclass handler receives.
        PageContext context = new PageContext(locale, out, getDataSource(), session, request, response);
        // The address starts empty so that a failure in getRemoteAddr still lets the lockout check
        // and failure logging run with "" instead of aborting the request.
        String address = "";
        try{
            address = request.getRemoteAddr();
        } catch (Exception e){
            //Don't lock out If we can't find the remote address
        }

        // The lockout check comes before any credential is read, so a locked-out address gets 403
        // even with correct credentials; the writer is closed before returning.
        if(Login.isLockedOut(address)){
            context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
            out.close();
            return;
        }

        // A Basic header takes precedence: when it is present, the session's login state is not
        // consulted at all, even if the credentials are rejected. The prefix match on "Basic" is
        // case-sensitive.
        String username, password, authHeader = request.getHeader(AUTHORIZATION_HEADER);
        if (authHeader != null && authHeader.startsWith("Basic")) {
           //Authorization: Basic base64credentials
            String base64Credentials = authHeader.substring("Basic".length()).trim();
            String credentials = new String(Base64.decode(base64Credentials.toCharArray()), StandardCharsets.UTF_8);
            // credentials = username:password
            final String[] values = credentials.split(":", 2);
            username = values[0];
            password = values[1];

            // On rejection, the username and address are logged, the lockout counter for the
            // address is incremented and 401 is sent; the subclass handler never runs.
            if (!services.getAuthHelper().checkCredentials(username, password)) {
                services.getVirtualLoggingUtils().logLoginFailure(username, address);
                Login.countUpLockOut(address);
                sendUnauthorized(context);
            } else {
               doGet(context);
            }
        } else {
            // Without a Basic header, the request proceeds only if the session id is marked as
            // logged in; otherwise it gets 401.
            if ((session != null) && (isLoginActiveBySession(session.getId()))) {
                doGet(context);
            } else {
                sendUnauthorized(context);
            }
        }
        // The writer is closed after the handler or error reply, so subclass handlers need not
        // close it.
        out.close();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The same gate as doGet, step for step, ending in the subclass's doPost(PageContext).
        Locale locale=getCurrentLocale(request);
        initRequest(request, response, locale);
        HttpSession session = request.getSession(true);
        PrintWriter out = response.getWriter();


        PageContext context=new PageContext(locale,out,getDataSource(),session,request,response);
        String address = "";
        try{
            address = request.getRemoteAddr();
        } catch (Exception e){
            //Don't lock out If we can't find the remote address
        }
        if(Login.isLockedOut(address)){
            context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
            out.close();
            return;
        }

        String username, password, authHeader = request.getHeader(AUTHORIZATION_HEADER);
        if (authHeader != null && authHeader.startsWith("Basic")) {
            //Authorization: Basic base64credentials
            String base64Credentials = authHeader.substring("Basic".length()).trim();
            String credentials = new String(Base64.decode(base64Credentials.toCharArray()), StandardCharsets.UTF_8);
            // credentials = username:password
            final String[] values = credentials.split(":", 2);
            username = values[0];
            password = values[1];
            if (!services.getAuthHelper().checkCredentials(username, password)) {
                services.getVirtualLoggingUtils().logLoginFailure(username, address);
                Login.countUpLockOut(address);
                sendUnauthorized(context);
            } else {
                // This is where, for example, RESTRemoteShutdownEvent's synchronized
                // doPost(PageContext) runs after Basic authentication.
                doPost(context);
            }
        } else {
            if ((session != null) && (isLoginActiveBySession(session.getId()))) {
                doPost(context);
            } else {
                sendUnauthorized(context);
            }
        }
        out.close();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Unlike GET and POST, the whole DELETE path sits inside one try block, so any exception
        // is logged and answered with 500 rather than propagated.
        try{
            Locale locale=getCurrentLocale(request);
            initRequest(request, response, locale);
            HttpSession session = request.getSession(true);
            PrintWriter out = response.getWriter();


            PageContext context=new PageContext(locale,out,getDataSource(),session,request,response);
            // There is no separate guard around getRemoteAddr here; a failure falls through to the
            // outer catch and yields 500.
            String address = request.getRemoteAddr();
            if(Login.isLockedOut(address)){
                context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
                out.close();
                return;
            }

            String username = "", password, authHeader = request.getHeader(AUTHORIZATION_HEADER);
            if (authHeader != null && authHeader.startsWith("Basic")) {
                //Authorization: Basic base64credentials
                String base64Credentials = authHeader.substring("Basic".length()).trim();
                String credentials = new String(Base64.decode(base64Credentials.toCharArray()), StandardCharsets.UTF_8);
                // credentials = username:password
                final String[] values = credentials.split(":", 2);
                username = values[0];
                password = values[1];
                if (!services.getAuthHelper().checkCredentials(username, password)) {
                    services.getVirtualLoggingUtils().logLoginFailure(username, address);
                    Login.countUpLockOut(address);
                    sendUnauthorized(context);
                } else {
                    // The boolean tells the subclass how the caller was authenticated: true for
                    // accepted Basic credentials, false for an active session login.
                    doDelete(context, true);
                }
            } else {
                if ((session != null) && (isLoginActiveBySession(session.getId()))) {
                    doDelete(context, false);
                } else {
                    sendUnauthorized(context);
                }
            }
           out.close();
        } catch(Exception e){
            logger.error(e);
            // sendError is only attempted on an uncommitted response, because the servlet API
            // rejects it once headers have been sent.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    /**
     * Call {@link HttpServletResponse} to send the fact the request was unauthorized.
     * @param context - The pages context for the request and response.
     */
    protected void sendUnauthorized(PageContext context) {
        try {
            // An IOException from sendError is logged rather than thrown, so callers still reach
            // their out.close().
            context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Checks a servlet request for a valid form token or valid basic auth credentials, this allows processing before an action is performed.
     * @param context - Context of the page that is being referred.
     * @param isSecuredRequest - If this is a secure request
     * @return True if the user is authorized
     * @throws ServletException
     */
    protected boolean isAuthorized(PageContext context, boolean isSecuredRequest) throws ServletException {
        // A valid form token is checked first and returns true without reading the Authorization
        // header.
        logger.trace("isAuthorized() - start");

        //Check if the user has a valid form token
        if (verifyFormToken(context, isSecuredRequest)) {
            logger.trace("isAuthorized() - valid form token, authorized");
            return true;
        }

        //Check for basic auth credentials
        HttpServletRequest httpServletRequest = context.getRequest();
        // Unlike the entry points, this check does no lockout test and has no session fallback; a
        // missing or non-Basic header ends in false.
        String username, password, authHeader = httpServletRequest.getHeader(AUTHORIZATION_HEADER);
        if (authHeader != null && authHeader.startsWith("Basic")) {
            /* Authorization: Basic base64credentials */
            String base64Credentials = authHeader.substring("Basic".length()).trim();
            String credentials = new String(Base64.decode(base64Credentials.toCharArray()), StandardCharsets.UTF_8);
            // credentials = username:password
            final String[] values = credentials.split(":", 2);
            username = values[0];
            password = values[1];
            // Rejection records the failure and lockout count just as the entry points do, but
            // returns false instead of sending 401, leaving the reply to the caller.
            if (!services.getAuthHelper().checkCredentials(username, password)) {
                final String address = httpServletRequest.getRemoteAddr();
                services.getVirtualLoggingUtils().logLoginFailure(username, address);
                Login.countUpLockOut(address);
                logger.debug("isAuthorized() - invalid basic auth credentials, not authorized");
                return false;
            }

            logger.trace("isAuthorized() - valid basic auth credentials, authorized");
            return true;
        }

        logger.debug("isAuthorized() - no valid form token or basic auth credentials, not authorized");
        return false;
    }
}
