package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBatterySystem.BatteryLifeTimePredictionState;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.IShutdownScheduledFutureHolder;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.StringValue;
import com.meldevo.m11.components.http.servlet.helper.Value;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown.ScheduleEntry;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ScheduledShutdown is a HTTP servlet for setting up scheduled shutdown.
 */
public class ScheduledShutdown extends PCBEServlet
{
	/** logger for the class */
	private static Logger logger = LogManager.getLogger(ScheduledShutdown.class);
	private static final String FORM_NAME = "formpageform";
	
	/** String constant to prefix schedule shutdown calendar entries in POST request */
	public static final String PREFIX_SCHEDULE_SHUTDOWN = "S-_-";
	/** String constant to pass SOG1 total off delay to the JSP */
	private static final String kAttrSOG1TotalOffDelay = "sog1MinDuration";
	/** String constant to pass SOG2 total off delay to the JSP */
	private static final String kAttrSOG2TotalOffDelay = "sog2MinDuration";
	/** String constant to pass SOG3 total off delay to the JSP */
	private static final String kAttrSOG3TotalOffDelay = "sog3MinDuration";
	/** String constant to pass MOG total off delay for the application to the JSP */
	private static final String kAttrMOGTotalOffDelayApp = "mogMinDurationApp";
	/** String constant to pass SOG1 total off delay for the application to the JSP */
	private static final String kAttrSOG1TotalOffDelayApp = "sog1MinDurationApp";
	/** String constant to pass SOG2 total off delay for the application to the JSP */
	private static final String kAttrSOG2TotalOffDelayApp = "sog2MinDurationApp";
	/** String constant to pass SOG3 total off delay for the application to the JSP */
	private static final String kAttrSOG3TotalOffDelayApp = "sog3MinDurationApp";
	/** String constant to pass maximum length of a schedule name */
	private static final String kAttrScheduleNameLength = "ScheduleNameLength";
	/** Maximium length of a schedule name */
	private static final int kScheduleNameLength = 70;
	/** String constant to pass date picker display length, it should match mm/dd/yyyy */
	private static final String kAttrDatePickerLength = "DatePickerLength";
	/** String constant to pass time picker display length, it should match hh:mn */
	private static final String kAttrTimePickerLength = "TimePickerLength";
	/** String constant to pass date-time picker display length, it should match mm/dd/yyyy hr:mn */
	private static final String kAttrDateTimePickerLength = "DateTimePickerLength";
	/** String constant to pass the outlet group labels for schedule assignment */
	private static final String kAttrOutletGroupData = "OutletGroupData";
	/** String constant to pass the outlet group indices for schedule assignment */
	private static final String kAttrOutletGroupIndices = "OutletGroupIndices";
	/** String constant for one time schedule periodicity */
	private static final String kAttrPeriodOnce = "PeriodOnce";
	/** String constant for daily schedule periodicity */
	private static final String kAttrPeriodDaily = "PeriodDaily";
	/** String constant for weekly schedule periodicity */
	private static final String kAttrPeriodWeekly = "PeriodWeekly";
	/** String constant for agent UTC offset */
	private static final String kAttrAgentUTCOffset = "agentUTCOffset";
	/** String constant for dialog online help */
	public static final String AkAttrDialogHelp = "dialogHelp";
	/** String constant for HTML ids for check box outlet group selections */
	private static final String kValueIdOutletGroup = "value_OutletGroup";
	/** String constant for HTML name for check box outlet group selections */
	private static final String kValueNameOutletGroupCheckBoxGroup = "value_outletGroupCheckBoxGroup";
	
	/** Field indices of a schedule in the POST request */
	private static final int kCalendarIndexSchedulePeriodicity = 0;
	private static final int kCalendarIndexScheduleStart = 1;
	private static final int kCalendarIndexScheduleEnd = 2;
	private static final int kCalendarIndexScheduleName = 3;
	private static final int kCalendarIndexScheduleTargets = 4;
	private static final int kCalendarIndexNonSave = 5;
	/** Minimum number of fields of a schedule in the POST request */
	private static final int kTotalCalendarIndices = 5;
	
	/** String constant for agent time zone  */
	private static final String kAttrAgentTimeZone = "agentTimeZone";
	
	/** Token indices in a schedule entry string */
	private static final int kPCBEIndexScheduleStartDate = 1;
	private static final int kPCBEIndexScheduleDuration = 2;
	private static final int kPCBEIndexScheduleName = 3;
	private static final int kPCBEIndexScheduleTargets = 4;
	
	/** Value to indicate that no running shutdown needs to be cancelled */
	private static final int kNoCancelledShutdownID = 0;
	/** Value to indicate that current shutdown needs to be cancelled */
	private static final int kCancelledAppShutdownID = 1;
	
	/** Outlet group menu selection validation for shutdown overlap */
	private static final String kCSSValidateOutletGroups = "validateOutletGroups";
	/** Outlet group menu selection essential for shutdown overlap validation */
	private static final String kCSSValidateOverlap = "validateOverlap";
	
	/** Request attribute to indicate whether the UPS is a simple signaling type */
	private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

    /**
     * Constructor
     */
    public ScheduledShutdown()
    {
		setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_ScheduledShutdown");
	}

	/**
	 * Process HTTP GET requests for Scheduled Shutdown page.
	 * @param request The servlet request
	 * @param response The servlet response
	 * @param hProps Any Hashtable data payload for the page
	 * @param localeData Access to internationalization features and string resources
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable hProps, LocaleData localeData) throws ServletException, IOException
	{
		IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);	
		assert (upsStatus != null);

		// UPS capabilities
		IUPSCapabilities upsCap = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		assert (upsCap != null);
		
		// Determine if we have a simple signaling UPS 
		request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, upsCap.isSimpleSignalling());
		
		// 
		// Do I have communication with backend?
		//
		if (!upsStatus.isCommunicationEstablished()) 
		{
			request.setAttribute("commslost", true);
			request.getRequestDispatcher("/error").forward(request, response);
		}
		else
		{
			try {
				IScheduledShutdownMonitor scheduledShutdownMon = DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);
				assert (scheduledShutdownMon != null);
				// Needed for outlet group labels
				IOutletSystem outletSys = DataModelRegistry.getDataModel(IOutletSystem.class);	
				assert (outletSys != null);
				// Needed for shutdown handler details
				IShutdownHandler shutdownHandler = DataModelRegistry.getDataModel(IShutdownHandler.class);	
				assert (shutdownHandler != null);
				// Needed for PCBE settings
				IPCBESettings pcbeSetting = DataModelRegistry.getDataModel(IPCBESettings.class);
				assert (pcbeSetting != null);
				// Needed for OS shutdown delay value
				IOSShutdown osShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
				assert (osShutdown != null);

				if ( (scheduledShutdownMon == null) || (outletSys == null) || (shutdownHandler == null) || (pcbeSetting == null) || (osShutdown == null) || (upsCap == null) )
				{
					throw new ServletException("Failed to retrieve data model from DataModelRegistry");
				}
				
				// Check capabilities and if not allowed redirect to default page
				if (upsCap.isBackUPS())
				{
					response.sendRedirect(response.encodeRedirectURL("/status"));
				}
				else
				{
					// Use the FormPage helper class to build the form
					FormPage page = new FormPage(localeData, "Shutdown.ScheduledShutdown", FORM_NAME, FORM_NAME, "/scheduledshutdown", "Shutdown.ScheduledShutdown");
					
					addLocalizedDatePickerPlugins(page, localeData);
					addLocalizedScheduledShutdownText(page, localeData);

					// Set the page banner
					page.setBanner(getBanner(request, localeData));

					// If it's a wizard page, set a header instead of the menus
					if (!isWizardPageRequest(hProps))
					{
						// Set the menus
						page.setMenus(getMenus(localeData));
					}
					else
					{
						page.setHeader(localeData.getProperty("ShutdownWizard.Header") + " - " + localeData.getProperty("Shutdown.ScheduledShutdown"));
					}		
					
					/////////////////////////////////////////////
					// Existing Scheduled Shutdowns as a main input
					ScheduleShutdown schedShutState = scheduledShutdownMon.getScheduleShutdown();
					if (schedShutState.getEnable())
					{
						// Add each entry from schedule shutdown
						for (int i = 0; i < schedShutState.numEntries(); i++)
						{
							ScheduleEntry nextEntry = schedShutState.getEntry(i);
							if (nextEntry != null)
							{
								Date nextStartDate = nextEntry.getStartDate();
								// Need information from both the ScheduleEntry and the schedule string
								String schedStr = nextEntry.toString();
								String[] schedTokens = schedStr.split("\\|");
								StringBuffer simplifiedSchedBuffer = new StringBuffer(5);
								// The periodicity codes written here (never=2, daily=0, weekly=1)
								// must match the PeriodOnce, PeriodDaily and PeriodWeekly
								// attributes set in createScheduleDialog. They are also the values
								// doPost reads back as the first token.
								if (schedStr.startsWith("never"))
								{
									simplifiedSchedBuffer.append(2).append("|");
								}
								else if (schedStr.startsWith("daily"))
								{
									simplifiedSchedBuffer.append(0).append("|");
								}
								else if (schedStr.startsWith("weekly"))
								{
									simplifiedSchedBuffer.append(1).append("|");
								}								
								// Use the default locale to prevent cross locale rendering issues
								SimpleDateFormat schedDatePicker = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
								simplifiedSchedBuffer.append(schedDatePicker.format(nextStartDate)).append("|");
								// Convert the schedule duration to the end date/time for for simplified UI
								int scheduleDuration = Integer.valueOf(schedTokens[2]);
								Calendar schedEndDate = Calendar.getInstance();
								schedEndDate.setTime(nextStartDate);
								schedEndDate.add(Calendar.MINUTE, scheduleDuration);
								// Need to adjust out Daylight Savings Time if needed
								int bias = Utils.getDaylightSavingsBias(nextStartDate, schedEndDate.getTime())/(1000*60);
								// Only a net positive duration gets the daylight saving bias, so a
								// bias that would cancel or invert the span is dropped and the raw
								// end time is kept.
								if ( (scheduleDuration+bias) > 0 )
								{
									schedEndDate.add(Calendar.MINUTE, bias);
								}
								String schedEndDateStr = schedDatePicker.format(schedEndDate.getTime());
								//Convert the target indexes for DSCLI to the outlet group indexes for shutdown widget page
								String scheduleOutletGroupsStr = schedTokens[kPCBEIndexScheduleTargets];
								scheduleOutletGroupsStr = convertTargetOutletGroups(outletSys, scheduleOutletGroupsStr);
								// The field order written here must match the kCalendarIndex
								// constants that doPost parses: periodicity, start, end, name,
								// targets, then a non-save flag. The trailing 0 fills the non-save
								// slot.
								simplifiedSchedBuffer.append(schedEndDateStr).append("|")
									.append(schedTokens[kPCBEIndexScheduleName]).append("|")
									.append(scheduleOutletGroupsStr).append("|")
									.append(0);	
								StringValue scheduleHiddenInput = new StringValue();
								scheduleHiddenInput.setValue(simplifiedSchedBuffer.toString());
								// Add the hidden input for a schedule
								createHiddenInputValue(page, PREFIX_SCHEDULE_SHUTDOWN+schedTokens[kPCBEIndexScheduleName], PREFIX_SCHEDULE_SHUTDOWN+schedTokens[kPCBEIndexScheduleName], scheduleHiddenInput, "shutdownSchedule");
							}
						}
					}
					/////////////////////////////////////////////
					// Load the pending shutdown content directly
					
					// SN shutdowns need to be loaded to be cancellable
					if (shutdownHandler.getShutdownStatus() < ShutdownState.APP_SD_IN_PROGRESS.ordinal())
					{
						ShutdownNow snNotify = shutdownHandler.getShutdownNow();
						if (snNotify != null)
						{
							createPendingShutdownHiddenInput(localeData, page, outletSys, snNotify.getShutdownTime(), snNotify.getRestartDelay(), snNotify.getTargetOutlets(), 
								kCancelledAppShutdownID);
						}
					}
					// All of the OG shutdowns
					CopyOnWriteArrayList<IShutdownScheduledFutureHolder> ogShutdownFutures = shutdownHandler.getOutletGroupsShutdownFutureHolders();
					for (IShutdownScheduledFutureHolder ogShutdownHolder : ogShutdownFutures)
					{
						// Each outlet group shutdown uses its own identifier as the cancel ID.
						// doPost sends any ID other than 0 and 1 to handleCancelNonPCBEShutdown.
						createPendingShutdownHiddenInput(localeData, page, outletSys, ogShutdownHolder.getShutdownTime(), ogShutdownHolder.getRestartDelay(), ogShutdownHolder.getTargetOutlets(), 
							ogShutdownHolder.getIdentifier());
					}
					
					// Calculate the minimum off durations for inclusion in the help
					int sog1TotalOffDelay = 0;
					int sog2TotalOffDelay = 0;
					int sog3TotalOffDelay = 0;
					int mogTotalOffDelay = 0;
					int sog1TotalOffDelayApp = 0;
					int sog2TotalOffDelayApp = 0;
					int sog3TotalOffDelayApp = 0;
					int osShutdownDelay = osShutdown.getOSShutdownDelay();
					// Provide a factor of 59 seconds for rounding errors in converting from seconds to minutes
					int minute_minus_1_safety = 59;
					// 6 minute factor for UPS Link
					if (upsCap.isUPSLinkUPS())
					{
						// On a UPS Link UPS, 360 seconds are added instead, so each minimum is
						// raised by up to 6 minutes.
						minute_minus_1_safety = 360;
					}

					ArrayList<ISwitchedOutletGroup> outletGroupList = outletSys.getAllOutletGroups();
					Iterator<ISwitchedOutletGroup> outletGroupIter = outletGroupList.iterator();
					while (outletGroupIter.hasNext()) {
						ISwitchedOutletGroup osgNext = outletGroupIter.next();
						switch (osgNext.getOutletGroup()) {
							case MOG:
							{
								// The MOG value always includes the OS shutdown delay, so it is
								// only published as the application variant.
								mogTotalOffDelay = (osShutdownDelay+outletSys.getTotalOffDelay(OutletGroup.MOG)+minute_minus_1_safety)/60;
								break;
							}
							case SOG1:
							{
								int rawSOG1TotalOffDelay = outletSys.getTotalOffDelay(OutletGroup.SOG1);
								sog1TotalOffDelay = (rawSOG1TotalOffDelay+minute_minus_1_safety)/60;
								sog1TotalOffDelayApp = (osShutdownDelay+rawSOG1TotalOffDelay+minute_minus_1_safety)/60;
								break;
							}
							case SOG2:
							{
								int rawSOG2TotalOffDelay = outletSys.getTotalOffDelay(OutletGroup.SOG2);
								sog2TotalOffDelay = (rawSOG2TotalOffDelay+minute_minus_1_safety)/60;
								sog2TotalOffDelayApp = (osShutdownDelay+rawSOG2TotalOffDelay+minute_minus_1_safety)/60;
								break;
							}
							case SOG3:
							{
								int rawSOG3TotalOffDelay = outletSys.getTotalOffDelay(OutletGroup.SOG3);
								sog3TotalOffDelay = (rawSOG3TotalOffDelay+minute_minus_1_safety)/60;
								sog3TotalOffDelayApp = (osShutdownDelay+rawSOG3TotalOffDelay+minute_minus_1_safety)/60;
								break;
							}
						}
					}
					request.setAttribute(kAttrSOG1TotalOffDelay, sog1TotalOffDelay);
					request.setAttribute(kAttrSOG2TotalOffDelay, sog2TotalOffDelay);
					request.setAttribute(kAttrSOG3TotalOffDelay, sog3TotalOffDelay);
					request.setAttribute(kAttrMOGTotalOffDelayApp, mogTotalOffDelay);
					request.setAttribute(kAttrSOG1TotalOffDelayApp, sog1TotalOffDelayApp);
					request.setAttribute(kAttrSOG2TotalOffDelayApp, sog2TotalOffDelayApp);
					request.setAttribute(kAttrSOG3TotalOffDelayApp, sog3TotalOffDelayApp);
					
					// Acquire the UTC Offset from the server time as this is what is important for math
					Calendar localTime = Calendar.getInstance();
					// getOffset returns milliseconds for the current instant, including any
					// daylight saving in effect now. Dividing by 60000 gives minutes, for example
					// 3600000 ms becomes 60 minutes.
					int agentOffset = (localTime.getTimeZone().getOffset(localTime.getTimeInMillis()))/(1000*60);
					request.setAttribute(kAttrAgentUTCOffset, agentOffset);
					
					// Provide the time zone
					TimeZone serverTimeZone = TimeZone.getDefault();
					
					// For Japanese and Chinese, use a fixed locale for the time zone display name
					Locale t = localeData.getResourcesLocale();
					// The display locale is replaced only for Japanese and Chinese; every other
					// language keeps the resources locale.
					if (localeData.getLocale().getLanguage().equals("ja")) {
						t = new Locale(Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry(), Locale.JAPANESE.getVariant());
					} else if (localeData.getLocale().getLanguage().equals("zh")) {
						t = new Locale(Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry(), Locale.SIMPLIFIED_CHINESE.getVariant());
					}
					request.setAttribute(kAttrAgentTimeZone, serverTimeZone.getDisplayName(t));
					
					// Create the outlet group check boxes for the dialog
					createScheduleDialog(localeData, page, outletSys, request);
					
					//////////////////////////////////////////////////
					// Apply button
					Button applyButton = new Button(localeData, "apply", "ButtonApply");
					page.getButtons().add(applyButton);

					// Flag whether the UPS is a UPS Link UPS
					request.setAttribute("isUPSLink", upsCap.isUPSLinkUPS());
					request.setAttribute(AkAttrDialogHelp, getHelpPageURL());
					
					// Add the FormPage to the request
					request.setAttribute("page", page);
					// Locale and resource string data
					request.setAttribute("localeData", localeData);
					// Wizard page flag
					request.setAttribute("wizard", isWizardPageRequest(hProps));
					// For the wizard only
					request.setAttribute("pageAfterWizard", getPageAfterWizard());
					// Set the form token
					setFormToken(request);
					// Call JSP to render the page
					request.getRequestDispatcher("/jsp/scheduledshutdown.jsp").forward(request, response);
				}
			}
			catch(Exception e)
			{
				logger.error("Exception during page processing, diverting to error page: "+e);
				throw new ServletException(e);
			}
		}
	}
	
	/**
	 * Process HTTP POST requests for Scheduled Shutdown page.
	 * @param request The servlet request
	 * @param response The servlet response
	 * @param hProps Any Hashtable data payload for the page
	 * @param localeData Access to internationalization features and string resources
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable hProps, LocaleData localeData) throws ServletException, IOException
	{
		IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);	
		assert (upsStatus != null);
		
		// 
		// Do I have communication with backend?
		//
		if (!upsStatus.isCommunicationEstablished()) 
		{
			request.setAttribute("commslost", true);
			request.getRequestDispatcher("/error").forward(request, response);
		}
		// Verify form token
		else if (!verifyFormToken(request))
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		else
		{
			try 
			{
				logger.info("Processing POST request");

				boolean processShutdownSchedule = true;
				// We don't process shutdownSchedule data if I'm at the wizard and I'm not dirty
				if (isWizardPageRequest(hProps) && (!isWizardPageDirty(hProps)))
				{
					processShutdownSchedule = false;
				}
				if (processShutdownSchedule)
				{
					String cancelID = null;
					Object cancelledAppId = hProps.get("cancelledSchedule");
					
					// First thing to do is determine if an active shutdown needs to be cancelled
					if (cancelledAppId != null)
					{
						// Form values arrive as String arrays, and only the first value is used.
						String cancelledArray[] = (String[]) cancelledAppId;
						cancelID = cancelledArray[0];
					} 
					if (null != cancelID && !cancelID.equals(""))
					{
						// Convert the ID to a Long
						Long activeShutdownID = Long.valueOf(cancelID);
						// An ID of 0 means there is nothing to cancel. An ID that is not numeric
						// throws here and ends in the ServletException below.
						if (activeShutdownID != kNoCancelledShutdownID)
						{
							IShutdownHandler shutdownHandler = DataModelRegistry.getDataModel(IShutdownHandler.class);	
							assert (shutdownHandler != null);
							if (activeShutdownID == kCancelledAppShutdownID)
							{
								shutdownHandler.handleCancelShutdownNowSet();
							}
							else
							{
								shutdownHandler.handleCancelNonPCBEShutdown(activeShutdownID);
							}
						}
					}
					IScheduledShutdownMonitor scheduledShutdownMon = DataModelRegistry.getDataModel(IScheduledShutdownMonitor.class);
					IOutletSystem outletSys = DataModelRegistry.getDataModel(IOutletSystem.class);	
					if ( (scheduledShutdownMon == null) || (outletSys == null) )
					{
						throw new ServletException("Failed to retrieve data model from DataModelRegistry");
					}
					ScheduleShutdown newSched = new ScheduleShutdown();
					
					if (scheduledShutdownMon != null)
					{
						Enumeration keys = hProps.keys();
						
						while(keys.hasMoreElements())
						{
							// Each schedule has a prefix
							String nextPropertyKey = (String)keys.nextElement();
							if (nextPropertyKey.startsWith(PREFIX_SCHEDULE_SHUTDOWN))
							{
								// Define the schedule values outside the token loop
								int schedulePeriodicity = kCalendarIndexScheduleEnd;
								Date startDate = null;
								Date endDate = null;
								String scheduleName = "";
								ArrayList<Integer> outletGroups = new ArrayList<Integer>();
								String[] scheduleStringArray = (String[])hProps.get(nextPropertyKey);
								String scheduleString = scheduleStringArray[0];
								String[] scheduleTokens = scheduleString.split("\\|", -1);
								
								// Ensure the schedule has the correct number of values in it
								if (scheduleTokens.length >= kTotalCalendarIndices)
								{
									int currentElement = 0;
									String currentToken = "";
									while(currentElement < scheduleTokens.length)
									{
										currentToken = scheduleTokens[currentElement];
										switch (currentElement) 
										{
										case kCalendarIndexSchedulePeriodicity:
											schedulePeriodicity = Integer.valueOf(currentToken);
											break;
										case kCalendarIndexScheduleStart:
											// Set start date for the schedule
											startDate = WebServerUtils.convertDatePickerDateToJavaDate(currentToken, Locale.US, 1);
											break;
										case kCalendarIndexScheduleEnd:
											// Set end date for the schedule
											endDate = WebServerUtils.convertDatePickerDateToJavaDate(currentToken, Locale.US, 1);
											break;
										case kCalendarIndexScheduleName:
											scheduleName = currentToken;
											break;
										case kCalendarIndexScheduleTargets:
											// Target outlet groups are a comma separated list of check box indices
											String[] outletGroupTargets = currentToken.trim().isEmpty() ? new String[0] : currentToken.split(",");
											// Map each selected check box to its outlet group index
											for (int i=0; i < outletGroupTargets.length; i++)
											{
												// Each target is a check box position, which is also
												// the position in getAllOutletGroups. It is mapped
												// here to that group's real outlet group index, and
												// a position outside the list throws.
												ISwitchedOutletGroup nextSelectedOG= outletSys.getAllOutletGroups().get(Integer.valueOf(outletGroupTargets[i].trim()));
												outletGroups.add(nextSelectedOG.getOutletGroupIndex());
											}
											break;
										case kCalendarIndexNonSave:
											// This is non-save data that is already handled by start/end date, don't interpret, used to provide hints to the UI
											break;
										default:
											throw new ServletException("Unsupported schedule data in input");
										}
										// Increment for the next field
										currentElement++;
									}
									// Compute the duration of the schedule
									long durationInMinutes = Utils.getMinutesBetweenDates(startDate, endDate);
									// Need to correct for Daylight Savings Time if needed
									int bias = Utils.getDaylightSavingsBias(startDate, endDate)/(1000*60);
									// This mirrors the adjustment made in doGet in the opposite
									// direction, so an entry read back from the page keeps its
									// stored duration. The bias is applied only while the result
									// stays positive.
									if ( (durationInMinutes-bias) > 0)
									{
										durationInMinutes = durationInMinutes - bias;
									}
									// Now add the schedule
									newSched.addEntry(true, schedulePeriodicity, startDate, durationInMinutes, scheduleName, outletGroups);
								}
								else
								{
									throw new ServletException("Incorrect number of schedule parameters in input");
								}
							}
						}
					}
					// The new schedule fully replaces the stored one, so any entry not posted back
					// is removed.
					scheduledShutdownMon.setScheduleShutdown(newSched);
				}

				// Redirect to this same page which will be reloaded by the client (wizard or non-wizard)
				String dest = response.encodeRedirectURL("/scheduledshutdown");
				if(isWizardPageRequest(hProps))
				{
					dest = response.encodeRedirectURL(getPageAfterWizard());
					// Need some additional redirection logic as there may be an alert raised
					IBatterySystem batSystem = DataModelRegistry.getDataModel(IBatterySystem.class);	
					if (null != batSystem)
					{
						ArrayList<BatteryLifeTimePredictionState> battSysLifeStates = batSystem.getTopLevelBatteryLifeTimeStatus();
						// Go to the battery management page to deal with issue if low battery system life
						if ( (battSysLifeStates.size() > 0) && (((BatteryLifeTimePredictionState.NEAR_END == battSysLifeStates.get(0)) || (BatteryLifeTimePredictionState.EXCEEDED == battSysLifeStates.get(0))))  )
						{
							dest = "/batterymanagement";
						}
					}
				}
				response.sendRedirect(dest);
			}
			catch(Exception e) 
			{
				logger.error("Exception during page processing, diverting to error page: "+e);
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Add the localized scheduled shutdown messages script file to the page.
	 * @param page FormPage to add the localized script file to
	 * @param localeData Provides the locale information
	 */
	private void addLocalizedScheduledShutdownText(FormPage page, LocaleData localeData)
	{
    	String language = "en";
    	String country = "";

		IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);

		// If the locale isn't supported for PCBE, go with "en".
		if (pcbeSettings.isLocaleSupported(localeData.getResourcesLocale()))
		{
           	// Portuguese maps to the -BR script file. Any locale that PCBE does not support falls
           	// back to the English file.
           	language = localeData.getResourcesLocale().getLanguage().toLowerCase();
            
           	// For Brazil, the file's name should bear the country
            if(language.equals("pt"))
            	country = "-BR";
		}
					
		// Add the script for localization
		page.addScriptSource("/js/scheduledshutdownmessages-" + language + country + ".js");
	}

	/**
	 * Create the outlet group sections of the dialog
	 * @param localeData Access to internationalization features and string resources
	 * @param page FormPage the dialog belongs to
	 * @param outletSys The outlet system model
	 * @param request Servlet request to pass information to the JSP
	 * @throws Exception Thrown if unable to choose outlet groups
	 */
	private void createScheduleDialog (LocaleData localeData, FormPage page, IOutletSystem outletSys, HttpServletRequest request) throws Exception
	{
		// Widget strings and language independent data such as date format limits are fixed
		request.setAttribute(kAttrScheduleNameLength, kScheduleNameLength);
		// The lengths follow the picker formats: 10 for mm/dd/yyyy, 6 for the time, and 16 for
		// mm/dd/yyyy hr:mn.
		request.setAttribute(kAttrDatePickerLength, 10);
		request.setAttribute(kAttrTimePickerLength, 6);
		request.setAttribute(kAttrDateTimePickerLength, 16);
		
		// Fill in the outlets
		ArrayList<ISwitchedOutletGroup> outletGroupList = outletSys.getAllOutletGroups();
		ArrayList<LabelValuePair> outletGroups = new ArrayList<LabelValuePair>(outletGroupList.size());
		Iterator<ISwitchedOutletGroup> outletGroupIter = outletGroupList.iterator();
		// Check box values are list positions starting at 0, which doPost resolves back through
		// getAllOutletGroups.
		int currentOGCheckBoxNumber = 0;
		while (outletGroupIter.hasNext()) {
			ISwitchedOutletGroup osgNext = outletGroupIter.next();
			// Set the OG name for the checkbox and in help
			String ogName = osgNext.getOutletName();
			if ( (ogName == null) || ( ogName.equals("")) )
			{
				ogName = osgNext.getOutletLabel();
			}
			// Icon and styling indicate the outlet group type
			String iconShutdown = "/images/spacer.gif";
			String separatorClassAdditional = "sog"; // sog/mog only
			if (osgNext.isMainOutlet())
			{
				separatorClassAdditional = "mog";
			}
			if (osgNext.ispcbeOutlet())
			{
				iconShutdown = "/images/pcbeserver_small.png";
				separatorClassAdditional = separatorClassAdditional+" pcbeog";
			}
			// The check box value is the position of the outlet group in the list
			LabelValuePair newOG = createLabelCheckBoxValuePair(localeData, "new_"+kValueIdOutletGroup+currentOGCheckBoxNumber, kValueNameOutletGroupCheckBoxGroup, ogName, false, null, null, Integer.toString(currentOGCheckBoxNumber), false, separatorClassAdditional, false);
			// Add the validation classes
			List<Value> checkboxes = newOG.getValues();
			// Add to the end of the class list for overlap validation
			checkboxes.get(0).addcssClass(ScheduledShutdown.kCSSValidateOutletGroups+" "+ScheduledShutdown.kCSSValidateOverlap);
			// Provide an icon to the newOG
			newOG.setLabelIcon(iconShutdown);
			// Add the check box and move on to the next OG
			outletGroups.add(newOG);
			currentOGCheckBoxNumber++;
		}
		// Pass to the JSP
		request.setAttribute(kAttrOutletGroupData, outletGroups);
		
		// Pass the Outlet Groups indices for scheduled shutdown itself (always AllOutletGroupIndices)
		ArrayList<Integer> allOutlets = outletSys.getAllOutletGroupIndices();
		// Convert the target indexes to the outlet group indexes used by the page
		String outletGroupIndices = convertTargetOutletGroups(outletSys, allOutlets.toString());
		// Fill in the outlet group target indices
		request.setAttribute(kAttrOutletGroupIndices, outletGroupIndices);
		request.setAttribute(kAttrPeriodOnce, 2);
		request.setAttribute(kAttrPeriodDaily, 0);
		request.setAttribute(kAttrPeriodWeekly, 1);
	}
	
	/**
	 * Strip the list brackets and spaces from the target outlet groups and, unless only the main outlet group
	 * exists, convert each target index to the zero based outlet group index.
	 */
	private String convertTargetOutletGroups (IOutletSystem outletSys, String currentScheduleTargetOutletsStr) throws Exception
	{
		// A null or empty input is returned unchanged.
		if ( (null != currentScheduleTargetOutletsStr) && (!currentScheduleTargetOutletsStr.equals("")) )
		{
			// The input may be a List.toString form such as "[1, 3]", which becomes "1,3" here.
			currentScheduleTargetOutletsStr = currentScheduleTargetOutletsStr.replace("[", "");
			currentScheduleTargetOutletsStr = currentScheduleTargetOutletsStr.replace("]", "");
			currentScheduleTargetOutletsStr = currentScheduleTargetOutletsStr.replace(" ", "");
			// Multiple or single outlet groups available, convert the target OG index (1-3) to get the OG index (0-2)
			if (!outletSys.isMainOutletGroup() && !currentScheduleTargetOutletsStr.isEmpty())
			{
				String[] targetOutletStrArray = currentScheduleTargetOutletsStr.split(",");
				StringBuffer targetOgBuffer = new StringBuffer();
				for (int i=0; i < targetOutletStrArray.length; i++)
				{
					if (i != 0)
					{
						targetOgBuffer.append(",");
					}
					// Some wrap-around defense to catch this gone wrong
					int targetIndex = Integer.valueOf(targetOutletStrArray[i].trim()) - 1;
					if (targetIndex < 0 || targetIndex > 2) 
					{
						logger.warn("target index is less than zero or greater than 2 after processing.");
					}
					targetOgBuffer.append(targetIndex);
				}
				currentScheduleTargetOutletsStr = targetOgBuffer.toString();
			}
		}
		return currentScheduleTargetOutletsStr;
	}

	/* Adds a hidden input describing a pending shutdown */
	private void createPendingShutdownHiddenInput(LocaleData localeData, FormPage page, IOutletSystem outletSys, long startTime, int shutdownDelay, ArrayList<Integer> currentShutdownIndices, long identifier) throws Exception
	{
		StringBuffer simplifiedSchedBuffer = new StringBuffer(5);
		// A pending shutdown is always shown as a one-time entry, with code 2.
		simplifiedSchedBuffer.append(2).append("|");
		// Use the default locale to prevent cross locale rendering issues
		Date schedStartDate = new Date(startTime);
		SimpleDateFormat schedDatePicker = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		simplifiedSchedBuffer.append(schedDatePicker.format(schedStartDate)).append("|");
		Calendar schedEndDate = Calendar.getInstance();
		schedEndDate.setTime(schedStartDate);		
		// The restart delay is in seconds here, unlike schedule durations, which are in minutes.
		schedEndDate.add(Calendar.SECOND, shutdownDelay);		
		String schedEndDateStr = schedDatePicker.format(schedEndDate.getTime());
		simplifiedSchedBuffer.append(schedEndDateStr).append("|");
		simplifiedSchedBuffer.append(localeData.getProperty("ShutdownInProgressName")).append("|");
		String scheduleOutletGroupsStr = "";
		if (!currentShutdownIndices.isEmpty())
		{
			scheduleOutletGroupsStr = currentShutdownIndices.toString();
			//Convert the target indexes for DSCLI to the outlet group indexes for shutdown widget page
			scheduleOutletGroupsStr = convertTargetOutletGroups(outletSys, scheduleOutletGroupsStr);
		}
		simplifiedSchedBuffer.append(scheduleOutletGroupsStr);
		// The last field is the cancel ID that doPost reads back: 1 for shutdown now, otherwise
		// the outlet group holder's identifier.
		simplifiedSchedBuffer.append("|"+identifier);	
		StringValue scheduleHiddenInput = new StringValue();
		scheduleHiddenInput.setValue(simplifiedSchedBuffer.toString());
		String shutdownPendingClass = "shutdownSchedule";
		// Add the hidden input for a shutdown in progress
		createHiddenInputValue(page, "ShutdownPending", "ShutdownPending", scheduleHiddenInput, shutdownPendingClass);
	}
}
