/*
 * Jetty handler that stores the request's character encoding in the request attribute "charset"
 * and then marks the request unhandled, so it does no response work of its own.
 */
package com.meldevo.m11.components.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class APCAbstractHandler extends AbstractHandler {

	public APCAbstractHandler() {}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws IOException, ServletException {
		// getCharacterEncoding can return null when the client sent no charset, in which case the
		// attribute is set to null.
		httpServletRequest.setAttribute("charset", httpServletRequest.getCharacterEncoding());
	   // Keeping the request unhandled lets a handler list carry on to the next handler that
	   // produces the real response.
	   baseRequest.setHandled(false);
	}
}
