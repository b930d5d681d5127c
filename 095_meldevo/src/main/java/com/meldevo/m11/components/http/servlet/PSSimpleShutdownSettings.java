/*
 * Renders a read-only HTML page that reports how the system reacts when a shutdown starts: whether
 * a command file runs, and whether email, broadcast notification and event logging are set up for
 * the ShutdownStarting event. doGet writes the page frame and then calls one helper per feature.
 * Each helper fetches a configuration structure through get() with an ObjectId, searches it for
 * kShutdownStartingOid, and emits a Yes/No row through printLabelAndValue. All visible text is
 * looked up in localeData by key, and a link carrying the session parameter leads to the manual
 * configuration page.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEventList;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that displays a summary of the current system shutdown settings.
 */
public class PSSimpleShutdownSettings extends M11Servlet {
	/**
	 * Returned by getResourceFilename, alongside theResourceKeys.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.PSSimpleShutdownSettings";

	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kSystemShutdownHeader = "SystemShutdownHeader";
	private static final String kShutdownSummarySubHeader = "ShutdownSummarySubHeader";

	private static final String kFileEnabled = "FileEnabled";
	private static final String kFileEnabledHelp = "FileEnabled.help";
	private static final String kFileName = "FileName";
	private static final String kFileNameHelp = "FileName.help";
	private static final String kFileExecution = "FileExecution";
	private static final String kFileExecutionHelp = "FileExecution.help";
	private static final String kDisplayMinutesSecondsTemplate = "DisplayOnlyMinutesSecondsUnits";

	private static final String kEnableEmail = "EnableEmail";
	private static final String kEnableEmailHelp = "EnableEmail.help";
	private static final String kEnableNotification = "EnableNotification";
	private static final String kEnableNotificationHelp = "EnableNotification.help";
	private static final String kEnableLogging = "EnableLogging";
	private static final String kEnableLoggingHelp = "EnableLogging.help";

	private static final String kMinutes = "Minutes";
	private static final String kSeconds = "Seconds";
	private static final String kPercent = "Percent";

	private static final String kYes = "Yes";
	private static final String kNo = "No";

	private static final String kConfigureManuallyOption = "ConfigureManuallyOption";

	private static final String kShutdownDescriptionSubHeader = "ShutdownDescriptionSubHeader";
	private static final String kDescriptionAnswer = "DescriptionAnswer";

	private static final String kValueNotFound = "ValueNotFound";

	private static final String kCharSet = "CharacterSet";

	/**
	 * Returned by getResourceKeys; it includes every key this servlet passes to
	 * localeData.getProperty.
	 */
	private static final String theResourceKeys[] = { kTitleOfPage,
		kSystemShutdownHeader, kShutdownSummarySubHeader, kFileEnabled, kFileEnabledHelp, kFileName, kFileNameHelp,
		kFileExecution, kFileExecutionHelp, kDisplayMinutesSecondsTemplate, kEnableEmail, kEnableEmailHelp, kEnableNotification,
		kEnableNotificationHelp, kEnableLogging, kEnableLoggingHelp, kMinutes, kSeconds, kPercent,
		kYes, kNo, kConfigureManuallyOption, kShutdownDescriptionSubHeader, kDescriptionAnswer,
		kValueNotFound, kCharSet
	};

	/**
	 * The single event identity that every lookup in this class searches for.
	 */
	private static final ObjectId kShutdownStartingOid = ShutdownStarting.kOid;
	/**
	 * Contructor for PSSimpleShutdownSettings
	 */
	public PSSimpleShutdownSettings() {
		setServletSecurityType(1);
	}

	/**
	 * Output order is page start, secure header, summary subheader, the four feature rows, the
	 * configure link, then the description section; the table close printed at the end assumes the
	 * earlier helpers opened it.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable keyValueStore, LocaleData localeData) throws ServletException, IOException  {
		boolean parmHelp = parameterHelp();

		// Text is encoded with the locale's charset, and the same charset name is handed to
		// WebSpec.Generator so the declared and actual encodings agree.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), localeData.getProperty(kCharSet)));

		out.print("<html lang=\"");
		out.print(localeData.getLocale().toString() );
		out.println("\">");
		
		String charSet = localeData.getProperty(kCharSet);
		WebSpec.Generator(localeData.getProperty(kTitleOfPage), out, charSet);

		// obtain the header information, including this session's id.
		String header = 
			(String)get(SecurePageHeader.kOid, this.getSessionID() );
		out.println(header);

		String fieldName = (String)get(AuthenticationFieldName.kOid);
		// Builds the query pair "fieldName=sessionId", for example "auth=42", so the configure
		// link keeps the current session.
		StringBuffer buf = new StringBuffer();
		buf.append(fieldName);
		buf.append("=");
		buf.append(this.getSessionID());
		String sessionParamName = buf.toString();

		WebSpec.HeaderBar(localeData.getProperty(kSystemShutdownHeader),"/contexthelp?page=SimpleSignaling.htm#ProtectedSystem", out);

		String subheader, description;
		label:	{
			subheader= localeData.getProperty(kShutdownSummarySubHeader);
			WebSpec.SubHeaderBar(subheader, out);
		}

		WebSpec.BlankRow(out);

		// Rows appear in this order: command file, email, notification, logging.
		printCommandFileFields(localeData, parmHelp, out);
		printEmailFields(localeData, parmHelp, out);
		printNotificationFields(localeData, parmHelp, out);
		printLoggingFields(localeData, parmHelp, out);

		out.println(" <TR BGCOLOR=\"#F7F3F7\">");
		out.println("   <TD BGCOLOR=\"FFFFFF\" colspan=\"2\" height=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		// The link target gets the session pair as its only query parameter.
		out.print("   <TD colspan=\"4\" align =\"center\" nowrap><a href=\"");
		out.print("/configuresimpleshutdown");
		out.print("?");
		out.print(sessionParamName);
		out.print("\">");
		out.print(localeData.getProperty(kConfigureManuallyOption));
		out.println("</a></td>");
		out.println(" </TR>");

		WebSpec.BlankRow(out);
		subheader= localeData.getProperty(kShutdownDescriptionSubHeader);
		WebSpec.SubHeaderBar(subheader, out);

		WebSpec.BlankRow(out);

		description= localeData.getProperty(kDescriptionAnswer);
		WebSpec.LongAnswer(description, out);

		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);

		out.println("</table>");
		out.println("</html>");
		// Closing the writer also closes the response stream, so nothing can be written after
		// this.
		out.close();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable keyValueStore, LocaleData localeData )
		throws ServletException, IOException {
		// POST is served exactly like GET; no request parameters are read in either case.
		doGet(req, resp, keyValueStore, localeData);
	}

	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	protected String getResourceFilename() {
		return theResourceFile;
	}

	/**
	 * Scans an Enumeration of ObjectIds and stops at the first one equal to the shutdown oid; a
	 * null enumeration or no match yields false.
	 */
	private boolean isEmailEnabled() {
		boolean hasInterest = false;

		Enumeration eventList = 
			(Enumeration)get(EventRegistrationList.kOid);
		if(null != eventList) {
			while(eventList.hasMoreElements() ) {
				ObjectId anId = (ObjectId)eventList.nextElement();
				if(anId.equals(kShutdownStartingOid) ) {
					hasInterest= true;
					break;
				}
			}
		}

		return hasInterest;
	}

	private void printEmailFields(LocaleData localeData, boolean parmHelp, PrintWriter out) {
		boolean hasInterest = isEmailEnabled();
		String answerKey = kNo;

		if(hasInterest) {
			answerKey = kYes;
		}

		printLabelAndValue(out, localeData, kEnableEmail, null, kEnableEmailHelp, 
				localeData.getProperty(answerKey), parmHelp);

	}

	/**
	 * The logging list holds VariableBindings, so it is first re-keyed by oid string and then
	 * checked for the shutdown oid's string form.
	 */
	private boolean isEventLoggingEnabled() {
		boolean loggingEnabled = false;

		// obtain the list of events currently in use.
		Vector eventList = 
			(Vector)get(ListOfEventsToLog.kOid);
		Hashtable hashedEvents = toHashtable(eventList);

		// now see if that hashtable contains the oid for this event.
		if(null != hashedEvents && hashedEvents.containsKey(kShutdownStartingOid.toString() ) ) {
			loggingEnabled = true;
		}
		
		return loggingEnabled;
	}
	/**
	 * Only the enabled state is shown; the logged value itself is not printed.
	 */
	private void printLoggingFields(LocaleData localeData, boolean parmHelp, PrintWriter out) {
		boolean loggingEnabled = isEventLoggingEnabled();
		
        String answerKey = kNo;

        if(loggingEnabled) {
            answerKey = kYes;
        }

        printLabelAndValue(out, localeData, kEnableLogging, null, kEnableLoggingHelp, 
            localeData.getProperty(answerKey), parmHelp);
	}

	/**
	 * Returns the first stored BroadcastEvent that equals a probe built from the shutdown oid, or
	 * null when the iterator is null or nothing matches.
	 */
	private BroadcastEvent getNotificationInformation() {
		BroadcastEvent associatedBroadcastEvent = null;

		Iterator associatedNotifications = 
			(Iterator) get(BroadcastEventList.kOid);

		if(null != associatedNotifications) {
			// Relies on BroadcastEvent.equals to match stored events against this probe built from
			// the oid alone.
			BroadcastEvent candidate = new BroadcastEvent(kShutdownStartingOid);
			BroadcastEvent foundEvent = null;

			while(associatedNotifications.hasNext() ) {
				foundEvent = (BroadcastEvent)associatedNotifications.next();
				if(foundEvent.equals(candidate) ) {
					associatedBroadcastEvent = foundEvent;
					break;
				}
			}
		}

		return associatedBroadcastEvent;
	}


	/**
	 * Only the presence of a matching event is reported; none of its details are printed.
	 */
	private void printNotificationFields(LocaleData localeData, boolean parmHelp, PrintWriter out) {
		BroadcastEvent hasBroadcastInformation = getNotificationInformation();

		String answerKey = kNo;

		if(null != hasBroadcastInformation) {
			answerKey = kYes;
		}

		printLabelAndValue(out, localeData, kEnableNotification, null, kEnableNotificationHelp, 
				localeData.getProperty(answerKey), parmHelp);

	}

	/**
	 * When a command file exists, three rows are written (enabled, path, interval); otherwise only
	 * the enabled row with No is written.
	 */
	private void printCommandFileFields(LocaleData localeData, boolean parmHelp, PrintWriter out) {

		CommandFile commandFileInformation = getCommandFileInformation();
		String answer;

		if(null != commandFileInformation) {
			printLabelAndValue(out, localeData, kFileEnabled, null, kFileEnabledHelp, localeData.getProperty(kYes), parmHelp);
			// The path is printed as stored rather than looked up in localeData.
			printLabelAndValue(out, localeData, kFileName, null, kFileNameHelp, commandFileInformation.getPath(), parmHelp);

			// get the time, create the answer, and print the results.
			int intervalTime = commandFileInformation.getPeriodicInterval();
			// Splits the interval into whole minutes and the remainder, for example 125 gives 2
			// and 5.
			int minutes = intervalTime / 60;
			int seconds = intervalTime % 60;

			// The template receives minutes as argument 0 and seconds as argument 1.
			answer = 
				MessageFormat.format(localeData.getProperty(kDisplayMinutesSecondsTemplate),
					new Integer(minutes), new Integer(seconds));

			printLabelAndValue(out, localeData, kFileExecution, null, kFileExecutionHelp, answer, parmHelp);
		} else {
			printLabelAndValue(out, localeData, kFileEnabled, null, kFileEnabledHelp, localeData.getProperty(kNo), parmHelp);
		}

	}

	/**
	 * The table maps an oid string to a Vector of CommandFile objects; only the first entry is
	 * used. A null table or missing key gives null, and firstElement on an empty Vector throws
	 * NoSuchElementException.
	 */
	private CommandFile getCommandFileInformation() {
		CommandFile cf = null;

		Hashtable eventFiles = (Hashtable)get(ListOfCommandObjects.kOid);

		if(null != eventFiles) {
			Vector hasEntry = (Vector)eventFiles.get(kShutdownStartingOid.toString() );

			if(null != hasEntry) {
				cf = (CommandFile)hasEntry.firstElement();
			}
		}

		return cf;
	}

	/**
	 * The label and help text are resolved through localeData, but valueVal is written as given,
	 * so callers must pass already localized text or raw data such as a path. Every caller in this
	 * class passes null for descriptionKey. A blank row follows each pair.
	 */
	protected void printLabelAndValue(
		PrintWriter out,
		LocaleData localeData,
		String labelKey,
		String descriptionKey,
		String helpKey,
		String valueVal,
		boolean displayHelp) {

		String htmlLabelText = localeData.getProperty(labelKey);
		String htmlValueText = valueVal;

		WebSpec.MakeLabelAndValue(
			htmlLabelText,
			htmlValueText,
			localeData.getProperty(descriptionKey),
			localeData.getProperty(helpKey),
			displayHelp,
			out);

		WebSpec.BlankRow(out);
	}

	/**
	 * Converts VariableBindings into a table from oid string to bound value. A null source gives
	 * an empty table, and a later binding with the same oid replaces an earlier one. Hashtable
	 * rejects null values, so a binding whose value is null makes put throw NullPointerException.
	 */
	private Hashtable toHashtable(Vector source) {
		Hashtable results = new Hashtable();

		if(null != source) {
			int size=source.size();
			int curIndex = 0;
			VariableBinding binding;
			ObjectId oid;
			Object value;
			String oidAsString;

			while(curIndex < size) {
				// Every element must be a VariableBinding, or the cast throws ClassCastException.
				binding = (VariableBinding)source.elementAt(curIndex);
				oid = binding.getObjectId();
				oidAsString = oid.toString();
				value = binding.getValue();

				results.put(oidAsString,value);
				curIndex++;
			}

		}

		return results;
	}

} // end PSSimpleShutdownSettings
