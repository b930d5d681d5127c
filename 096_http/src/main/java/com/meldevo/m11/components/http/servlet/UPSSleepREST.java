package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;
import com.meldevo.m11.components.PCBEProxy.DataSourceUtility;
import com.meldevo.m11.components.PCBEProxy.IniWriter;
import com.meldevo.m11.components.PCBEProxy.JobDispatcher;

import java.io.IOException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles the REST interface for the PCSS tool. It allows UPS sleep
 * commands to be issued directly without the need to access the web UI.
 *
 */
public class UPSSleepREST extends PCBEServlet {
	
	/**
	 * Injected so the current time can be fixed when computing sleep lengths; calculateSleepLength
	 * reads "now" only from this clock.
	 */
	private Clock clock;
	private static Logger logger = LogManager.getLogger(UPSSleepREST.class);
	/**
	 * Shared by every instance and stays null until SetDataSource is called, so requests handled
	 * before that pass null to DataSourceUtility.
	 */
	private static IDataSource theDataSource = null;
	
	/**
	 * Constructor to initialize the PCBE Handler
	 * 
	 * @param clock A Clock instance used to determine the current time
	 */
	public UPSSleepREST(Clock clock) {
		this.clock = clock;
		setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_ShutdownNow");
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> paramsWithPwd, LocaleData locale) throws ServletException, IOException {
		// Runs on every GET as well as POST, so each request counts down the lockout for the
		// client address.
		successfulLoginDecrementLoginAttempts(request);
		logger.debug("doGet");
		}
	
	/**
	 * This method receives the REST request from the HTTP POST method and
	 * dispatches the UPS sleep job. Form data are handled by HttpServletRequest.getParameter().
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> paramsWithPwd, LocaleData locale) throws ServletException, IOException {
		successfulLoginDecrementLoginAttempts(request);
		logger.debug("doPost");
		
		// The content type is set before any early return, so even the null install directory case
		// answers as JSON with an empty body.
		response.setContentType("application/json");

		// With no install directory nothing is written and the response body stays empty.
		String installDir = DataSourceUtility.getCurrentDirectory( theDataSource );
		if ( installDir == null ) {
			logger.warn("null install dir");
			return;
		}
		
		IniWriter ini = new IniWriter(installDir);
		
		// Time adjustments for shell scripts
		Integer executionDelay = DataSourceUtility.getExecutionDelay(theDataSource);
		assert executionDelay != null;
		int executionDelayI = executionDelay.intValue();
		// The timeout and outlet groups are read from the ini before the total delay is published,
		// so the published value uses the current timeout.
		int timeOut = ini.readTimeOut();
		String outletGroup = ini.readOutletGroups();

		// The total delay is the execution delay plus twice the timeout
		ini.publishTotalDelay(executionDelayI + (timeOut*2));
		// Example: an execution delay of 30 and a timeout of 60 publish 30 + 2 * 60 = 150.
		logger.debug("Timeout update: Execution delay = " + executionDelayI + ", Timeout = " + timeOut + ", Total Delay = " + (executionDelayI + (timeOut*2)));

		if ((outletGroup != null) && !outletGroup.isEmpty())
			logger.warn("OutletGroup = " + outletGroup);

		// fill params from the request object
		Vector params = new Vector();
		// This buffer carries the request state: it is empty while valid, "PARAMS" on bad input,
		// and is filled in by the dispatcher; its final text is the response body.
		StringBuffer error = new StringBuffer();
		
		logger.debug("User Request Params: command: {}, shutofftype {}, sleeplength: {}, wakeupTime: {}", request.getParameter("command"), request.getParameter("shutofftype"), request.getParameter("sleeplength"), request.getParameter("wakeupTime"));
		
		//Request parameters required for UPMSSleep are 'command' & 'shutofftype'
		if (request.getParameter("command") != null && request.getParameter("shutofftype") != null) {
			// Order matters to the dispatcher: command first, then shutofftype, then an optional
			// sleep length.
			params.add(request.getParameter("command").trim());
			params.add(request.getParameter("shutofftype").trim());
		} else {
			error.append("PARAMS");
		}
		
		// An explicit sleeplength wins over wakeupTime; when neither is given only two params are
		// sent.
		if (request.getParameter("sleeplength") != null) {
			params.add(request.getParameter("sleeplength").trim());
		}else if (request.getParameter("wakeupTime") != null) {
			Long sleepLength = 0L;
			//Calculating difference between Wakeup date and current date in seconds
			sleepLength = calculateSleepLength(request.getParameter("wakeupTime").trim());
			// A result of 0 or less means the time could not be parsed, lies less than 6 minutes
			// ahead or has passed, and each case is rejected as PARAMS.
			if (sleepLength <= 0) 
				error.append("PARAMS");
			else
				params.add(sleepLength.toString());
		}
		
		//Do not process the request in case of any error in calculating the delay
		if (error.length() == 0) {
			logger.error("UPSSleep initiated through REST interface");
			JobDispatcher dispatcher;
			// A clone is passed so that each dispatcher, including the retries, gets its own copy
			// of the parameter list.
			dispatcher = new JobDispatcher((Vector) params.clone(), error, theDataSource, executionDelayI, timeOut, outletGroup);
			dispatcher.start();
			try {
				logger.debug("wait for dispatcher");
				dispatcher.join();
				logger.debug("wait for dispatcher DONE");
			} catch (Throwable e) {
				logger.error("Exception in dispatcher:" + e.getMessage());
			}
			
			// wait a small period of time before checking the result.
			try {
				// Short pause before the result in the error buffer is read.
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}

			// retry sending upmsSleep up to 10 times.
			for ( int idx = 0; idx < 10 && error.toString().equals("FAIL"); idx++ ) {
				
				// wait 3s between attempts, only after a failure though.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
	
				logger.error("Error with UPSSleep, retrying");
				// A fresh buffer is needed because the loop tests for an exact "FAIL", and
				// appending to the old one would break that test.
				error = new StringBuffer();
				dispatcher = new JobDispatcher((Vector) params.clone(), error, theDataSource, executionDelayI, timeOut, outletGroup);
				dispatcher.start();
				try {
					logger.debug("2nd wait for dispatcher");
					dispatcher.join();
					logger.debug("2nd wait for dispatcher DONE");
				} catch (Throwable e) {
					logger.error("2nd Exception in dispatcher:" + e.getMessage());
				}
			}

			// Any non-empty text left by the dispatcher other than "FAIL" is returned as it
			// stands.
			if ( error.length() == 0 )
				error.append("OK");
		}
		
		response.getWriter().print(error.toString());
		// The writer is closed here, so nothing more can be written to the response after this
		// point.
		response.getWriter().close();
		logger.debug("doPost DONE");
	}

	/**
	 * calculate the difference between the wakeuptime and the current time.
	 * This logic simply takes care of calculation of duration without
	 * validating the future offload period.
	 * The format is specified as yyyy/MM/dd HH:mm or as HH:mm followed by
	 * the day of the week.
	 * 
	 * @param wakeupTimeArg the OFFLOAD wakeup time.
	 * @return the difference between the wakeup time and current time
	 * in seconds. 0 is returned if the input string cannot be parsed.
	 */
	public long calculateSleepLength(String wakeupTimeArg) {
		
		logger.traceEntry();

		long sleepLength = 0;
		
		ZoneId id = ZoneId.systemDefault();
		// Now is taken in the clock's zone, while the parsed time is placed in the system default
		// zone.
		ZonedDateTime now = ZonedDateTime.now(this.clock);
		ZonedDateTime endDateTime = null;
		
		
		try {
			// The first format is an absolute date such as "2024/05/06 14:30", read leniently.
			endDateTime = new DateTimeFormatterBuilder().appendPattern("yyyy/MM/dd HH:mm").parseLenient().toFormatter().parse(wakeupTimeArg, LocalDateTime::from).atZone(id);
		} catch (DateTimeParseException e) {
			// Second try - let's see if it's in the form HH:MM dow or HH:MM dow 2
			// The " 2" suffix is the 'first' or 'second' week when multiple reoccurring appointments have the same start day/time
			logger.debug("First format didnt apply, try the second one.");
			try {
				int addWeek = 0;
				if(wakeupTimeArg.endsWith(" 2"))	// strip off ' 2' suffix
					addWeek = 1;

				// Only a trailing " 1" or " 2" is removed; " 2" moves the target one aligned week
				// later.
				wakeupTimeArg = wakeupTimeArg.replaceAll(" 2$| 1$", "");
				// Year and aligned week default to the current ones, so "08:00 Monday" resolves to
				// that weekday within this week, and the result may already lie in the past.
				endDateTime = new DateTimeFormatterBuilder().parseCaseInsensitive().parseLenient()
					.parseDefaulting(ChronoField.YEAR, now.get(ChronoField.YEAR))
					.parseDefaulting(ChronoField.ALIGNED_WEEK_OF_YEAR, now.get(ChronoField.ALIGNED_WEEK_OF_YEAR) + addWeek)
					.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L)
					.appendPattern("HH:mm EEEE").toFormatter().withLocale(Locale.ENGLISH)
					.parse(wakeupTimeArg, LocalDateTime::from).atZone(id);
			}
			catch (DateTimeParseException e1) {
				logger.warn("Invalid wakeup time entered:" + wakeupTimeArg);
			}
		}

		// A wakeup time in the past gives a negative duration, which is returned as a negative
		// value.
		if (endDateTime != null) {
			//Offload duration for shutdown now calculation is always in multiples of 6 minutes 
			//i.e., anything else is rounded down to the nearest multiple of 6
			sleepLength = ((now.until(endDateTime, ChronoUnit.SECONDS))/360)*360;
		} 
		else
			logger.debug("No valid enddate, issue with request");
		
		return sleepLength;
		
	}
	
	/**
	 * This method sets the theDataSource to IDataSource.
	 * 
	 * @param theDataSource
	 */
	public static void SetDataSource(IDataSource theDataSource) {
		logger.debug("SetDataSource: "+theDataSource);
		UPSSleepREST.theDataSource = theDataSource;
	}
	
	/**
	 * Decrement number of allowed logins
	 * 
	 * @param request
	 */
	private void successfulLoginDecrementLoginAttempts(HttpServletRequest request) {
		String clientAddress = M11UserInformation.getRemoteAddress(request);
		M11UserInformation.countDownLockOut(clientAddress);
	}
}
