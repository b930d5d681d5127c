/*
 * Jetty error handler that chooses per request how an error response ends. Methods other than GET,
 * POST and HEAD get an empty response; a 401 under /REST/ is left as is; any other error is
 * redirected with 302 to /error, with the status code, its reason phrase and the original path set
 * as request attributes.
 */
package com.meldevo.m11.components.webserver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.Callback;

public class APCErrorHandler extends ErrorHandler {

	private static final Logger logger = LogManager.getLogger(APCErrorHandler.class);

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String method = request.getMethod();

		if (!HttpMethod.GET.is(method) && !HttpMethod.POST.is(method) && !HttpMethod.HEAD.is(method)) {
			// do not produce anything in the response
			callback.succeeded();
			return true;
		} else {

			/* If REST -> don't redirect. Leave response as is. 
			 */
			if ( request.getHttpURI().getPath().startsWith("/REST/") && (response.getStatus() == 401) ) {
				callback.succeeded();
				return true;
			}
			
			// For example, status 404 gives the reason "Not Found", stored as message.
			String reason = HttpStatus.getMessage(response.getStatus());

			request.setAttribute("code", response.getStatus());
			request.setAttribute("message", reason);
			request.setAttribute("uri", request.getHttpURI().getPath());
			Response.sendRedirect(request, response, callback, 302,
					Response.toRedirectURI(request, "/error"), true);
			return true;
		}
	
	}
}
