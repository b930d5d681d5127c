/*
 * Filter that adds a fixed Content-Security-Policy header to each HTTP response before passing the
 * request down the chain. The policy allows sources only from this origin, plus inline and
 * evaluated scripts, inline styles, one extra connect target and blob workers.
 */
package com.meldevo.m11.components.webserver.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContentSecurityPolicyFilter implements Filter {
	private static final Logger logger = LogManager.getLogger(ContentSecurityPolicyFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, @NonNull FilterChain chain) throws IOException, ServletException {
		logger.debug("doFilter() - start");

		if (response instanceof HttpServletResponse) {
			HttpServletResponse resp = (HttpServletResponse) response;
			// The header is added before the chain runs, so it is in place before later filters or
			// servlets write the body.
			resp.addHeader("Content-Security-Policy", "default-src 'self'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; style-src 'self' 'unsafe-inline'; connect-src 'self' https://telemetry.example; worker-src 'self' blob:;");
		}
		// The chain runs for every response type; only HTTP responses get the header.
		chain.doFilter(request, response);

		logger.debug("doFilter() - end");

	}

	@Override
	public void destroy() {
	}
}
