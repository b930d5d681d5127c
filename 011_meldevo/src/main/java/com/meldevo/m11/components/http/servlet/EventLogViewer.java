/*
 * Serves the event log web page. A GET on a path ending in /eventlog forwards to a JSP. A POST
 * does one of three things: it returns one page of logged events as JSON for a jQuery DataTables
 * table, exports the log to a file and reports its path, or erases the log and redirects back.
 * Every read and write of device data goes through the get and set helpers, which share one static
 * IDataSource across all instances, so SetDataSource must run before any request is handled. The
 * GET stores a form token, and the export and clear POSTs verify it before they act.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.http.servlet.helper.DataTablesParamUtility;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.JQueryDataTableParamModel;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.eventLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.eventLoggingGroup.ExportLogFile;
import com.meldevo.m11.ds.services.eventLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.eventLoggingGroup.LoggedEvents;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class EventLogViewer extends PCBEServlet
{
	private static final long serialVersionUID = -7407626031321011291L;
	private static Logger logger = Logger.getLogger(EventLogViewer.class);

	private static final String		FORM_NAME						= "eventlogviewerform";
	private static final String		ATTR_EVENT_LOGGING_CONFIGURED	= "eventLoggingConfigured";
	private static final String		ATTR_DATA_LOG_SETTINGS_URL		= "logsettingsurl";
	
	private static final String		kTimeFormatPattern				= "HH:mm:ss";
	private static final String		kJsonDate						= "date";
	private static final String		kJsonTime						= "time";
	private static final String		kJsonEvent						= "event";
	private static final String		kClear 							= "clear";
	private static final String		kExport 						= "export";
	
	// The dataSource gives us access to get/set values in the ED's data model
	private static IDataSource	dataSource		= null;
	
	// the ObjectId of the Logged Events objects
	private static final ObjectId			kLoggedEventsOid		= LoggedEvents.kOid;
	
	private static final ObjectId eraseLogFileOid		= EraseLogFile.kOid;
	private static final ObjectId exportLogFileOid		= ExportLogFile.kOid;
	
	//identifies the Event Log enable/disable logging object id
	private static final ObjectId kEventLogEnableLoggingOid	= EnableLogging.kOid;
	
	// The file name that will be used for exported event logs
	public static final String EVENT_LOG_EXPORT_FILE_NAME = "EventLog.txt";

	/**
	 * Registers the context help page for this servlet; the fragment after # picks the section
	 * inside DataLog.html.
	 */
	public EventLogViewer()
	{
		setHelpPageURL("/contexthelp?page=DataLog.html#wp1047795");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable theFormFields, LocaleData localeData)
					throws ServletException, IOException
	{
		logger.trace("Received Request: " + request.getServletPath());
		
		// Only paths ending in /eventlog render the page; any other GET path is answered with 501
		// Not Implemented.
		if (request.getServletPath().endsWith("/eventlog"))
		{
			// The enabled flag read from the data model is handed to the JSP under
			// ATTR_EVENT_LOGGING_CONFIGURED, next to the log settings link.
			boolean eventLoggingEnabled = (Boolean)get(kEventLogEnableLoggingOid);
			
			FormPage page = new FormPage(localeData, "Log.EventLog", FORM_NAME, null, "/eventlog", "Log.EventLog");
			page.setBanner(getBanner(request, localeData));
			page.setMenus(getMenus(localeData));
			page.setAction("/eventlog");

			request.setAttribute("localeData", localeData);
			request.setAttribute("page", page);
			request.setAttribute(ATTR_EVENT_LOGGING_CONFIGURED, eventLoggingEnabled);
			request.setAttribute(ATTR_DATA_LOG_SETTINGS_URL, "/logsettings");
			
			/* Set the form token */
			setFormToken(request);
			
			request.getRequestDispatcher("/jsp/eventlog.jsp").forward(request, response);
		}
		else
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable theFormFields, LocaleData localeData)
					throws ServletException, IOException
	{
		logger.trace("Received Request: " + request.getServletPath());

		// Answers a DataTables Ajax request with one page of rows, newest first, and echoes sEcho
		// so the client can match the reply to its request.
		if (request.getServletPath().endsWith("/eventlogupdate"))
		{
			JSONObject responseObj = new JSONObject();
			JSONArray array = new JSONArray();
			int maxDisplayEvents = 0;
			int displayedEventCount = 0;
			int totalEventCount = 0;
			
			JQueryDataTableParamModel param = DataTablesParamUtility.getParam(request);
			
			logger.trace("Datatables Ajax Request Sequence Number (sEcho) = "+ param.sEcho);
			
			ILogAccessor logAccessor = (ILogAccessor) get(kLoggedEventsOid);
			
			// With no accessor or an empty log the loop is skipped, and the reply carries zero
			// totals and an empty aaData array.
			if (logAccessor != null && logAccessor.getSize() > 0)
			{
				// The date uses the locale's short style, while the time always uses the fixed
				// 24-hour HH:mm:ss pattern in the same locale.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, localeData.getResourcesLocale());
				SimpleDateFormat timeFormat = new SimpleDateFormat(kTimeFormatPattern, localeData.getResourcesLocale());
				Event event = null;
				Date timeStamp = null;
				String formattedDateString = null;
				String formattedTimeString = null;
				String formattedEventString = null;
				
				Vector eventVec = logAccessor.getAll();
				totalEventCount = eventVec.size();
				
				// In the loop test, maxDisplayEvents minus iDisplayStart is simply iDisplayLength,
				// the number of rows the client asked for.
				maxDisplayEvents = param.iDisplayStart + param.iDisplayLength;
				// Example: with 100 events, iDisplayStart 10 and iDisplayLength 25, startIndex is
				// 89, so indices 99 to 90 are skipped and 89 down to 65 are returned, which is 25
				// rows.
				int startIndex = totalEventCount - 1 - param.iDisplayStart;
				//working from newest to oldest, the first iDisplayStart events are skipped and the following ones are displayed until the number of displayed records equals the display length 
				for (int i = totalEventCount - 1; i >= 0 && displayedEventCount < (maxDisplayEvents - param.iDisplayStart); i--)
				{
					// Indices above startIndex are the newer events that belong to earlier pages.
					if (i > startIndex)
						continue;
					
					try
					{
						event = (Event) eventVec.elementAt(i);
						timeStamp = event.getTimestamp();
						formattedTimeString = timeFormat.format(timeStamp);
						formattedDateString = dateFormat.format(timeStamp);
						formattedEventString = event.getFormatter().format(event, localeData.getResourcesLocale());
						// A LinkedHashMap keeps the keys in date, time, event order when the row
						// is written as JSON.
						Map<String, String> rowData = new LinkedHashMap<String, String>();
						rowData.put(kJsonDate, formattedDateString);
						rowData.put(kJsonTime, formattedTimeString);
						rowData.put(kJsonEvent, formattedEventString);
						array.add(rowData);
						displayedEventCount++;
					}
					catch (FormatterException exception)
					{
						// An event that cannot be formatted is logged and left out without being
						// counted, so the loop goes on to one older event to fill its place.
						logger.error("Problem with Event: " + event.getObjectId().toString() + "\n" + exception.getMessage());
					}
					catch (UnsupportedLocaleException exception)
					{
						logger.error("Problem with Event: " + event.getObjectId().toString() + "\n" + exception.getMessage());
					}
				}
			}
			
			responseObj.put("sEcho", param.sEcho);
			responseObj.put("iTotalRecords", totalEventCount);
			// Both totals use the full log size, because no filtering is applied to the rows.
			responseObj.put("iTotalDisplayRecords", totalEventCount);
			responseObj.put("aaData", array);
			
			logger.trace("Number Data Log Entries Requested = " + (displayedEventCount));
			response.setContentType("application/json");
	        PrintWriter pw = response.getWriter();
	        pw.println(responseObj.toJSONString());
	        pw.close();
		}
		else if (request.getServletPath().endsWith("/eventlogexport"))
		{
			// An export needs a valid form token; without one the reply is 401 and nothing is
			// written.
			if(!verifyFormToken(request, false))
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			else
			{
				boolean success = false;
				File exportFile = null;
				
				try
				{
					// The target is EventLog.txt in the directory read from CurrentDirectory.
					// Writing its absolute path to the export object starts the export, and set
					// reports whether that succeeded.
					String currentDir = (String)get(CurrentDirectory.kOid);
					String exportPath = currentDir + File.separator + EVENT_LOG_EXPORT_FILE_NAME;
					exportFile = new File(exportPath);
					success = set(exportLogFileOid, exportFile.getAbsolutePath());
				}
				catch(Exception e)
				{
					// Any exception while building the path or writing the object leaves success
					// false, so the reply becomes 500.
					logger.error(e);
				}				
				
				if(success)
				{
					// The canonical path resolves relative parts, so the client is shown the full
					// location of the file.
					String exportDir = exportFile.getCanonicalPath();
					
					//If the locale is Japanese and the path contains "\", replace it with "&#x00A5;" so it can be displayed as the "yen sign"
					if(localeData.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage()) && exportDir.contains("\\"))
						exportDir = exportDir.replace("\\", "&#165;");
					
					JSONObject responseJson = new JSONObject();
					responseJson.put("exportDir", exportDir);
					
					response.setContentType("application/json");
					PrintWriter pw = response.getWriter();
			        pw.print(responseJson);
			        pw.flush();
				}
				else
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		else
		{
			// Any other POST path is the page's own form submit, and it also requires a valid form
			// token.
			if(!verifyFormToken(request))
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			else
			{
				String[] stringArray = null;
				// Form fields arrive as String arrays; if the clear field is present at all,
				// whatever its value, the log is erased.
				stringArray = (String[]) theFormFields.get(kClear);
				
				// Process the clear event log request
				if (stringArray != null)
				{
					logger.trace("Clear Event Log ..... Initiated.");
					set(eraseLogFileOid, new Object());
					logger.trace("Clear Event Log ..... Success!");
				}
				
				// After every verified submit the browser is redirected to the GET page, so a
				// reload shows the log instead of posting the form again.
				response.sendRedirect(response.encodeRedirectURL("/eventlog"));
			}
		}
	}

	/**
	 * Must be called before any request is served; the value then applies to every instance.
	 */
	public static void SetDataSource(IDataSource dataSource)
	{
		logger.debug("SetDataSource: " + dataSource);
		EventLogViewer.dataSource = dataSource;
	}

	// ******************************************************************
	//
	// Return: boolean -- Success indicator or not
	// ******************************************************************
	public boolean set(ObjectId oid, Object value)
	{
		// Returns false for a null oid or when the data source throws one of the caught
		// exceptions; otherwise it returns the result's wasSuccessful flag. Failures are logged
		// rather than passed to the caller.
		boolean result = false;

		if (null == oid)
				return result;

		try
		{
			result = dataSource.set(oid, value).wasSuccessful();
		}
		catch (InvalidValueException exception)
		{
			String message = "setObject: InvalidValueException - " + oid.toString();
			logger.error(message);
		}
		catch (InvalidObjectIdException exception)
		{
			String message = "setObject: InvalidObjectIdException - " + oid.toString();
			logger.error(message);
		}
		catch (CommunicationException exception)
		{
			String message = "setObject: CommunicationException - " + oid.toString();
			logger.error(message);
		}
		catch (Exception exception2)
		{
			String message = "setObject: " + exception2.toString() + " OID: " + oid.toString() + " ,VALUE: " + value.toString();
			logger.error(message);
		}
		return result;
	}

	// ******************************************************************
	//
	// Return: Object -- The value of the data item
	// ******************************************************************
	public Object get(ObjectId oid)
	{
		// Returns null for a null oid, an invalid id or a communication failure, each of which is
		// logged; otherwise it returns the stored value.
		Object result = null;

		if (null == oid)
			return result;

		try
		{
			result = dataSource.get(oid).getValue();
		}
		catch (InvalidObjectIdException exception)
		{
			String message = "getObject: InvalidObjectIdException - " + oid.toString();
			logger.error(message);
		}
		catch (CommunicationException exception)
		{
			String message = "getObject: CommunicationException - " + oid.toString();
			logger.error(message);
		}
		return result;
	}

}
