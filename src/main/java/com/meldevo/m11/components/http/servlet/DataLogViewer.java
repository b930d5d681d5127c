/*
 * Serves a data log web page and the JSON feed that fills its table. A GET whose servlet path ends
 * in "/datalog" reads whether logging is enabled, fills request attributes and forwards to a JSP;
 * any other GET gets 501. A POST to "/datalogupdate" reads the log through an accessor, newest
 * first, and returns one page of rows in the DataTables server-side format. Any other POST checks
 * the form token, erases the log when a clear parameter is present, then redirects to the page.
 * Every read and write goes through get and set, which use the static data source installed by
 * SetDataSource, so it must be installed before requests arrive.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.servlet.helper.DataTablesParamUtility;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.JQueryDataTableParamModel;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogRecord;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
import com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataLogViewer extends PCBEServlet {

	private static final long serialVersionUID = -7172801442491909726L;

	/**
	 * static reference to log4j logger class
	 */
	private static Logger logger = LogManager.getLogger(DataLogViewer.class);

	/**
	 * Name of this page's form
	 */
	private static final String FORM_NAME = "datalogviewerform";
	
	/**
	 * Page request attribute key for boolean indicating if data logging is enabled.
	 */
	private static final String ATTR_DATA_LOGGING_CONFIGURED = "dataLoggingConfigured";
	
	/**
	 * Request attribute key under which doGet stores the settings page path "/logsettings".
	 */
	private static final String ATTR_DATA_LOG_SETTINGS_URL = "logsettingsurl";

	/**
	 * 24-hour clock pattern; the locale passed with it only affects how the digits are rendered.
	 */
	private static final String kTimeFormatPattern = "HH:mm:ss";
	
	private static final String kJsonDate = "date";
	private static final String kJsonTime = "time";
	
	/**
	 * Parameter name looked up in pathParamMap; if it is present at all, whatever its value, the
	 * log is erased.
	 */
	private static final String kClear = "clear";
	
	/**
	 * Keys of each row object in aaData; the client reads cells by these names.
	 */
	private static final String kJsonMaxLineVoltage = "maxvolt";
	private static final String kJsonMinLineVoltage = "minvolt";
	private static final String kJsonLineVoltage = "linevolt";
	private static final String kJsonOutputVoltage = "outvolt";
	private static final String kJsonBatteryVoltage = "battvolt";
	private static final String kJsonBatteryCapacity = "battcap";
	private static final String kJsonInputFrequency = "infreq";
	private static final String kJsonOutputFrequency = "outfreq";
	private static final String kJsonUpsLoad = "upsload";
	private static final String kJsonUpsInternalTemp = "upstemp";
	private static final String kJsonTempProbe1 = "temp1";
	private static final String kJsonHumidityProbe1 = "hum1";
	private static final String kJsonTempProbe2 = "temp2";
	private static final String kJsonHumidityProbe2 = "hum2";

	/* Request attribute key for the simple signaling flag */
	private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

	// -----------------------------------------------------------------------------------
	// Data Model Support
	private static IDataSource dataSource = null;
	/**
	 * Object ids for the three data source entries this servlet reads or writes through get and
	 * set.
	 */
	private static final ObjectId kGetLoggedDataOid = GetLoggedData.kOid;
	private static final ObjectId kEraseLogFileOid = EraseLogFile.kOid;
	private static final ObjectId kDataLogEnableLoggingOid = EnableLogging.kOid;
	
	
	public DataLogViewer() {
		super();
		// Help link that is shown for this page.
		this.setHelpPageURL("/contexthelp?index.html#context/PCSS/Logging_Data");
	}

	
	
	/**
	 * 
	 * @param request
	 * @param response
	 * @param localeData
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable pathParamMap, LocaleData localeData) throws ServletException, IOException {

		/* Update the Signaling Configuration based on the current hardware. */
		IUPSCapabilities dataModel = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		assert (null != dataModel);
		request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, Boolean.valueOf(dataModel.isSimpleSignalling()));
		
			if (request.getServletPath().endsWith("/datalog")) {
				// The enable flag comes back as a Boolean and is unboxed below.
				Object isLoggingEnabled = this.get(kDataLogEnableLoggingOid);
				assert (null != isLoggingEnabled);
				boolean isEnabled = ((Boolean)isLoggingEnabled).booleanValue();	
				
				FormPage page = new FormPage(localeData, "Log.DataLog", FORM_NAME, null, "/datalog", "Log.DataLog");
				page.setBanner(getBanner(request, localeData));
				page.setMenus(getMenus(localeData));
				request.setAttribute( "localeData", localeData );
				request.setAttribute("page", page);
				request.setAttribute(ATTR_DATA_LOGGING_CONFIGURED, isEnabled);
				request.setAttribute(ATTR_DATA_LOG_SETTINGS_URL, "/logsettings");
				// Issues the token that the POST clear branch later checks with verifyFormToken;
				// without it, the clear form is rejected with 401.
				setFormToken(request);
				request.getRequestDispatcher("/jsp/datalog.jsp").forward(request, response);
			} else {

				// GET is only supported for the page itself
				response.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
			}
	}
	
	/**
	 * Returns the requested page of data log entries as JSON, or clears the data log when requested
	 * @param request
	 * @param response
	 * @param localeData
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	synchronized protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable pathParamMap, LocaleData localeData) throws ServletException, IOException 
	{
		// DataTables posts here for each table redraw; every other POST path is treated as the
		// clear form.
		if (request.getServletPath().endsWith("/datalogupdate")) {
			
			// totalDisplayRecords counts rows added to this page and limits them to
			// iDisplayLength. totalResultRecords is the full log size.
			int totalDisplayRecords = 0;
			int totalResultRecords = 0;

			// Return a JSON object
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonData = new JSONArray();

			// Extract the datatables client parameters from the request
			JQueryDataTableParamModel param = DataTablesParamUtility.getParam(request);
			logger.trace("Datatables Ajax Request Sequence Number (sEcho) = " + param.sEcho);
			
			String columnNotAvailable     = localeData.getProperty("DataLogColumnNotAvailable");
			
			// Null when the data source read fails, which is handled below like an empty log.
			ILogAccessor dataLogAccessor = (ILogAccessor)get(kGetLoggedDataOid);
			
			// For a missing or empty log, the response still carries zero totals and an empty
			// aaData array.
			if( dataLogAccessor != null && dataLogAccessor.getSize() > 0 ) {   

				// Total number of entries in data log.
				logger.trace("Total Number Entries In Data Log = " + dataLogAccessor.getSize());

				// Construct the format for the date and time
				DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, localeData.getLocale());  // For date entries
				SimpleDateFormat mediumTimeFormat = new SimpleDateFormat(kTimeFormatPattern, localeData.getLocale());
               
				// Captured before any records are read, so the totals report the whole log even if
				// reading stops early.
				totalResultRecords = dataLogAccessor.getSize();
				// After reversal, getNext returns the newest record first, so index 0 is the
				// newest entry.
				dataLogAccessor.reverseOrder();   // Reverse order to get newest log entries first
   
				DataLogRecord dataLogRecord = null;
				String dataLogRecordDate = null;

				// The accessor is read only in sequence, so records before the page are read and
				// skipped. With iDisplayStart 20 and iDisplayLength 10, records 0 to 19 are
				// skipped and 20 to 29 are added. The loop keeps reading to the end of the log.
				for( int dataLogRecordIndex = 0; dataLogRecordIndex < dataLogAccessor.getSize(); dataLogRecordIndex++ ) {
					
					try {
						// Any read failure becomes a null record, which ends the loop below.
						dataLogRecord = (DataLogRecord)dataLogAccessor.getNext();
					} catch (Exception dle) {
						dataLogRecord = null;
					}							
					
					
					if( dataLogRecord == null ) {
						logger.debug("Unexpected problem processing Data Log File: Record is null. This maybe due to an error in process with the record or unexpectedly reaching end of file. RecordCnt = " +       
									 dataLogRecordIndex + ". Data Log Size = " + dataLogAccessor.getSize());
						// Rows collected so far are still returned.
						break;
					}
							
					// Determine if this record is in the this page (Note: the totalDisplayRecords variable counts the entries displayed on this page)
					if( dataLogRecordIndex >= param.iDisplayStart && totalDisplayRecords < param.iDisplayLength) {
			
						// LinkedHashMap keeps insertion order, so the JSON fields appear in the
						// order they are put.
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						
						try {
							// Each cell has its own try, so a failing column gets the localized
							// not-available text while the rest of the row still fills.
							dataLogRecordDate = mediumDateFormat.format( dataLogRecord.getDate() );
							row.put(kJsonDate, dataLogRecordDate);
						} catch (Exception e) {
							row.put(kJsonDate, columnNotAvailable);
						}

						try {
							row.put(kJsonTime, mediumTimeFormat.format( dataLogRecord.getDate() ));
						} catch (Exception e) {
								row.put(kJsonTime, columnNotAvailable);
						}

						try {
							// The record column index for each key is fixed here and does not
							// follow key order; for example, capacity is read from column 13 and
							// input frequency from column 12.
							row.put(kJsonLineVoltage, dataLogRecord.getValueByCol(2));
						} catch (Exception e) {
							row.put(kJsonLineVoltage, columnNotAvailable);
						}

						try {
							row.put(kJsonOutputVoltage, dataLogRecord.getValueByCol(3));
						} catch (Exception e) {
							row.put(kJsonOutputVoltage, columnNotAvailable);
						}

						try {
							row.put(kJsonBatteryVoltage, dataLogRecord.getValueByCol(4));
						} catch (Exception e) {
							row.put(kJsonBatteryVoltage, columnNotAvailable);
						}
						
						try {
							row.put(kJsonBatteryCapacity, dataLogRecord.getValueByCol(13));
						} catch (Exception e) {
							row.put(kJsonBatteryCapacity, columnNotAvailable);
						}								
						
						try {
							row.put(kJsonInputFrequency, dataLogRecord.getValueByCol(12));
						} catch (Exception e) {
							row.put(kJsonInputFrequency, columnNotAvailable);
						}						
						
						try {
							row.put(kJsonOutputFrequency, dataLogRecord.getValueByCol(5));
						} catch (Exception e) {
							row.put(kJsonOutputFrequency, columnNotAvailable);
						}					
						
						try {
							row.put(kJsonUpsLoad, dataLogRecord.getValueByCol(6));
						} catch (Exception e) {
							row.put(kJsonUpsLoad, columnNotAvailable);
						}					
										
						try {
							row.put(kJsonUpsInternalTemp, dataLogRecord.getValueByCol(7));
						} catch (Exception e) {
							row.put(kJsonUpsInternalTemp, columnNotAvailable);
						}					
		
						// Only records inside the requested window reach this point, so the page
						// never exceeds iDisplayLength rows.
						jsonData.add(row);
						totalDisplayRecords++;
					
					} // if (dataLogRecordIndex
				} // for ...
			} 
	
			// Fill in the response message
			if(param != null) {
				// Echo back the datatables request sequence number
				jsonObj.put("sEcho", param.sEcho);
			}
			// Both totals are the full log size, so the client pages over the whole log and never
			// shows a filtered count.
			jsonObj.put("iTotalRecords", totalResultRecords);
			jsonObj.put("iTotalDisplayRecords", totalResultRecords);
			
			jsonObj.put("aaData", jsonData);
        
			logger.trace("Number Data Log Entries Requested = " + totalDisplayRecords);
	
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			// toJSONString serializes the row maps as JSON objects inside the aaData array.
			out.println(jsonObj.toJSONString());
			out.close();
		} else {

			// Erasing the log requires the token set by doGet.
			if (!verifyFormToken(request)) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			// Parameter values are String arrays; only whether the key is present matters here.
			String[] action = (String[]) pathParamMap.get(kClear);
			if( action != null ) {  // Reset data log button pressed.
				logger.trace("Clear Data Log ..... Initiated.");
				// The value written is a placeholder Object. The boolean result of set is not
				// checked, so the next trace line is logged either way.
				this.set(kEraseLogFileOid, new Object());
				logger.trace("Clear Data Log ..... Success!");
			}
	

			//redirect to self as a GET
			response.sendRedirect(response.encodeRedirectURL("/datalog"));
		}
	}
	
	
	/**
	 * This method is used to override the DataSource used for command processing.
	 * This is static and it will apply to ALL servlet threads. 
	 */
	static public void SetDataSource( IDataSource dataSource ) {
		// The data source is static, so it is shared by every instance and every request thread.
		logger.debug( "SetDataSource: " + dataSource);
		DataLogViewer.dataSource = dataSource;
	}
	
	/**
	 * @param oid
	 * @param value
	 * @return if update was a success
	 */
	public boolean set(ObjectId oid, Object value) {
		// Returns false when the oid is null or any exception is caught; only a successful data
		// source call can turn it true.
		boolean success = false;
		if (null == oid) {
			return (success);
		}
		try {
			// Success is the wasSuccessful flag of the result the data source returns.
			success = dataSource.set(oid, value).wasSuccessful();
		} catch (InvalidValueException e) {
			String logMsg = "setObject: InvalidValueException - " + oid.toString();
			logger.error(logMsg);
		} catch (InvalidObjectIdException e) {
			String logMsg = "setObject: InvalidObjectIdException - " + oid.toString();
			logger.error(logMsg);
		} catch (CommunicationException e) {
			String logMsg = "setObject: CommunicationException - " + oid.toString();
			logger.error(logMsg);
		} catch (Exception e) {
			String logMsg = "setObject: " + e.toString() + " OID: " + oid.toString() + " ,VALUE: " + value.toString();
			logger.error(logMsg);
		}
		return (success);
	}

	/**
	 * @param oid
	 * @return value for oid
	 */
	public Object get(ObjectId oid) {
		// Returns null for a null oid or when one of the two caught exceptions occurs. Other
		// exceptions pass through to the caller.
		Object obj = null;
		if (null == oid) {
			return (obj);
		}
		try {
			// The value is unwrapped from the data source result; callers cast it, for example to
			// Boolean or ILogAccessor.
			obj = dataSource.get(oid).getValue();
		} catch (InvalidObjectIdException e) {
			String logMsg = "getObject: InvalidObjectIdException - " + oid.toString();
			logger.error(logMsg);
		} catch (CommunicationException e) {
			String logMsg = "getObject: CommunicationException - " + oid.toString();
			logger.error(logMsg);
		}
		return (obj);
	}
}
