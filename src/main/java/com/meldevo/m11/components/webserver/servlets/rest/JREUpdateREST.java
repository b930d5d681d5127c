/*
 * Exposes JRE update files over REST. GET lists the names of the files JREUtils reports as
 * available, one per line. POST passes the updateJRE request parameter to JREUtils.applyJREUpdates
 * after a form-token check.
 */
package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.util.JREUtils;
import com.meldevo.pcns.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JREUpdateREST extends RESTServlet {
	private static final long serialVersionUID = -9185406120064579115L;
	private static final Logger logger = LogManager.getLogger(JREUpdateREST.class);

	/**
	 * Constructor
	 * 
	 * @param sm
	 *            Service Manager
	 */
	public JREUpdateREST(ServiceManager sm) {
		super(sm);
	}

	@Override
	protected synchronized void doPost(PageContext context) throws ServletException, IOException {
		logger.debug("doPost");

		HttpServletResponse response = context.getResponse();
		HttpServletRequest request = context.getRequest();
		response.setContentType("application/json");

		// A failed token check answers 401 and returns before the parameter is read, so no update
		// is applied.
		if (!verifyFormToken(context, false)) {
			response.sendError(401);
			return;
		}

		String jreUpdate = request.getParameter("updateJRE");
		// A blank or absent value leaves updates untouched; either way the response body stays
		// empty.
		if (StringUtils.isNotBlank(jreUpdate)) {
			JREUtils.applyJREUpdates(jreUpdate);
		}

		logger.debug("doPost DONE");
	}

	@Override
	protected void doGet(PageContext context) throws ServletException, IOException {
		HttpServletResponse response = context.getResponse();
		response.setContentType("application/json");
		List<File> updates = JREUtils.getAvailableJREUpdates();
		// An empty list gives the single line "No JRE Updates"; otherwise each name ends with a
		// newline, so two files give two lines.
		if (updates.isEmpty()) {
			response.getWriter().print("No JRE Updates\n");
		} else {
			for (File update : updates) {
				// An IOException while printing one name is logged, and the loop goes on with the
				// next file.
				try {
					response.getWriter().print(update.getName() + "\n");
				} catch (IOException e) {
					logger.warn(e);
				}
			}
		}
		response.getWriter().close();
	}
}
