package com.meldevo.m11.components.http.security;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUserInformation;
import com.meldevo.m11.components.http.WebServerSettings;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.util.MD5;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.Request;

/**
 * Authenticator to handle 'Form' authentication. We extend FormAuthenticator, not the
 * Authenticator, so we overrode the validateRequest call instead of the Authenticator-specific
 * method. The special login parameters <code>j_username</code> and <code>j_password</code>
 * are supplied through a fake request when a console login is detected.
 */
public class APCFormAuthenticator extends FormAuthenticator {

    private static final String PARAM_CONSOLE_ID   = "consoleId";

    private static final String PARAM_ORIGINAL_URL = "original_url";

    private WebServerSettings webServerSettings = null;

    /**
     * Create this FormAuthenticator with the provided login and error pages.
     * <p>
     * In the case of console, no error page is provided
     *
     * @param aLoginPage Url for the 'login' page
     * @param aErrorPage Url for the 'error' page
     * @param aDispatch
     */
    public APCFormAuthenticator(String aLoginPage, String aErrorPage, boolean aDispatch, WebServerSettings webServerSettings) {
        super(aLoginPage, aErrorPage, aDispatch);
        setWebServerSettings(webServerSettings);
    }//constructor

    /**
     * The difference from FormAuthenticator here is for console login. In console, the parameters
     * and URLs for the form based login are very different. So depending on the parameters received
     * for the login, we decide the URL to which the user tried to access. This URL, which is the parameter
     * <code>original_url</code> is stored in the session as the login page then tries
     * to redirect to it.
     */
    @Override
    public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        String uri = request.getRequestURI();

        // A session is created only when a response object is given. With no session, all custom
        // handling is skipped and the request goes straight to super.
        HttpSession session = request.getSession(res != null);
        if (session != null) {
            if (request.getParameter(PARAM_CONSOLE_ID) != null) {

                //FormAuthenticator will try to return user to the uri set in the
                //login form. Rare we go direct from console directly to some URL.
                //So update the login form uri here from console.
                String originalUrl = request.getParameter(PARAM_ORIGINAL_URL);
                // __J_URI gets only a relative URL, or an http/https URL aimed at this server. Any
                // other value clears it, so the post-login redirect cannot leave this host.
                session.setAttribute(FormAuthenticator.__J_URI, isSameServer(originalUrl, request) ? originalUrl : null);

                //We got here possibly from a user clicking on Console to access Software Client. In that case,
                //consoleId tells us how to authenticate, and we fake that by passing a fake request as
                //super() needs to think this is a bonafide request from a client
                request = createFakeRequest(request.getParameter(PARAM_CONSOLE_ID), (Request)request);

            } else if (uri.endsWith(FormAuthenticator.__J_SECURITY_CHECK) ) {

                //This is a new login attempt via form. See if this is an attempt on behalf the right
                //webpage to prevent CSRF. If yes, we continue normally. If not, deny access.
                //If a user gets an error due to security validation, there is nothing wrong going back
                //to the login page and login again.

                String requestFormTokenId = request.getParameter("formtokenid");
                if (requestFormTokenId == null) {
                    try {
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    } catch (IOException e) {
                    }
                    return null;
                }

                // default: form tokens are valid across end-user requests that share the same session. Set to true, to invalidate
                // the form token after one request
                boolean destroyAfterUse = Boolean.valueOf(session.getServletContext().getInitParameter(WebServerUtils.CONTEXT_PARAM_TOKEN_PER_REQUEST));
                try {
                    // The last parameter indicates if we delete the session token after this check is done.
                    // passing true means the token will be destroyed after the check
                    if (!WebServerUtils.verifyRandomToken(request, "formtoken", requestFormTokenId, destroyAfterUse)) {
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        return null;
                    }
                } catch (NoSuchAlgorithmException e) {
                    return null;
                } catch (ServletException e) {
                    return null;
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return super.validateRequest(request, res, mandatory);
    }

    /**
     * Given the token provided, try to fetch the username and password using that token and
     * return a <code>FakeRequest</code>. This method clears the console id once the credentials
     * are checked, so that it does not stay in the settings for ever.
     *
     * @param token hash and user name used to verify the credentials
     * @param request original login request
     *
     * @return a request with an empty username and password if the token provided is incorrect
     */
    private Request createFakeRequest(String token, Request request) {
        String user = "";
        String password = "";
        //See if the token from the URL secured the right credentials.
        String[] credentials = token.split("_");
        if (credentials.length == 2) { //by our convention this is normal
            IUserInformation userInfo = (IUserInformation)DataModelRegistry.getDataModel(IUserInformation.class);
            if (userInfo != null) {
                String clearPassword = userInfo.getPassword(credentials[1]);
                if (clearPassword != null) {
                    MD5 md5 = new MD5();
                    md5.Init();
                    md5.Update(clearPassword + getWebServerSettings().getConsoleId());
                    if (md5.asHex().equals(credentials[0])) {
                        // The prefix tells APCLoginModule to hash the stored password before
                        // comparing, because here the clear password is sent.
                        user = APCLoginModule.CONSOLE_LOGIN_PREFIX + credentials[1];
                        password = clearPassword;
                     }
                }
            }
        }
        // The console id is cleared after every attempt, matched or not.
        getWebServerSettings().setConsoleId(null);
        return new FakeRequest(user, password, request);
    }

    /**
     * Checks that the given URL is either relative or points to the server handling this request.
     */
    private static boolean isSameServer(String url, HttpServletRequest request) {
        // Null or unparsable URLs fail. Without an authority, only scheme-less URLs pass, which
        // rejects forms such as "javascript:" or "mailto:". With an authority, the scheme must be
        // absent, http or https, and the host must match the server name ignoring case. The port
        // is not compared.
        if (url == null)
            return false;
        try {
            URI target = new URI(url);
            if (target.getRawAuthority() == null)
                return target.getScheme() == null;
            String scheme = target.getScheme();
            return (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && target.getHost() != null
                    && target.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    protected WebServerSettings getWebServerSettings() {
        return webServerSettings;
    }

    protected void setWebServerSettings(WebServerSettings webServerSettings) {
        this.webServerSettings = webServerSettings;
    }

    /**
     * A fake request setting up username and password.
     *
     */
    static class FakeRequest extends Request {

        private final String user;

        private final String password;

        private final Request request;

        /**
         * Create a new fake login request.
         *
         * @param aUsername
         * @param aPassword
         */
        FakeRequest (String aUsername, String aPassword, Request aRequest) {
            user = aUsername;
            password = aPassword;
            request = aRequest;
        }//constructor

        /**
         * This is the critical portion of the request: if we have j_username and j_password,
         * then we're going to return our username/password
         */
        @Override
        public String getParameter (String aName) {
            if (FormAuthenticator.__J_USERNAME.equals(aName))
                return user;

            if (FormAuthenticator.__J_PASSWORD.equals(aName))
                return password;

            return super.getParameter(aName);
        }//method

        @Override
        public HttpSession getSession(boolean create) {
            // Delegating keeps super's login state in the user's real session.
            return request.getSession(create);
        }

        /**
         * From FormAuthenticator
         */
        @Override
        public String getRequestURI() {
            // Makes super treat this request as a login-form submission.
            return FormAuthenticator.__J_SECURITY_CHECK;
        }


        /**
         * From FormAuthenticator's super class.  Path is requested a bit differently this time
         */
        @Override
        public String getContextPath() {
            // Never returns null, because an unset context path becomes "".
            String context = super.getContextPath();
            if (context == null)
                context = "";
            return context;
        }

    }//inner class


}//class
