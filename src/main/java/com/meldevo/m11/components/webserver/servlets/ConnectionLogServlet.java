/*
 * Answers AJAX POSTs with the connection log, using the service's date and time formatting. It
 * skips the wizard check for every request.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.cfgwizard.pages.ConnectionLog;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class ConnectionLogServlet extends AJAXServlet {
	private static final long serialVersionUID = 5182010140088208531L;

	public ConnectionLogServlet(ServiceManager services) {
		super(services);
	}

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException {
		context.writeHTML(new ConnectionLog(services.getDateTimeFormatUtils()));
	}

	@Override
	protected boolean isWizardNeeded(HttpServletRequest req) {
		return false;
	}
}
