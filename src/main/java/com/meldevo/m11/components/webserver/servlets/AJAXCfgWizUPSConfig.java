package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.github.cliftonlabs.json_simple.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * This Servlet create and sends a dynamic JSON object on request for  UPS connection status check.
 * Used for configuration wizard (manualSetup)
  */
public class AJAXCfgWizUPSConfig extends AJAXServlet
{
	// ************************************************************************
	// Static Fields.
	// ************************************************************************
	private static final long serialVersionUID = -7082027058992611410L;

	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXCfgWizUPSConfig(ServiceManager mgr)
	{
		super(mgr);
	}
	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		HttpSession session = context.getSession();
		PrintWriter pw = new PrintWriter(context.getOutputWriter());

		/**
		 *  "clean" controls the connection status kept in the session
		 *  * values can be:
		 * "1" - to clear on start of the communication
		 * "2" - to disable the buttons during/while connecting to UPS
		 * "3" - to enable the buttons in case no connection was established-
		 * the current status is returned in every case
		 */
		String startStatus = context.getPostQueryValue("clean");

		// Any other "clean" value, or none, leaves the session untouched and only reports the
		// status.
		if (StringUtils.equals(startStatus, "1"))
		{
			// Clearing these attributes makes the next poll report false until a new result is
			// stored.
			session.setAttribute("comm_finished", null);
			session.setAttribute("config_ups_comm_status", null);
			session.setAttribute("disable_ogr_buttons", null);
		}

		else if(StringUtils.equals(startStatus, "2"))
		{
			session.setAttribute("disable_ogr_buttons", true);
		}

		else if(StringUtils.equals(startStatus, "3"))
		{
			session.setAttribute("disable_ogr_buttons", false);
		}

		context.getResponse().setContentType("application/json");

		// create dynamic JSON object with boolean status value
		Boolean ucs = false;
		JsonObject jsonObj = new JsonObject();
		try
		{
			// A value of another type fails the cast and is reported as false.
			ucs = (Boolean) session.getAttribute("config_ups_comm_status");
		}
		catch(Exception e)
		{
			ucs = false;
		}
		finally
		{
			// not yet set in the session
			if(ucs == null)
			{
				ucs = false;
			}
		}
		jsonObj.put("status", ucs);
		pw.print(jsonObj.toJson());
		pw.close();
	}
}
