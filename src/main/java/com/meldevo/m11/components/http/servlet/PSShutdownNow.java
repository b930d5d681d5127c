/*
 * Renders a page that starts, or shows and cancels, an immediate operating system shutdown or
 * hibernate, and handles the form it posts. doGet reads OSShutdownType to choose between hibernate
 * and shutdown wording, then reads ShutdownNow. If no ShutdownNow is present it shows the start
 * form; otherwise it shows the pending details with a hidden CancelShutdown field. doPost hands
 * the posted fields to processPost, which either stores a new ShutdownNow or sets
 * CancelShutdownNow through the inherited set, then redirects back so doGet shows the new state.
 * When the communication type is 1 or 3, both the form and processPost add a restart choice and a
 * wakeup delay.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.control.ExtendedSleep;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.m11.ds.services.picard.CancelShutdownNow;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PSShutdownNow
extends M11Servlet
{
	/**
	 * Resource bundle name returned by getResourceFilename; every key this class passes to
	 * localeData.getProperty appears in theResourceKeys below.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.PSShutdownNow";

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
	/**
	 * These three keys are both looked up for display text and used as the option values the
	 * browser posts back, so processPost and determineTurnOnType compare posted strings against
	 * them.
	 */
	private static final String kSelectTurnOnValue="TurnOnType.select";
	private static final String kDelayedWakeupValue="TurnOnType.delayed";
	private static final String kManualRestartValue ="TurnOnType.manual";
	private static final String kWakeupDelay="WakeupDelay";
	/**
	 * These are posted field names, read as "new." plus the key in getStayOffDelay, not display
	 * text, which is why they are absent from theResourceKeys.
	 */
	private static final String kWakeupDelayDays="WakeupDelay.days";
	private static final String kWakeupDelayHours="WakeupDelay.hours";
	private static final String kWakeupDelayMinutes="WakeupDelay.minutes";
	private static final String kWakeupDelayUnits="WakeupDelay.units";
	private static final String kWakeupDelaySDHelp="WakeupDelaySD.help";
	private static final String kWakeupDelayHibHelp = "WakeupDelayHib.help";
	private static final String kPendingShutdownTime="PendingShutdownTime.label";
	private static final String kPendingShutdownTimeHelp="PendingShutdownTime.help";
	private static final String kPendingHibernateTime="PendingHibernateTime.label";
	private static final String kPendingHibernateTimeHelp="PendingHibernateTime.help";

	private static final String kSelectedRebootTypeSD = "SelectedRebootTypeSD.label";
	private static final String kSelectedRebootTypeHelp = "SelectedRebootType.help";
	private static final String kSelectedRebootTypeHib = "SelectedRebootTypeHib.label";
	private static final String kSleepTimeTemplate = "SleepTimeTemplate";
	private static final String kPendingSleepTime="PendingSleepTime.label";
	private static final String kPendingSleepTimeHelp="PendingSleepTime.help";
	private static final String kConfirmCancelMessageSD="ConfirmCancelMessageSD";
	private static final String kConfirmShutdownMessage = "ConfirmShutdownMessage";
	private static final String kConfirmCancelMessageHib = "ConfirmCancelMessageHib";
	private static final String kConfirmHibernateMessage = "ConfirmHibernateMessage";
	private static final String kSeconds = "Seconds";
	private static final String kMinutesSeconds = "MinutesSeconds";

	private static final String kValueNotFound="ValueNotFound";
	private static final String kApplyButton="ApplyButton";
	private static final String kCancelShutdownButton="CancelShutdownButton";
	private static final String kCancelHibernateButton="CancelHibernateButton";
	private static final String kCharSet	= "CharacterSet";

	/**
	 * Initial value for the minutes and seconds control, 300 seconds being five minutes.
	 */
	private static final int kDefaultShutdownSeconds = 300;

	private static final String[] theResourceKeys =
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
		kCharSet};

	/**
	 * Used as both the name and value of the hidden input written while a shutdown is pending; its
	 * presence in posted data is what processPost treats as a cancel request.
	 */
	private static final String kCancelKey = "CancelShutdown";

	public PSShutdownNow()
	{
		setServletSecurityType(2);
	}

	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable data,
		LocaleData localeData)
		throws ServletException, IOException
	{
		// The stored value is parsed from its string form; 1 selects the hibernate wording, and
		// any other value, including a missing object treated as 0, selects shutdown.
		Object osShutdownTypeObject = get(OSShutdownType.kOid);
		Integer osShutdownType = null;

		if (null != osShutdownTypeObject)
		{
			osShutdownType = new Integer(osShutdownTypeObject.toString());
		}
		else
		{
			osShutdownType = new Integer(0);
		}

		String headerHeader = null;
		String initiateHeader = null;
		String progressHeader = null;
		String upsShutdownHelpKey = null;
		String beginOSHelpKey = null;
		String pendingShutdownHelpKey = null;
		String cancelConfirmMessageKey =null;
		String confirmMessageKey = null;
		String buttonKey	= null;

		boolean bHibernating = false;

		// Picking every resource key up front lets the rest of doGet follow one rendering path for
		// both modes.
		if (osShutdownType.intValue() == 1)
		{
			//hibernate user
			headerHeader =kHibernateSystemNowHeader;
			initiateHeader = kInitiateHibernateSubHeader;
			progressHeader = kHibernateNowInProgressSubHeader;
			upsShutdownHelpKey = kUPSHibernateTypeHelp;
			beginOSHelpKey = kBeginOSHibernateHelp;
			pendingShutdownHelpKey = kWakeupDelayHibHelp;
			cancelConfirmMessageKey = kConfirmCancelMessageHib;
			confirmMessageKey = kConfirmHibernateMessage;
			buttonKey	= kCancelHibernateButton;
			bHibernating = true;
		}
		else
		{
			//shutdown user
			headerHeader =kShutdownSystemNowHeader;
			initiateHeader = kInitiateShutdownSubHeader;
			progressHeader = kShutdownNowInProgressSubHeader;

			upsShutdownHelpKey = kUPSShutdownTypeHelp;
			beginOSHelpKey = kBeginOSShutdownHelp;
			pendingShutdownHelpKey = kWakeupDelaySDHelp;
			cancelConfirmMessageKey = kConfirmCancelMessageSD;
			confirmMessageKey = kConfirmShutdownMessage;
			buttonKey = kCancelShutdownButton;

			bHibernating = false;
		}

		request.getSession().setAttribute("nohelp", new Boolean(false));
		int communicationType = getCommunicationType();

		// Passed down to each print method, which shows inline help text only when this is true.
		boolean displayContextHelp = parameterHelp();

		PrintWriter out = response.getWriter();
		WebSpec.Doctype(out);

		out.print("<html lang=\"");
		out.print(localeData.getResourcesLocale().toString());
		out.println("\">");

		WebSpec.Generator(
			localeData.getProperty(kTitleOfPage),
			out,
			getCharacterEncoding(request));
		// hides the wakeup delay controls while manual restart is selected
		out.println("<script type=\"text/javascript\">");
		// The function name must match the one given to MakeLabelAndControl in
		// printUPSShutdownControl, the element ids must match those used in printWakeupDelay, and
		// the literal 'TurnOnType.manual' must equal kManualRestartValue, or the wakeup controls
		// stop hiding.
		out.println("function UPSShutdownTypeChange(sel){");
		out.println("var ctrl = document.getElementById('wakeupdelay');");
		out.println("var ctrlhlp = document.getElementById('wakeupdelayhelp');");
		out.println("if (sel.options[sel.selectedIndex].value == 'TurnOnType.manual'){");
		out.println("ctrl.style.display='none';");
		out.println("if (ctrlhlp != null) {ctrlhlp.style.display='none';}");
		out.println("} else {");
		out.println("ctrl.style.display='';");
		out.println("if (ctrlhlp != null) {ctrlhlp.style.display='';} }");
		out.println("} </script>");

		printFormHeader(
			response,
			request.getServletPath(),
			out);

		WebSpec.HeaderBar(
			localeData.getProperty(headerHeader),
			"/contexthelp?page=ProtectedSystem.htm#ShutdownNow",
			out);

		// A null ShutdownNow means nothing is pending, so the start form is shown; otherwise the
		// pending shutdown is shown with a cancel button.
		ShutdownNow shutdownNow = (ShutdownNow)get(ShutdownNow.kOid);
		if (null == shutdownNow)
		{
			WebSpec.SubHeaderBar(
				localeData.getProperty(initiateHeader),
				out);
			WebSpec.BlankRow(out);

			printBeginOSShutdown(
				localeData.getProperty(beginOSHelpKey),
				displayContextHelp,
				localeData,
				out,
				bHibernating);

			// Only communication types 1 and 3 get the restart choice and wakeup delay; any other
			// type gets only the delay before shutdown.
			if (
				(1 == communicationType)
					|| (3
						== communicationType))
			{

				printUPSShutdownControl(
					localeData.getProperty(upsShutdownHelpKey),
					displayContextHelp,
					localeData,
					out,
					bHibernating);

				printWakeupDelay(
					localeData.getProperty(pendingShutdownHelpKey),
					displayContextHelp,
					localeData,
					out);
			}

			// The script defining confirmAction is written before the button that calls it.
			makeConfirmationScript(localeData.getProperty(confirmMessageKey),out);
			WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), "confirmAction()", out);

		}
		else
		{
			WebSpec.SubHeaderBar(
					localeData.getProperty(progressHeader),
					out);
				WebSpec.BlankRow(out);
			// Types 1 and 3 get the restart details as well; other types see only the pending
			// time.
			if (
				(1 == communicationType)
					|| (3
						== communicationType))
			{
				printCancelShutdown(
					shutdownNow,
					displayContextHelp,
					localeData,
					out,
					bHibernating);
			}
			else
			{
				printCancelSimpleShutdown(
					shutdownNow,
					displayContextHelp,
					localeData,
					out);
			}

			WebSpec.BlankRow(out);
			WebSpec.BlankRow(out);

			makeConfirmationScript(localeData.getProperty(cancelConfirmMessageKey),out);
			WebSpec.ValidatingButton(localeData.getProperty(buttonKey),"confirmAction()",out); 
		}

		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);

		out.println("</table>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");

		// The page is complete at this point, so the writer is closed.
		out.close();
	}

	/**
	 * Defines the confirmAction function the validating button calls; it returns the result of the
	 * browser confirm dialog showing the given message.
	 */
	private void makeConfirmationScript(String message,PrintWriter out)
	{
		out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		out.println("<!--");
        out.println("function confirmAction() {");
        out.println( "return confirm(\""+message+"\")}");
        

        out.println("//-->");
        out.println("</SCRIPT>");
		
	}

	/**
	 * Redirecting after the post means a browser reload repeats only the GET, and the page is
	 * redrawn from the state processPost just stored.
	 */
	protected void doPost(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable data,
		LocaleData localeData)
		throws ServletException, IOException
	{
		processPost(data);
		response.sendRedirect(
			response.encodeRedirectURL("/psshutdownnow"));
	}

	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}

	protected String getResourceFilename()
	{
		return theResourceFile;
	}

	private void processPost(Hashtable data)
	{

		// This uses the same types 1 and 3 test as doGet, so the posted fields match the form that
		// was rendered.
		int communicationType = getCommunicationType();
		if ((1 == communicationType)||
				(3 == communicationType))
		{

			String upsShutdownTypeString[] =
				(String[]) (data.get("new." + kUPSShutdownType));
			// The start form for these types always includes the restart select, so its absence
			// means the post came from the pending view; a cancel is issued only if the hidden
			// cancel field is also present.
			if (null == upsShutdownTypeString)
			{
				if (null != (String[]) data.get(kCancelKey))
				{
					set(CancelShutdownNow.kOid, null);
				}

				return;
			}

			// Defaults to staying off with no restart delay; only the delayed wakeup choice
			// switches to restart after delay and reads the days, hours and minutes fields.
			Integer upsRestartType = InverterShutoffType.kUPSRemainsOff;
			int restartDelay = 0;
			if (kDelayedWakeupValue.equals(upsShutdownTypeString[0]))
			{
				upsRestartType = InverterShutoffType.kUPSRestartsAfterDelay;
				restartDelay = getStayOffDelay(data);
			}

			int shutdownDelay = getDelayBeforeShutdown(data);
			ShutdownNow shutdownNow =
				new ShutdownNow(shutdownDelay,
									upsRestartType,
									restartDelay);

			set(ShutdownNow.kOid, shutdownNow);
		}
		else
		{
			// Without the restart select, only the hidden cancel field tells a cancel post apart
			// from a start post.
			if (null == (String[]) data.get(kCancelKey))
			{
				int shutdownDelay = getDelayBeforeShutdown(data);
				ShutdownNow shutdownNow =
					new ShutdownNow(
						shutdownDelay,
						InverterShutoffType.kUPSRemainsOff,
						0);

				set(ShutdownNow.kOid, shutdownNow);

			}
			else
			{
				set(CancelShutdownNow.kOid,null);
			}

		}
	}

	/**
	 * Sums the posted minute and second fields into seconds, with a missing field counting as 0;
	 * for example, 4 minutes and 30 seconds gives 4*60+30 = 270. Non-numeric text makes
	 * Integer.parseInt throw NumberFormatException, which propagates out of doPost.
	 */
	private int getDelayBeforeShutdown(Hashtable data)
	{
		String minutes[] =(String[]) data.get("new.minute." + kShutdownDelay);
		String seconds[] =(String[]) data.get("new.second." + kShutdownDelay);

		int delayTime = 0;
		int minuteVal = 0;
		int secondsVal = 0;

		if (null != minutes)
		{
			minuteVal = Integer.parseInt(minutes[0]);
		}
		if (null != seconds)
		{
			secondsVal = Integer.parseInt(seconds[0]);
		}

		delayTime = minuteVal*60 + secondsVal;

		return delayTime;
	}
	/**
	 * Converts the posted days, hours and minutes into seconds, with missing fields counting as 0;
	 * for example, 1 day, 2 hours and 30 minutes gives 1800 + 7200 + 86400 = 95400.
	 */
	private int getStayOffDelay(Hashtable data)
	{
		String days[] =(String[]) data.get("new." + kWakeupDelayDays);
		String hours[] =(String[]) data.get("new." + kWakeupDelayHours);
		String minutes[] =(String[]) data.get("new." + kWakeupDelayMinutes);

		int delayTime = 0;
		int daysVal = 0;
		int hoursVal = 0;
		int minutesVal = 0;

		if (null != days)
		{
			daysVal = Integer.parseInt(days[0]);
		}
		if (null != hours)
		{
			hoursVal = Integer.parseInt(hours[0]);
		}
		if (null != minutes)
		{
			minutesVal = Integer.parseInt(minutes[0]);
		}

		delayTime = minutesVal*60 + hoursVal*60*60 + daysVal*24*60*60;

		return delayTime;
	}

	/**
	 * Shows the pending time, the chosen restart behaviour and, for a delayed restart, the wakeup
	 * delay, then writes the hidden cancel field that makes the next post a cancel.
	 */
	private void printCancelShutdown(
		ShutdownNow shutdownNow,
		boolean helpMode,
		LocaleData localeData,
		PrintWriter out,
		boolean bHibernating)
	{
		String selectedRebootType = null;
		String pendingRebootTime = null;
		String pendingRebootHelp = null;
		if (bHibernating)
		{
			 selectedRebootType = kSelectedRebootTypeHib;
			 pendingRebootTime = kPendingHibernateTime;
			 pendingRebootHelp = kPendingHibernateTimeHelp;
		}
		else
		{
			 selectedRebootType = kSelectedRebootTypeSD;
			 pendingRebootTime = kPendingShutdownTime;
			 pendingRebootHelp = kPendingShutdownTimeHelp;
		}

		// The Date constructor treats getShutdownTime as milliseconds since the epoch, and the
		// time is formatted in short date and time style for the page locale.
		Date shutdownTime = new java.util.Date(shutdownNow.getShutdownTime());

		DateFormat dateFormat = DateFormat.getDateTimeInstance(
				DateFormat.SHORT,
				DateFormat.SHORT,
				localeData.getResourcesLocale());
		String date = dateFormat.format(shutdownTime);

		WebSpec.MakeLabelAndValue(
			localeData.getProperty(pendingRebootTime),
			date,
			null,
			localeData.getProperty(pendingRebootHelp),
			helpMode,
			out);

		Integer shutoffType = shutdownNow.getShutoffType();
		// A shutoff type other than the two shown here prints neither a restart type nor a sleep
		// time.
		if (InverterShutoffType.kUPSRemainsOff.equals(shutoffType))
		{
			WebSpec.MakeLabelAndValue(
				localeData.getProperty(selectedRebootType),
				localeData.getProperty(kManualRestartValue),
				null,
				localeData.getProperty(kSelectedRebootTypeHelp),
				helpMode,
				out);
		}
		else if (
			InverterShutoffType.kUPSRestartsAfterDelay.equals(shutoffType))
		{

				WebSpec.MakeLabelAndValue(localeData.getProperty(selectedRebootType),
						localeData.getProperty(kDelayedWakeupValue),
						null,
						localeData.getProperty(kSelectedRebootTypeHelp),
						helpMode,
						out);
				// Splits the delay back into days, hours and minutes, dropping leftover seconds;
				// 95400 gives 1 day, remainder 9000, then 2 hours, remainder 1800, then 30
				// minutes, which fill the three placeholders of the sleep time template in that
				// order.
				int restartDelay = shutdownNow.getRestartDelay();

				int remainder = restartDelay;

				int days = remainder/(24*60*60);

				remainder %= 24*60*60;

				int hours = remainder/(60*60);

				remainder %= 60*60;

				int minutes = remainder/60;

				String sleepTime =
					MessageFormat.format(
						localeData.getProperty(kSleepTimeTemplate),
						new Integer[] {
							new Integer(days),
							new Integer(hours),
							new Integer(minutes)});

				WebSpec.MakeLabelAndValue(
					localeData.getProperty(kPendingSleepTime),
					sleepTime,
					null,
					localeData.getProperty(kPendingSleepTimeHelp),
					helpMode,
					out);
		}
		// Without this field, processPost would see no cancel key and would not cancel.
		out.print("<input type=\"hidden\" name=\"");
		out.print(kCancelKey);
		out.print("\" value=\"");
		out.print(kCancelKey);
		out.println("\">");
	}

	/**
	 * Shows only the pending time, with shutdown wording, plus the same hidden cancel field used
	 * by printCancelShutdown.
	 */
	private void printCancelSimpleShutdown(
		ShutdownNow shutdownNow,
		boolean helpMode,
		LocaleData localeData,
		PrintWriter out)
	{
		Date shutdownTime = new java.util.Date(shutdownNow.getShutdownTime());

		DateFormat dateFormat = DateFormat.getDateTimeInstance(
				DateFormat.SHORT,
				DateFormat.SHORT,
				localeData.getResourcesLocale());
		String date = dateFormat.format(shutdownTime);

		WebSpec.MakeLabelAndValue(
			localeData.getProperty(kPendingShutdownTime),
			date,
			null,
			localeData.getProperty(kPendingShutdownTimeHelp),
			helpMode,
			out);

		out.print("<input type=\"hidden\" name=\"");
		out.print(kCancelKey);
		out.print("\" value=\"");
		out.print(kCancelKey);
		out.println("\">");
	}

	/**
	 * The label follows the mode, but the field base name is always kShutdownDelay, which is the
	 * name getDelayBeforeShutdown looks up under its minute and second prefixes.
	 */
	private void printBeginOSShutdown(
		String beginOSHelp,
		boolean helpMode,
		LocaleData localeData,
		PrintWriter out,
		boolean bHibernating)
	{
		String osHibernating = null;
		if (bHibernating)
		{
			//hibernating
			osHibernating = kBeginOSHibernate;
		}
		else
		{
			//shutdown
			osHibernating = kBeginOSShutdown;
		}

		WebSpec.MakeMinutesAndSecondsControls(
			localeData.getProperty(osHibernating),
			kShutdownDelay,
			localeData.getProperty(kMinutesSeconds),
			kDefaultShutdownSeconds,
			beginOSHelp,
			helpMode,
			out);
		WebSpec.BlankRow(out);

	}




	/**
	 * Builds a two-entry select whose labels and values are index-aligned; index 0, the delayed
	 * wakeup, starts selected, which matches the wakeup delay controls being visible when the page
	 * loads. The control name kUPSShutdownType is what processPost reads back as "new." plus that
	 * key.
	 */
	private void printUPSShutdownControl(
		String upsShutdownTypeHelp,
		boolean helpMode,
		LocaleData localeData,
		PrintWriter out,
		boolean bHibernating)
	{
		String osHibernating = null;
		if (bHibernating)
		{
			//hibernating
			osHibernating = kUPSHibernateType;
		}
		else
		{
			//shutdown
			osHibernating = kUPSShutdownType;
		}



		String systemStaysOffLabel =
			localeData.getProperty(kDelayedWakeupValue);

		String systemOnManualLabel =
			localeData.getProperty(kManualRestartValue);

		Vector labels = new Vector(2);
		labels.add(systemStaysOffLabel);
		labels.add(systemOnManualLabel);

		Vector values = new Vector(2);
		values.add(kDelayedWakeupValue);
		values.add(kManualRestartValue);

		WebSpec.MakeLabelAndControl(
			localeData.getProperty(osHibernating),
			null,
			labels,
			values,
			0,
			kUPSShutdownType,
			"UPSShutdownTypeChange",
			upsShutdownTypeHelp,
			helpMode,
			out);

		WebSpec.BlankRow(out);

	}

	private void printWakeupDelay(
		String wakeupDelayHelp,
		boolean helpMode,
		LocaleData localeData,
		PrintWriter out)
	{
		// Day choices run from 0 to 3, or from 0 to 14 when extended sleep is supported.
		int[] days;
		int daysControlNo = 4;
		if (supportsExtendedSleep())
		{
			daysControlNo = 15;

		}
		days = new int[daysControlNo];

		for (int index = 0; index < days.length; index++)
		{
			days[index] = index;
		}

		int[] hours =
			{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };
		// Minutes are offered only in six-minute steps, so the delay read back by getStayOffDelay
		// is always a whole number of those steps plus whole hours and days.
		int[] minutes = {0, 6, 12, 18, 24, 30, 36, 42, 48, 54};
		

		// The id "wakeupdelay" is the element the page script hides when manual restart is chosen,
		// and the three field names are those getStayOffDelay reads.
		WebSpec.MakeLabelAndMoreThanOneControl(
			localeData.getProperty(kWakeupDelay),
			days,
			hours,
			minutes,
			"wakeupdelay",
			localeData.getProperty(kWakeupDelayUnits),
			kWakeupDelayDays,
			kWakeupDelayHours,
			kWakeupDelayMinutes,
			out);
			// The help block gets the id the page script hides together with the controls.
			if (helpMode && (null != wakeupDelayHelp))
			{
				WebSpec.LongAnswer(
						wakeupDelayHelp,
						"wakeupdelayhelp",
						out);
			}
		WebSpec.BlankRow(out);

	}
	/**
	 * The stored value is cast to String and parsed, and any exception, whether from a missing
	 * value, another type or non-numeric text, counts as 0; only a value of exactly 1 means
	 * extended sleep is supported.
	 */
	private boolean supportsExtendedSleep()
	{
		int supportsExtendedSleep = 0;

		Integer supportsExtendedSleepObject = null;

		try
		{
			supportsExtendedSleepObject =
				new Integer((String)get(ExtendedSleep.kOid));
		}

		catch (Exception e)
		{
			supportsExtendedSleepObject = new Integer(0);
		}
		supportsExtendedSleep = supportsExtendedSleepObject.intValue();
		return (supportsExtendedSleep == 1) ;
	}
	/**
	 * Maps the posted restart choice to the Sleep or TurnOff object id, returning null when the
	 * field is missing, holds the placeholder value or matches neither choice.
	 */
	private ObjectId determineTurnOnType(Hashtable data)
	{
		ObjectId turnOnType = null;
		String selected[] = (String[])data.get("new." + kUPSShutdownType);
		if (null != selected)
		{
			if (!selected[0].equals(kSelectTurnOnValue))
			{
				if (selected[0].equals(kDelayedWakeupValue))
				{
					turnOnType = Sleep.kOid;
				}
				else if (selected[0].equals(kManualRestartValue))
				{
					turnOnType = TurnOff.kOid;

				}
			}
		}
		return turnOnType;
	}
	/**
	 * A missing communication type reads as 0, which sends both doGet and processPost down the
	 * path without restart controls.
	 */
	private int getCommunicationType()
	{
		int communicationType = 0;
		Integer communicationTypeObject =
			(Integer) get(CommunicationType.kOid);
		if (null != communicationTypeObject)
		{
			communicationType = (communicationTypeObject).intValue();
		}
		return communicationType;
	}

	/**
	 * Keeps only the digit characters and parses them, so "a1b2" gives 12; null, a string with no
	 * digits, or too many digits for an int all yield 0 because the parse failure is caught.
	 */
	public int parseAlphaNumericToNumeric(String inValue)
	{
		StringBuffer newString = new StringBuffer();
		int outValue = 0;
		if (inValue != null)
		{
			int inLength = inValue.length();

			for (int index = 0; index < inLength; index++)
			{
				char c = inValue.charAt(index);
				if (Character.isDigit(c))
				{
					newString.append(c);
				}
			}
			try
			{
				outValue = new Integer(newString.toString());

			}
			catch (Exception e)
			{
			}
		}
		return outValue;
	}


}
