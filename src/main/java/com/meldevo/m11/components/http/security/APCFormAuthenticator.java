/*
 * Extends form login with guards that run only for j_security_check requests that have a session.
 * The guards are a lockout check on the client address, a refusal while another login session is
 * still managed, and a form token check. After they pass, the standard form check runs and its
 * outcome is recorded in M11UserInformation. On success the session id becomes the active one, the
 * user is marked logged in and a login event is sent; on failure the user is marked logged out.
 * The stored active id is what hasActiveLoginSession later tests, so one live login blocks further
 * logins.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;
import com.meldevo.m11.components.http.WebServerUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee8.nested.Authentication;
import org.eclipse.jetty.ee8.nested.SessionHandler;
import org.eclipse.jetty.ee8.security.ServerAuthException;
import org.eclipse.jetty.ee8.security.authentication.FormAuthenticator;

public class APCFormAuthenticator extends FormAuthenticator {
	private SessionHandler sessionHandler = null;
	private static final Logger theLogger = LogManager.getLogger(APCFormAuthenticator.class);

	public APCFormAuthenticator(String loginPath, String errorPath, boolean dispatch, SessionHandler sessionHandler) {
		super(loginPath, errorPath, dispatch);
		this.sessionHandler=sessionHandler;
	}
	@Override
	public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory)	throws ServerAuthException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		String servletPath= request.getServletPath();
		// A session is created only when a response object is supplied. With a null res no new
		// session is made, and without a session all the guards below are skipped.
		HttpSession session = request.getSession(res != null);

		//Check the form token on login requests
		if(session != null){
			if(servletPath.endsWith("/j_security_check")){
				// don't allow if user is locked out
				if (clientLockedOut(request, response)) {
					// ResponseSent signals that the redirect to /logon has already been written.
					return new Authentication.ResponseSent() {};
				}

				//Get form token
				String formToken = request.getParameter("formtokenid");

				//verify form token
				if(formToken == null){
					// A missing formtokenid ends with 401 and null, without calling the
					// superclass. An IOException while sending also gives null.
					try {
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						return null;
					} catch (IOException e) {
						return null;
					}
				}else{
					// The formtokenid value is used as the session attribute key, and the token
					// stored there must equal the formtoken request parameter. The
					// FormTokenPerRequest context parameter is parsed as a boolean, where absent
					// means false, and decides whether that attribute is removed after the check.
					try {
						// verify the form token
						boolean result = WebServerUtils.verifyRandomToken(request,
								"formtoken", formToken,
								Boolean.valueOf(session.getServletContext()
										.getInitParameter(WebServerUtils.CONTEXT_PARAM_TOKEN_PER_REQUEST)));
						if (!result) {
							response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
							return null;
						}
						session.setAttribute("org.eclipse.jetty.security.sessionCreatedSecure", Boolean.FALSE);
					} catch (NoSuchAlgorithmException ex) {
						// Each exception from verifying the token or sending the 401 ends
						// validation with null instead of propagating.
						return null;
					} catch (ServletException ex) {
						return null;
					} catch (IOException e) {
						return null;
					}
				}
			}
		}

		Authentication authentication =  super.validateRequest(request, res, mandatory);
		if(servletPath.endsWith("/j_security_check")){
			// Only a FormAuthentication result counts as success; any other result, such as a
			// challenge or a deferred result, goes to the failure branch.
			if(authentication instanceof FormAuthenticator.FormAuthentication){
				//login success
				theLogger.info("Login success");

				// The authenticated session's id is recorded as the active one, which makes later
				// logins from other sessions redirect while it stays managed.
				String incomingSessionId= request.getSession(false).getId(); 
				M11UserInformation.setActiveSessionId(incomingSessionId);
				M11UserInformation.setLoggedIn(true);

				// The event generator is fetched lazily and cached. If the registry has none yet,
				// the lookup is retried on each successful login.
				if (theEventGenerator == null) { 
					// if we have not connected to the event generator model then 
					// try to do so now... 
					theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class); 
					if (theEventGenerator == null) 
						theLogger.error("Cannot retrieve EventGenerator Data Model from DataModelRegistry!");  
				} 

				if (theEventGenerator != null) { 
					// if we have a reference to the event generator, send a 
					// log user in event... 
					theEventGenerator.logUserLoggedIn(); 
				} 
				
			}else{
				theLogger.warn("login failure");
				M11UserInformation.setLoggedIn(false);
			}
		}

		return authentication;
	}

	/**
	 * Returns true after redirecting to /logon in two cases: the address is locked out, or another
	 * login session is still live. In the second case the user is also flagged logged in and the
	 * client locked. A failed redirect still returns true.
	 */
	private boolean clientLockedOut(HttpServletRequest req, HttpServletResponse res) {

		// have they been locked out?
		String remoteAddress= M11UserInformation.getRemoteAddress(req);
		if(M11UserInformation.isLockedOut(remoteAddress)){
			try {			
				res.sendRedirect(res.encodeRedirectURL("/logon"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}

		if(hasActiveLoginSession()){
			try {	
				M11UserInformation.setLoggedIn(true);
				M11UserInformation.setClientLocked(true);
				res.sendRedirect(res.encodeRedirectURL("/logon"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Any lookup exception counts as no active session, as does an id the session manager no
	 * longer holds or no stored id at all.
	 */
	private boolean hasActiveLoginSession() {
		String incomingSessionId= M11UserInformation.getActiveSessionId();
		if(incomingSessionId!=null){
			try {
				return sessionHandler.getSessionManager().getManagedSession(incomingSessionId) != null;
			} catch (Exception e) {
				return false;
			}
		}
		return false;

	}
	
	/**
	 * Event generator cache, empty until the first successful login finds one.
	 */
	private IEventGenerator theEventGenerator; 
	
}
