/*
 * Filter that adds a Content-Type header with the value "charset=utf-8" to each HTTP response,
 * then passes every request on down the chain.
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
 * Filter to control content type
 *
 */
public class ContentTypeFilter implements Filter {
	private static final Logger logger = LogManager.getLogger(ContentTypeFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, @NonNull FilterChain chain) throws IOException, ServletException {
		logger.debug("doFilter() - start");

		if (response instanceof HttpServletResponse) {
			HttpServletResponse resp = (HttpServletResponse) response;
			// It is added before the chain runs, so any later component that sets Content-Type
			// works on a response that already carries this value.
			resp.addHeader("Content-Type", "charset=utf-8");
		}
		// Non-HTTP responses skip the header but still reach the rest of the chain.
		chain.doFilter(request, response);

		logger.debug("doFilter() - end");

	}

	@Override
	public void destroy() {
	}
}
