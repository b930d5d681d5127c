package com.meldevo.m11.components.http.security;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Authentication;

/**
 * The Class APCFormAuthenticator extends FormAuthenticator to allow monitoring of 
 * authentication attempts on entry. It uses a session attribute named "authenticated".
 * The attribute is set when the main, login, logout or access denied pages are requested
 * and removed when the login form is submitted, so its absence after a login attempt
 * means the login did not succeed.
 */
public class APCFormAuthenticator extends FormAuthenticator {
	
	/**
	 * Instantiates a new APC form authenticator.
	 *
	 * @param loginPage the login page
	 * @param errorPage the error page
	 * @param dispatch using dispatch
	 */
	public APCFormAuthenticator(String loginPage, String errorPage, boolean dispatch) {
		super(loginPage, errorPage, dispatch);
	}

	/**
	 * The form authenticator processes the 'j_security_check' request each time we log in.
	 * It removes the authenticated attribute from the session - which means we will get a
	 * message on the login form about login failure until the user actually loads the main page...
	 */
	@Override
	public Authentication validateRequest(ServletRequest arg0, ServletResponse arg1,
			boolean arg2) throws ServerAuthException {
		
		HttpServletRequest request = (HttpServletRequest)arg0;
		String rqURI = request.getRequestURI();
		// A new session is created only when a response is present; with a null response only an
		// existing session is marked.
		HttpSession session = request.getSession(arg1 != null);
		
		if (session != null) { 
			if (rqURI.endsWith("/main")) session.setAttribute("authenticated", Boolean.TRUE);
			if (rqURI.endsWith("/accessdenied") 
					|| rqURI.endsWith("/login")
					|| rqURI.endsWith("/logout")) session.setAttribute("authenticated", Boolean.TRUE);
			if (rqURI.endsWith("/j_security_check")) {
				// Jetty redirects to this stored URI after a successful form login, so users
				// always land on /main whatever page they first asked for.
				session.setAttribute(__J_URI, "/main");
				// Cleared before the login is checked. It is set again only once /main loads, so
				// the login form reports failure until then.
				session.removeAttribute("authenticated");
			}
			if (rqURI.endsWith("/")) {
				// Only a brand-new session at the root is marked; an existing session keeps
				// whatever state the last login left.
				if (session.isNew()) session.setAttribute("authenticated", Boolean.TRUE);
			}
		}
		// The session is updated before the parent runs so that it reads the /main target set
		// above.
		return super.validateRequest(request, arg1, arg2);
	}
}
