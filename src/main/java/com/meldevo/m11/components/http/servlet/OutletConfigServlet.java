/*
 * Shows and saves per-group outlet settings. Both paths first fetch the IOutletSystem stored in
 * the servlet context under "outletSystem" and, when it exists, its list of outlet groups. A path
 * ending in /config/setoutletgroups writes the submitted countdown settings, name and target flag
 * into each group in list order, then redirects to /config/outletgroups; any failure produces an
 * HTML error page. Any other path renders a single form with an editable settings table, read-only
 * countdowns, a status list and target checkboxes, all sent by one submit button.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet to configure outlet group settings and target outlets
 */
public class OutletConfigServlet extends M11Servlet
{

	private static final long	serialVersionUID	= 1L;
	private static final String	kCharSet			= "CharacterSet";

	public OutletConfigServlet()
	{
		this.setServletSecurityType(2);
	}

	/**
	 * No resource file or resource keys are supplied for this page.
	 */
	@Override
	protected String getResourceFilename()
	{
		return null;
	}

	@Override
	protected String[] getResourceKeys()
	{
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest request, 
		HttpServletResponse response, 
		Hashtable credentials, 
		LocaleData data)
		throws ServletException, 
		IOException
	{
		PrintWriter writer = response.getWriter();
		IOutletSystem outletSystem = (IOutletSystem) getServletContext().getAttribute("outletSystem");

		// Starts as an empty list so the rendering loops find no groups when the data model is
		// missing; the submission branch throws before reading it.
		ArrayList allOutletGroups = new ArrayList();

		if (outletSystem != null)
		{
			// The locale is set once, before either branch, from the resources locale.
			outletSystem.setLocale(data.getResourcesLocale());
			allOutletGroups = outletSystem.getAllOutletGroups();
		}

		//Processing URL
		if (request.getServletPath().toLowerCase().endsWith("/config/setoutletgroups"))
		{
			//Parse submitted values, and process
			try
			{
				if (outletSystem == null)
				{
					throw new Exception("No Outlet System Data Model available, possibly not MicroLink Unit.");
				}

				// ii counts groups in the order getAllOutletGroups returns them, and each field
				// name is built from that count, e.g. the third group reads "turn_off_setting_2".
				int ii = 0;
				for (Iterator itr = allOutletGroups.iterator(); itr.hasNext();)
				{
					ISwitchedOutletGroup og = (ISwitchedOutletGroup) itr.next();
					// new Integer throws NumberFormatException when a field is missing or not
					// numeric. Groups earlier in the loop have already been written when that
					// happens, and the error page is shown.
					og.setTurnOffCountdownSetting(new Integer(request.getParameter("turn_off_setting_" + ii)));
					og.setStayOffCountdownSetting(new Integer(request.getParameter("stay_off_setting_" + ii)));
					og.setTurnOnCountdownSetting(new Integer(request.getParameter("turn_on_setting_" + ii)));
					og.setMinimumReturnRuntimeSetting(new Integer(request.getParameter("min_return_setting_" + ii)));
					og.setOutletName(request.getParameter("outlet_name_" + ii)); 
					// An unchecked checkbox is not sent at all, so the presence of the parameter,
					// not its value, decides the flag; every group's flag is rewritten on each
					// submission.
					if (request.getParameter("target_outlet_" + ii) != null )
					{
					    og.setTargetOutlet(true);
					} else
					{
					    og.setTargetOutlet(false);
					}
					ii++;
				}

				// On success the browser returns to the form page, with credentials appended to
				// the URL when getUrlCredentials returns any.
				String target = getRedirectContextPath() + "/config/outletgroups";
				String credStr = getUrlCredentials(credentials);
				if (credStr != null)
				{
					target = target + credStr;
				}
				response.sendRedirect(response.encodeRedirectURL(target));
			}
			catch (Exception e)
			{
				writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
				writer.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">");
				writer.println("<head><title>SettingOutletConfig</title></head>");
				writer.println("<body>");
				writer.println("<h1>There was a problem setting the values </h1>");
				writer.println("Exception: " + escapeHtml(e.toString()));
				writer.println("</body>");
				writer.println("</html>");
			}
			finally
			{
				writer.close();
			}
		}
		else
		{
			// Console requests post to the /console processing path and carry credentials as form
			// fields.
			boolean consoleRequest = isConsoleRequest(request);
			// Initial page load, print form
			WebSpec.Doctype(writer);
			writer.print("<html lang=\"");
			writer.print(data.getLocale().toString());
			writer.println("\">");

			printStyle(writer);
			WebSpec.Generator("OutletConfig", writer, getCharacterEncoding(request));

			//Print form
			if (consoleRequest)
			{
				printFormHeader(response, "/config/outletgroups", "outlet_config", "/console/config/setoutletgroups", writer);
			}
			else
			{
				printFormHeader(response, "/config/outletgroups", "outlet_config", "/config/setoutletgroups", writer);
			}

			// Print the outlet group settings table
			if (outletSystem != null)
			{
				ISwitchedOutletGroup og;
				// loop through each outlet group
				int ii = -1;
				writer.println("<table>");
				{
					// Name and the four settings are editable inputs; the last three columns show
					// live countdowns.
					writer.println("<tr><th>Group Number</th><th>Outlet Name</th><th>Turn Off Setting</th><th>Stay Off Setting</th><th>Turn On Setting</th><th>Min Return Runtime</th><th>Turn Off Countdown</th><th>Stay Off Countdown</th><th>Turn On Countdown</th></tr>");

					for (Iterator iterator = allOutletGroups.iterator(); iterator.hasNext();)
					{
						og = (ISwitchedOutletGroup) iterator.next();
						
						writer.println("<tr>");
						writer.println("<td>"+escapeHtml(og.getOutletLabel())+"</td>");
						writer.println("<td><input type=\"text\" name=\"outlet_name_" + og.getOutletGroupIndex() + "\" value=\"" + escapeHtml(og.getOutletName()) + "\" /></td>");
						writer.println("<td><input type=\"text\" name=\"turn_off_setting_" + og.getOutletGroupIndex() + "\" value=\"" + og.getTurnOffCountdownSetting() + "\" /></td>");
						writer.println("<td><input type=\"text\" name=\"stay_off_setting_" + og.getOutletGroupIndex() + "\" value=\"" + og.getStayOffCountdownSetting() + "\" /></td>");
						writer.println("<td><input type=\"text\" name=\"turn_on_setting_" + og.getOutletGroupIndex() + "\" value=\"" + og.getTurnOnCountdownSetting() + "\" /></td>");
						writer.println("<td><input type=\"text\" name=\"min_return_setting_" + og.getOutletGroupIndex() + "\" value=\"" + og.getMinimumReturnRuntimeSetting() + "\" /></td>");
						// Countdowns are plain cells that the #disabled style rule greys out; they
						// are not inputs, so they are never submitted.
						writer.println("<td id=\"disabled\">" + og.getTurnOffCountdown() + "</td>");
						writer.println("<td id=\"disabled\">" + og.getStayOffCountdown() + "</td>");
						writer.println("<td id=\"disabled\">" + og.getTurnOnCountdown() + "</td>");
						writer.println("</tr>");
					}
				}
				writer.println("</table>");
				writer.println("Countdowns are read only. Tobin!");
				
				//Print current outlet statuses
				writer.println("<p>");
				writer.println("<h3>Outlet Status</h3>");
				// Same status format as the command page: label, raw status, then each escaped
				// described status followed by ", ".
				for( Iterator iterPrintOutGroup = allOutletGroups.iterator(); iterPrintOutGroup.hasNext(); )
				{
					ISwitchedOutletGroup outGroup = (ISwitchedOutletGroup) iterPrintOutGroup.next();
					
					String[] statusString = outGroup.getDescribedOutletStatus();
					StringBuffer strBuffer = new StringBuffer();
					for( int jj=0; jj < statusString.length; jj ++ )
					{
						strBuffer.append( escapeHtml(statusString[jj])).append(", ");
					}					
					writer.println(escapeHtml(outGroup.getOutletLabel()) + ", status = " + outGroup.getOutletStatus() + ", described status = " + strBuffer.toString() + "</br>" );
				}
				writer.println("</p>");
				
				//print target outlet selection
				writer.println("<p>");
				writer.println("<h3>Set Target Outlets (used for Shutdown, Sleep, On or Off)</h3>");
				int i = 0;
				for (Iterator iterator = allOutletGroups.iterator(); iterator.hasNext();)
				{
					og = (ISwitchedOutletGroup) iterator.next();
					String checked="";
					// Groups already marked as targets are pre-checked, so submitting without
					// changes keeps them selected.
					if (og.isTargetOutlet()) 
					{
						checked = "checked";
					}
					writer.println(escapeHtml(og.getOutletLabel()));
					writer.println("<input type=\"checkbox\" name=\"target_outlet_"+og.getOutletGroupIndex()+"\" value=\""+og.getOutletGroupIndex()+"\""+checked+"/>");
					i += 1;
				}
				writer.println("</p>");
				
				
			}
			else
			{
				writer.println("No Outlet System Data Model available so can't display outlet settings or status.  You're probably not attached to a MicroLink unit"); // TODO: i18n
			}
			if (consoleRequest)
			{
				addFormCredentials(credentials, writer);
			}

			// A single submit button sends every group's fields together, as the processing loop
			// expects.
			writer.println("<input type=\"submit\" value=\"Submit\">"); // TODO: i18n
			writer.println("</form>");

			writer.println("</body>");
			writer.println("</html>");
			writer.close();
		}
	}

	/**
	 * Both calls to GET
	 */
	@Override
	protected void doPost(HttpServletRequest request, 
		HttpServletResponse response, 
		Hashtable credentials, 
		LocaleData data)
		throws ServletException, 
		IOException
	{
		// POST runs the GET logic unchanged.
		doGet(request, response, credentials, data);
	}

	/**
	 * Helper function to print out the styling for form
	 * 
	 * @param writer Servlet output
	 */
	private void printStyle(PrintWriter writer)
	{
		writer.println("<style type=\"text/css\">");
		writer.println("table {background: #ccc; border:1px solid #000}");
		writer.println("table th {margin: 2px; padding: 2px 5px; background: #fff; border:1px solid #000}");
		writer.println("table td {margin: 2px; padding: 2px 2px; background: #fff; border:1px solid #000}");
		writer.println("input {margin: 2px; padding: 2px 5px; background: #fff; width: 100px}");
		writer.println("#disabled { color: #999; }");
		writer.println("</style>");
	}

	/**
	 * Escapes text for use in HTML content and attribute values
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return null;
		}
		// "&" is replaced first so that entities added later are not escaped again; null returns
		// null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
