/*
 * Adds a lockout per client address to HTTP Basic authentication. Each validation first asks
 * M11UserInformation whether the remote address is locked out; if it is, a 403 is sent and
 * processing stops. Otherwise one more attempt is counted for that address before the standard
 * Basic check runs. The lockout check must stay ahead of the increment, so a locked-out client is
 * not counted again.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;
import com.meldevo.m11.components.http.WebServerSettings;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.nested.Authentication;
import org.eclipse.jetty.ee8.security.ServerAuthException;
import org.eclipse.jetty.ee8.security.authentication.BasicAuthenticator;

public class APCBasicAuthenticator extends BasicAuthenticator {
	private WebServerSettings webServerSettings = null;

	@Override
	public Authentication validateRequest(ServletRequest request, ServletResponse response, boolean mandatory) throws ServerAuthException {

		// don't allow if user is locked out
		if (clientLockedOut(request, response)) {
			// Returning ResponseSent tells Jetty the 403 is already written, so it neither
			// continues authentication nor sends its own challenge.
			return new Authentication.ResponseSent() {};
		}

		// increment the login attempt count
		incrementLoginAttempts(request);

		// do the old validate request
		return super.validateRequest(request, response, mandatory);
	}

	/**
	 * Writes the 403 itself. If sending it throws, the stack trace is printed but true is still
	 * returned, so the request is refused anyway.
	 */
	private boolean clientLockedOut(ServletRequest request, ServletResponse response) {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		String remoteAddress= M11UserInformation.getRemoteAddress(req);
		if(M11UserInformation.isLockedOut(remoteAddress)){
			try {			
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Every request that gets past the lockout counts as an attempt, even one whose credentials
	 * later succeed, because counting happens before the credentials are checked.
	 */
	private void incrementLoginAttempts(ServletRequest request){
		HttpServletRequest req = (HttpServletRequest) request;

		String remoteAddress= M11UserInformation.getRemoteAddress(req);
		M11UserInformation.countUpLockOut(remoteAddress);
	}
}
