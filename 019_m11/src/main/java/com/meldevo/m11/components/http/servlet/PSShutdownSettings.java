/*
 * Renders a read-only HTML summary of the UPS and operating-system shutdown settings. doGet opens
 * a writer in the page's charset and writes the page header. Each print helper then reads one or
 * more values through get(oid) and writes a labelled row through printLabelAndValue, so the order
 * of calls in doGet is the order of rows on the page. Several Yes/No rows come from searching a
 * different list for the ShutdownStarting event id: email registrations, logged events, broadcast
 * events and command files. Delays stored in seconds are shown as minutes and seconds through a
 * localized template, and POST returns the same page as GET.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSHibernationSupport;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;
import com.meldevo.m11.ds.powersource.configuration.MinimumReturnCapacity;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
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

public class PSShutdownSettings extends M11Servlet
{
    // Resource file constant
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.PSShutdownSettings";   
    
    // ----------------- Message key list -------------------
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kSystemShutdownHeader = "SystemShutdownHeader";
    private static final String kShutdownSummarySubHeader = "ShutdownSummarySubHeader";
    private static final String kRuntimeRemain = "RuntimeRemain";
    private static final String kRuntimeRemainHelp = "RuntimeRemain.help";
    private static final String kLowBattSignal = "LowBattSignal";
    private static final String kLowBattSignalHelp = "LowBattSignal.help";
    private static final String kFileEnabled = "FileEnabled";
    private static final String kFileEnabledHelp = "FileEnabled.help";
    private static final String kFileName = "FileName";
    private static final String kFileNameHelp = "FileName.help";
    private static final String kFileExecution = "FileExecution";
    private static final String kFileExecutionHelp = "FileExecution.help";
    /**
     * The template behind this key receives minutes as argument 0 and seconds as argument 1 in
     * each of the three places it is used: the turn-on delay, the shutdown delay and the command
     * file interval.
     */
    private static final String kDisplayMinutesSecondsTemplate = "DisplayOnlyMinutesSecondsUnits";
    private static final String kOSDelay = "OSDelay";
    private static final String kOSDelayHelp = "OSDelay.help";
    private static final String kOSHibernationStatus = "OSHibernationStatus";
    private static final String kOSHibernationStatusHelp = "OSHibernationStatus.help";
    private static final String kOSShutdownType = "OSShutdownType";
    private static final String kOSShutdownTypeHelp = "OSShutdownType.help";
    private static final String kShutdown = "Shutdown";
    private static final String kHibernate = "Hibernate";
    private static final String kShutdownAndOff = "ShutdownAndOff";
    private static final String kSupported = "Supported";
    private static final String kNotSupported = "NotSupported";
    private static final String kOSReboot = "OSReboot";
    private static final String kOSRebootHelp = "OSReboot.help";
    private static final String kUPSBattCapacity = "UPSBattCapacity";
    private static final String kUPSBattCapacityHelp = "UPSBattCapacity.help";
    private static final String kUPSDelay = "UPSDelay";
    private static final String kUPSDelayHelp = "UPSDelay.help";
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
     * getResourceKeys hands this array out as the keys the page reads, so each new message key
     * used with props here should be added to it as well.
     */
    private static final String[] theResourceKeys =    
    {
        kTitleOfPage, kSystemShutdownHeader, kShutdownSummarySubHeader, 
        kRuntimeRemain, kRuntimeRemainHelp,
        kLowBattSignal, kLowBattSignalHelp,
        kFileEnabled, kFileEnabledHelp, kFileName, kFileNameHelp,
        kFileExecution, kFileExecutionHelp, kDisplayMinutesSecondsTemplate, 
        kOSDelay, kOSDelayHelp,
        kOSHibernationStatus, kOSHibernationStatusHelp,
        kOSShutdownType, kOSShutdownTypeHelp,
        kOSReboot, kOSRebootHelp,
        kUPSBattCapacity, kUPSBattCapacityHelp,
        kUPSDelay, kUPSDelayHelp,
        kEnableEmail, kEnableEmailHelp,
        kEnableNotification, kEnableNotificationHelp,
        kEnableLogging, kEnableLoggingHelp,
        kMinutes, kSeconds, kPercent, kYes, kNo,
        kConfigureManuallyOption,
        kShutdownDescriptionSubHeader, kDescriptionAnswer, kValueNotFound, 
        kCharSet, kSupported, kNotSupported, kHibernate, kShutdown, kShutdownAndOff    
    };    
    
    // ---------------------------- VariableBinding Oids --------------------
    private static final ObjectId kShutdownStartingOid = ShutdownStarting.kOid;
    // ----------------------- End of Oids ------------------------------
    
    /**
     * Default Constructor
     */
    public PSShutdownSettings()
    {
        super();
        // Make sure this is a protected page
        setServletSecurityType(1);
    }
    
    /**
     * Handle HTTP GET requests.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
        Hashtable data, LocaleData props) throws ServletException, IOException
    {
        // Read once, so every row on the page uses the same help setting; the flag is passed down
        // through each print helper to WebSpec.MakeLabelAndValue.
        boolean showHelp = parameterHelp();

        // Encodes the response in the charset named by the CharacterSet resource, so the bytes
        // match the charset later given to WebSpec.Generator; an unknown charset name makes the
        // OutputStreamWriter constructor throw UnsupportedEncodingException, which leaves doGet as
        // an IOException.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), props.getProperty(kCharSet)));
        
        String lang = null;
        // Locale.toString joins language and country with an underscore, for example en_US, and
        // that text is written into the lang attribute as is.
        lang = props.getLocale().toString();
        out.print("<html lang=\"");
        out.print(lang);
        out.println("\">");
        
        String charSet = props.getProperty(kCharSet);
        WebSpec.Generator(props.getProperty(kTitleOfPage), out, charSet);
        // The secure page header is fetched for this session, with the session id passed as the
        // second argument to get.
        out.println((String)get(SecurePageHeader.kOid, getSessionID()));

        // configure the link to configure ups shutdown manually
        Object tmpObject = get(AuthenticationFieldName.kOid);
        // Builds the query pair for the configure-manually link: the authentication field name, an
        // equals sign, then this session's id. With a field name sid and session 42 the result is
        // sid=42, so the linked page receives the session.
        String ssnVar = new StringBuffer().append((String)tmpObject).append("=").append(getSessionID()).toString();

        WebSpec.HeaderBar(props.getProperty(kSystemShutdownHeader),
            "/contexthelp?page=ProtectedSystem.htm", out);
        WebSpec.SubHeaderBar(props.getProperty(kShutdownSummarySubHeader), out);
        WebSpec.BlankRow(out);

        // Runtime Remaining field
        printLabelAndValue(out, props, kRuntimeRemain, kMinutes,
                kRuntimeRemainHelp, showHelp,
                kValueNotFound, LowRuntimeThreshold.kOid);

        // Low battery signal field, in seconds for communication type 3
        tmpObject = get(CommunicationType.kOid);
        // The communication type changes only the units label of the low battery row: 3 selects
        // seconds and any other value selects minutes, while the same LowBatteryRuntime value is
        // shown either way. The cast requires the stored value to be an Integer.
        int commType = ((Integer)tmpObject).intValue();
        if (commType == 3)
        {
            printLabelAndValue(out, props, kLowBattSignal, kSeconds,
                    kLowBattSignalHelp, showHelp,
                    kValueNotFound, LowBatteryRuntime.kOid);
        }
        else
        {
            printLabelAndValue(out, props, kLowBattSignal, kMinutes,
                    kLowBattSignalHelp, showHelp,
                    kValueNotFound, LowBatteryRuntime.kOid);
        }
        
        // Row order on the page follows these calls, and each helper writes its own rows, each
        // followed by a blank row, through printLabelAndValue.
        printCommandFileFields(props, showHelp, out);
        printShutdownDelay(props, showHelp, out);
        printShutdownType(props, showHelp, out);
        printRestartFields(props, showHelp, out);
        printEmailFields(props, showHelp, out);
        printNotificationFields(props, showHelp, out);
        printLoggingFields(props, showHelp, out);

        // Configure manually link
        out.println(" <TR BGCOLOR=\"#F7F3F7\">");
        // Spacer cell spanning two columns, so the link cell in the next line starts under the
        // value columns.
        out.println("   <TD BGCOLOR=\"FFFFFF\" colspan=\"2\" height=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        // Make a link to the configure ups settings page
        out.print("   <TD colspan=\"4\" align =\"center\" nowrap><a href=\"/configuremanually?");
        out.print(ssnVar);
        out.print("\">");
        out.print(props.getProperty(kConfigureManuallyOption));
        out.println("</a></td>");
        out.println(" </TR>");
        
        WebSpec.BlankRow(out);

        // Summary description paragraph
        WebSpec.SubHeaderBar(props.getProperty(kShutdownDescriptionSubHeader), out);
        WebSpec.BlankRow(out);
        // Static localized paragraph from the DescriptionAnswer resource; it does not depend on
        // any stored setting.
        WebSpec.LongAnswer(props.getProperty(kDescriptionAnswer), out);
        WebSpec.BlankRow(out);
        
        // Blank row
        WebSpec.BlankRow(out);
        // Closes the table the rows were written into, then the html element. Closing the writer
        // also closes the response stream, so nothing can be written after this point.
        out.println("</table>");

        out.println("</html>");
        out.close();
    }

    /**
     * Handle HTTP POST requests.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
        Hashtable data, LocaleData props) throws ServletException, IOException
    {
        // POST shows the same page as GET
        doGet (req, resp, data, props);
    }    
    
    /**
     * getResourceKeys
     * 
     * @return a String array containing the list of keys in the resource bundle
     *         of a servlet that this servlet accesses.
     */
    protected String[] getResourceKeys()
    {
        // Returns the shared static array itself, so a caller that changed an element would change
        // it for every instance.
        return theResourceKeys;
    }

    /**
     * getResourceFilename
     * 
     * @return a String containing the resource filename associated with a
     *         servlet.
     */
    protected String getResourceFilename()
    {
        return theResourceFile;
    }
    
    /**
     * Print fields for the UPS restart settings:
     * the capacity and turn on delay are only printed when the UPS restarts.
     * @param props
     * @param showHelp
     * @param out
     */
    private void printRestartFields(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
    	// Yes when the UPS restarts on power return, otherwise No.
    	String ans = kNo;
    	
    	// A value that is not an Integer would make this cast throw ClassCastException; a missing
    	// value leaves the answer at No.
    	Integer tmpObj = (Integer)get(InverterShutoffType.kOid);
    	// default answer no
    	int method = 0;
    	// Only the restart-on-power-return shutoff type counts as Yes. Every other value,
    	// including null, keeps ans at kNo and method at 0.
    	if ( (null != tmpObj) && InverterShutoffType.kUPSRestartsOnPowerReturn.equals(tmpObj))
    	{
    		ans = kYes;
    		method = 1;
    	}  	
		// ans holds a message key rather than text, so getProperty turns it into the localized Yes
		// or No before it becomes the row value.
		printLabelAndValue(out, props, PSShutdownSettings.kOSReboot, null, PSShutdownSettings.kOSRebootHelp,
		        props.getProperty(ans), showHelp);
		
		// If we need to restart ,print the capacity and turn on delay.
		if (method != 0)
		{
	        // These rows are written only under the Yes answer, so the page shows one
	        // restart-related row in the No case and three in the Yes case: reboot, battery
	        // capacity and turn-on delay.
	        printLabelAndValue(out, props, PSShutdownSettings.kUPSBattCapacity, kPercent,
	        		PSShutdownSettings.kUPSBattCapacityHelp, showHelp,
	                PSShutdownSettings.kValueNotFound, MinimumReturnCapacity.kOid);
	        // UPS Turn on delay
	        printTurnOnDelay(props, showHelp, out);
		}
    }
    
    private void printTurnOnDelay(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        // The delay is parsed from the value's string form, so both an Integer and a decimal
        // string work; text that is not a decimal integer makes the Integer constructor throw
        // NumberFormatException.
        Object objData = get(TurnOnDelay.kOid);
        Integer delayData = null;
        
        if (null != objData)
        {
            delayData = new Integer(objData.toString());
        }

        if (null == delayData)
        {
            // When no value is present, the localized ValueNotFound text is shown in place of a
            // time.
            printLabelAndValue(out, props, kUPSDelay, null, 
                kUPSDelayHelp, props.getProperty(kValueNotFound), showHelp);
        }
        else
        {
            // compute minutes and seconds.
            int minutes = delayData.intValue() / 60;
            // The stored delay is split into minutes and seconds: 125 gives 2 and 5, which the
            // template receives as arguments 0 and 1. Integer division truncates toward zero, so
            // -70 would give -1 and -10.
            int seconds = delayData.intValue() % 60;
            
            // Create the value string
            String value = null;
            Object[] args = {new Integer(minutes), new Integer(seconds)};
            value = MessageFormat.format(
                                        props.getProperty(kDisplayMinutesSecondsTemplate), args);
            
            printLabelAndValue(out, props, kUPSDelay, null, 
                kUPSDelayHelp, value, showHelp);
        }
    }
    
    /**
     * Uses the same parsing and minutes-and-seconds formatting as printTurnOnDelay, applied to the
     * ShutdownDelay value under the OS delay label; 90 becomes 1 minute and 30 seconds.
     */
    private void printShutdownDelay(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        Object objData = get(ShutdownDelay.kOid);
        Integer delayData = null;

        if (null != objData)
        {
            delayData = new Integer(objData.toString());
        }

        if (null == delayData)
        {
            printLabelAndValue(out, props, kOSDelay, null, 
                kOSDelayHelp, props.getProperty(kValueNotFound), showHelp);
        }
        else
        {
            // compute minutes and seconds.
            int minutes = delayData.intValue() / 60;
            int seconds = delayData.intValue() % 60;

            // Create the value string
            String value = null;
            Object[] args = {new Integer(minutes), new Integer(seconds)};
            value = MessageFormat.format(
                                        props.getProperty(kDisplayMinutesSecondsTemplate), args);
            
            printLabelAndValue(out, props, kOSDelay, null, 
                kOSDelayHelp, value, showHelp);
        }
    }

    /**
     * Shows Supported only when the hibernation value parses to 1, NotSupported for any other
     * number, and ValueNotFound when no value is present.
     */
    private void printHibernationSupport(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        Object objData = get(OSHibernationSupport.kOid);
        Integer hbData = null;

        if (null != objData)
        {
            hbData = new Integer(objData.toString());
        }

        if (null == hbData)
        {
            printLabelAndValue(out, props, kOSHibernationStatus, null,
                kOSHibernationStatusHelp,
                props.getProperty(kValueNotFound), showHelp);
        }
        else
        {
            if (hbData.intValue() == 1)
            {
                printLabelAndValue(out, props, kOSHibernationStatus, null, 
                    kOSHibernationStatusHelp, props.getProperty(kSupported), showHelp);
            }
            else
            {
                printLabelAndValue(out, props, kOSHibernationStatus, null, 
                    kOSHibernationStatusHelp, props.getProperty(kNotSupported), showHelp);
            }
        }
    }
    
    /**
     * Maps the parsed shutdown type to a label: 1 shows Hibernate, 2 shows ShutdownAndOff, and any
     * other number falls through to Shutdown. A missing value shows ValueNotFound.
     */
    private void printShutdownType(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        Object objData = get(OSShutdownType.kOid);
        Integer sdData = null;

        if (null != objData)
        {
            sdData = new Integer(objData.toString());
        }

        if (null == sdData)
        {
            printLabelAndValue(out, props, kOSShutdownType, null, 
                kOSShutdownTypeHelp,
                    props.getProperty(kValueNotFound), showHelp);
        }
        else
        {
            if (sdData.intValue() == 1)
            {
                printLabelAndValue(out, props, kOSShutdownType, null, 
                    kOSShutdownTypeHelp, props.getProperty(kHibernate), showHelp);
            }
            
            else if (sdData.intValue() == 2)
            {
                printLabelAndValue(out, props, kOSShutdownType, null, 
                    kOSShutdownTypeHelp, props.getProperty(kShutdownAndOff), showHelp);
            }
            else // default shutdown
            {
                printLabelAndValue(out, props, kOSShutdownType, null, 
                    kOSShutdownTypeHelp, props.getProperty(kShutdown), showHelp);
            }    
        }
    }
    
    /**
     * Walks the email registration enumeration and stops at the first ObjectId equal to the
     * ShutdownStarting id; a null enumeration or no match returns false. Each element must be an
     * ObjectId, or the cast throws ClassCastException.
     */
    private boolean isEmailEnabled()
    {
        // get the list of registration objects
        boolean bSet = false;
        Enumeration emailRegList = (Enumeration)get(EventRegistrationList.kOid);

        // loop through list to see if shutdown notification requested.
        ObjectId oid = null;
        
        if (null != emailRegList)
        {
            while (emailRegList.hasMoreElements())
            {
                oid = (ObjectId)emailRegList.nextElement();
                if (oid.equals(kShutdownStartingOid))
                {
                    bSet = true;
                    break;
                }
            }
        }
        
        return bSet;
    }
    
    private void printEmailFields(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        if (isEmailEnabled())
        {
            printLabelAndValue(out, props, kEnableEmail, null,
                kEnableEmailHelp, props.getProperty(kYes), showHelp);
        }
        else
        {
            printLabelAndValue(out, props, kEnableEmail, null,
                kEnableEmailHelp, props.getProperty(kNo), showHelp);
        }
    }
    
    /**
     * Logged events arrive as VariableBindings, and toHashtable keys them by the string form of
     * their object ids, so the search uses kShutdownStartingOid.toString() rather than the
     * ObjectId itself.
     */
    private boolean isEventLoggingEnabled()
    {
        boolean bSet = false;

        // get the list of logged events
        Vector logList = (Vector)get(ListOfEventsToLog.kOid);
        
        // Convert to a searchable hash table
        Hashtable loggedEvents = toHashtable(logList);
        
        if (null != loggedEvents)
        {
            // Search for the shutdown starting event (as a string)
            if (loggedEvents.containsKey(kShutdownStartingOid.toString()))
            {
                bSet = true;
            }
        }
        
        return bSet;
    }
    
    private void printLoggingFields(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        if (isEventLoggingEnabled())
        {
            printLabelAndValue(out, props, kEnableLogging, null,
                kEnableLoggingHelp, props.getProperty(kYes), showHelp);
        }
        else
        {
            printLabelAndValue(out, props, kEnableLogging, null,
                kEnableLoggingHelp, props.getProperty(kNo), showHelp);
        }
    }
    
    /**
     * Builds a probe BroadcastEvent for the ShutdownStarting id and compares each list entry to it
     * with equals, so whether an entry matches depends on how BroadcastEvent defines equality.
     * Returns the first match, or null when the iterator is null or nothing matches.
     */
    private BroadcastEvent getNotificationInformation()
    {
        BroadcastEvent bEvent = null;
        
        // get BroadcastEventList object information
        Iterator e = (Iterator)get(BroadcastEventList.kOid);

        if (null != e)
        {
            BroadcastEvent tmpEvent = new BroadcastEvent(kShutdownStartingOid);
            Object obj = null;

            while (e.hasNext())
            {
                // cast to broadcast event
                obj = (BroadcastEvent)e.next();
                if (obj.equals(tmpEvent))
                {
                    bEvent = (BroadcastEvent)obj;
                    break;
                }
            }
        }
        
        return bEvent;
    }

    /**
     * Only whether a matching broadcast event exists is shown; none of that event's own settings
     * are read here.
     */
    private void printNotificationFields(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        if (null != getNotificationInformation())
        {
            printLabelAndValue(out, props, kEnableNotification, null,
                kEnableNotificationHelp, props.getProperty(kYes), showHelp);
        }
        else
        {
            printLabelAndValue(out, props, kEnableNotification, null,
                kEnableNotificationHelp, props.getProperty(kNo), showHelp);
        }
    }
    
    /**
     * When a command file exists, three rows are written: enabled Yes, the file path, and the
     * periodic interval split into minutes and seconds, so 300 becomes 5 and 0. Without a command
     * file, only the enabled No row is written.
     */
    private void printCommandFileFields(
            LocaleData props, boolean showHelp, PrintWriter out)
    {
        CommandFile file = getCommandFileInformation();
        
        if (null != file)
        {
            printLabelAndValue(out, props, kFileEnabled, null, 
                kFileEnabledHelp, props.getProperty(kYes), showHelp);
            printLabelAndValue(out, props, kFileName, null, 
                kFileNameHelp, file.getPath(), showHelp);
            int interval = file.getPeriodicInterval();
            int minutes = interval / 60;
            int seconds = interval % 60;
            // Make the message pattern
            Object[] args = {new Integer(minutes), new Integer(seconds)};
            String s = MessageFormat.format(
                                           props.getProperty(kDisplayMinutesSecondsTemplate), args);
            printLabelAndValue(out, props, kFileExecution, null, 
                kFileExecutionHelp, s, showHelp);
        }
        else
        {
            printLabelAndValue(out, props, kFileEnabled, null, 
                kFileEnabledHelp, props.getProperty(kNo), showHelp);
        }
    }
    
    /**
     * The command table maps an event id string to a Vector of command objects. Only the first
     * entry for ShutdownStarting is shown, and firstElement throws NoSuchElementException if that
     * Vector is empty.
     */
    private CommandFile getCommandFileInformation()
    {
        CommandFile file = null;
        
        Hashtable cmdTable = (Hashtable)get(ListOfCommandObjects.kOid);

        if (null != cmdTable)
        {
            Vector tbl = (Vector)cmdTable.get(kShutdownStartingOid.toString());
            if (null != tbl)
            {
                file = (CommandFile)tbl.firstElement();
            }
        }
        
        return file;
    }
    
    /**
     * The label, units and help keys are all resolved through props before WebSpec builds the row,
     * and a blank row follows every field. The value is already display text and is written as
     * given; callers pass null for unitsKey when a row has no units.
     */
    protected void printLabelAndValue(PrintWriter out, LocaleData props,
            String labelKey, String unitsKey, String helpKey, String value,
            boolean isHelp)
    {
        WebSpec.MakeLabelAndValue(props.getProperty(labelKey), value,
            props.getProperty(unitsKey), props.getProperty(helpKey), isHelp, out);
        WebSpec.BlankRow(out);
    }
    
    /**
     * Index the values of a list of VariableBindings by their object id.
     */
    private Hashtable toHashtable(Vector v)
    {
        // Always returns a table, which is empty when v is null. A later binding with the same
        // object id replaces an earlier one, and a binding whose value is null would make
        // Hashtable.put throw NullPointerException.
        Hashtable data = new Hashtable();
        
        if (null != v)
        {
            // For each VariableBinding store the value
            int size = v.size();
            VariableBinding vBinding = null;
            
            for (int vcount = 0; vcount < size; vcount++)
            {
                // Get the VariableBinding
                vBinding = (VariableBinding)v.elementAt(vcount);
                data.put(vBinding.getObjectId().toString(), vBinding.getValue());
            }
        }
        
        return data;
    }
}
