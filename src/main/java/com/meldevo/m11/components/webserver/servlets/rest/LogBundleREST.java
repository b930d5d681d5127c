package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * REST endpoint behind the log bundle page's download button: answers a GET with the log bundle,
 * a zip file, as JSON (its name and its bytes in Base64), as the REST servlets write text.
 */
public class LogBundleREST extends RESTServlet {
	private static final long serialVersionUID = -2731708519934447706L;
	private static final Logger logger = LogManager.getLogger(LogBundleREST.class);

	/**
	 * Constructor
	 * 
	 * @param sm
	 *            Service Manager
	 */
	public LogBundleREST(ServiceManager sm) {
		super(sm);
	}

	/**
	 * Synchronized, so concurrent downloads build the bundle one at a time.
	 */
	@Override
	protected synchronized void doGet(PageContext context) throws ServletException, IOException {
		logger.debug("doGet() - start");
		HttpServletResponse response = context.getResponse();
		response.setContentType(APPLICATION_JSON);
		// The whole zip is held in memory, and Base64 grows it by a third: a 3 MB bundle becomes
		// about 4 MB of JSON text.
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		services.getLogBundleUtils().writeLogBundle(bundle);
		JSONObject json = new JSONObject();
		json.put("fileName", "LogBundle.zip");
		json.put("logBundle", Base64.getEncoder().encodeToString(bundle.toByteArray()));
		response.getWriter().print(json);
		response.getWriter().close();
		logger.debug("doGet() - end");
	}
}
