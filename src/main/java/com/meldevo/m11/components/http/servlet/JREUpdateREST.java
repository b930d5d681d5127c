/*
 * Lists the available JRE updates on GET and passes the updateJRE request parameter to the
 * settings data model on POST. Both handlers first count down the login lockout for the caller's
 * remote address. Each request looks up IPCBESettings from DataModelRegistry again rather than
 * keeping it.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JREUpdateREST extends PCBEServlet {

	private static Logger logger = LogManager.getLogger(JREUpdateREST.class);
    private static IDataSource theDataSource = null;


	public JREUpdateREST() {
		 setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_ShutdownNow");
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable hshPathTokens, LocaleData localeData) throws ServletException, IOException {
		successfulLoginDecrementLoginAttempts(req);
		
		logger.debug("doGet");

		IPCBESettings theIPCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);

		resp.setContentType("application/json");

		// The returned collection is copied into a Vector, and the loop below casts its elements
		// to String.
		Vector vec = new Vector(theIPCBESettings.getAvailableJREUpdates());
		
		// An empty list still produces a body, the single line "No JRE Updates". Otherwise each
		// update goes on its own newline-terminated line.
		if(vec.isEmpty()) {
			resp.getWriter().print("No JRE Updates\n");
		} else {
			for (String s : (Vector<String>)vec) {
				resp.getWriter().print(s + "\n");
			}
		}
		
		// Closing the writer ends the response body.
		resp.getWriter().close();
		
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable hshPathTokens, LocaleData localeData) throws ServletException, IOException {
		successfulLoginDecrementLoginAttempts(req);
		logger.debug("doPost");

		resp.setContentType("application/json");
		String update = req.getParameter("updateJRE");
		
		// Only a value other than the empty string reaches applyJREUpdates, and it is passed on
		// unchanged.
		if(!"".equals(update)) {
			logger.debug("update:" + update);
			
			IPCBESettings theIPCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);
			theIPCBESettings.applyJREUpdates(update);
		}
		logger.debug("doPost DONE");

	}
	
	public static void SetDataSource(IDataSource theDataSource) {
		logger.debug("SetDataSource: " + theDataSource);
		JREUpdateREST.theDataSource = theDataSource;
	}
	

	/**
	 * Runs at the start of both handlers and counts down the lockout kept for the request's remote
	 * address.
	 */
	private void successfulLoginDecrementLoginAttempts(HttpServletRequest req) {
		M11UserInformation.countDownLockOut(M11UserInformation.getRemoteAddress(req));
	}
}
