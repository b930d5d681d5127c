package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.licensing.provider.LicensingServerException;
import com.meldevo.pcns.licensing.provider.LicensingValidationException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST endpoint for offline activation: POST takes the capability response file, made from the
 * request file that the offline provider wrote, as the request body and hands it to the licensing
 * manager.
 */
public class LicensingOfflineREST extends RESTServlet {
	private static final long serialVersionUID = 5209381146373628853L;
	private static final String IS_ACTIVATED = "isActivated";
	private static final Logger logger = LogManager.getLogger(LicensingOfflineREST.class);

	/**
	 * Constructor
	 * 
	 * @param sm
	 *            Service Manager
	 */
	public LicensingOfflineREST(ServiceManager sm) {
		super(sm);
	}

	/**
	 * Synchronized, so this servlet instance processes one offline response at a time.
	 */
	@Override
	protected synchronized void doPost(PageContext context) throws ServletException, IOException {
		logger.debug("doPost() - start");
		// An unauthorized caller gets only the unauthorized reply and no JSON body.
		if (!isAuthorized(context, false)) {
			sendUnauthorized(context);
			return;
		}
		HttpServletResponse response = context.getResponse();
		response.setContentType(APPLICATION_JSON);
		JSONObject json = new JSONObject();
		// A response the licensing library can not read is refused with its message.
		try {
			byte[] responseFile = context.getRequest().getInputStream().readAllBytes();
			// An empty body gives isActivated false without calling processResponse.
			json.put(IS_ACTIVATED, responseFile.length > 0 && licensingManager.processResponse(responseFile));
		} catch (LicensingValidationException | LicensingServerException e) {
			json.put("errorMessage", e.getMessage());
			json.put(IS_ACTIVATED, false);
		} catch (JSONException e) {
			logger.error(e);
		}
		response.getWriter().print(json);
		response.getWriter().close();
		logger.debug("doPost() - end");
	}
}
