/*
 * Builds and applies the log settings page for the event log and the data log. doGet reads each
 * setting through get() from the shared static dataSource, turns truncation state and period into
 * a select index and value, converts the stored sample rate from milliseconds to seconds, decides
 * whether to show a performance warning, stores everything as request attributes and forwards to
 * /jsp/logsettings.jsp. doPost checks the form token, then runs six process methods that each
 * compare "new_" and "old_" request parameters and write changed values through set(), then
 * redirects back to the page. SetDataSource must have stored a data source before any request,
 * because get() and set() call methods on it directly.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileMaximumSize;
import com.meldevo.m11.ds.services.eventLoggingGroup.TruncationPeriod;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handles the log settings page GET and POST requests.
 */
public class LogSettings extends PCBEServlet
{
   private static final long serialVersionUID = -3409501604412994509L;

   //
   // Logger
   // 
   private static Logger logger = Logger.getLogger( LogSettings.class );
   /**
    * Form name
    */
   private final static String FORM_NAME = "logsettingsform";
   //
   // Expiration time constants
   //
   /**
    * Constant for no expiration
    */
   private final static int	kNoExpiration               = 0;
   
   /** One day */
   private final static int	kSecondsPerDay              = 86400;
   
   /** one month, assesed at 30 days */
   private final static int	kSecondsPerMonth            = 2592000;
   
   //
   // Data log performance warning severity thresholds
   //
   /** Constant for minimum time in seconds between data log entries. */
   private final static int	kMinDataLogInterval		   = 10;
   /** Constant for number of entries for which there is a severe performance warning */
   private static final int	kMaxRecordsPerPurge        = 24385;
   
   //
   // Jsp page and form attributes
   //
   
   private final static String	ATTR_EVENTLOGGING_ENABLED         = "eventLoggingEnabled";
   
   /**
    * Maps each expiration option's value, its number of seconds as a decimal string, to its
    * localized label; the map keeps insertion order, which the select index relies on.
    */
   private final static String	ATTR_EVENTLOG_EXPIRATION_OPTIONS  = "eventLogExpirationOptionsMap";
   
   /**
    * Zero-based position of the chosen entry in the expiration options map; 0 is the no-expiration
    * entry and also the result for a period that matches no option.
    */
   private final static String	ATTR_EVENTLOG_SELECT_INDEX        = "eventLogSelectIndex";
   
   /**
    * Chosen period in seconds, or 0 when truncation is off or the stored period matches no option.
    */
   private final static String	ATTR_EVENTLOG_SELECT_VALUE        = "eventLogSelectValue";
   
   /**
    * Maximum log file size as read from the data source, or 1000 when the read fails.
    */
   private final static String	ATTR_EVENTLOG_SIZE                = "eventLogSize";
   
   private final static String	ATTR_DATALOGGING_ENABLED          = "dataLoggingEnabled";
   
   private final static String	ATTR_DATALOG_EXPIRATION_OPTIONS   = "dataLogExpirationOptionsMap";
   
   private final static String	ATTR_DATALOG_SELECT_INDEX         = "dataLogSelectIndex";
   
   private final static String	ATTR_DATALOG_SELECT_VALUE         = "dataLogSelectValue";
   
   /**
    * Sample interval in whole seconds; the next two attributes split it into minutes and remaining
    * seconds.
    */
   private final static String	ATTR_DATALOG_RECORDING_INTERVAL   = "dataLogRecordingInterval";
   
   private final static String	ATTR_DATALOG_RECORDING_INTERVAL_MIN = "dataLogRecordingIntervalMin";
   
   private final static String	ATTR_DATALOG_RECORDING_INTERVAL_SEC = "dataLogRecordingIntervalSec";
   
   /**
    * True when data logging is on, the interval is nonzero and the truncation period is 0 or holds
    * more than kMaxRecordsPerPurge intervals.
    */
   private final static String	ATTR_DATALOG_PERFORMANCE_WARNING  = "displayDataLogPerformanceWarning";
   
   //
   // JavaScript control names
   //
   private final static String	kValueIdEventLoggingEnabledCheckBox ="value_eventloggingEnabledCheckBox";
   /**
    * POST reads each control as a pair of parameters, "new_" plus the id and "old_" plus the id,
    * and writes only when the two differ.
    */
   private final static String	kValueIdEventLogExpirationSelect    ="value_eventLogExpirationSelect";
   private final static String	kValueIdEventLogSize                ="value_eventLogSize";
   private final static String	kValueIdDataLoggingEnabledCheckBox  ="value_dataloggingEnabledCheckBox";
   private final static String	kValueIdDataLogExpirationSelect     ="value_dataLogExpirationSelect";
   /**
    * Only the "old_" form of this id is read; the new interval arrives split across the minutes
    * and seconds ids below.
    */
   private final static String	kValueIdDataLogRecordingInterval    ="value_dataLogRecordingInterval";
   private final static String	kValueIdDataLogRecordingIntervalMin =
      "value_dataLogRecordingIntervalMin";
   private final static String	kValueIdDataLogRecordingIntervalSec =
      "value_dataLogRecordingIntervalSec";
  
   //
   // Data source
   //
   private static IDataSource           dataSource       = null;
   
   //
   // View Oids
   //
   // Event logging
   private static final ObjectId			   kEventLogEnableLoggingOid	= EnableLogging.kOid;
   /**
    * Data source object ids of the event logging group; the unqualified EnableLogging,
    * EnableTruncation and TruncationPeriod imports refer to this group.
    */
   private static final ObjectId			   kEventLogEnableTruncationOid = EnableTruncation.kOid;
   private static final ObjectId			   kEventLogTruncationPeriodOid = TruncationPeriod.kOid;
   private static final ObjectId			   kEventLogSizeOid			    = LogFileMaximumSize.kOid;
   
   // Data logging
   private static final ObjectId			   kDataLogEnableLoggingOid		= com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging.kOid;
   /**
    * The data logging group's classes share names with the event logging imports, so they are
    * written with full package names.
    */
   private static final ObjectId			   kDataLogEnableTruncationOid	= com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation.kOid;
   private static final ObjectId			   kDataLogTruncationPeriodOid	= com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod.kOid;
   /**
    * The sample rate is held in milliseconds: doGet divides it by 1000 and doPost multiplies
    * seconds by 1000 before writing.
    */
   private static final ObjectId			   kDataLogSampleRateOid		= SampleRate.kOid;
 

      
   /**
    * Constructor.
    */
   public LogSettings()
   {
      super();
      
      this.setHelpPageURL("/contexthelp?page=DataLog.html#wp1045229");
   }

   /**
    * Called when a get request is received for this servlet.
    * 
    * @param theRequest
    *           - The request object
    * @param theResponse
    *           - The response object
    * @param theQueryParams
    *           - The query parameters
    * @param theLocaleData
    *           - The locale data
    * 
    * @exception ServletException
    *               - if the request cannot be handled
    * @exception IOException
    *               - if the response object cannot be read/written
    */

   protected void doGet( HttpServletRequest theRequest, 
                         HttpServletResponse theResponse, 
                         Hashtable theQueryParams,
                         LocaleData theLocaleData 
                       )
         throws ServletException, IOException
   {
      // Reused for two reads, the log size and the sample rate; each read overwrites it before it
      // is tested.
      Integer         intVal = 0;
      int	      eventLogSelectValue             = 0;
      Map    eventLogExpirationOptions       = new LinkedHashMap();
      boolean  eventLogEnabled                 = false;
      int      eventSelectIndex                = 0;
      // The locals here start at the values the page shows when a read fails or returns null.
      int      eventLogSize                    = 1000; // default value
      boolean  displayDataLogPerformanceWarning = false;
      boolean  dataLoggingEnabled = false;
      
      Map    dataLogExpirationOptions  = new LinkedHashMap();
      int      dataLogSelectIndex            = 0;
      int      dataLogSelectValue            = 0;
      int      dataLogRecordingInterval      = 0;
      // Stays 0 unless data log truncation is enabled, which makes the performance check below
      // treat the data log as never truncated.
      int	   dataLogTruncationPeriod       = 0;
 
      // Page model carrying banner and menus for the JSP.
      FormPage  fp = new FormPage(theLocaleData, "LogSettings", FORM_NAME, null, "/logsettings", "LogSettings");
      fp.setBanner(getBanner(theRequest, theLocaleData));
      fp.setMenus(getMenus(theLocaleData));
      
      theRequest.setAttribute("localeData", theLocaleData);
      // The JSP finds the page model under "page" and the locale under "localeData".
      theRequest.setAttribute("page", fp);
      theRequest.setAttribute("localeData", theLocaleData);
      
      // /////
      // Event Log Settings
      // /////
      
      // Get event logging data
      eventLogEnabled            = 
                                   Boolean.TRUE.equals(getLoggingState(kEventLogEnableLoggingOid));
      // get() returns null when the object id is invalid or the data source cannot be reached, so
      // these wrappers may yield null.
      Boolean eventLogTruncationIsEnabled 
                                 = getTruncationState(
                                               kEventLogEnableTruncationOid);
      Integer eventLogExpirationTime 
                                 = getTruncationPeriod(
                                               kEventLogTruncationPeriodOid);

      // Only populate the select options if the values returned are valid
      boolean hasValidExpirationPeriodRetrieved = 
            ((eventLogTruncationIsEnabled != null)
            && (eventLogExpirationTime != null));
      
      // Both reads must succeed; otherwise the options map stays empty and the select index and
      // value stay 0.
      if( hasValidExpirationPeriodRetrieved )
      {
         // Populate the select options with the valid expiration periods
         // and their corresponding user display string
         eventLogExpirationOptions.put(
            new Integer(kNoExpiration).toString(),         
                theLocaleData.getProperty("NoExpiration"));
         
            // Entries go in the order of their select index: none 0, day 1, week 2, two weeks 3,
            // month 4, three months 5, six months 6, year 7; the switch below must keep the same
            // numbering.
            eventLogExpirationOptions.put(
            new Integer(kSecondsPerDay).toString(),        
                theLocaleData.getProperty("1DayExpiration"));
         
         eventLogExpirationOptions.put(
            new Integer(kSecondsPerDay*7).toString(),      
                theLocaleData.getProperty("1WeekExpiration"));
         
         eventLogExpirationOptions.put(
            new Integer(kSecondsPerDay*14).toString(),     
                theLocaleData.getProperty("2WeekExpiration"));
         
         // A month counts as 30 days: 30 × 86400 = 2592000 seconds.
         eventLogExpirationOptions.put(
            new Integer(kSecondsPerMonth).toString(),      
                theLocaleData.getProperty("1MonthExpiration"));
         
         eventLogExpirationOptions.put(
            new Integer(kSecondsPerMonth*3).toString(),     
                theLocaleData.getProperty("3MonthExpiration"));
         
         eventLogExpirationOptions.put(
            new Integer(kSecondsPerMonth*6).toString(),     
                theLocaleData.getProperty("6MonthExpiration"));
         
         // A year counts as 365 days: 365 × 86400 = 31536000 seconds.
         eventLogExpirationOptions.put(
            new Integer(kSecondsPerDay*365).toString(),    
                theLocaleData.getProperty("1YearExpiration"));
         
         // determine the selected expiration value
         if( eventLogTruncationIsEnabled.booleanValue() == true )
         {
            // only if the  truncation is enabled is the select value relevant
            switch (eventLogExpirationTime.intValue())
            {
               // A period with no matching case, such as 3600, leaves index and value at 0 and so
               // shows the no-expiration entry. Example: 604800 matches kSecondsPerDay * 7 and
               // gives index 2.
               case kSecondsPerDay :
                  eventSelectIndex = 1;
                  eventLogSelectValue = kSecondsPerDay;
                  break;
               case kSecondsPerDay * 7:
                  eventSelectIndex = 2;
                  eventLogSelectValue = kSecondsPerDay*7;
                  break;
               case kSecondsPerDay * 14:
                  eventSelectIndex = 3;
                  eventLogSelectValue = kSecondsPerDay*14;
                  break;
               case kSecondsPerMonth:
                  eventSelectIndex = 4;
                  eventLogSelectValue = kSecondsPerMonth;
                  break;
               case kSecondsPerMonth * 3:
                  eventSelectIndex = 5;
                  eventLogSelectValue = kSecondsPerMonth*3;
                  break;
               case kSecondsPerMonth * 6:
                  eventSelectIndex = 6;
                  eventLogSelectValue = kSecondsPerMonth*6;
                  break;
               case kSecondsPerDay * 365:
                  eventSelectIndex = 7;
                  eventLogSelectValue = kSecondsPerDay*365;
                  break;
            }        
         }
      }
      
      // get event log file size 
      intVal = (Integer)get(kEventLogSizeOid);
      // A failed read keeps the default of 1000.
      if ( intVal != null )
      {
         eventLogSize =   intVal.intValue();
      }
       
      // /////
      // Data Log Settings
      // /////
      // extract the data log information
      dataLoggingEnabled        = 
                           Boolean.TRUE.equals(getLoggingState(kDataLogEnableLoggingOid));
      Boolean dataLogTruncationIsEnabled 
                            = getTruncationState(
                                        kDataLogEnableTruncationOid);
      Integer dataLogExpirationTime 
                            = getTruncationPeriod(
                                        kDataLogTruncationPeriodOid);

      // Only populate the select options if the values returned are valid
      boolean hasValidDataLogExpirationPeriodRetrieved = 
                        ((dataLogTruncationIsEnabled != null)
                           && (dataLogExpirationTime != null));
      
      // Same as for the event log; the option list and the index numbering are identical.
      if( hasValidDataLogExpirationPeriodRetrieved )
      {
         // Populate the select options with the valid expiration periods
         // and their corresponding user display string
         dataLogExpirationOptions.put(
            new Integer(kNoExpiration).toString(),         
                theLocaleData.getProperty("NoExpiration"));

         dataLogExpirationOptions.put(
            new Integer(kSecondsPerDay).toString(),        
                theLocaleData.getProperty("1DayExpiration"));

         dataLogExpirationOptions.put(
            new Integer(kSecondsPerDay*7).toString(),      
                theLocaleData.getProperty("1WeekExpiration"));

         dataLogExpirationOptions.put(
            new Integer(kSecondsPerDay*14).toString(),     
                theLocaleData.getProperty("2WeekExpiration"));

         dataLogExpirationOptions.put(
            new Integer(kSecondsPerMonth).toString(),      
                theLocaleData.getProperty("1MonthExpiration"));

         dataLogExpirationOptions.put(
            new Integer(kSecondsPerMonth*3).toString(),     
                theLocaleData.getProperty("3MonthExpiration"));

         dataLogExpirationOptions.put(
            new Integer(kSecondsPerMonth*6).toString(),     
                theLocaleData.getProperty("6MonthExpiration"));

         dataLogExpirationOptions.put(
            new Integer(kSecondsPerDay*365).toString(),    
                theLocaleData.getProperty("1YearExpiration"));

         // determine the selected expiration value
         if( dataLogTruncationIsEnabled.booleanValue() == true )
         {
        	 // Kept outside the switch so the warning check uses the stored period even when it
        	 // matches no option.
        	 dataLogTruncationPeriod = dataLogExpirationTime.intValue();
        	 
            switch (dataLogTruncationPeriod)
            {
               case kSecondsPerDay :
                  dataLogSelectIndex = 1;
                  dataLogSelectValue = kSecondsPerDay;
                  break;
               case kSecondsPerDay * 7:
                  dataLogSelectIndex = 2;
                  dataLogSelectValue = kSecondsPerDay*7;
                  break;
               case kSecondsPerDay * 14:
                  dataLogSelectIndex = 3;
                  dataLogSelectValue = kSecondsPerDay*14;
                  break;
               case kSecondsPerMonth:
                  dataLogSelectIndex = 4;
                  dataLogSelectValue = kSecondsPerMonth;
                  break;
               case kSecondsPerMonth * 3:
                  dataLogSelectIndex = 5;
                  dataLogSelectValue = kSecondsPerMonth*3;
                  break;
               case kSecondsPerMonth * 6:
                  dataLogSelectIndex = 6;
                  dataLogSelectValue = kSecondsPerMonth*6;
                  break;
               case kSecondsPerDay * 365:
                  dataLogSelectIndex = 7;
                  dataLogSelectValue = kSecondsPerDay*365;
                  break;
            }
         }
      } 
      
      // fetch sampling interval and update display
      intVal = getSampleRate(kDataLogSampleRateOid);
      if (intVal != null)
      {
    	  // Integer division drops any fraction: 90500 ms gives 90 seconds; a null read leaves 0.
    	  dataLogRecordingInterval = intVal.intValue() / 1000;
      }
      
      // determine whether to display the data log performance warning
      Boolean dataLogIsEnabled = Boolean.valueOf(Boolean.TRUE.equals(getLoggingState(kDataLogEnableLoggingOid )));
      
      // The zero check comes first so that short-circuit evaluation avoids dividing by zero.
      // Example: a 30-day period and a 60-second interval give 2592000 / 60 = 43200 entries, above
      // 24385, so the warning shows; a one-day period at 60 seconds gives 1440 and no warning. A
      // period of 0, which includes disabled truncation, warns whenever logging is on and the
      // interval is nonzero.
      if(  (0 != dataLogRecordingInterval)
                  &&
             dataLogIsEnabled 
                  &&
             (  dataLogTruncationPeriod / dataLogRecordingInterval > kMaxRecordsPerPurge 
                        ||
                dataLogTruncationPeriod == 0 
             )
          )
      {
         
         displayDataLogPerformanceWarning = true;
      }
      
      // Set form data
      theRequest.setAttribute(ATTR_EVENTLOGGING_ENABLED,        eventLogEnabled               );
      // Values are autoboxed into the request; the options maps go in as the LinkedHashMaps built
      // above.
      theRequest.setAttribute(ATTR_EVENTLOG_EXPIRATION_OPTIONS, eventLogExpirationOptions     );
      theRequest.setAttribute(ATTR_EVENTLOG_SELECT_INDEX,       eventSelectIndex              );
      theRequest.setAttribute(ATTR_EVENTLOG_SELECT_VALUE,       eventLogSelectValue           );
      theRequest.setAttribute(ATTR_EVENTLOG_SIZE,               eventLogSize                  );
      
      theRequest.setAttribute(ATTR_DATALOGGING_ENABLED,         dataLoggingEnabled            );
      theRequest.setAttribute(ATTR_DATALOG_EXPIRATION_OPTIONS,  dataLogExpirationOptions      );
      theRequest.setAttribute(ATTR_DATALOG_SELECT_INDEX,        dataLogSelectIndex            );
      theRequest.setAttribute(ATTR_DATALOG_SELECT_VALUE,        dataLogSelectValue            );
      theRequest.setAttribute(ATTR_DATALOG_RECORDING_INTERVAL,  dataLogRecordingInterval      );
      // Example: 90 seconds is stored as 1 minute and 30 seconds.
      theRequest.setAttribute(ATTR_DATALOG_RECORDING_INTERVAL_MIN,
            dataLogRecordingInterval / 60);
      theRequest.setAttribute(ATTR_DATALOG_RECORDING_INTERVAL_SEC, 
            dataLogRecordingInterval % 60);
      
      theRequest.setAttribute(ATTR_DATALOG_PERFORMANCE_WARNING, 
            displayDataLogPerformanceWarning);

      // Set the security token to be used to protect modify operations
      setFormToken(theRequest);

      // Forward rather than redirect, so the attributes set above reach the JSP within this same
      // request.
      theRequest.getRequestDispatcher("/jsp/logsettings.jsp").forward(theRequest, theResponse);
   }

   /**
    * Called when a post request is received for this servlet.
    * 
    * @param theRequest
    *           - The request object
    * @param theResponse
    *           - The response object
    * @param theParameterTable
    *           - The query parameters
    * @param theLocaleData
    *           - The locale data
    * 
    * @exception ServletException
    *               - if the request cannot be handled
    * @exception IOException
    *               - if the response object cannot be read/written
    */

   protected void doPost( HttpServletRequest theRequest, 
                          HttpServletResponse theResponse, 
                          Hashtable theParameterTable, 
                          LocaleData theLocaleData 
                        )
         throws ServletException, IOException
   {
      //
      // Verify security token
      //
      if( !verifyFormToken(theRequest) )
      {
         // A failed token check answers 401 before any process method runs, so no setting is
         // written.
         theResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }
      
      // process the control IDs we're interested in
      processEventLoggingEnabledCheckbox( theParameterTable );
      
      // process the control IDs we're interested in 
      processEventLogExpirationControl( theParameterTable );

      // process the log file size
      processEventLogSize( theParameterTable );
      
      // process the control IDs we're interested in
      processDataLoggingEnabledCheckbox( theParameterTable );

      // process the control IDs we're interested in 
      processDataLogExpirationControl( theParameterTable );
      
      // process the control IDs we're interested in 
      // data log recording interval
      processDataLogRecordingInterval( theParameterTable );
       
      // Redirecting after the writes makes the browser fetch the page with GET, which reads every
      // value back from the data source.
      theResponse.sendRedirect(theResponse.encodeRedirectURL("/logsettings"));
   }

   /**
    * Reads the event logging checkbox; a null result from processCheckBox leaves the stored state
    * untouched.
    */
   private void processEventLoggingEnabledCheckbox(Hashtable qp) 
   {
      Boolean val = WebServerUtils.processCheckBox(qp, kValueIdEventLoggingEnabledCheckBox);
      if (val != null)
      { 	 
         setLoggingState(kEventLogEnableLoggingOid,val);
      }
   }
   
   /**
    * Handles the event log expiration select. A value that fails to parse counts as 0, no
    * expiration. If new and old differ, 0 turns truncation off; any other value writes the period
    * first and then enables truncation, so truncation starts with the new period in place.
    * Example: old "0", new "86400" writes 86400 and enables truncation.
    */
   private void processEventLogExpirationControl(Hashtable theParameterTable)
   {      
      // process the parameters and update the model
      int expirationPeriod = 0;
      
      // Parameter values are String arrays; only the first element is used.
      String[] newValueString = (String[])theParameterTable.get(
                                         "new_" + kValueIdEventLogExpirationSelect);
      String[] oldValueString = (String[])theParameterTable.get(
                                         "old_" + kValueIdEventLogExpirationSelect);
          

      // If either parameter is missing nothing is written.
      if( (newValueString != null) && (oldValueString != null) )
      {
         int newExpirationValue = 0;
         
         try
         {
            newExpirationValue = 
                  Integer.parseInt( newValueString[0] );
         }
         catch( NumberFormatException e )
         {
            logger.error( 
                  "Problem parsing value returned for '" + 
                  "new_" + 
                  kValueIdEventLogExpirationSelect + 
                  "'. Value returned = " + 
                  newValueString[0] + 
                  ". Defaulting to value = " + 
                  kNoExpiration + 
                  " (Do Not Delete Event Log Entries).");
         }
         
         int oldExpirationValue = 0;
         
         try
         {
            oldExpirationValue = 
                  Integer.parseInt( oldValueString[0] );
         }
         catch( NumberFormatException e )
         {
            logger.error( 
                  "Problem parsing value returned for '" + 
                  "old_" + 
                  kValueIdEventLogExpirationSelect +  
                  "'. Value returned = " + 
                  oldValueString[0] + 
                  ". Defaulting to value = " + 
                  kNoExpiration + 
                  " (Do Not Delete Event Log Entries).");
         }
         
         // only set the expiration period if it has changed
         if (oldExpirationValue != newExpirationValue)
         {
            // expirationPeriod takes the new value only on a change; otherwise nothing below runs.
            expirationPeriod = newExpirationValue;

            // The period is not rewritten here, so it keeps its previous value while truncation is
            // off.
            if( expirationPeriod == kNoExpiration )
            {
               // a special case is when truncation is turned off
               setTruncationState(kEventLogEnableTruncationOid, false);
            }
            else
            {
               setTruncationPeriod(kEventLogTruncationPeriodOid, expirationPeriod);
               setTruncationState(kEventLogEnableTruncationOid, true);
            }
         }
      }    
      else
      {
         // Nothing is written in this case.
         logger.error( "Expected value '" + 
                              "new_" + kValueIdEventLogExpirationSelect + 
                              "'. None recieved." 
                );
      }
   }
   
   /**
    * Writes the new event log size only when it differs from the old one; both parameters must be
    * present and both must parse, or nothing is written.
    */
   private void processEventLogSize(Hashtable theParameterTable)
   {
	   // process the parameters and update the model
	   
	   String[] newValueString = (String[])theParameterTable.get(
			   "new_" + kValueIdEventLogSize );
	   String[] oldValueString = (String[])theParameterTable.get(
			   "old_" + kValueIdEventLogSize );
	   
	   
	   if( (newValueString != null) && (oldValueString != null) )
	   {			
		   // Both values are parsed with new Integer(String); a value that cannot be parsed is
		   // logged and nothing is written.
		   Integer val;
		   Integer oldVal;
		   try
		   {
			   // Either parse failing reaches the single catch, which logs and returns before any
			   // write.
			   val = new Integer(newValueString[0]);
			   oldVal = new Integer(oldValueString[0]);
		   }
		   catch( NumberFormatException e )
		   {
			   logger.error( "Problem parsing value returned for '" + 
					   "new_" + kValueIdEventLogSize + "'. Value returned = " + 
					   newValueString[0] + "." );
			   return;
		   }
		   // Compares int values, since the two Integer objects are separate instances and ==
		   // would compare references.
		   if( oldVal.intValue() != val.intValue() )
		   {			
			   set(kEventLogSizeOid,val);
		   }
	   }
   }
   
   /**
    * Same as the event logging checkbox, for the data log group.
    */
   private void processDataLoggingEnabledCheckbox(Hashtable qp) 
   {
      
      Boolean val = WebServerUtils.processCheckBox(qp, kValueIdDataLoggingEnabledCheckBox);
      if (val != null)
      { 
         setLoggingState(kDataLogEnableLoggingOid,val);
      }
   }

   /**
    * Mirrors processEventLogExpirationControl for the data log group, except that missing
    * parameters are not logged.
    */
   private void processDataLogExpirationControl(Hashtable theParameterTable)
   {
      // process the parameters and update the model
      int expirationPeriod = 0;
      
      String[] newValueString = (String[])theParameterTable.get(
                                         "new_" + kValueIdDataLogExpirationSelect);
      String[] oldValueString = (String[])theParameterTable.get(
                                         "old_" + kValueIdDataLogExpirationSelect);
          
      if( (newValueString != null) && (oldValueString != null) )
      {
         int newExpirationValue = 0;
         
         try
         {
            newExpirationValue = 
                  Integer.parseInt( newValueString[0] );
         }
         catch( NumberFormatException e )
         {
            logger.error( 
                  "Problem parsing value returned for '" + 
                  "new_" + 
                  kValueIdDataLogExpirationSelect + 
                  "'. Value returned = " + 
                  newValueString[0] + 
                  ". Defaulting to value = " + 
                  kNoExpiration + 
                  " (Do Not Delete Data Log Entries).");
         }
         
         int oldExpirationValue = 0;
         
         try
         {
            oldExpirationValue = 
                  Integer.parseInt( oldValueString[0] );
         }
         catch( NumberFormatException e )
         {
            logger.error( 
                  "Problem parsing value returned for '" + 
                  "old_" + 
                  kValueIdDataLogExpirationSelect +  
                  "'. Value returned = " + 
                  oldValueString[0] + 
                  ". Defaulting to value = " + 
                  kNoExpiration + 
                  " (Do Not Delete Data Log Entries).");
         }
         
         // only set the expiration period if it has changed
         if (oldExpirationValue != newExpirationValue)
         {
            expirationPeriod = newExpirationValue;

            // As for the event log, disabling truncation leaves the stored period unchanged.
            if( expirationPeriod == kNoExpiration )
            {
               // a special case is when truncation is turned off
               setTruncationState(kDataLogEnableTruncationOid, false);
            }
            else
            {
                setTruncationPeriod(kDataLogTruncationPeriodOid, expirationPeriod);
                setTruncationState(kDataLogEnableTruncationOid, true);
            }
         }
      }
   }
   
   /**
    * Combines the new minutes and seconds into one seconds value, raises it to at least
    * kMinDataLogInterval and converts it to milliseconds before the comparison. All three
    * parameters must be present or nothing happens.
    */
   private void processDataLogRecordingInterval(Hashtable theParameterTable)
   {
	   // process the parameters and update the model
	   
	   //
	   // recording interval minutes
	   //
	   String[] newValueString1 = (String[])theParameterTable.get(
			   "new_" + kValueIdDataLogRecordingIntervalMin);
	   //
	   // recording interval seconds
	   //
	   String[] newValueString2 = (String[])theParameterTable.get(
			   "new_" + kValueIdDataLogRecordingIntervalSec);
	   //
	   // old recording interval value
	   String[] oldValueString1 = (String[])theParameterTable.get(
			   "old_" + kValueIdDataLogRecordingInterval);
	   
	   
	   if( (newValueString1 != null) &&
		   (newValueString2 != null) &&		  
			   (oldValueString1 != null ) 
	   )
	   {
		   // get new recording interval value
		   Integer val = WebServerUtils.convertMinutesAndSecondsToSeconds(
				   newValueString1[0],newValueString2[0]);
		   // The old value is compared as given against the millisecond value computed below.
		   Integer oldVal = new Integer(oldValueString1[0]);
		   
		   // Example: 0 minutes and 5 seconds becomes 10 seconds, written as 10000 ms if it passes
		   // the comparison.
		   if( val.intValue() < kMinDataLogInterval )
		   {              
			   val = new Integer(kMinDataLogInterval);            
		   }
		   
		   // convert to ms
		   int intval = val.intValue() * 1000;
		   // only set the log recording interval if it exceeds the old value
		   if( intval > oldVal.intValue() )
		   {	
			   // Example: 1 minute 30 seconds gives 90000; with an old value of 60000 it is
			   // written, with an old value of 120000 it is not.
			   setSampleRate(kDataLogSampleRateOid,intval);
		   }
	   }
   }
   
   /**
    * The helpers below cast the result of get() or box the argument for set(); a null from get()
    * passes through as null.
    */
   private Boolean getTruncationState(ObjectId theObjectId)
   {
      return (Boolean)get(theObjectId);
   }
   
   private void setTruncationState(ObjectId theObjectId, boolean enabled)
   {
      set(theObjectId,new Boolean(enabled));
   }
   
   private Integer getTruncationPeriod(ObjectId theObjectId)
   {
      return (Integer)get(theObjectId);
   }
   
   private void setTruncationPeriod(ObjectId theObjectId, int seconds)
   {
       set(theObjectId,new Integer(seconds));
   }
 
   private Integer getSampleRate(ObjectId theObjectId)
   {
      return (Integer)get(theObjectId);
   }
   
   private void setSampleRate(ObjectId theObjectId, int rate)
   {
       set(theObjectId,new Integer(rate));
   }
   
   private Boolean getLoggingState(ObjectId theObjectId)
   {
      return (Boolean)get(theObjectId);
   }
   
   private void setLoggingState(ObjectId theObjectId, boolean enabled)
   {
      set(theObjectId,new Boolean(enabled));
   }

   /**
    * Sets the reference to the data source.  Must be called at least once before 
    * the servlet begins operation.
    * 
    * @param the_data_source - the data source
    */
   public static void SetDataSource( IDataSource the_data_source )
   {
      // Logs the data source's string form at debug level.
      logger.debug( "SetDataSource: " + the_data_source );
      // Stored in a static field, so one data source serves every instance of this servlet.
      dataSource = the_data_source;
   }


   /**
    * Gets a data point
    * 
    * @param oid    the object id for the object to be fetched
    * 
    * @return    the data, or NULL if the object cannot be read
    */
   private Object get(ObjectId oid)
   {
      // null is the result for a null oid and for either caught exception; the reads in doGet fall
      // back to their defaults on null.
      Object result = null;

      if (null == oid) return result;
      
      try
      {
         // Unwraps the value from the object the data source returns.
         result = dataSource.get( oid ).getValue();
      }
      catch( InvalidObjectIdException  e )
      {
         String msg = "getObject: InvalidObjectIdException - " + oid.toString();
         logger.error( msg );
      }
      catch( CommunicationException  e )
      {
         String msg = "getObject: CommunicationException - " + oid.toString();
         logger.error( msg );
      }
      
      return result;
   }

   /**
    * Sets a data point
    * 
    * @param oid    the object id for the object to be set
    * @param value  the value to set
    * 
    * @return       true if the object was successfully set
    */
   private boolean set(ObjectId oid, Object value)
   {
      // Returns false for a null oid or any caught exception, and otherwise what wasSuccessful()
      // reports; the callers in this class do not check the result, so failed writes show only in
      // the log.
      boolean success = false;
     
      if (null == oid) return success;
      
      try
      {
         // The specific exceptions are caught before the general Exception, and each is logged
         // with the oid.
         success = dataSource.set( oid, value ).wasSuccessful();
      }
      catch( InvalidValueException  e )
      {
         String msg = "setObject: InvalidValueException - " + oid.toString();
         logger.error( msg );
      }
      catch( InvalidObjectIdException  e )
      {
         String msg = "setObject: InvalidObjectIdException - " + oid.toString();
         logger.error( msg );
      }
      catch( CommunicationException  e )
      {
         String msg = "setObject: CommunicationException - " + oid.toString();
         logger.error( msg );
      } 
      catch( Exception e )
      {
         // The general catch also logs the value that was being written.
         String msg = "setObject: " + e.toString() + " OID: " + oid.toString() + " ,VALUE: " + value.toString();
         logger.error( msg );
      }
      
      return success;
   }
}
