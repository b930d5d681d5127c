package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.control.ExtendedSleep;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.picard.CancelShutdownNow;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class allows a user to specify a shutdown delay and an inverter shutoff
 * delay.
 */
public class PSShutdownNow extends M11Servlet
{
	// Resource file for the Display class
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.PSShutdownNow";
	
	/*
	 * I18N Resource strings
	 */
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kShutdownSystemNowHeader = "ShutdownSystemNowHeader";
	private static final String kInitiateShutdownSubHeader = "InitiateShutdownSubHeader";
	private static final String kShutdownNowInProgressSubHeader = "ShutdownNowInProgressSubHeader";
	private static final String kHibernateSystemNowHeader = "HibernateSystemNowHeader";
	private static final String kInitiateHibernateSubHeader = "InitiateHibernateSubHeader";
	private static final String kHibernateNowInProgressSubHeader = "HibernateNowInProgressSubHeader";
	private static final String kBeginOSShutdown = "BeginOSShutdown";
	private static final String kBeginOSShutdownHelp = "BeginOSShutdown.help";
	private static final String kShutdownDelay = "ShutdownDelay";
	private static final String kBeginOSHibernate = "BeginOSHibernate";
	private static final String kBeginOSHibernateHelp = "BeginOSHibernate.help";
	private static final String kUPSShutdownType = "UPSShutdownType";
	private static final String kUPSShutdownTypeHelp = "UPSShutdownType.help";
	private static final String kUPSHibernateType = "UPSHibernateType";
	private static final String kUPSHibernateTypeHelp = "UPSHibernateType.help";
	private static final String kSelectTurnOnValue = "TurnOnType.select";
	private static final String kDelayedWakeupValue = "TurnOnType.delayed";
	private static final String kManualRestartValue = "TurnOnType.manual";
	private static final String kWakeupDelay = "WakeupDelay";
	private static final String kWakeupDelayDays = "WakeupDelay.days";
	private static final String kWakeupDelayHours = "WakeupDelay.hours";
	private static final String kWakeupDelayMinutes = "WakeupDelay.minutes";
	private static final String kWakeupDelayUnits = "WakeupDelay.units";
	private static final String kWakeupDelaySDHelp = "WakeupDelaySD.help";
	private static final String kWakeupDelayHibHelp = "WakeupDelayHib.help";
	private static final String kPendingShutdownTime = "PendingShutdownTime.label";
	private static final String kPendingShutdownTimeHelp = "PendingShutdownTime.help";
	private static final String kPendingHibernateTime = "PendingHibernateTime.label";
	private static final String kPendingHibernateTimeHelp = "PendingHibernateTime.help";
	private static final String kSelectedRebootTypeSD = "SelectedRebootTypeSD.label";
	private static final String kSelectedRebootTypeHelp = "SelectedRebootType.help";
	private static final String kSelectedRebootTypeHib = "SelectedRebootTypeHib.label";
	private static final String kSleepTimeTemplate = "SleepTimeTemplate";
	private static final String kPendingSleepTime = "PendingSleepTime.label";
	private static final String kPendingSleepTimeHelp = "PendingSleepTime.help";
	private static final String kConfirmCancelMessageSD = "ConfirmCancelMessageSD";
	private static final String kConfirmShutdownMessage = "ConfirmShutdownMessage";
	private static final String kConfirmCancelMessageHib = "ConfirmCancelMessageHib";
	private static final String kConfirmHibernateMessage = "ConfirmHibernateMessage";
	private static final String kSeconds = "Seconds";
	private static final String kMinutesSeconds = "MinutesSeconds";
	private static final String kValueNotFound = "ValueNotFound";
	private static final String kApplyButton = "ApplyButton";
	private static final String kCancelShutdownButton = "CancelShutdownButton";
	private static final String kCancelHibernateButton = "CancelHibernateButton";
	private static final String kCharSet = "CharacterSet";			
		
	// Default shutdown delay in seconds
	private static final int kDefaultShutdownSeconds = 300;

	/** Resource keys that apply to this servlet */
	private static final String theResourceKeys[] =
	{
		kTitleOfPage,
		kShutdownSystemNowHeader,
		kHibernateSystemNowHeader,
		kInitiateShutdownSubHeader,
		kShutdownNowInProgressSubHeader,
		kInitiateHibernateSubHeader,
		kHibernateNowInProgressSubHeader,
		kBeginOSShutdown,
		kBeginOSShutdownHelp,
		kBeginOSHibernate,
		kBeginOSHibernateHelp,
		kUPSShutdownType,
		kUPSShutdownTypeHelp,
		kUPSHibernateType,
		kUPSHibernateTypeHelp,
		kSelectTurnOnValue,
		kDelayedWakeupValue,
		kManualRestartValue,
		kWakeupDelay,
		kWakeupDelayUnits,
		kWakeupDelaySDHelp,
		kWakeupDelayHibHelp,
		kPendingShutdownTime,
		kPendingShutdownTimeHelp,
		kPendingHibernateTime,
		kPendingHibernateTimeHelp,
		kSelectedRebootTypeSD,
		kSelectedRebootTypeHib,
		kSelectedRebootTypeHelp,
		kSleepTimeTemplate,
		kPendingSleepTime,
		kPendingSleepTimeHelp,
		kConfirmCancelMessageSD,
		kConfirmCancelMessageHib,
		kConfirmShutdownMessage,
		kConfirmHibernateMessage,
		kSeconds,
		kMinutesSeconds,
		kValueNotFound,
		kApplyButton,
		kCancelShutdownButton,
		kCancelHibernateButton,
		kCharSet
	};

	// Key for cancel shutdown now button
	private static final String kCancelKey = "CancelShutdown";

	/**
	 * Constructor.
	 */
	public PSShutdownNow()
	{
		setServletSecurityType(2);
	}

	/**
	 * Implements a Get method.
	 * 
	 * @param request reference to the current HttpServletRequest.
	 * @param response reference to the current HttpServletResponse.
	 * @param values reference to the current Hashtable.
	 * @param resources reference to the current LocaleData.
	 * 
	 * @throws ServletException for servlet related exceptions.
	 * @throws IOException for others.
	 */
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable values,
		LocaleData resources)
		throws ServletException, IOException
	{
		// Based on the OS Hibernate (ext sleep) flag, set
		// the header, subheader, button name, help texts
		// and confirmation messages
		Object currentSleepState = get(OSShutdownType.kOid);
		Integer sleepType = null;
		if (null != currentSleepState)
		{
			// The stored state is parsed from its string form; a non-numeric value makes the
			// Integer constructor throw NumberFormatException out of doGet.
			sleepType = new Integer(currentSleepState.toString());
		}
		else
		{
			sleepType = new Integer(0);
		}
		
		boolean hibernating = false;
		// Only the value 1 selects the hibernate wording; any other value, or a missing state,
		// gives the shutdown wording.
		if (sleepType.intValue() == 1)
		{
			hibernating = true;
		}
			
		String header = null;
		String subHeader = null;
		String progressTaskName = null;
		String shutoffTypeKey = null;
		String beginTaskKey = null;
		String delayTaskKey = null;
		String confirmCancellationKey = null;
		String confirmActionKey = null;
		String buttonName = null;
		if (hibernating)
		{
			header = kHibernateSystemNowHeader;
			subHeader = kInitiateHibernateSubHeader;
			progressTaskName = kHibernateNowInProgressSubHeader;
			// The hibernate branch takes the begin help from the wakeup-delay key and the delay
			// help from the pending-time key, so these two pairs do not mirror the shutdown
			// branch; check both branches before changing either.
			shutoffTypeKey = kUPSHibernateTypeHelp;
			beginTaskKey = kWakeupDelayHibHelp;
			delayTaskKey = kPendingHibernateTimeHelp;
			confirmCancellationKey = kConfirmCancelMessageHib;
			confirmActionKey = kConfirmHibernateMessage;
			buttonName = kCancelHibernateButton;
		}
		else
		{
			header = kShutdownSystemNowHeader;
			subHeader = kInitiateShutdownSubHeader;
			progressTaskName = kShutdownNowInProgressSubHeader;
			shutoffTypeKey = kUPSShutdownTypeHelp;
			beginTaskKey = kBeginOSShutdownHelp;
			delayTaskKey = kWakeupDelaySDHelp;
			confirmCancellationKey = kConfirmCancelMessageSD;
			confirmActionKey = kConfirmShutdownMessage;
			buttonName = kCancelShutdownButton;
		}
		
		/*
		 * Get the communication type object from the driver.  If the type of
		 * communication is not "3" or "1", we do not need to display the UPS
		 * shutdown info.
		 */
		int communicationType = getCommunicationType();
		
		// Determine if help should be included
		boolean includeHelp = parameterHelp();

		// Get a print writer for the response header
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), resources.getProperty(kCharSet)));

		// Emit the HTML headers
		out.print("<html lang=\"");
		out.print(resources.getLocale().toString());
		out.println("\">");

		// Get character set from resources
		String charset = resources.getProperty(kCharSet);	
			
		// Emit the standard component header
		WebSpec.Generator(resources.getProperty(kTitleOfPage), out, charset);

		// Add in javascript generated nonce
		String nonce = null;
		// The page header is fetched per session and the form header per servlet path, and both
		// are printed as is; null values print the text "null".
		String sessionID = this.getSessionID();
		nonce = (String)get(SecurePageHeader.kOid,sessionID);
		
		out.println(nonce);

		// Generate the form tag
		String formName = request.getServletPath();
		String form = (String)get(SecureFormHeader.kOid,formName);

		out.println(form);

		// Generate the header
		WebSpec.HeaderBar(resources.getProperty(header), "/contexthelp?page=ProtectedSystem.htm#ShutdownNow", out);

		// See if a shutdown is already pending
		ShutdownNow shutdown = (ShutdownNow)get(ShutdownNow.kOid);
		// The presence of a pending ShutdownNow switches the page from a request form to a cancel
		// form, and doPost tells the two apart by the hidden cancel field.
		if (null == shutdown)
		{
			WebSpec.SubHeaderBar(resources.getProperty(subHeader), out);
			// Add a blank row for proper layout
			WebSpec.BlankRow(out);
			printBeginOSShutdown(resources.getProperty(beginTaskKey), includeHelp, resources, out, hibernating);
			// The inverter shutoff and wakeup controls are offered only for communication types 1
			// and 3; processPost applies the same test when reading the form.
			if ((1 == communicationType) ||
				(3 == communicationType))
			{
				printUPSShutdownControl(
						resources.getProperty(shutoffTypeKey),
						includeHelp,
						resources, 
						out, 
						hibernating);
				printWakeupDelay(
						resources.getProperty(delayTaskKey), 
						includeHelp, 
						resources, 
						out);
			}
			// Both branches define the same confirmAction function, and the submit button calls
			// it, so only one confirmation script may be emitted per page.
			makeConfirmationScript((resources.getProperty(confirmActionKey)), out);
			WebSpec.ValidatingButton((resources.getProperty(kApplyButton)),"confirmAction()", out);
		}
		else
		{
			WebSpec.SubHeaderBar(resources.getProperty(progressTaskName), out);
			// Add a blank row for proper layout
			WebSpec.BlankRow(out);
			// For communication types other than 1 and 3 the simple view leaves out the reboot
			// type and wakeup delay, which processPost never sets for those types.
			if ((1 != communicationType) &&
				(3 != communicationType))
			{
				printCancelSimpleShutdown(shutdown, includeHelp, resources, out);
			}
			else
			{
				printCancelShutdown(shutdown, includeHelp, resources, out, hibernating);
			}
			WebSpec.BlankRow(out);
			WebSpec.BlankRow(out);
			makeConfirmationScript(resources.getProperty(confirmCancellationKey), out);
			WebSpec.ValidatingButton((resources.getProperty(buttonName)),"confirmAction()", out);
		}

		// Terminate the form
		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);
		out.println("</table>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
		// Closing the writer flushes the page and closes the response stream.
		out.close();
	}

	/**
	 * Constructions a JS function for confirmation of an action.
	 * 
	 * @param message text to use in the confirmation message.
	 * @param out reference to the response.
	 */
	private void makeConfirmationScript(String message, PrintWriter out)
	{
		out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		out.println("<!--");
		out.println("function confirmAction() {");
		// The message is placed inside a double-quoted JavaScript string without escaping, so a
		// resource text containing a double quote or a line break breaks the script.
		out.println("return confirm(\"" + message + "\")}");
		out.println("//-->");
		out.println("</SCRIPT>");
	}

	/**
	 * Implements a Post method.
	 * 
	 * @param request reference to the current HttpServletRequest.
	 * @param response reference to the current HttpServletResponse.
	 * @param values reference to the current Hashtable.
	 * @param resources reference to the current LocaleData.
	 * 
	 * @throws ServletException for servlet related exceptions.
	 * @throws IOException for others.
	 */
	protected void doPost(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable values,
		LocaleData resources)
		throws ServletException, IOException
	{
		// see what type of shutdown and/or turnon to setup
		processPost(values);
			
		// The redirect carries the authentication field name and session ID so that the GET that
		// follows is served for the same session.
		String param = (String)get(AuthenticationFieldName.kOid);
			
		String parameter = param + "=" + this.getSessionID();
			
		// Redirecting after the POST makes a browser reload issue a GET and not a second shutdown
		// request.
		response.sendRedirect("/psshutdownnow?"+parameter);
	}

	/**
	 * This method is invoked by the LocaleJanitor class to get the
	 * set of resource keys needed by this servlet.
	 * 
	 * @return List of resource keys used by this servlet.
	 */
	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}

	/**
	 * This method is invoked by the LocaleJanitor class to get the name of
	 * the resource file used by this servlet.
	 * 
	 * @return name of this servlet's resource file.
	 */
	protected String getResourceFilename()
	{
		return theResourceFile;
	}

	/**
	 * Generates a shutdown object or a cancel shutdown object.
	 */
	private void processPost(Hashtable values)
	{
		/*
		 * Get the communication type object from the driver.  If the type of
		 * communication is not "3" or "1", we do not need to retrive or set the
		 * Inverter Shutoff Type or the delay.
		 */
		int communicationType = getCommunicationType();

		if ((1 == communicationType) ||
			(3 == communicationType))
		{
			// Get the UPS Hibernate/Shutdown Type					
			String[] selection = (String[])values.get("new.UPSShutdownType");
			// With no shutdown type submitted, the post is read as a cancel request, or as nothing
			// at all; no ShutdownNow is created.
			if (null == selection)
			{
				String[] cancelKey = (String[])values.get(kCancelKey);
				if (null != cancelKey)
				{
					set(CancelShutdownNow.kOid, null);
				}
				return;
			}
		
			Integer shutoff = InverterShutoffType.kUPSRemainsOff;
			int delay = 0;
			// Only the delayed wakeup choice reads a wakeup delay; the manual restart choice keeps
			// a delay of 0 with the UPS left off.
			if (kDelayedWakeupValue.equals(selection[0]))
			{
				shutoff = InverterShutoffType.kUPSRestartsAfterDelay;
				delay = getTurnOnDelay(values);
			}
			int shutdown = getShutdownDelay(values);
			ShutdownNow shutdownNow = new ShutdownNow(shutdown, shutoff, delay);
			set(ShutdownNow.kOid, shutdownNow);
		}
		else
		{
			// For communication types other than 1 and 3, the hidden cancel field alone decides
			// between a cancel and a new shutdown with the UPS left off.
			String[] cancelKey = (String[])values.get(kCancelKey);
			if (null == cancelKey)
			{
				int shutdown = getShutdownDelay(values);
				ShutdownNow shutdownNow =
					new ShutdownNow(shutdown, InverterShutoffType.kUPSRemainsOff, 0);
				set(ShutdownNow.kOid, shutdownNow);
			}
			else
			{
				set(CancelShutdownNow.kOid, null);
			}
		}
	}

	/**
	 * Gets the shutdown delay from the values.
	 * 
	 * @param values reference to the Hashtable containing key value pairs.
	 */
	private int getShutdownDelay(Hashtable values)
	{
		String[] min = (String[])values.get("new.minute.ShutdownDelay");
		String[] sec = (String[])values.get("new.second.ShutdownDelay");

		int minutes = 0;
		int seconds = 0;

		if (null != min)
		{
			// A non-numeric field makes parseInt throw NumberFormatException, which is not caught
			// here.
			minutes = Integer.parseInt(min[0]);
		}

		if (null != sec)
		{
			seconds = Integer.parseInt(sec[0]);
		}
	
		// Send the delay to the UPS in seconds.		
		return (minutes * 60) + seconds;
	}

	/**
	 * Gets the turn on delay from the values and returns it in seconds.
	 * 
	 * @param values reference to the Hashtable containing key value pairs.
	 */
	private int getTurnOnDelay(Hashtable values)
	{		
		int days = 0;
		int hours = 0;
		int minutes = 0;

		String[] day = (String[])values.get("new.WakeupDelay.days");
		String[] hour = (String[])values.get("new.WakeupDelay.hours");
		String[] min = (String[])values.get("new.WakeupDelay.minutes");

		if (null != day)
		{
			// Missing fields count as 0; a non-numeric one makes parseInt throw.
			days = Integer.parseInt(day[0]);
		}

		if (null != hour)
		{
			hours = Integer.parseInt(hour[0]);
		}

		if (null != min)
		{
			minutes = Integer.parseInt(min[0]);
		}

		// For example, 1 day, 2 hours and 30 minutes gives 1800 + 7200 + 86400 = 95400 seconds.
		return (minutes * 60) + (hours * 60 * 60) + (days * 24 * 60 * 60);
	}

	/**
	 * Generates a set of controls to display the pending shutdownNow message.
	 * 
	 * @param shutdown the pending shutdown.
	 * @param resources reference to the current LocaleData.
	 * @param out reference to the response.
	 */
	private void printCancelShutdown(
		ShutdownNow shutdown,
		boolean includeHelp,
		LocaleData resources,
		PrintWriter out,
		boolean hibernating)
	{
		String header = null;
		String turnOnKey = null;
		String helpKey = null;
		if (hibernating)
		{
			header = kSelectedRebootTypeHib;
			turnOnKey = kPendingHibernateTime;
			helpKey = kPendingHibernateTimeHelp;	
		}
		else
		{
			header = kSelectedRebootTypeSD;
			turnOnKey = kPendingShutdownTime;
			helpKey = kPendingShutdownTimeHelp;
		}
			
		// Print the actual shutdown time
		DateFormat df =
			DateFormat.getDateTimeInstance(
					DateFormat.SHORT,
					DateFormat.SHORT,
					resources.getLocale());
		// The shutdown time is taken as milliseconds since the epoch and shown as a short date and
		// time in the page locale.
		String timeStr = df.format(new Date(shutdown.getShutdownTime()));
		WebSpec.MakeLabelAndValue(
				resources.getProperty(turnOnKey),
				timeStr,
				null,
				resources.getProperty(helpKey),
				includeHelp,
				out);

		// A shutoff type that matches neither constant prints no reboot row, only the time and the
		// cancel field.
		Integer shutoffType = shutdown.getShutoffType();

		// Is an inverter shutoff requested?
		if (InverterShutoffType.kUPSRemainsOff.equals(shutoffType))
		{
			// The UPS will remain off indefinitely, print the appropiate labels
			WebSpec.MakeLabelAndValue(
					resources.getProperty(header),
					resources.getProperty(kManualRestartValue),
					null,
					resources.getProperty(kSelectedRebootTypeHelp),
					includeHelp,
					out);
		}
		else if (InverterShutoffType.kUPSRestartsAfterDelay.equals(shutoffType))
		{
			// Print the header
			WebSpec.MakeLabelAndValue(
					resources.getProperty(header),
					resources.getProperty(kDelayedWakeupValue),
					null,
					resources.getProperty(kSelectedRebootTypeHelp),
					includeHelp,
					out);

			// turn on delay in seconds
			int totalSeconds = shutdown.getRestartDelay();

			// How many seconds in a day?
			int days = totalSeconds / (24 * 60 * 60);

			// Take off extra days, what are left are the hours
			int hours = (totalSeconds % (24 * 60 * 60)) / (60 * 60);

			// Take off extra hours, what are left are the minutes
			int minutes = ((totalSeconds % (24 * 60 * 60)) % (60 * 60)) / 60;

			// For example, 95400 seconds becomes 1 day, 2 hours and 30 minutes; any leftover
			// seconds under a minute are dropped. The template receives these as arguments {0},
			// {1} and {2}.
			Integer[] objects = { new Integer(days), new Integer(hours), new Integer(minutes) };
			String sleepString =
				MessageFormat.format(resources.getProperty(kSleepTimeTemplate), objects);

			// Print the wakeup delay
			WebSpec.MakeLabelAndValue(
					resources.getProperty(kPendingSleepTime),
					sleepString,
					null,
					resources.getProperty(kPendingSleepTimeHelp),
					includeHelp,
					out);
		}

		// Print the cancellation text
		out.print("<input type=\"hidden\" name=\"");
		// This hidden field is what processPost looks for under kCancelKey to treat the submit as
		// a cancel.
		out.print(kCancelKey);
		out.print("\" value=\"");
		out.print(kCancelKey);
		out.println("\">");
	}

	/**
	 * Generates html structures to display a pending shutdown.
	 * 
	 * @param resources reference to a LocaleData object containing the I18N
	 * 		resources
	 * 
	 * @param out reference to a PrintWriter to print the html
	 */
	private void printCancelSimpleShutdown(
		ShutdownNow shutdown,
		boolean includeHelp,
		LocaleData resources,
		PrintWriter out)
	{
		// Print the actual shutdown time
		DateFormat df =
			DateFormat.getDateTimeInstance(
					DateFormat.SHORT,
					DateFormat.SHORT,
					resources.getLocale());
		String timeStr = df.format(new Date(shutdown.getShutdownTime()));
		WebSpec.MakeLabelAndValue(
				resources.getProperty(kPendingShutdownTime),
				timeStr,
				null,
				resources.getProperty(kPendingShutdownTimeHelp),
				includeHelp,
				out);

		// Print the cancellation text
		out.print("<input type=\"hidden\" name=\"");
		// This hidden field is what processPost checks under kCancelKey to treat the submit as a
		// cancel.
		out.print(kCancelKey);
		out.print("\" value=\"");
		out.print(kCancelKey);
		out.println("\">");
	}

	/**
	 * Generates a set of controls to enter a shutdown delay.
	 * 
	 * @param helpText help text for the control.
	 * @param includeHelp true if help should be displayed.
	 * @param resources reference to the current LocaleData.
	 * @param out reference to the response.
	 */
	private void printBeginOSShutdown(
		String helpText,
		boolean includeHelp,
		LocaleData resources,
		PrintWriter out,
		boolean hibernating)
	{
		String taskName = null;
		if (hibernating)
		{
			taskName = kBeginOSHibernate;
		}
		else
		{
			taskName = kBeginOSShutdown;
		}
				
		// Make a minutes and seconds control
		WebSpec.MakeMinutesAndSecondsControls(
				resources.getProperty(taskName),
				"ShutdownDelay",
				resources.getProperty(kMinutesSeconds),
				kDefaultShutdownSeconds,
				helpText,
				includeHelp,
				out);

		// Add a blank row for proper layout
		WebSpec.BlankRow(out);
	}

	/**
	 * Generates controls to determine what to do about the UPS after a Hibernate.
	 * 
	 * @param helpText help text for the control.
	 * @param includeHelp true if help should be displayed.
	 * @param resources reference to the current LocaleData.
	 * @param out reference to the response.
	 */
	private void printUPSShutdownControl(
		String helpText,
		boolean includeHelp,
		LocaleData resources,
		PrintWriter out,
		boolean hibernating)
	{
		String taskName = null;
		if (hibernating)
		{
			taskName = kUPSHibernateType;
		}
		else
		{
			taskName = kUPSShutdownType;
		}
		
		// Create the labels
		String delayed = resources.getProperty(kDelayedWakeupValue);
		String manual = resources.getProperty(kManualRestartValue);

		Vector labels = new Vector(2);
		labels.add(delayed);
		labels.add(manual);

		Vector values = new Vector(2);
		// The option values are the resource key strings themselves, not the translated text, so
		// processPost can compare them against kDelayedWakeupValue whatever the locale.
		values.add(kDelayedWakeupValue);
		values.add(kManualRestartValue);

		// Index 0, the delayed wakeup, is preselected; the name "UPSShutdownType" must match the
		// "new.UPSShutdownType" key read in processPost.
		WebSpec.MakeLabelAndControl(
				resources.getProperty(taskName),
				null,
				labels,
				values,
				0,
				"UPSShutdownType",
				helpText,
				includeHelp,
				out);

		// Add a blank row for proper layout
		WebSpec.BlankRow(out);
	}

	/**
	 * Generates a set of controls to set the wake-up delay of the machine (days,
	 * hours, and minutes.)
	 * 
	 * @param helpText help text for the control.
	 * @param includeHelp true if help should be displayed.
	 * @param resources reference to the current LocaleData.
	 * @param out reference to the response.
	 */
	private void printWakeupDelay(
		String helpText,
		boolean includeHelp,
		LocaleData resources,
		PrintWriter out)
	{
		int[] daysValue;
	
		// With extended sleep, more days can be selected.
		if (supportsExtendedSleep())
		{
			// With extended sleep, days 0 to 14 can be chosen; without it, 0 to 3.
			daysValue = new int[15];	
		}
		else
		{
			daysValue = new int[4];
		}
		// Load the "days" values
		for (int i = 0; i < daysValue.length; i++)
		{
			daysValue[i] = i;
		}
	
		// Initialize hour and minute arrays
		int[] hourValue = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };
		// Minutes come in 6-minute steps, so a chosen wakeup delay is always a whole number of
		// 6-minute steps plus whole hours and days.
		int[] minuteValue = { 0, 6, 12, 18, 24, 30, 36, 42, 48, 54 };

		// Make a days/hours/minutes control
		WebSpec.MakeLabelAndMoreThanOneControl(
				resources.getProperty(kWakeupDelay),
				daysValue,
				hourValue,
				minuteValue,
				resources.getProperty(kWakeupDelayUnits),
				"WakeupDelay.days",
				"WakeupDelay.hours",
				"WakeupDelay.minutes",
				out);

		// Print the help for the wakeup delay time
		if (includeHelp && (null != helpText))
		{
			WebSpec.LongAnswer(helpText, out);
		}

		// Add a blank row for proper layout
		WebSpec.BlankRow(out);
	}

	/**
	 * Returns true if extended sleep is supported, false otherwise.
	 * 
	 * @return true if extended sleep is supported, false otherwise.
	 */
	private boolean supportsExtendedSleep()
	{
		int osSleep = 0;
		Integer value = null;

		try
		{
			// Get the extended sleep flag
			value = new Integer((String)get(ExtendedSleep.kOid));
		}
		catch (Exception e)
		{
			// Parameter not found
			value = new Integer(0);
		}

		return value.intValue() == 1;
	}

	/**
	 * Given the values Hashtable, determine what kind of turn on (if any)
	 * is required.
	 * 
	 * @param values
	 * 
	 * @return Sleep.kOid for a delayed wakeup, TurnOff.kOid for a manual
	 * 			restart, null otherwise.
	 * 
	 */
	private ObjectId determineTurnOnType(Hashtable values)
	{
		ObjectId id = null;
		String[] type = (String[])values.get("new.UPSShutdownType");
		// A missing value or the "select" placeholder means no turn-on type was chosen.
		if ((null == type) || (type[0].equals(kSelectTurnOnValue)))
		{
			return null;
		}

		if (type[0].equals(kDelayedWakeupValue))
		{
			id = Sleep.kOid;
		}
		else if (type[0].equals(kManualRestartValue))
		{
			id = TurnOff.kOid;
		}

		return id;
	}

	/**
	 * Returns the communication type object from the driver.  If the type of
	 * communication is not "3" or "1", we do not need to retrive or set the
	 * Inverter Shutoff Type or the delay.
	 * 
	 * @return the communication type object from the driver.
	 */
	private int getCommunicationType()
	{
		// Set communication type as integer.
		int communicationType = 0;		
				
		// Get communication type object.
		Integer obj = (Integer)get(CommunicationType.kOid);
		
		// Make sure it was found.
		if (null != obj)
		{
			// Get int value of Integer object.
			communicationType = obj.intValue();	
		}
				
		// Return communication type.
		return communicationType;
	}
		
	
	/**
	 * Removes all non-digit characters from the passed in alphanumeric string
	 * and converts the string to an integer value. If the return value is 0
	 * then either the parameter string did not contain any digits or the string 
	 * was malformed.
	 * 
	 * @param str alphanumeric string
	 * 
	 * @return an integer value made up of the digits found in the passed in alphanumeric
	 * 			string.
	 */
	public int parseAlphaNumericToNumeric(String str)
	{
		int value = 0;
		
		// test for null
		if (str == null)
		{
			return value;
		}
		
		// If no digits are found, the empty buffer cannot be parsed and 0 is returned. Too many
		// digits to fit in an int also give 0.
		try
		{
			// make a string buffer
			StringBuffer buff = new StringBuffer();
		
			// get length of string
			int len = str.length();
			
			// go through string looking for digits
			for (int i = 0; i < len; i++)
			{
				char c = str.charAt(i);
				if (Character.isDigit(c))
				{
					buff.append(c);
				}
			}
		
			// convert string to int and return
			value = (new Integer(buff.toString())).intValue();
			
			return value;
		}
		catch (Exception e)
		{
			// if malformed 0 will be returned
			return value;
		}
	}
}
