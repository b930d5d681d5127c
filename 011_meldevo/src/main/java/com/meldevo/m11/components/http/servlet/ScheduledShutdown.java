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
import java.text.DateFormat;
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

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet for presenting the Scheduled Shutdown page.
 */
public class ScheduledShutdown extends PCBEServlet {

	private static Logger            logger = Logger.getLogger(ScheduledShutdown.class);
	private static final String      FORM_NAME	= "formpageform";
	
	/** Prefix that is added to outlet shutdown schedules */
	public static final String      		PREFIX_SCHEDULE_SHUTDOWN   = "S-_-";
	
	/* Attributes passed from this Servlet to the JSP page */
	private static final String      	kAttrSOG1TotalOffDelay = "sog1MinDuration";
	private static final String      	kAttrSOG2TotalOffDelay = "sog2MinDuration";
	private static final String      	kAttrSOG3TotalOffDelay = "sog3MinDuration";
	private static final String			kAttrMOGTotalOffDelayApp = "mogMinDurationApp";
	private static final String			kAttrSOG1TotalOffDelayApp = "sog1MinDurationApp";
	private static final String			kAttrSOG2TotalOffDelayApp = "sog2MinDurationApp";
	private static final String			kAttrSOG3TotalOffDelayApp = "sog3MinDurationApp";
	private static final String		kAttrScheduleNameLength = "ScheduleNameLength";
	private static final int		kScheduleNameLength = 70;
	private static final String		kAttrDatePickerLength = "DatePickerLength";
	private static final String		kAttrTimePickerLength = "TimePickerLength";
	private static final String		kAttrDateTimePickerLength = "DateTimePickerLength";
	private static final String		kAttrOutletGroupData = "OutletGroupData";	
	private static final String		kAttrPeriodOnce = "PeriodOnce";
	private static final String		kAttrPeriodDaily = "PeriodDaily";
	private static final String		kAttrPeriodWeekly = "PeriodWeekly";
	private static final String		kAttrAgentUTCOffset = "agentUTCOffset";
    private static final String	    kValueIdOutletGroup = "value_OutletGroup";
    private static final String	    kValueNameOutletGroupCheckBoxGroup = "value_outletGroupCheckBoxGroup";
	

	/* Form AttributeHash indices */
	private static final int		kCalendarIndexSchedulePeriodicity = 0;
	private static final int		kCalendarIndexScheduleStart = 1;
	private static final int		kCalendarIndexScheduleEnd = 2;
	private static final int		kCalendarIndexScheduleName = 3;
	private static final int		kCalendarIndexScheduleTargets = 4;
	private static final int		kCalendarIndexNonSave = 5;
	private static final int		kTotalCalendarIndices = kCalendarIndexNonSave;
	
	private static final String		kAttrAgentTimeZone = "agentTimeZone";
	
	private static final int		kPCBEIndexScheduleStartDate = 1;
	private static final int		kPCBEIndexScheduleDuration = 2;
	private static final int		kPCBEIndexScheduleName = 3;
	private static final int		kPCBEIndexScheduleTargets = 4;
	
	private static final int kNoCancelledShutdownID = 0;
	private static final int kCancelledAppShutdownID = 1;
	
	/** A CSS class that will cause validation of the selected group */
	private static final String kCSSValidateOutletGroups = "validateOutletGroups";
	
	/** A CSS class that will cause time overlap validation on the FormValue */
	private static final String kCSSValidateOverlap = "validateOverlap";
	
	/**
	 * Constructor.
	 */
	public ScheduledShutdown() {
		setHelpPageURL("/contexthelp?page=Shutdown.html#wp1065673");
	}

	/**
	 * Provides the HTTP GET response, to generate a web page.
	 * 
	 * @param request Inbound HttpServletRequest
	 * @param response Outbound HttpServletResponse
	 * @param requestParameterHash Hashtable of key/value URL parameters belonging to the HTTP request
	 * @param localeData LocaleData for this HttpServletRequest
	 * @throws ServletException if the servlet encounters difficulty
	 * @throws IOException if an IOException is encountered
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable requestParameterHash, LocaleData localeData) throws ServletException, IOException 
	{
    	IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel( IUPSStatus.class );
	    if( !upsStatus.isCommunicationEstablished()) 
	    {
	    	request.setAttribute( "commslost", true );
	    	RequestDispatcher errorDispatcher = request.getRequestDispatcher("/error");
	    	errorDispatcher.forward(request, response);
	    	return;
	    }
		try {
			IScheduledShutdownMonitor monitor = (IScheduledShutdownMonitor)DataModelRegistry.getDataModel( IScheduledShutdownMonitor.class );
			IOutletSystem outletSystem= (IOutletSystem)DataModelRegistry.getDataModel( IOutletSystem.class );
			IShutdownHandler handler = (IShutdownHandler)DataModelRegistry.getDataModel( IShutdownHandler.class );
			IPCBESettings pcbeSettings = (IPCBESettings)DataModelRegistry.getDataModel( IPCBESettings.class );
			IOSShutdown osShutdownSettings = (IOSShutdown)DataModelRegistry.getDataModel( IOSShutdown.class );

			if( null==monitor || null==outletSystem || null==handler || null==pcbeSettings || null== osShutdownSettings) {
				throw new ServletException( "Failed to retrieve data model from DataModelRegistry" );
			}
			FormPage formPage = new FormPage(localeData, "Shutdown.ScheduledShutdown", "formpageform", "formpageform", "/scheduledshutdown", "Shutdown.ScheduledShutdown");

			// Add the calendar graphical assets to the page
			addLocalizedDatePickerPlugins( formPage, localeData );				

			formPage.setBanner(getBanner(request, localeData));
			if( false == isWizardPageRequest( requestParameterHash ) ) {
				formPage.setMenus(getMenus(localeData));
			} else {
				formPage.setHeader( localeData.getProperty( "ShutdownWizard.Header" ) + " - " + localeData.getProperty( "Shutdown.ScheduledShutdown" ) );
			}
			/* 
			 * Each enabled schedule entry is passed to the page as a hidden input value holding
			 * the repeat period, the start and end time, the schedule name and the target outlet groups.
			 */
			ScheduleShutdown data = monitor.getScheduleShutdown();
			if( data.getEnable() ) {
				for( int scheduleIndex = 0; scheduleIndex < data.numEntries(); scheduleIndex++ ) {
					ScheduleEntry entry = data.getEntry( scheduleIndex );
					if( null != entry ) {

						// The end time is start+duration, adjusted by the DST delta when one applies.
						Date startTime = entry.getStartDate();
						// Create start and end date time in local timezone
						String entryString = entry.toString();
						/* Split the string into parts.
						 * 0 : the repeat period name.
						 * 1 : a date string for the start date.
						 * 2 : Integer value that is the duration in minutes that the event is valid.
						 * 3 : a string name to be given to the schedule.
						 * 4 : a comma separated list of OutletGroup values ie. [1, 2, 3].
						 */
						String tokens[] = entryString.split( "\\|" );

						// The StringBuffer argument is only an initial capacity, not a field
						// count.
						StringBuffer parameters = new StringBuffer(kTotalCalendarIndices);
						// The periodicity codes 2 (once), 0 (daily) and 1 (weekly) must match
						// kAttrPeriodOnce, kAttrPeriodDaily and kAttrPeriodWeekly in
						// createScheduleDialog. An entry with any other prefix gets no periodicity
						// field, which shifts every later field when it is posted back.
						if( entryString.startsWith( "never" ) ) {
							parameters.append( 2 + "|" );
						}
						else if( entryString.startsWith( "daily" ) ) {
							parameters.append( 0 + "|" );
						}
						else if( entryString.startsWith( "weekly" ) ) {
							parameters.append( 1 + "|" );
						}
						SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );

						// Start time
						parameters.append( sdf.format( startTime ) ).append( "|" );

						// compute the end time.
						int duration = new Integer( tokens[2] );
						Calendar endTime = Calendar.getInstance();
						endTime.setTime( startTime);
						endTime.add( Calendar.MINUTE, duration );
						// The bias is turned from milliseconds into minutes and applied only while
						// the total stays positive, the reverse of the step doPost takes when it
						// reads the form back.
						int dstDelta = Utils.getDaylightSavingsBias( startTime, endTime.getTime() ) / 60000;
						// For example, duration 30 with a bias of -60 gives -30, so the end time
						// stays at start+30.
						if( duration + dstDelta > 0 ) {
							endTime.add( Calendar.MINUTE, dstDelta );
						}						
						String endString = sdf.format( endTime.getTime() );
						// Target indices
						String targetList = convertTargetOutletGroups(outletSystem,tokens[4]);

						// The trailing "|0" fills the id field with 0 (kNoCancelledShutdownID),
						// marking a saved schedule rather than a pending shutdown.
						parameters.append(endString)
							.append( "|" )
							.append( tokens[3] )	//schedule name
							.append( "|" )
							.append( targetList ) 	//target outlets
							.append( "|0" );	 	
						
						StringValue data2 = new StringValue();
						data2.setValue( parameters.toString() ); // ScheduleShutdown start, end, name	

	        			// Hidden input value.
	        		    String idString = PREFIX_SCHEDULE_SHUTDOWN + tokens[3];
						createHiddenInputValue( formPage, idString, idString, data2, "shutdownSchedule" );
					}
				}
			}

			// Process current shutdowns in progress.
			if( handler.getShutdownStatus() < ShutdownState.APP_SD_IN_PROGRESS.ordinal() ) {
				ShutdownNow sdNow = handler.getShutdownNow();
				if( null != sdNow ) {
					// Id 1 is kCancelledAppShutdownID; doPost uses it to send the cancel to
					// handleCancelShutdownNowSet.
					createPendingShutdownHiddenInput( localeData, formPage, outletSystem, sdNow.getShutdownTime(), sdNow.getRestartDelay(), sdNow.getTargetOutlets(), 1 );
				}
			}

			CopyOnWriteArrayList<IShutdownScheduledFutureHolder> futureOutletGroupShutdowns = handler.getOutletGroupsShutdownFutureHolders();
			for( IShutdownScheduledFutureHolder holder : futureOutletGroupShutdowns ) {
                createPendingShutdownHiddenInput( localeData, formPage, outletSystem, holder.getShutdownTime(), holder.getRestartDelay(), holder.getTargetOutlets(), holder.getIdentifier() );
			}
			
			// The total off delay of each outlet group in minutes, rounded up, with and
			// without the OS shutdown delay
            int sog1TotalOffDelay = 0, sog2TotalOffDelay = 0, sog3TotalOffDelay = 0;
            int mogTotalOffDelayApp = 0, sog1TotalOffDelayApp = 0, sog2TotalOffDelayApp = 0, sog3TotalOffDelayApp = 0;
            int osDelay = osShutdownSettings.getOSShutdownDelay(); 
            ArrayList outletGroups = (ArrayList)outletSystem.getAllOutletGroups();
            for( Iterator iter = outletGroups.iterator(); iter.hasNext(); ) {
            	ISwitchedOutletGroup outletGroup = (ISwitchedOutletGroup)iter.next();
            	switch( outletGroup.getOutletGroup() ) {
            	case MOG:
            		// The OS shutdown delay always applies to MOG
            		mogTotalOffDelayApp = ( osDelay + outletSystem.getTotalOffDelay( OutletGroup.MOG ) + 59 ) / 60;
            		break;
            	case SOG1:
            		int delay = outletSystem.getTotalOffDelay( OutletGroup.SOG1 );
            		sog1TotalOffDelay = ( delay + 59 ) / 60;
            		sog1TotalOffDelayApp = ( osDelay + delay + 59 ) / 60 ;
            		break;
            	case SOG2:
            		delay = outletSystem.getTotalOffDelay( OutletGroup.SOG2 );
            		sog2TotalOffDelay = ( delay + 59 ) / 60;
            		sog2TotalOffDelayApp = ( osDelay + delay + 59 ) / 60;
            		break;
            	case SOG3:
            		delay = outletSystem.getTotalOffDelay( OutletGroup.SOG3 );
            		sog3TotalOffDelay = ( delay + 59 ) / 60;
            		sog3TotalOffDelayApp = ( osDelay + delay + 59 ) / 60;
            		break;            	}
            }
            
			request.setAttribute( kAttrSOG1TotalOffDelay, sog1TotalOffDelay );
			request.setAttribute( kAttrSOG2TotalOffDelay, sog2TotalOffDelay );
			request.setAttribute( kAttrSOG3TotalOffDelay, sog3TotalOffDelay );
			request.setAttribute( kAttrMOGTotalOffDelayApp, mogTotalOffDelayApp );
			request.setAttribute( kAttrSOG1TotalOffDelayApp, sog1TotalOffDelayApp );
			request.setAttribute( kAttrSOG2TotalOffDelayApp, sog2TotalOffDelayApp );
			request.setAttribute( kAttrSOG3TotalOffDelayApp, sog3TotalOffDelayApp );

			// The PCBE agent's UTC offset in minutes
			Calendar deviceTime = Calendar.getInstance();
			TimeZone timeZone = deviceTime.getTimeZone();
			// This is the default zone's offset at the current instant in minutes, so it includes
			// DST when in effect; for example, UTC-5 gives -300.
			request.setAttribute( kAttrAgentUTCOffset, ( timeZone.getOffset( deviceTime.getTimeInMillis() ) / 60000 ) );
			
			// The PCBE agent's Time zone
	        TimeZone tz = TimeZone.getDefault();
	        String agentTimeZone = tz.getDisplayName( localeData.getResourcesLocale() );
	        request.setAttribute( kAttrAgentTimeZone, agentTimeZone );
			
			// Create the component input data for the Schedule generation and opening button.
			createScheduleDialog(localeData, formPage, outletSystem, request);			
			
			// Apply Button
			Button applyButton = new Button( localeData, "apply", "ButtonApply" );
			formPage.getButtons().add( applyButton );
			
			request.setAttribute( "page", formPage );
			request.setAttribute( "localeData", localeData );
			request.setAttribute( "wizard", isWizardPageRequest( requestParameterHash ) );
			request.setAttribute( "pageAfterWizard", getPageAfterWizard() );
			
			setFormToken( request );

			RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/scheduledshutdown.jsp");
			dispatcher.forward(request, response);
			
		}
		catch( Exception ignore ) {
			logger.error("Exception during page processing, diverting to error page: " + ignore);
			throw new ServletException( ignore);
		}
	}

	
	 /**
	 * Contains logic for processing the HTTP POST request generated by the page form.
	 * 
	 * @param request Inbound HttpServletRequest
	 * @param response Outbound HttpServletResponse
	 * @param requestParameterHash Hashtable of key/value parameters belonging to the HTTP request
	 * @param localeData LocaleData for this HttpServletRequest
	 * @throws ServletException if the servlet encounters difficulty
	 * @throws IOException if an IOException is encountered
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable requestParameterHash, LocaleData localeData) throws ServletException, IOException 
	{
    	IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel( IUPSStatus.class );
	    if( !upsStatus.isCommunicationEstablished()) 
	    {
	    	request.setAttribute( "commslost", true );
	    	RequestDispatcher errorDispatcher = request.getRequestDispatcher("/error");
	    	errorDispatcher.forward(request, response);
	    	return;
	    }
	    else if( !verifyFormToken( request ) ) {
	    	response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
	    	return;
	    }
		try {
			logger.info( "Processing POST request" );
			// The POST changes anything only when it is not a wizard request, or when the wizard
			// page is dirty.
			boolean modifiedShutdown = isWizardPageRequest( requestParameterHash ) && !isWizardPageDirty( requestParameterHash );
			modifiedShutdown = !modifiedShutdown;

			if( modifiedShutdown ) {
				// Cancel an earlier shutdown through the shutdown handler.
				String[] parameter = (String[])requestParameterHash.get( "cancelledSchedule" );
				// A missing "cancelledSchedule" parameter throws here and fails the whole POST
				// before any schedule is saved.
				String uniqueID = parameter[0];
				if( null != uniqueID && !uniqueID.equals("") ) {
					Long cancelledShutdownID = new Long( uniqueID );
					// Id 0 means nothing was cancelled, 1 cancels the pending "shutdown now", and
					// any other id cancels a shutdown held by the handler.
					if( cancelledShutdownID.longValue() != kNoCancelledShutdownID ) {
		    			IShutdownHandler shutdownHandler = (IShutdownHandler)DataModelRegistry.getDataModel( IShutdownHandler.class );
		    			if( cancelledShutdownID.longValue() == kCancelledAppShutdownID ) {
		    				shutdownHandler.handleCancelShutdownNowSet();
		    			} else {
		    				shutdownHandler.handleCancelNonPCBEShutdown( cancelledShutdownID );
		    			}
					}
				}
			}

			if( modifiedShutdown ) {

				IScheduledShutdownMonitor monitor = (IScheduledShutdownMonitor)DataModelRegistry.getDataModel( IScheduledShutdownMonitor.class );
				IOutletSystem outletSystem = (IOutletSystem)DataModelRegistry.getDataModel( IOutletSystem.class );

				if( null==monitor || null==outletSystem ) {
					throw new ServletException( "Failed to retrieve data model from DataModelRegistry" );
				}

				// The posted entries replace the whole stored schedule, so an entry left out of
				// the form is deleted when the form is saved.
				ScheduleShutdown schedule = new ScheduleShutdown();

				if( monitor != null ) {
					Enumeration parameters = requestParameterHash.keys();
					while (parameters.hasMoreElements()) {
						String parameterName = (String)parameters.nextElement();

						/* Parameters with the schedule prefix carry a schedule entry */
						if( parameterName.startsWith( PREFIX_SCHEDULE_SHUTDOWN )) {
							// Defaults to 2 (once) in case the periodicity field is never reached.
							int repeat = 2;
							String entryName = "";
							Date startTime = null, endTime = null;
							ArrayList targetIndices = new ArrayList();
							String[] parameter = (String[])requestParameterHash.get( parameterName );
							// Only the first value of the parameter is read; its fields are split
							// on "|", and an empty field keeps its slot.
							String scheduleInput = parameter[0];
							String[] tokens = scheduleInput.split("\\|", -1);
							// The count must be at least kTotalCalendarIndices (5), so an entry
							// without the trailing id still passes this check; a sixth or later
							// field reaches the default case and fails the request.
							if( tokens.length < kTotalCalendarIndices ) {
								throw new ServletException( "Incorrect number of schedule parameters in input");
							}
							long duration;
							int current = 0, dstDelta = 0;
							String tempInput = "";
				            while (current < tokens.length)
				            {
				                String token = tokens[current];
								switch( current ) {
								case kCalendarIndexSchedulePeriodicity: {
									repeat = new Integer( token ).intValue();
									current++;
									break;
								}
								case kCalendarIndexScheduleStart:
									// Start and end must be in the "MM/dd/yyyy HH:mm:ss" form that
									// doGet writes, read with the US locale.
									startTime = WebServerUtils.convertDatePickerDateToJavaDate( token, Locale.US, 1 );
									current++;
									break;
								case kCalendarIndexScheduleEnd:
									endTime = WebServerUtils.convertDatePickerDateToJavaDate( token, Locale.US, 1 );
									current++;
									break;
								case kCalendarIndexScheduleName:
									entryName = token;
									current++;
									break;
								case kCalendarIndexScheduleTargets: {
									// Comma separated positions in the outlet group list; each is
									// mapped to that outlet group's index.
									String[] outletGroupIndexes = token.trim().isEmpty() ? new String[0] : token.split( "," ); 
									for( int i = 0; i < outletGroupIndexes.length; i++ ) {
										Integer nonPCBEindex = new Integer( outletGroupIndexes[i].trim() );
										int selectIndex = nonPCBEindex.intValue();
										// Each value is a position in getAllOutletGroups(); a
										// position out of range throws and fails the request.
										ISwitchedOutletGroup outletGroup = (ISwitchedOutletGroup)outletSystem.getAllOutletGroups().get( selectIndex );
										targetIndices.add( Integer.valueOf( outletGroup.getOutletGroupIndex() ) );
									}
									current++;
									break;
								}
								case kCalendarIndexNonSave: {
									// The trailing shutdown id is not saved.
									current++;
									break;
								}
								default:
									throw new ServletException( "Unsupported schedule data in input");
								}
							}

                            // Duration in minutes between start and end
			                long epochEnd;
			                // startTime and endTime stay null if the form lacks those fields.
			                epochEnd = Utils.getMinutesBetweenDates(startTime, endTime);

			                // Remove the DST bias unless that would leave no duration
			                dstDelta = Utils.getDaylightSavingsBias(startTime, endTime) / 60000;
			                // The DST bias is removed only while the duration stays positive. For
			                // example, a 60 minute span with a 60 minute bias keeps 60 rather than
			                // dropping to 0.
			                if( (epochEnd - dstDelta) > 0 ) {
			                    epochEnd = epochEnd - dstDelta;
			                }
			                duration = epochEnd;
			                schedule.addEntry( true, repeat, startTime, duration, entryName, targetIndices );						
						}
					}
				}
				// Saved even when no schedule parameters were posted, which clears every schedule.
				monitor.setScheduleShutdown( schedule );
			}
			
			String redirectedPage = response.encodeRedirectURL( "/scheduledshutdown" );
			if( isWizardPageRequest( requestParameterHash ) ) {
				redirectedPage = response.encodeRedirectURL( "/status" );
				// Redirect to battery management if the battery life is near its end or exceeded
				IBatterySystem battery = (IBatterySystem)DataModelRegistry.getDataModel( IBatterySystem.class );
				if( null != battery ) {
					ArrayList batteryLifeStates = battery.getPerBatteryLifeTimeStatus();
					// Only the first battery's life state decides the redirect.
					if( batteryLifeStates.size() > 0 ) {
						BatteryLifeTimePredictionState lifeState = (BatteryLifeTimePredictionState)batteryLifeStates.get( 0 );
						if( BatteryLifeTimePredictionState.NEAR_END == lifeState || BatteryLifeTimePredictionState.EXCEEDED == lifeState ) {
							// This path is not passed through encodeRedirectURL, unlike the other
							// two.
							redirectedPage = "/batterymanagement";
						}
					}
				}
			}					
			
			response.sendRedirect(redirectedPage);
		}
		catch( Exception ignore ) {
			logger.error("Exception during page processing, diverting to error page: " + ignore);
			throw new ServletException(ignore);
		}
	}
	
	/**
	 * Creates all the components required to support the creation of
	 * scheduled shutdowns. This includes data components for the Schedule entry creation
	 * dialog and the Schedule creation button.
	 * 
	 * @param localeData
	 * @param formPage
	 * @param outletSystem
	 * @param request
	 */
	private void createScheduleDialog( LocaleData localeData, FormPage formPage, IOutletSystem outletSystem, HttpServletRequest request ) {

		request.setAttribute(kAttrScheduleNameLength,kScheduleNameLength);
		request.setAttribute(kAttrDatePickerLength, 10 );
		request.setAttribute(kAttrTimePickerLength, 6 );
		request.setAttribute(kAttrDateTimePickerLength, 16 );
		
		ArrayList outletGroups = (ArrayList)outletSystem.getAllOutletGroups();
		ArrayList data = new ArrayList(outletGroups.size());
		int index = 0;
		for( Iterator iter = outletGroups.iterator(); iter.hasNext(); ) {
			ISwitchedOutletGroup outletGroup = (ISwitchedOutletGroup)iter.next();
			String groupName = outletGroup.getOutletName();
			if( null == groupName || groupName.equals( "" ) )
				groupName = outletGroup.getOutletLabel();
			String icon = "/images/spacer.gif";
			String cssClass = "sog";
			if( outletGroup.isMainOutlet() )
				cssClass = "mog";
			if( outletGroup.ispcbeOutlet() ) {
				icon = "/images/pcbeserver_small.png";
				cssClass += " " + "pcbeog";
			}						
			LabelValuePair pair = createLabelCheckBoxValuePair( localeData, 
					"new_" + kValueIdOutletGroup + index, 
					kValueNameOutletGroupCheckBoxGroup, 
					groupName, 
					false, 
					null, 
					null,
					Integer.toString( index ), 
					false, 
					cssClass,
					false );
			List values = pair.getValues();
			((Value)values.get(0)).addcssClass( kCSSValidateOutletGroups + " " + kCSSValidateOverlap );
			pair.setLabelIcon( icon );
			data.add( pair );
			index++;
		}
		request.setAttribute( kAttrOutletGroupData, data );
		
		request.setAttribute(kAttrPeriodOnce, 2);
		request.setAttribute(kAttrPeriodDaily, 0);
		request.setAttribute(kAttrPeriodWeekly, 1);
	}
	
	
	private String convertTargetOutletGroups( IOutletSystem outletSystem, String outletGroups ) throws Exception {
		// A null or empty input is returned as it is.
		if( null != outletGroups && !outletGroups.equals("") ) {
			outletGroups = outletGroups.replace("[", "" );
			outletGroups = outletGroups.replace("]", "" );
			outletGroups = outletGroups.replace(" ", "" );
			// With no main outlet group, the 1-based SOG numbers become 0-based list positions.
			if( !outletSystem.isMainOutletGroup() && !outletGroups.isEmpty() ) {
	    		String[] targetIndices = outletGroups.split( "," );
	    		StringBuffer targets = new StringBuffer();
	    		for( int i = 0; i < targetIndices.length; i++ ) {
	    			if( 0 != i ) 
	    				targets.append(",");
	    			int sogIndex = new Integer( targetIndices[i].trim() ).intValue();
	    			sogIndex--;
	    			// After subtracting one, each value must be 0 to 2, which covers the three SOG
	    			// positions; for example, [1, 3] becomes "0,2".
	    			if( sogIndex < 0 || sogIndex > 2 ) {
	    				throw new Exception( "target index is less than zero or greater than 2 after processing." );
	    			}
	    			targets.append( sogIndex );
	    		}
	    		outletGroups = targets.toString();
			}
		}
		return outletGroups;
	}
	
    
    private void createPendingShutdownHiddenInput( LocaleData localeData, FormPage formPage, IOutletSystem outletSystem, long agentTime, int restartDelay, ArrayList<Integer> targetList, long shutdownID ) throws Exception {
		// Pending shutdowns use the same field layout as schedule entries, always with periodicity
		// 2 (once) and the shutdown id as the last field.
		StringBuffer parameters = new StringBuffer(kTotalCalendarIndices);
		parameters.append( 2 + "|" );

		// shutdown in progress
		Date pendingStart = new Date( agentTime );
		DateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );

		// Start time
		parameters.append( sdf.format( pendingStart ) ).append( "|" );
		
		// compute the end time.
		int duration = restartDelay;
		Calendar endTime = Calendar.getInstance();
		endTime.setTime( pendingStart );
		// restartDelay is added as seconds here, while schedule durations in doGet are added as
		// minutes.
		endTime.add( Calendar.SECOND, duration );
		String endString = sdf.format( endTime.getTime() );
		
		parameters.append( endString )
			.append( "|" )
			.append( localeData.getProperty( "ShutdownInProgressName" ) )	//schedule name
			.append( "|" );	 	
		
		// Target
		String targetsString = "";
		if( !targetList.isEmpty() ) {
			targetsString = convertTargetOutletGroups( outletSystem, targetList.toString() );
		}
		parameters.append( targetsString );
		parameters.append( "|" + shutdownID );
		
		StringValue data = new StringValue();
		data.setValue( parameters.toString() ); // ScheduleShutdown start, end, name	

		// Hidden input value.
	    String idString = "ShutdownPending";
		createHiddenInputValue( formPage, idString, idString, data, "shutdownSchedule" );
    }
	
	
}
