/*
 * Filter that adds an X-XSS-Protection header to each HTTP response, then passes every request on
 * down the chain.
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
 * Filter to control X-XSS protection.
 *
 */
public class XXSSProtectionFilter implements Filter {
	private static final Logger logger = LogManager.getLogger(XXSSProtectionFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, @NonNull FilterChain chain) throws IOException, ServletException {
		logger.debug("doFilter() - start");

		if (response instanceof HttpServletResponse) {
			HttpServletResponse resp = (HttpServletResponse) response;
			// The 1 turns on the browser's filter, and mode=block makes it stop rendering the page
			// when cross-site scripting is detected, rather than cleaning the page.
			resp.addHeader("X-XSS-Protection", "1; mode=block");
		}
		// Non-HTTP responses skip the header but still continue down the chain.
		chain.doFilter(request, response);

		logger.debug("doFilter() - end");
	}

	@Override
	public void destroy() {
	}
}
