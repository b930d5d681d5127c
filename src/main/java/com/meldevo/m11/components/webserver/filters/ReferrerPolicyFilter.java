/*
 * Filter that adds a Referrer-Policy header of strict-origin-when-cross-origin to each HTTP
 * response, then passes every request on down the chain.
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

/**
 * Filter to control Referrer.
 *
 */
public class ReferrerPolicyFilter implements Filter {
	private static final Logger logger = LogManager.getLogger(ReferrerPolicyFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, @NonNull FilterChain chain) throws IOException, ServletException, IllegalArgumentException {
		logger.debug("doFilter() - start");

		if (response instanceof HttpServletResponse) {
			HttpServletResponse resp = (HttpServletResponse) response;
			// With this value, same-origin requests send the full URL, cross-origin requests send
			// only the origin, and nothing is sent when going from HTTPS to HTTP.
			resp.addHeader("Referrer-Policy", "strict-origin-when-cross-origin");
		}
		// Non-HTTP responses skip the header but still continue down the chain.
		chain.doFilter(request, response);

		logger.debug("doFilter() - end");
	}

	@Override
	public void destroy() {

	}
}
