/*
 * Handles a JSON POST that schedules or cancels an immediate UPS shutdown and answers with a
 * JSON-encoded status string. Both doGet and doPost first count down the login lockout for the
 * caller's remote address. doPost checks UPS communication, then fetches its data models from
 * DataModelRegistry. On a UPS without simple signalling, the presence of upsturnoff selects
 * schedule or cancel. On a simple-signalling UPS, the presence of startMinutes selects them.
 * Request delays are folded into seconds by getTimeInSeconds before a ShutdownNow is passed to the
 * shutdown handler.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.OutletDelayException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONValue;

/**
 * Servlet for the Shutdown Now feature.
 */
public class ShutdownNowServletREST extends PCBEServlet {
	
	private static Logger logger = LogManager.getLogger(ShutdownNowServletREST.class);
	
	/**
	 * Equals 86400, used to fold whole days into the second count.
	 */
	private final static int SECONDS_PER_DAY = 60 * 60 * 24;

	private final static int SECONDS_PER_HOUR = 60 * 60;

	private final static String PARAM_UPS_TURNOFF = "upsturnoff";

	private final static String PARAM_DELAY_DAYS = "delayDays";

	private final static String PARAM_DELAY_HOURS = "delayHours";

	private final static String PARAM_DELAY_MINUTES = "delayMinutes";

	private final static String PARAM_START_MINUTES = "startMinutes";

	private final static String PARAM_START_SECONDS = "startSeconds";

	public static final String ATTR_MIN_SHUTDOWN_DURATION_MINS = "minShutdownDurationMins";

	public static final long SHUTDOWN_NOW_SUBMIT_SLEEP = 2000; // In milliseconds

	/**
	 * Default constructor which sets the servlet's contenthelp URL.
	 */
	public ShutdownNowServletREST() {
		super();

		setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_ShutdownNow");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> params,
			LocaleData localeData) throws ServletException, IOException {

		// GET writes no body; it only runs the lockout countdown.
		successfulLoginDecrementLoginAttempts(request);

	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> params,
			LocaleData localeData) throws ServletException, IOException {

		successfulLoginDecrementLoginAttempts(request);

		// Set before the writer is first used, so it applies to whichever status string is printed
		// below.
		response.setContentType("application/json");
		String json;

		IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		assert (upsStatus != null);

		// Without communication, the reply is "Coms Lost" and no shutdown model is fetched or
		// called.
		if (!upsStatus.isCommunicationEstablished()) {
			request.setAttribute("commslost", Boolean.valueOf(true));

			json = JSONValue.toJSONString("Coms Lost");
			response.getWriter().print(json);
		} else {
			IShutdownHandler dataModelShutdown =
				DataModelRegistry.getDataModel(IShutdownHandler.class);
			assert (dataModelShutdown != null);

			IUPSCapabilities upsCaps = DataModelRegistry.getDataModel(IUPSCapabilities.class);
			assert (upsCaps != null);

			IOutletSystem dataModel = DataModelRegistry.getDataModel(IOutletSystem.class);
			assert (dataModel != null);

			// In this branch, any upsturnoff value other than "TurnOnType.delayed" keeps the UPS
			// off after shutdown.
			if (!upsCaps.isSimpleSignalling()) {
				String turnOffUPSOnChoice = request.getParameter(PARAM_UPS_TURNOFF);

				if (turnOffUPSOnChoice != null) {
					Integer type = InverterShutoffType.kUPSRemainsOff;
					int delayType = 0;

					// The shutdown delay comes from startMinutes and startSeconds whatever turn-on
					// choice was made.
					int shutdownDelay = getShutdownDelay(request);

					if ("TurnOnType.delayed".equals(turnOffUPSOnChoice)) {
						type = InverterShutoffType.kUPSRestartsAfterDelay;
						// The wakeup delay is read only for a delayed restart; otherwise delayType
						// stays 0.
						delayType = getWakeupDelay(request);
					}
					ArrayList<Integer> targetOutlets = dataModel.getTargetOutlets();
					// A null outlet list yields an error string, and no shutdown is requested.
					if (targetOutlets != null) {
						ShutdownNow shutdownNow =
							new ShutdownNow(shutdownDelay, type, delayType, targetOutlets);

						if (dataModelShutdown != null) {
							try {
								// Handler failures are returned to the client as their localized
								// message, with a prefix naming the exception kind.
								dataModelShutdown.handleShutdownNowSet(shutdownNow);
								json = JSONValue.toJSONString("Shutdown Requested:" + turnOffUPSOnChoice);
								response.getWriter().print(json);
							} catch (OutletDelayException e) {
								json = JSONValue.toJSONString("OutletDelayException:" + e.getLocalizedMessage());
								response.getWriter().print(json);
							} catch (DataModelException e) {
								json = JSONValue.toJSONString("Exception:" + e.getLocalizedMessage());
								response.getWriter().print(json);
							}
						}
					} else {
						json = JSONValue.toJSONString("ERROR:  No targetOutlets");
						response.getWriter().print(json);
					}
				} else {
					// An absent upsturnoff parameter means the request is a cancel.
					dataModelShutdown.handleCancelShutdownNowSet();
					json = JSONValue.toJSONString("Shutdown Cancel Sent");
					response.getWriter().print(json);
				}
			} else {
				String startMinutes = request.getParameter(PARAM_START_MINUTES);

				// On simple signalling, an absent startMinutes is treated as a cancel.
				if (startMinutes == null) {
					dataModelShutdown.handleCancelShutdownNowSet();
					json = JSONValue.toJSONString("Shutdown Cancel Sent");
					response.getWriter().print(json);
				} else {
					int shutdownDelay;
					ShutdownNow shutdownNow;

					shutdownDelay = getShutdownDelay(request);
					// Simple signalling always keeps the UPS off with a zero restart delay, and it
					// uses the constructor that takes no outlet list.
					shutdownNow = new ShutdownNow(shutdownDelay, InverterShutoffType.kUPSRemainsOff, 0);

					try {
						dataModelShutdown.handleShutdownNowSet(shutdownNow);
						json = JSONValue.toJSONString("Shutdown Requested");
						response.getWriter().print(json);
					} catch (DataModelException ex) {
						logger.error("IShutdownHandler.handleShutdownNowSet failed", ex);
					}
				}
			}

		}
		// Closing the writer ends the response after whichever branch ran.
		response.getWriter().close();

	}

	/**
	 * Returns the time delay until the shutdown should occur.
	 *
	 * @param request
	 *            The HttpServletRequest containing the shutdown delay.
	 *
	 * @return The shutdown delay in seconds.
	 */
	private int getShutdownDelay(HttpServletRequest request) {
		int delayMinutes = 0;
		int delaySeconds = 0;

		try {
			// Integer.valueOf throws NumberFormatException for a null or non-numeric value, so a
			// missing startSeconds also lands in the catch. For example, startMinutes "2" and
			// startSeconds "30" give 150 seconds.
			delayMinutes = Integer.valueOf(request.getParameter(PARAM_START_MINUTES)).intValue();
			delaySeconds = Integer.valueOf(request.getParameter(PARAM_START_SECONDS)).intValue();
		} catch (NumberFormatException ex) {
			logger.error("Failed to read shutdown delay request parameters - using defaults", ex);
			// Both values are reset even if minutes parsed, so a half-read delay is never used and
			// the shutdown becomes immediate.
			delayMinutes = 0;
			delaySeconds = 0;
		}
		return getTimeInSeconds(0, 0, delayMinutes, delaySeconds);
	}

	/**
	 * Returns the wakeup delay time.
	 *
	 * @param request
	 *            The HttpServletRequest containing the wakeup delay.
	 *
	 * @return The wakeup delay in seconds.
	 */
	private int getWakeupDelay(HttpServletRequest request) {
		int delayDays = 0;
		int delayHours = 0;
		int delayMinutes = 0;

		try {
			// Missing or non-numeric fields reset all three values to 0. For example, days 1,
			// hours 2 and minutes 30 give 86400 + 7200 + 1800 = 95400 seconds.
			delayDays = Integer.valueOf(request.getParameter(PARAM_DELAY_DAYS)).intValue();
			delayHours = Integer.valueOf(request.getParameter(PARAM_DELAY_HOURS)).intValue();
			delayMinutes = Integer.valueOf(request.getParameter(PARAM_DELAY_MINUTES)).intValue();
		} catch (NumberFormatException ex) {
			logger.error("Failed to read wakeup delay request parameters - using defaults", ex);
			delayDays = 0;
			delayHours = 0;
			delayMinutes = 0;
		}
		return getTimeInSeconds(delayDays, delayHours, delayMinutes, 0);
	}

	/**
	 * Returns the given time expression in seconds.
	 *
	 * @param days
	 *            The number of days.
	 * @param hours
	 *            The number of hours.
	 * @param minutes
	 *            The number of minutes.
	 * @param seconds
	 *            The number of seconds.
	 *
	 * @return The given time expression in seconds.
	 */
	private int getTimeInSeconds(int days, int hours, int minutes, int seconds) {
		// Computed in int, so totals past Integer.MAX_VALUE (about 24855 days) wrap around.
		return seconds + (minutes * 60) + (hours * SECONDS_PER_HOUR) + (days * SECONDS_PER_DAY);
	}

	/**
	 * Runs at the start of every GET and POST and counts down the lockout kept for the requester's
	 * remote address.
	 */
	private void successfulLoginDecrementLoginAttempts(HttpServletRequest request) {
		final String remoteAddress = M11UserInformation.getRemoteAddress(request);
		M11UserInformation.countDownLockOut(remoteAddress);
	}
}
