package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This servlet class control user display for Logout the User.
 * </p>
 */
public class Logout extends M11Servlet {
    private static final long serialVersionUID = -4946140181437278686L;

    /**
     * Static instance of logger
     */
    private static final Logger logger = LogManager.getLogger(Logout.class);

    /*
     *    Constructs a new Logout servlet
     */
     public Logout(final ServiceManager m) {
        super(m);
    }

    /**
     * Logout for Web Server and remove the attribute value from the Session.
     *
     * @param request  HTTP attribute from the Request screen
     * @param response HTTP attribute to the Response screen
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        final Locale currentLocale = getCurrentLocale(request);

        // Only GET is handled, so a plain link is enough to log out.
        initRequest(request, response, currentLocale);

        // logout
        super.logout(request);

        // Unlike the redirects in Login, this URL is not passed through encodeRedirectURL, so no
        // session id is rewritten into it.
        response.sendRedirect("/login");

    }
}
