/*
 * Serves an outlet command page and carries out the commands chosen on it. If the servlet path
 * ends in /config/setoutletcommand (in any case), the request is a submission. The name of the
 * submit button that was pressed picks which select box supplies the command and which outlet
 * group indexes it acts on. That command string becomes one call on the IOutletSystem held in the
 * servlet context under "outletSystem", and the browser is then redirected to
 * /config/outletcommand. Any other path renders the form: status lists for all, targeted and PCBE
 * groups, then select boxes with submit buttons built from the same name constants the parser
 * reads.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet to perform commands on PowerChute Outlet Groups
 */
public class OutletCommandServlet extends M11Servlet
{
	private static final long	serialVersionUID		= -6458250214000779483L;

	private static final String kCharSet				= "CharacterSet";

	/**
	 * Option values written into every select box and compared against the submitted command, so
	 * rendering and parsing must use these same strings.
	 */
	private static final String kNoAction				= "no_action";
	private static final String kOnImmediately			= "on_immediately";
	private static final String kOnDelay				= "on_delay";
	private static final String kOffImmediately			= "off_immediately";
	private static final String kOffDelay				= "off_delay";
	private static final String kShutdownImmediately	= "shutdown_immediately";
	private static final String kShutdownDelay			= "shutdown_delay";
	private static final String kRebootImmediately		= "reboot_immediately";
	private static final String kRebootDelay			= "reboot_delay";
	private static final String kCancel					= "cancel_command";
	/**
	 * Per-group field prefixes: the group index is appended, e.g. "submit_button_3" pairs with
	 * "option_command_outlet_3", and parsing strips the prefix to get 3 back.
	 */
	private static final String kOptionBoxName			= "option_command_outlet_";
	private static final String kSubmitButtonName		= "submit_button_";
	/**
	 * Fixed names for the controls acting on the whole targeted set and on the PCBE group.
	 */
	private static final String kTargetOutletsOptionBoxName	= "target_outlets_option_command";
	private static final String kTargetOutletsSubmitButton	= "target_outlets_submit_button";
	private static final String kPCBEOutletOptionBoxName	= "pcbe_outlet_option_command";
	private static final String kPCBEOutletSubmitButton		= "pcbe_outlet_submit_button";

	public OutletCommandServlet()
	{
		this.setServletSecurityType(2);
	}

	/**
	 * Currently no "help" exists for OC
	 */
	@Override
	protected String getResourceFilename()
	{
		// NOT NEEDED
		return null;
	}

	/**
	 * Currently no "help" exists for OC
	 */
	@Override
	protected String[] getResourceKeys()
	{
		// NOT NEEDED
		return null;
	}

	/**
	 * Check if form is being loaded to display, or to be processed (based on URL called), process or print form as needed
	 * 
	 * @param request HTTP servlet request
	 * @param response HTTP servlet response
	 * @param credentials HTTP header data
	 * @param data HTTP locale data
	 * @throws ServletException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest request,
		HttpServletResponse response,
		Hashtable credentials,
		LocaleData data)
		throws ServletException,
		IOException
	{
		// Sets the session attribute "nohelp" on every request, submissions included.
		request.getSession().setAttribute("nohelp", true);
		PrintWriter writer = response.getWriter();

		//Processing URL
		if (request.getServletPath().toLowerCase().endsWith("/config/setoutletcommand"))
		{
			//Parse submitted values, and process
			try
			{
				// The data model is looked up on each request; if it is absent, the throw lands in
				// the catch block, which writes the error page instead of redirecting.
				IOutletSystem outletSystem = (IOutletSystem) getServletContext().getAttribute("outletSystem");

				if (outletSystem == null)
				{
					throw new Exception("No Outlet System Data Model available, possibly not MicroLink Unit.");
				}
				// The locale is set before any command call so that text produced by the data
				// model follows the requester's resources locale.
				outletSystem.setLocale(data.getResourcesLocale()); //ensure using correct performance language
				ArrayList outletGroups = outletSystem.getAllOutletGroups();
				// k is the highest group number a submission may name; it is one less than the
				// group count when a main outlet group exists. Example: 4 groups with a main group
				// give k = 3, so "submit_button_4" is rejected and "submit_button_3" is accepted.
				int k = outletGroups.size();

				if (outletSystem.isMainOutletGroup())
				{
					k--;
				}
				// Starting at k lets the target and PCBE branches, which never set currNumber,
				// pass the range check below.
				int currNumber = k;
				String command = "";
				ArrayList outlets = new ArrayList();
				Enumeration paramNames = request.getParameterNames();

				// Only the first matching button parameter that getParameterNames yields is used;
				// each branch breaks out of the scan.
				while (paramNames.hasMoreElements())
				{
					String paramName = (String) paramNames.nextElement();

					if (paramName.startsWith(kTargetOutletsSubmitButton))
					{
						command = request.getParameter(kTargetOutletsOptionBoxName);
						// The outlets come from the data model, not the request, so the command
						// applies to whichever groups are marked as targets at that moment.
						outlets = outletSystem.getTargetOutlets();

						break;
					}
					else if (paramName.startsWith(kPCBEOutletSubmitButton))
					{
						command = request.getParameter(kPCBEOutletOptionBoxName);
						ISwitchedOutletGroup outletGroup = outletSystem.getPCBEOutletGroup();

						if (outletGroup == null)
						{
							// Caught below and reported on the error page; no command is sent.
							throw new DataModelException("no selected pcbe outletgroup");
						}
						outlets.add(outletGroup.getOutletGroupIndex());

						break;
					}
					else if (paramName.startsWith(kSubmitButtonName))
					{
						// The text after the prefix must parse as an integer, otherwise
						// NumberFormatException is raised and reported on the error page.
						currNumber = new Integer(paramName
							.substring(kSubmitButtonName.length()))
							.intValue();
						// If no select box with this number was submitted, command is null and the
						// equals call below throws NullPointerException, which also ends on the
						// error page.
						command = request.getParameter(kOptionBoxName + currNumber);
						outlets.add(currNumber);

						break;
					}
				}

				// Rejects a number above k, and also the case where no known button parameter was
				// seen, because command then keeps its initial empty string.
				if ((currNumber > k) || (command.equals("")))
				{
					throw new Exception("Invalid outlet selected for command");
				}

				// no_action passes validation but makes no call, and the request still redirects;
				// a value matching no constant behaves the same way.
				if ((!command.equals("")) && (!command.equals(kNoAction)))
				{
					//Tell the PCBE what to do.
					if (command.equals(kOnImmediately))
					{
						// The immediate and delayed variants differ only in the first boolean:
						// false here, true in the delayed call.
						outletSystem.turnOnTargetOutlets(false, true, outlets);
					}

					if (command.equals(kOnDelay))
					{
						outletSystem.turnOnTargetOutlets(true, true, outlets);
					}

					if (command.equals(kOffImmediately))
					{
						outletSystem.turnOffTargetOutlets(false, outlets);
					}

					if (command.equals(kOffDelay))
					{
						outletSystem.turnOffTargetOutlets(true, outlets);
					}

					if (command.equals(kShutdownImmediately))
					{
						outletSystem.shutdownTargetOutlets(false, true, outlets);
					}

					if (command.equals(kShutdownDelay))
					{
						outletSystem.shutdownTargetOutlets(true, true, outlets);
					}

					if (command.equals(kRebootImmediately))
					{
						// For reboot, the third flag also follows the delay choice: false when
						// immediate, true when delayed.
						outletSystem.rebootTargetOutlets(false, true, false, outlets);
					}

					if (command.equals(kRebootDelay))
					{
						outletSystem.rebootTargetOutlets(true, true, true, outlets);
					}

					if (command.equals(kCancel))
					{
						// Cancel takes only the outlet list, with no delay flags.
						outletSystem.cancelCommand(outlets);
					}
				}
				// After a successful submission the browser returns to the form page, and
				// credentials from getUrlCredentials are appended to the URL when there are any.
				String target = getRedirectContextPath() + "/config/outletcommand";
				String credStr = getUrlCredentials(credentials);

				if (credStr != null)
				{
					target = target + credStr;
				}
				// encodeRedirectURL lets the container add a session id to the URL when the
				// session is not tracked by cookie.
				response.sendRedirect(response.encodeRedirectURL(target));
			}
			catch (Exception e)
			{
				// Any exception from the lookup, the parsing or the command calls ends here; the
				// exception text is HTML-escaped before it is written.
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
				// The writer is closed on both the redirect path and the error path.
				writer.close();
			}
		}
		else
		{
			// Console requests post to the /console form of the processing URL and get credentials
			// written as form fields near the end of the page.
			boolean consoleRequest = isConsoleRequest(request);

			//Initial page load, print form
			WebSpec.Doctype(writer);
			writer.print("<html lang=\"");
			writer.print(data.getLocale().toString());
			writer.println("\">");
			printStyle(writer);
			WebSpec.Generator("OutletCommand", writer, getCharacterEncoding(request));

			//Print Form
			String caption = "outlet_command";

			if (consoleRequest)
			{
				printFormHeader(response, "/config/outletcommand", caption, "/console/config/setoutletcommand", writer);
			}
			else
			{
				printFormHeader(response, "/config/outletcommand", caption, "/config/setoutletcommand", writer);
			}
			// If the data model is missing, a message is printed instead of status and controls,
			// but the form header and closing tags are still written.
			IOutletSystem out = (IOutletSystem) getServletContext().getAttribute("outletSystem");

			if (out != null)
			{
				out.setLocale(data.getLocale()); //ensure using correct performance language
				ArrayList outsGroups = out.getAllOutletGroups();

				//Print current outlet statuses
				writer.println("<p>");
				writer.println("<h1>Outlet Status</h1>");
				// Three status sections share one helper: all groups, groups currently marked as
				// targets, and the PCBE group in a one-element list that is empty when none
				// exists.
				printOutletStatus(writer, outsGroups, data.getLocale());
				//print current target outlets statuses
				writer.println("<h2>Targeted Outlet Status</h2>");
				ArrayList targetOutsGroups = out.getTargetOutletGroups();
				printOutletStatus(writer, targetOutsGroups, data.getLocale());
				//print pcbe target outlet status
				writer.println("<h2>PCBE Outlet Status</h2>");
				ArrayList pcbeOutsGroups = new ArrayList();
				ISwitchedOutletGroup pcbeOutletGroup = out.getPCBEOutletGroup();
				if (pcbeOutletGroup != null)
				{
					pcbeOutsGroups.add(pcbeOutletGroup);
				}
				printOutletStatus(writer, pcbeOutsGroups, data.getLocale());
				writer.println("</p>");

				writer.println("<h1>Perform Command on Outlets:</h1>");
				// One select box and button per group, both named with the group index so the
				// submission branch can tell which group's button was pressed.
				Iterator iterator = outsGroups.iterator();

				while (iterator.hasNext())
				{
					ISwitchedOutletGroup og = (ISwitchedOutletGroup) iterator.next();
					writer.println("<p>" + escapeHtml(og.getOutletLabel()) + ":");
					writer.println("<select size=\"1\" name=\"" + kOptionBoxName + og.getOutletGroupIndex() + "\">");
					writer.println("  <option value=\"" + kNoAction + "\">No Action</option>");
					writer.println("  <option value=\"" + kOnImmediately + "\">On Immediately</option>");
					writer.println("  <option value=\"" + kOnDelay + "\">On with Delay</option>");
					writer.println("  <option value=\"" + kOffImmediately + "\">Off Immediately</option>");
					writer.println("  <option value=\"" + kOffDelay + "\">Off with Delay</option>");
					writer.println("  <option value=\"" + kRebootImmediately + "\">Reboot Immediately</option>");
					writer.println("  <option value=\"" + kRebootDelay + "\">Reboot with Delay</option>");
					writer.println("  <option value=\"" + kShutdownImmediately + "\">Shutdown Immediately, AC Restart</option>");
					writer.println("  <option value=\"" + kShutdownDelay + "\">Shutdown with Delay, AC Restart</option>");
					writer.println("  <option value=\"" + kCancel + "\">Cancel current command</option>");
					writer.println("</select>");
					writer.println("<input type=\"submit\" name=\"" + kSubmitButtonName + og.getOutletGroupIndex() + "\" value=\"Submit\">");
					writer.println("</p>");
				}
				writer.println("</p>");
				// The targeted and PCBE controls appear only when their lists are non-empty, so
				// their buttons cannot be submitted otherwise.
				if (targetOutsGroups.size() > 0)
				{
					writer.println("<p>Targeted Outlets:");
					writer.println("<select size=\"1\" name=\"" + kTargetOutletsOptionBoxName + "\">");
					writer.println("  <option value=\"" + kNoAction + "\">No Action</option>");
					writer.println("  <option value=\"" + kOnImmediately + "\">On Immediately</option>");
					writer.println("  <option value=\"" + kOnDelay + "\">On with Delay</option>");
					writer.println("  <option value=\"" + kOffImmediately + "\">Off Immediately</option>");
					writer.println("  <option value=\"" + kOffDelay + "\">Off with Delay</option>");
					writer.println("  <option value=\"" + kRebootImmediately + "\">Reboot Immediately</option>");
					writer.println("  <option value=\"" + kRebootDelay + "\">Reboot with Delay</option>");
					writer.println("  <option value=\"" + kShutdownImmediately + "\">Shutdown Immediately, AC Restart</option>");
					writer.println("  <option value=\"" + kShutdownDelay + "\">Shutdown with Delay, AC Restart</option>");
					writer.println("  <option value=\"" + kCancel + "\">Cancel current command</option>");
					writer.println("</select>");
					writer.println("<input type=\"submit\" name=\"" + kTargetOutletsSubmitButton + "\" value=\"Submit\">");
					writer.println("</p>");
				}
				//if there's a PCBE outlet, display it
				if (pcbeOutsGroups.size() > 0)
				{
					writer.println("<p>PCBE Outlet:");
					writer.println("<select size=\"1\" name=\"" + kPCBEOutletOptionBoxName + "\">");
					writer.println("  <option value=\"" + kNoAction + "\">No Action</option>");
					writer.println("  <option value=\"" + kOnImmediately + "\">On Immediately</option>");
					writer.println("  <option value=\"" + kOnDelay + "\">On with Delay</option>");
					writer.println("  <option value=\"" + kOffImmediately + "\">Off Immediately</option>");
					writer.println("  <option value=\"" + kOffDelay + "\">Off with Delay</option>");
					writer.println("  <option value=\"" + kRebootImmediately + "\">Reboot Immediately</option>");
					writer.println("  <option value=\"" + kRebootDelay + "\">Reboot with Delay</option>");
					writer.println("  <option value=\"" + kShutdownImmediately + "\">Shutdown Immediately, AC Restart</option>");
					writer.println("  <option value=\"" + kShutdownDelay + "\">Shutdown with Delay, AC Restart</option>");
					writer.println("  <option value=\"" + kCancel + "\">Cancel current command</option>");
					writer.println("</select>");
					writer.println("<input type=\"submit\" name=\"" + kPCBEOutletSubmitButton + "\" value=\"Submit\">");
					writer.println("</p>");
				}
			}
			else
			{
				writer.println("No Outlet System Data Model available so can't display outlet settings or status.  You're probably not attached to a MicroLink unit"); // TODO: i18n
			}
			if (consoleRequest)
			{
				addFormCredentials(credentials, writer);
			}
			writer.println("</form>");
			writer.println("</body>");
			writer.println("</html>");
			writer.close();
		}
	}

	/**
	 * Writes one line per group: the escaped label, the raw status value, then each described
	 * status escaped and followed by ", ". Example: {"On","Idle"} gives "On, Idle, ". An empty
	 * list writes nothing.
	 */
	private void printOutletStatus(PrintWriter writer, ArrayList outsGroups, Locale locale)
	{
		Iterator iterator = outsGroups.iterator();

		while (iterator.hasNext())
		{
			ISwitchedOutletGroup og = (ISwitchedOutletGroup) iterator.next();

			String[] statusString = og.getDescribedOutletStatus();
			StringBuffer strBuffer = new StringBuffer();

			for (int ii = 0; ii < statusString.length; ii++)
			{
				strBuffer.append(escapeHtml(statusString[ii])).append(", ");
			}
			writer.println(escapeHtml(og.getOutletLabel())
				+ ", status = "
				+ og.getOutletStatus()
				+ ", described status = "
				+ strBuffer.toString()
				+ "</br>");
		}

	}

	/**
	 * All things from GET
	 */
	@Override
	protected void doPost(HttpServletRequest request,
		HttpServletResponse response,
		Hashtable credentials,
		LocaleData data)
		throws ServletException,
		IOException
	{
		// POST runs the GET logic unchanged, so either method works on both paths.
		doGet(request, response, credentials, data);
	}

	/**
	 * Prints style for form
	 * 
	 * @param writer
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
		// "&" is replaced first so the entities added by later replacements are not escaped a
		// second time, e.g. "a<b" becomes "a&lt;b". Null input returns null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
