package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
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

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Serves the event log page, the DataTables paging feed, the log export and the clear action, each
 * selected by the servlet path suffix.
 */
public class EventLogViewer extends PCBEServlet
{
   private static final long serialVersionUID = -7407626031321011291L;

   // Logger
   private static Logger logger = LogManager.getLogger(EventLogViewer.class);

   // Servlet constants
   private static final String FORM_NAME = "eventlogviewerform";
   private static final String ATTR_EVENT_LOGGING_CONFIGURED = "eventLoggingConfigured";
   private static final String ATTR_DATA_LOG_SETTINGS_URL = "logsettingsurl";
   private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

   // Date/Time formats
   private static final String kTimeFormatPattern = "HH:mm:ss";

   // JSON data
   private static final String kJsonDate = "date";
   private static final String kJsonTime = "time";
   private static final String kJsonEvent = "event";

   // Action
   private static final String kClear = "clear";
   private static final String kExport = "export";

   // Data source
   private static IDataSource dataSource = null;

   // Data OIDs
   private static final ObjectId kLoggedEventsOid = LoggedEvents.kOid;
   private static final ObjectId kEraseLogFileOid = EraseLogFile.kOid;
   private static final ObjectId kExportLogFileOid = ExportLogFile.kOid;
   private static final ObjectId kEventLogEnableLoggingOid = EnableLogging.kOid;

   public static final String EVENT_LOG_EXPORT_FILE_NAME = "EventLog.txt";

   /**
    * Constructor. EventLogViewer
    */
   public EventLogViewer()
   {
      setHelpPageURL("/contexthelp?index.html#context/PCSS/Logging_Event");
   }

   @Override
   protected void doGet(
      final HttpServletRequest request,
      final HttpServletResponse response,
      @SuppressWarnings("rawtypes") final Hashtable params,
      final LocaleData localeData)
      throws ServletException, IOException
   {
      logger.trace("Received Request: " + request.getServletPath());
      // Only the "/eventlog" path renders the page; any other path mapped to this servlet gets
      // 501.
      if (request.getServletPath().endsWith("/eventlog"))
      {
         final IUPSCapabilities iupsc =
            DataModelRegistry.getDataModel(IUPSCapabilities.class);
         assert (iupsc != null);
         request.setAttribute(EventLogViewer.ATTR_IS_SIMPLE_SIGNALING, iupsc.isSimpleSignalling());

         // Get the data
         // Is the Event Log Enabled ?
         final Object enableLogging = this.get(kEventLogEnableLoggingOid);
         // The cast assumes the enable flag is a Boolean; a null value from get would fail on
         // unboxing when assertions are off.
         assert (enableLogging != null);
         final boolean eventLogEnabled = ((Boolean) enableLogging).booleanValue();

         // Generate the Page
         final FormPage page =
            new FormPage(
               localeData,
               "Log.EventLog",
               EventLogViewer.FORM_NAME,
               null,
               "/eventlog",
               "Log.EventLog");

         // Add Banner
         page.setBanner(getBanner(request, localeData));

         // Add Menus
         page.setMenus(getMenus(localeData));

         // Set Action to navigate to
         page.setAction("/eventlog");

         // Save Locale Data to request
         request.setAttribute("localeData", localeData);

         // Save Page to request
         request.setAttribute("page", page);

         // Save the enableLogging/eventlog to request
         request.setAttribute(EventLogViewer.ATTR_EVENT_LOGGING_CONFIGURED, eventLogEnabled);

         // Log Settings URL
         request.setAttribute(EventLogViewer.ATTR_DATA_LOG_SETTINGS_URL, "/logsettings");

         // The token stored here must be presented by the later export and clear POSTs, otherwise
         // they answer 401.
         setFormToken(request);

         // Go to JSP and pass result
         final RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/eventlog.jsp");
         dispatch.forward(request, response);
      }
      else
      {
         response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      }
   }

   /**
    * This method processes a POST request sent by the browser.
    * It returns a page of event log entries, exports the event log to a file or clears the event log.
    */
   @Override
   protected void doPost(
      final HttpServletRequest request,
      final HttpServletResponse response,
      @SuppressWarnings("rawtypes") final Hashtable params,
      final LocaleData localeData)
      throws ServletException, IOException
   {
      logger.trace("Received Request: " + request.getServletPath());

      if (request.getServletPath().endsWith("/eventlogupdate"))
      {
         final JSONObject json = new JSONObject();
         final JSONArray jlist = new JSONArray();

         // Counts the rows actually added to this page, not the rows requested.
         int iDisplayLength = 0;
         int iTotalDisplayRecords = 0;

         // Retrieve DataTables UI paging parameters
         final JQueryDataTableParamModel param = DataTablesParamUtility.getParam(request);
         logger.trace("Datatables Ajax Request Sequence Number (sEcho) = " + param.sEcho);

         // Get the log entries from the data source
         final ILogAccessor log = (ILogAccessor) this.get(kLoggedEventsOid);

         // Parse the data
         if ((log != null) && (log.getSize() > 0))
         {
            // Create Date Format Object
            final DateFormat dateFormatter =
               DateFormat.getDateInstance(DateFormat.SHORT, localeData.getResourcesLocale());

            // Create Time Format Object
            final SimpleDateFormat timeFormatter =
               new SimpleDateFormat(kTimeFormatPattern, localeData.getResourcesLocale());

            Event e = null;
            String event = null;
            String time = null;
            String ed = null;

            final Vector v = log.getAll();

            iTotalDisplayRecords = v.size();

            // Records are shown newest first, so page offset iDisplayStart maps to vector index
            // size-1-iDisplayStart. Example: 50 records, start 10, length 10 gives indexes 39 down
            // to 30.
            final int maxIndexDisplayed = iTotalDisplayRecords - 1 - param.iDisplayStart;

            // Add the requested page of records, newest first
            for (int i = iTotalDisplayRecords - 1; i >= 0; i--)
            {
               // Indexes above the page start belong to earlier pages and are skipped rather than
               // iterated from a computed start.
               if (i > maxIndexDisplayed)
                  continue;

               // Stops once the requested page length is filled; a record that fails formatting is
               // not counted, so the next older record takes its place.
               if (iDisplayLength >= param.iDisplayLength)
                  break;

               try
               {
                  // Get Next Record in Log
                  if (v.elementAt(i) instanceof String)
                  {
                     // The event logger keeps each event as the line it writes: the date, the
                     // time and the event formatted by its formatter, tab separated
                     final String[] fields = ((String) v.elementAt(i)).split("\t", 3);
                     ed = fields[0];
                     time = (fields.length > 1) ? fields[1] : "";
                     event = (fields.length > 2) ? fields[2] : "";
                  }
                  else
                  {
                     e = (Event) v.elementAt(i);

                     // Parse Timestamp
                     final Date timestamp = e.getTimestamp();
                     time = timeFormatter.format(timestamp);
                     ed = dateFormatter.format(timestamp);

                     // Parse Event Data
                     event = e.getFormatter().format(e, localeData.getResourcesLocale());
                  }

                  // Add to JSON object
                  final Map obj = new LinkedHashMap();
                  obj.put(kJsonDate, ed);
                  obj.put(kJsonTime, time);
                  obj.put(kJsonEvent, event);
                  jlist.add(obj);

                  iDisplayLength++;
               }
               catch (final FormatterException fe)
               {
                  // A bad event is logged and left out so one unformattable entry does not break
                  // the whole page.
                  logger.error("Problem with Event: " + e.getObjectId().toString() + "\n"
                               + fe.getMessage());
               }
               catch (final UnsupportedLocaleException ue)
               {
                  logger.error("Problem with Event: " + e.getObjectId().toString() + "\n"
                               + ue.getMessage());
               }
            }
         }

         // Construct JSON response
         // DataTables UI expects a response in JSON format
         json.put("sEcho", param.sEcho);
         // Both totals are the full log size because no filtering is applied; an empty or missing
         // log reports 0 with an empty aaData.
         json.put("iTotalRecords", iTotalDisplayRecords);
         json.put("iTotalDisplayRecords", iTotalDisplayRecords);
         json.put("aaData", jlist);
         logger.trace("Number Data Log Entries Requested = " + iDisplayLength);

         response.setContentType("application/json");
         final PrintWriter out = response.getWriter();
         out.println(json.toJSONString());
         out.close();
      }
      else if (request.getServletPath().endsWith("/eventlogexport"))
      {
         // verify form token
         if (!verifyFormToken(request, false))
         {
            // Export requires the form token; false is passed here, unlike the clear path, which
            // uses the single-argument check.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         }
         else
         {
            File exportFile = null;
            boolean success = false;
            try
            {
               String exportFileName;
               // Get the current directory location from the data source
               final String userDir = (String) this.get(CurrentDirectory.kOid);
               // Construct full path of event log file to be exported
               exportFileName = userDir + File.separator + EVENT_LOG_EXPORT_FILE_NAME;
               // The file lands in the data source's current directory under a fixed name, so each
               // export overwrites the previous one.
               exportFile = new File(exportFileName);
               // Set NMS object value with full filename path and a flag indicating to export data
               // to disk
               success = this.set(kExportLogFileOid, exportFile.getAbsolutePath());
            }
            catch (final Exception e)
            {
               logger.error(e);
            }
            // exportFile is non-null here because success can only become true after it was
            // assigned.
            if (success)
            {
               // Display the exported file location to the user
               String pcbeRoot = exportFile.getCanonicalPath();
               if (localeData.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())
                   && pcbeRoot.contains("\\"))
               {
                  // For Japanese locales backslashes are shown as the yen-sign entity, matching
                  // how that character is displayed there.
                  pcbeRoot = pcbeRoot.replace("\\", "&#165;");
               }
               final JSONObject jobj = new JSONObject();
               jobj.put("exportDir", pcbeRoot);

               response.setContentType("application/json");
               final PrintWriter out = response.getWriter();
               out.print(jobj);
               out.flush();
            }
            else
            {
               // export operation failed
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
         }
      }
      else
      {
         // verify form token
         if (!verifyFormToken(request))
         {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         }
         else
         {
            // Clear Event Log ?
            if ((String[]) params.get(kClear) != null)
            {
               logger.trace("Clear Event Log ..... Initiated.");
               // Any non-null value triggers the erase; only the presence of the "clear" parameter
               // matters.
               this.set(kEraseLogFileOid, new Object());
               logger.trace("Clear Event Log ..... Success!");
            }

            // Redirect after POST so a browser refresh does not resubmit the clear action.
            response.sendRedirect(response.encodeRedirectURL("/eventlog"));
         }
      }
   }

   /**
    *
    * Sets the NMS service that should be used to manage data. <BR>
    * This object and its objects (creation through get methods) are effectively independent of the
    * HTTP management service.
    */
   public static void SetDataSource(final IDataSource dataSource)
   {
      logger.debug("SetDataSource: " + dataSource);

      // Static and shared by all instances; get and set need it to be non-null before any request
      // arrives.
      EventLogViewer.dataSource = dataSource;
   }

   /**
    * This method sets an object by its ObjectID
    *
    * @param xid Object identfier to set
    * @param value Object value to set
    *
    * @return true, if successful
    */
   public boolean set(
      final ObjectId xid,
      final Object value)
   {
      ObjectId oid = xid;

      boolean success = false;
      String s;

      if (null == xid)
         return (success);

      oid = xid;

      try
      {
         // Returns true only when the data source reports success; every exception is logged and
         // yields false.
         success = dataSource.set(oid, value).wasSuccessful();
      }
      catch (final InvalidValueException ev)
      {
         s = "setObject: InvalidValueException - " + oid.toString();

         logger.error(s);
      }
      catch (final InvalidObjectIdException ei)
      {
         s = "setObject: InvalidObjectIdException - " + oid.toString();

         logger.error(s);
      }
      catch (final CommunicationException ee)
      {
         s = "setObject: CommunicationException - " + oid.toString();

         logger.error(s);
      }
      catch (final Exception e)
      {
         // value.toString() assumes a non-null value.
         s = "setObject: " + e.toString() + " OID: " + oid.toString() + " ,VALUE: " + value.toString();

         logger.error(s);
      }

      return (success);
   }

   /**
    * This method gets an object by its ObjectID
    *
    * @param xid Object identfier to get
    *
    * @return object that corresponds to the ObjectId
    */
   public Object get(final ObjectId xid)
   {
      Object result = null;
      String s;
      ObjectId oid;

      if (null == xid)
         return (result);

      oid = xid;

      try
      {
         // Only the two declared exceptions are caught, so null is returned for them while any
         // other runtime exception reaches the caller.
         result = dataSource.get(oid).getValue();
      }
      catch (final InvalidObjectIdException ei)
      {
         s = "getObject: InvalidObjectIdException - " + oid.toString();

         logger.error(s);
      }
      catch (final CommunicationException ee)
      {
         s = "getObject: CommunicationException - " + oid.toString();

         logger.error(s);
      }
      return (result);
   }
}
