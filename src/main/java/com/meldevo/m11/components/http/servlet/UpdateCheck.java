/*
 * Runs an update check on POST and answers with JSON. It sets the check-for-update object on the
 * shared data source with a null value. If that succeeds, it reads the registered auto-update data
 * model. The "updateAvailable" field then holds either a localized new-update message with an HTML
 * link, or the localized no-updates text. A failed set or any of the three caught exceptions
 * yields a 500 response, and GET yields 501. SetDataSource must be called before any POST is
 * served.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IAutoUpdate;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.services.AutoUpdate.CheckForUpdate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet implementation class UpdateCheck
 */
public class UpdateCheck extends PCBEServlet {

    private static final Logger logger = LogManager.getLogger(UpdateCheck.class);
	/**
	 * Shared by every instance of this servlet and assigned only through SetDataSource.
	 */
	private static IDataSource dataSource = null;

   /**
     * Sets the web servers data source.
     * @param theDataSource the data source.
     */
    static public void SetDataSource(IDataSource theDataSource)
    {
        dataSource = theDataSource;
    }

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> requestParametersMap,
			LocaleData locale) throws ServletException, IOException {
		try {
			// The value passed is null, so this set call acts as a trigger for the check rather
			// than storing data.
			SetResult result = dataSource.set(CheckForUpdate.kOid, null);
			if (result.wasSuccessful()) {
	
				logger.info("Check for update successful. Result={}", result.getExtendedInfo());
				// Null here means the registry holds no auto-update model or the model reports it
				// is up to date.
				String updateValue = getUpdateValue(locale);
				//set message to no updates available if no update available
				if (null == updateValue) {
					updateValue = locale.getProperty("NoUpdatesAvailable");
				}
				writeResponse(response, updateValue);
			} else {
				logger.error("Failed to check for update");
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
				 
		} catch (InvalidValueException | InvalidObjectIdException | CommunicationException e) {
			logger.error("Failed to check for update: {}", e.getMessage());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> requestParametersMap,
			LocaleData localeData) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
	
	/**
	 * Returns null unless an auto-update model exists and is out of date. For example, an update
	 * value of "x" yields the NewUpdateAvailable text, a space, then <a href="x"
	 * target="_blank">x</a>.
	 */
	private String getUpdateValue(LocaleData locale) {
		String tUpdateValue = null;
		IAutoUpdate tAutoUpdate = DataModelRegistry.getDataModel(IAutoUpdate.class);
		if (tAutoUpdate != null && !tAutoUpdate.isUpToDate()) {
			String tAutoUpdateValue = tAutoUpdate.getAutoUpdateValue();
			tAutoUpdateValue = "<a href=\"" + tAutoUpdateValue + "\" target=\"_blank\">" + tAutoUpdateValue + "</a>";
			StringBuilder tBuilder = new StringBuilder().append(locale.getProperty("NewUpdateAvailable"));
			tUpdateValue = tBuilder.append(" ").append(tAutoUpdateValue).toString();
		}
		return tUpdateValue;
	}

	private void writeResponse(HttpServletResponse response, String updateValue) throws IOException {
		JSONObject object = new JSONObject();
		object.put("updateAvailable", updateValue);
		response.setContentType("application/json");
		// Content type is set before the writer is obtained, and flush sends the JSON text
		// immediately.
		PrintWriter writer = response.getWriter();
		writer.print(object);
		writer.flush();
	}

}
