/*
 * Checks SimpliVity credentials over AJAX POST. The posted current password must equal the one
 * held by the auth helper, and username and new password must not be blank; otherwise the reply is
 * 401. It then tests OVC connections for the configured hosts with the posted username and new
 * password. A success status returns the result JSON, and any other status returns 401.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.github.cliftonlabs.json_simple.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AJAXSimplivityCheckPassword extends AJAXServlet {

	private static final Logger logger = LogManager
			.getLogger(AJAXSimplivityCheckPassword.class);

	private static final long serialVersionUID = 3572585194580417576L;

	public AJAXSimplivityCheckPassword(ServiceManager services) {
		super(services);
	}

	@Override
	protected void doPost(PageContext pageContext) throws ServletException,
			IOException {
		logger.debug("doPost() - start");
		try {
			if (verifyFormToken(pageContext, false)) {
				final String currentPassword = pageContext
						.getPostQueryValue("currentpw");
				final String newPassword = pageContext
						.getPostQueryValue("newPassword");
				// Only the username is trimmed; both passwords are compared and passed on exactly
				// as posted.
				final String username = StringUtils.trim(pageContext
						.getPostQueryValue("username"));
				final String passwordString = services.getAuthHelper()
						.getSimplivityPassword();

				// Reject the attempt if we don't have good data.
				if (StringUtils.isBlank(username)
						|| StringUtils.isBlank(newPassword)
						|| !StringUtils.equals(passwordString, currentPassword)) {
					logger.error("doPost() - Rejecting blank or mismatched passwords.");
					pageContext.getResponse().sendError(
							HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}

				final JsonObject result = services
						.getSimplivityUtils()
						.checkOvcConnections(
								username,
								newPassword,
								false,
								services.getVirtualConfigurationManager()
										.getConfiguredHosts());

				// The status is unboxed below, so the result has to carry an Integer under status.
				final Integer status = (Integer) result.get("status");
				logger.error("doPost() - Got Status: {}", status);

				if (ConnectionStatus.CONNECTION_SUCCESS.getStatus() == status.intValue()) {

					// Closing this wrapper also closes the page's output writer, because
					// PrintWriter.close closes the writer it wraps.
					PrintWriter writer = new PrintWriter(
							pageContext.getOutputWriter());
					writer.print(result.toJson());
					writer.close();

				} else {
					pageContext.getResponse().sendError(
							HttpServletResponse.SC_UNAUTHORIZED);
				}

			}
		} catch (IOException e) {
			logger.error(e);
		}
		logger.debug("doPost() - end");
	}
}
