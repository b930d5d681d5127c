/*
 * Filter that adds an Access-Control-Allow-Origin header naming the configured HTTPS server
 * address with every comma removed. Settings are rebuilt from the service manager on each request.
 * If reading them fails, the error is logged and the request goes on down the chain without the
 * header.
 */
package com.meldevo.m11.components.webserver.filters;

import com.meldevo.m11.components.webserver.WebServerSettings;
import com.meldevo.pcns.ServiceManager;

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
 * Filter to control access from different URL.
 *
 */
    public class AccessControlAllowOriginFilter implements Filter {
    private static final Logger logger = LogManager.getLogger(AccessControlAllowOriginFilter.class);
	private WebServerSettings theWebServerSettings;
	private ServiceManager services;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, @NonNull  FilterChain chain) throws IOException, ServletException, IllegalArgumentException {
		logger.debug("doFilter() - start");
		if (response instanceof HttpServletResponse) {
			try {
				// The fields are overwritten on each request, so they hold whatever the most
				// recent request read.
				services = ServiceManager.getInstance();
				theWebServerSettings = new WebServerSettings(services);
				HttpServletResponse resp = (HttpServletResponse) response;
				// Example: an address value "a,b" becomes "ab".
				resp.addHeader("Access-Control-Allow-Origin", theWebServerSettings.getHTTPSServerAddress().replaceAll(",",""));
			} catch (Exception e) {
				logger.error("doFilter() - failed", e);
			}
			// Runs after the try block, so a settings failure does not stop the request.
			chain.doFilter(request, response);
		}
		logger.debug("doFilter() - end");

	}

	@Override
	public void destroy() {
	}
}
