/*
 * Builds an HTML page that summarizes, for one session, what the system will do when a shutdown
 * begins on a power event. doGet writes the page top to bottom. Each row is a label and value
 * pair: the value is read through the inherited get by object id, turned into display text with
 * localized strings from theLocaleData, and written by printLabelAndValue through WebSpec. Several
 * private helpers each check one setting, such as email, logging, notification or a command file,
 * by looking for the shutdown-starting object id in a registration list. The page ends with a
 * manual-configuration link carrying the session id, and doPost renders the same page.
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

/**
 * Description
 * Show a user a summary of the settings which will control the power chain at 
 * the onset of a power event.  This information is laid out in such a fashion 
 * as to attempt to be understandable by the typical end user.
 *
 */

public class PSShutdownSettings extends M11Servlet
{
    //-------------- Private members --------------------
    private final String theResourceFile =
    "com.meldevo.m11.components.http.servlet.I18N.PSShutdownSettings";
    /**
     * Each k constant is a property key passed to theLocaleData.getProperty, not the text shown on
     * the page; the displayed wording comes from the resource file named in theResourceFile.
     */
    private static final String kTitleOfPage =
    "TitleOfPage";
    private static final String kSystemShutdownHeader =
    "SystemShutdownHeader";
    private static final String kShutdownSummarySubHeader =
    "ShutdownSummarySubHeader";
    private static final String kRuntimeRemain =
    "RuntimeRemain";
    private static final String kRuntimeRemainHelp =
    "RuntimeRemain.help";
    private static final String kLowBattSignal =
    "LowBattSignal";
    private static final String kLowBattSignalHelp =
    "LowBattSignal.help";
    private static final String kFileEnabled =
    "FileEnabled";
    private static final String kFileEnabledHelp =
    "FileEnabled.help";
    private static final String kFileName =
    "FileName";
    private static final String kFileNameHelp =
    "FileName.help";
    private static final String kFileExecution =
    "FileExecution";
    private static final String kFileExecutionHelp =
    "FileExecution.help";
    private static final String kDisplayMinutesSecondsTemplate =
    "DisplayOnlyMinutesSecondsUnits";
    private static final String kOSDelay =
    "OSDelay";
    private static final String kOSDelayHelp =
    "OSDelay.help";
    private static final String kOSHibernationStatus =
    "OSHibernationStatus";
    private static final String kOSHibernationStatusHelp =
    "OSHibernationStatus.help";
    private static final String kOSShutdownType =
    "OSShutdownType";
    private static final String kOSShutdownTypeHelp =
    "OSShutdownType.help";
    private static final String kShutdown =
    "Shutdown";
    private static final String kHibernate =
    "Hibernate";
    private static final String kSupported =
    "Supported";
    private static final String kNotSupported =
    "NotSupported";
    private static final String kOSReboot =
    "OSReboot";
    private static final String kOSRebootHelp =
    "OSReboot.help";
    private static final String kUPSBattCapacity =
    "UPSBattCapacity";
    private static final String kUPSBattCapacityHelp =
    "UPSBattCapacity.help";
    private static final String kUPSDelay =
    "UPSDelay";
    private static final String kUPSDelayHelp =
    "UPSDelay.help";
    private static final String kEnableEmail =
    "EnableEmail";
    private static final String kEnableEmailHelp =
    "EnableEmail.help";
    private static final String kEnableNotification =
    "EnableNotification";
    private static final String kEnableNotificationHelp =
    "EnableNotification.help";
    private static final String kEnableLogging =
    "EnableLogging";
    private static final String kEnableLoggingHelp =
   "EnableLogging.help";
    private static final String kMinutes =
    "Minutes";
    private static final String kSeconds =
    "Seconds";
    private static final String kPercent =
    "Percent";    
    /**
     * Several methods pass the string literals "Yes" and "No" straight to getProperty rather than
     * kYes and kNo, so those literals only resolve while these two constants keep the same values.
     */
    private static final String kYes =
    "Yes";
    private static final String kNo =
    "No";
    private static final String kConfigureManuallyOption =
    "ConfigureManuallyOption";
    private static final String kShutdownDescriptionSubHeader =
    "ShutdownDescriptionSubHeader";
    private static final String kDescriptionAnswer =
    "DescriptionAnswer";
    private static final String kValueNotFound =
    "ValueNotFound";
    /**
     * This one key sets both the encoding of the response writer and the charset handed to
     * WebSpec.Generator, so the bytes sent and the declared charset come from the same property.
     */
    private static final String kCharSet =
    "CharacterSet";
    
    /**
     * getResourceKeys returns this array, paired with theResourceFile from getResourceFilename. It
     * holds every key this class passes to getProperty, including kYes and kNo, which some methods
     * reach through literals. A new row needs its keys added here as well as to the resource file.
     */
    private static final String [] theResourceKeys =
    {
        kTitleOfPage, kSystemShutdownHeader, kShutdownSummarySubHeader,
        kRuntimeRemain, kRuntimeRemainHelp, kLowBattSignal, kLowBattSignalHelp,
        kFileEnabled, kFileEnabledHelp, kFileName, kFileNameHelp, kFileExecution, 
        kFileExecutionHelp, kDisplayMinutesSecondsTemplate,
        kOSDelay, kOSDelayHelp, kOSHibernationStatus, 
        kOSHibernationStatusHelp, kOSShutdownType, kOSShutdownTypeHelp,
        kOSReboot, kOSRebootHelp, kUPSBattCapacity, kUPSBattCapacityHelp, 
        kUPSDelay, kUPSDelayHelp, kEnableEmail, kEnableEmailHelp, 
        kEnableNotification,             
        kEnableNotificationHelp, kEnableLogging, kEnableLoggingHelp, kMinutes, 
        kSeconds, kPercent, kYes, kNo, kConfigureManuallyOption,
        kShutdownDescriptionSubHeader, kDescriptionAnswer, 
        kValueNotFound, kCharSet,
        kSupported, kNotSupported, kHibernate, kShutdown
    };
    /**
     * The single event id the email, logging and notification checks search for;
     * getCommandFileInformation uses ShutdownStarting.kOid directly, which is the same value.
     */
    private static final ObjectId kShutdownStartingOid =
    ShutdownStarting.kOid;

    
	/************************************************************************
	*************************************************************************
		Constructor   
	*************************************************************************
	************************************************************************/
	//-------------------------------------------------------------------
	//
	// 	Constructor
	//
	//-------------------------------------------------------------------
	public PSShutdownSettings()
		{
		super();
		// The security type is set in the constructor, so it is in place before this instance
		// serves any request.
		setServletSecurityType(1);
		}
	
	
	
    /**
     * Builds the page in one pass and reads nothing from request or parms. The rows appear in the
     * order of the calls below: runtime, low battery signal, command file, OS delay, OS shutdown
     * type, restart, email, notification and logging. Moving a call moves its row.
     */
    protected void doGet(
    HttpServletRequest request,
    HttpServletResponse response,
    Hashtable parms,
    LocaleData theLocaleData)
    throws ServletException, IOException
    {
        // p is reused to hold the most recent heading text; the assignments inside the HeaderBar
        // and SubHeaderBar arguments overwrite it.
        String p;
        
        //--- Local Variables ---
        String headerColor = "#F7F3F7";
        
        // Computed once and handed to every row printer, so all rows on the page get the same help
        // flag.
        boolean parameterHelp = parameterHelp();
        
        //--- Prepare the output stream and html ---
        PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), theLocaleData.getProperty(kCharSet)));
        
        // The writer above encodes with the charset named by the kCharSet property. An unknown
        // name makes the OutputStreamWriter constructor throw UnsupportedEncodingException, which
        // leaves doGet as an IOException. Locale.toString produces forms such as en_US, and that
        // string is written as the lang value.
        out.print("<html lang=\"");
        out.print(theLocaleData.getLocale().toString());
        out.println("\">");
        
        String theCharSet = theLocaleData.getProperty(kCharSet);
        
        //--- HTML HEADER ---
        p = theLocaleData.getProperty(kTitleOfPage);
        // The title text in p and the charset from theCharSet go to the page header.
        WebSpec.Generator(p, out, theCharSet);
        
        
        // The secure page header is looked up with the current session id as a second argument and
        // written to the page unchanged.
        String id =
        (String) get (SecurePageHeader.kOid, getSessionID());
        
        out.println(id);
        
        String paramName = (String) get(AuthenticationFieldName.kOid);
        // Query pair for the manual-configuration link. For example, a field name of sid and a
        // session id of 42 give sid=42, and the link becomes /configuremanually?sid=42.
        String sessionIDForm = paramName + "=" + getSessionID();
        
        //--- HEADER ---
        // Text and Help links, if requested
        WebSpec.HeaderBar(p = theLocaleData.getProperty(kSystemShutdownHeader),
                "/contexthelp?page=ProtectedSystem.htm",
                out);
        
        
        //--- SUBHEADER ---
        WebSpec.SubHeaderBar(p = theLocaleData.getProperty(kShutdownSummarySubHeader),
        out);
        
        //--- SPACING ---
        WebSpec.BlankRow(out);
        
	    //--- REMAINING RUNTIME
        printLabelAndValue(out,
                        theLocaleData, 
                        kRuntimeRemain, 
                        kMinutes, 
                        kRuntimeRemainHelp, 
                        parameterHelp,
                        kValueNotFound,
                        LowRuntimeThreshold.kOid);
        //--- LOW BATT SIGNAL
        if (((Integer) get(CommunicationType.kOid)).intValue() == 3)
        {
            // The two branches differ only in the units key. A communication type of 3 labels the
            // LowBatteryRuntime value in seconds, and any other type labels it in minutes. The
            // cast and intValue in the test above assume get returns a non-null Integer.
            printLabelAndValue(out,
                theLocaleData, 
                kLowBattSignal, 
                kSeconds, 
                kLowBattSignalHelp, 
                parameterHelp,
                kValueNotFound,
                LowBatteryRuntime.kOid);
        }
        else
        {
            printLabelAndValue(out,
                theLocaleData, 
                kLowBattSignal, 
                kMinutes, 
                kLowBattSignalHelp, 
                parameterHelp,
                kValueNotFound,
                LowBatteryRuntime.kOid);
        }
        
				
        //--- FILE ENABLED, FILENAME, and FILE EXECUTION data ---
        printCommandFileFields(theLocaleData,
                                parameterHelp, 
                                out);
	                                
        
        //--- OS Delay data ---
        printShutdownDelay(theLocaleData,
                            parameterHelp, 
                            out);
        
        
        //--- OS shutdown type data ---
        printShutdownType(theLocaleData, 
                            parameterHelp, 
                            out);
        
        //--- OS restart and UPS restart properties
        printRestartFields(theLocaleData, 
                            parameterHelp, 
                            out);
        
        //--- EMAIL data ---
        printEmailFields(theLocaleData, 
                        parameterHelp, 
                        out);
        
        //--- NOTIFICATION data ---
        printNotificationFields(theLocaleData,
                            parameterHelp, 
                            out);
        
        
        //--- EVENT LOGGING data ---
        printLoggingFields(theLocaleData,
                            parameterHelp, 
                            out);

        //--- OPTION TO CONFIGURE MANUALLY ---
        {
            // The manual-configuration row is written by hand instead of through
            // printLabelAndValue. A white two-column spacer cell holding a 1 by 1 image is
            // followed by a centered cell spanning four columns with the link.
            out.println(" <TR BGCOLOR=\"" + headerColor + "\">");
            
            // left
            out.println(
            "   <TD BGCOLOR=\"" + "FFFFFF" + "\" colspan=\"2\""
            + " height=\"6\">"
            + "<IMG SRC=\"/images/invis.gif"
            + "\" WIDTH=\"" + "1\" HEIGHT=\"" + "1\"></td>");
            
            
            // The session pair is appended to the link so that the manual-configuration page
            // receives the same session.
            out.print(
        "   <TD colspan=\"4\" align =\"center\" nowrap><a href=\"/configuremanually?"
                + sessionIDForm + "\">"
                );
            out.print(theLocaleData.getProperty(kConfigureManuallyOption));
            out.println("</a></td>");
            out.println(" </TR>");
        }
            
        //--- SPACING ---
        WebSpec.BlankRow(out);
            
        //--- SUBHEADER ---
        WebSpec.SubHeaderBar(theLocaleData.getProperty(kShutdownDescriptionSubHeader),
        out);
            
        //--- SPACING ---
        WebSpec.BlankRow(out);
            
        //--- Answer to user
        WebSpec.LongAnswer(theLocaleData.getProperty(kDescriptionAnswer),
        out );
            
        //--- SPACING ---
        WebSpec.BlankRow(out);
        // Two blank rows separate the description from the end of the table.
        WebSpec.BlankRow(out);
        out.println("</table>");
            
        //--- HTML TRAILER ---
        out.println("</html>");
        // Closing the PrintWriter flushes it and closes the response output stream under it, so
        // nothing may be written after this call.
        out.close();
    }
   
    protected void doPost (HttpServletRequest request,
		HttpServletResponse response,
		Hashtable parms,
		LocaleData theLocaleData)
		throws ServletException, IOException
		{
		// A POST gets exactly the page a GET would, since doGet ignores both the request and
		// parms.
		doGet( request, response, parms, theLocaleData);
		}

	/**
	 * Returns the key array, so the key set is fixed for every request.
	 */
	protected String[] getResourceKeys()  { return theResourceKeys; }
	
	protected String getResourceFilename() { return theResourceFile; }
    
    
    //-------------------------------------------------------------------
    //
    // 	 private printRestartFields
    //
    //-------------------------------------------------------------------
    private void printRestartFields(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
        //--- Local Variables ---
        String theAnswer;
        
        // theRecover is true only when the inverter shutoff type is present and equals
        // kUPSRestartsOnPowerReturn; a missing value counts as no restart.
        Integer i = (Integer)get(InverterShutoffType.kOid);
        boolean theRecover = false;
        
        
        if ((null != i) && 
            i.equals( InverterShutoffType.kUPSRestartsOnPowerReturn ))
            theRecover = true;
        
        //--- OS RESTART properties ---
        theAnswer = "No";
        if ( theRecover )
        {
            theAnswer = "Yes";
        }
            
        // theAnswer is a resource key, Yes or No, that getProperty turns into the displayed word.
        // The reboot row has no units, so null is passed for them.
        printLabelAndValue(out, 
                            theLocaleData, 
                            kOSReboot, null, 
                            kOSRebootHelp, 
                            theLocaleData.getProperty(theAnswer), 
                            parameterHelp);
            
        
        // The capacity and turn-on delay rows appear only when the UPS restarts on power return;
        // otherwise the reboot row, showing No, is the only restart row.
        if (theRecover)
        {
            //--- UPS BATTERY CAPACITY ---        
            printLabelAndValue(out, 
                            theLocaleData, 
                            kUPSBattCapacity, 
                            kPercent, 
                            kUPSBattCapacityHelp,
                            parameterHelp,
                            kValueNotFound,
                            MinimumReturnCapacity.kOid);
            
            //--- UPS RESTART DELAY ---        
            printTurnOnDelay(theLocaleData, 
                            parameterHelp, 
                            out);
            
        }
        return;
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private printTurnOnDelay
    //
    //-------------------------------------------------------------------
    private void printTurnOnDelay(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
        //--- Local Variables ---
        Integer i, j, k;
        Object o;
        
        // The value is read back through toString and parsed, so a stored Integer and a numeric
        // String both work. A non-numeric string makes the Integer constructor throw
        // NumberFormatException.
        o = get(TurnOnDelay.kOid);
        i = null;
        if (null != o)
            i = new Integer(o.toString());
        
        // A missing delay still produces a row, showing the localized value-not-found text instead
        // of a time.
        if (null == i)
            {
                printLabelAndValue(out, 
                            theLocaleData, 
                            kUPSDelay, null, 
                            kUPSDelayHelp, 
                            theLocaleData.getProperty(kValueNotFound), 
                            parameterHelp);
                    
            }
        else
            {
                //--- convert delay as seconds to 1) minutes, and 2) seconds ---
                j =  i.intValue() / 60;
                // The delay is split into whole minutes and remaining seconds for the template;
                // for example, 125 seconds gives j = 2 and k = 5. Java integer division keeps the
                // sign, so -65 would give -1 and -5.
                k = i.intValue() % 60;
                
                printLabelAndValue(out, 
                            theLocaleData, 
                            kUPSDelay, null, 
                            kUPSDelayHelp, 
                            MessageFormat.format
                             (theLocaleData.getProperty
                              (kDisplayMinutesSecondsTemplate),
             new Object[] { 
                            new Integer(j),
                            new Integer(k) 
                         }),
                         parameterHelp);
                        
            }
        return;
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private printShutdownDelay
    //
    //-------------------------------------------------------------------
    private void printShutdownDelay(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
        //--- Local Variables ---
        Integer i, j, k;
        Object o;
        
        // Same read, parse and split as printTurnOnDelay, but for the operating system shutdown
        // delay.
        o = get(ShutdownDelay.kOid);
        i = null;
        if (null != o)
            i = new Integer(o.toString());
        
        if (null == i)
            {
                printLabelAndValue(out, 
                            theLocaleData, 
                            kOSDelay, null, 
                            kOSDelayHelp, 
                            theLocaleData.getProperty(kValueNotFound), 
                            parameterHelp);
            }
        else
            {
                //--- convert delay as seconds to 1) minutes, and 2) seconds ---
                j =  i.intValue() / 60;
                // For example, a delay of 90 seconds gives 1 minute and 30 seconds, passed as
                // arguments {0} and {1} of the minutes-and-seconds template.
                k = i.intValue() % 60;
                printLabelAndValue(out, 
                            theLocaleData, kOSDelay, null, 
                            kOSDelayHelp, 
                            MessageFormat.format
                             (theLocaleData.getProperty
                              (kDisplayMinutesSecondsTemplate),
             new Object[] { 
                            new Integer(j),
                            new Integer(k) 
                         }),
                         parameterHelp);
                        
            }
        return;
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private printHibernationSupport
    //
    //-------------------------------------------------------------------
    private void printHibernationSupport(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
        //--- Local Variables ---
        Integer i;
        Object o;
        
        // A value of 1 is shown as Supported, any other number as NotSupported, and a missing
        // value as the not-found text. A non-numeric value throws NumberFormatException.
        o = get(OSHibernationSupport.kOid);
        i = null;
        
        if (null != o)
            i = new Integer(o.toString());
        
        if (null == i)
        {
            printLabelAndValue(out, theLocaleData, kOSHibernationStatus, null, 
                    kOSHibernationStatusHelp, 
                    theLocaleData.getProperty(kValueNotFound), 
                    parameterHelp);
        }
        else
        {
            if ( i.intValue() == 1)
            {
                //yes if hibernation is supported
                printLabelAndValue(out, theLocaleData, kOSHibernationStatus, null,kOSHibernationStatusHelp, 
                        theLocaleData.getProperty(kSupported), parameterHelp);
                
            }
            else
            {
                //no if hibernation is not supported
                printLabelAndValue(out, theLocaleData, kOSHibernationStatus, null,kOSHibernationStatusHelp, 
                        theLocaleData.getProperty(kNotSupported), parameterHelp);
            }
        return;
        }
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private printShutdownType
    //
    //-------------------------------------------------------------------
    private void printShutdownType(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
        //--- Local Variables ---
        Integer i;
        Object o;
        
        // Only a value of 1 is shown as Hibernate; every other number, including 0 and negative
        // values, is shown as Shutdown. A missing value shows the not-found text.
        o = get(OSShutdownType.kOid);
        i = null;
        
        if (null != o)
            i = new Integer(o.toString());
        
         if (null == i)
        {
            printLabelAndValue(out, theLocaleData, kOSShutdownType, null, 
            kOSShutdownTypeHelp, 
            theLocaleData.getProperty(kValueNotFound), 
            parameterHelp);
        }
        else if ( i.intValue() == 1)
        {
            //yes if hibernation is turned on
            printLabelAndValue(out, theLocaleData, kOSShutdownType, null, kOSShutdownTypeHelp, 
                   theLocaleData.getProperty(kHibernate), parameterHelp);
             
        }
        else
        {
            //no if shutdown
            printLabelAndValue(out, theLocaleData, kOSShutdownType, null,kOSShutdownTypeHelp, 
                    theLocaleData.getProperty(kShutdown), parameterHelp);
        }
        return;
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private isEmailEnabled
    //
    //-------------------------------------------------------------------
    private boolean isEmailEnabled()
    {    
        //--- Local Variables ---
        Enumeration e;
        // Walks the enumeration of email-registered event ids and stops at the first one equal to
        // the shutdown-starting id. An empty or missing list means email is off. Every element is
        // cast to ObjectId, so any other element type throws ClassCastException.
        boolean theAnswer = false;

        //--- Determine if Shutdown event is one of the email events
	    e = (Enumeration)get(EventRegistrationList.kOid);
			
        if ( e != null )
	    {
            while  ( e.hasMoreElements() )
			{
			    if ( ((ObjectId)e.nextElement()).equals( kShutdownStartingOid ) )
			    {
                    theAnswer = true;
                    break;
			    }
			}
	    }
        return theAnswer;
        }
    
    //-------------------------------------------------------------------
    //
    // 	 private printEmailFields
    //
    //-------------------------------------------------------------------
    private void printEmailFields(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
				//--- Local Variables ---
        
        boolean theEmailEnabled = isEmailEnabled();
        // Default of Yes, replaced by No below; either way the string is a resource key, not
        // display text.
        String theAnswer = "Yes";

        //--- EMAIL properties ---
        if (!theEmailEnabled)
            theAnswer = "No";
                    
        printLabelAndValue(out, 
                            theLocaleData, 
                            kEnableEmail, null, 
                            kEnableEmailHelp, 
                            theLocaleData.getProperty(theAnswer), 
                            parameterHelp);
            
        return;
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private isEventLoggingEnabled
    //
    //-------------------------------------------------------------------
    private boolean isEventLoggingEnabled()
    {
        //--- Local Variables ---
        boolean theAnswer = false;
        // The Vector of bindings is turned into a table keyed by object id string, so the test
        // below is a string key lookup rather than an ObjectId comparison.
        Hashtable theProperties;

        //--- Determine if Shutdown event is one of the logging events
		theProperties = toHashtable
            ((Vector)get(ListOfEventsToLog.kOid));
                
		// The key is kShutdownStartingOid.toString(), which must match the keys toHashtable builds
		// from getObjectId().toString(). Only the presence of the key counts; the bound value is
		// ignored.
		if ( ( theProperties != null ) &&
		    (theProperties.containsKey
                (kShutdownStartingOid.toString()))
                 )
		{
			theAnswer = true;
	    }        
        return theAnswer;
    }
    //-------------------------------------------------------------------
    //
    // 	 private printLoggingFields
    //
    //-------------------------------------------------------------------
    private void printLoggingFields(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
		//--- Local Variables ---
        
        boolean theEventLoggingEnabled = isEventLoggingEnabled();
        // As in printEmailFields, Yes is the default and No replaces it when the shutdown event is
        // not logged.
        String theAnswer = "Yes";
        //--- LOGGING properties ---
        if (!theEventLoggingEnabled)
                theAnswer = "No";
                    
            printLabelAndValue(out, 
                            theLocaleData, 
                            kEnableLogging, null, 
                            kEnableLoggingHelp, 
                            theLocaleData.getProperty(theAnswer), 
                            parameterHelp);
	    
        return;
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private getNotificationInformation
    //
    //-------------------------------------------------------------------
    private BroadcastEvent getNotificationInformation()
    {
                //--- Local Variables
        Iterator theList;
	        Object o;
        // A probe event is built from the shutdown id and compared with each list entry through
        // BroadcastEvent.equals, so a match depends on how that class defines equality.
        BroadcastEvent theEventToMatch =
                new BroadcastEvent(kShutdownStartingOid);
        BroadcastEvent theEventFound = null;
	    
        theList = (Iterator)get(BroadcastEventList.kOid);
            
        if ( null != theList )
        {
            //--- See if Shutdown is on the Broadcast list ---
			outerloop:
				while ( theList.hasNext() )
				{
	    			// Entries are read as plain Objects and cast only after a match, so entries of
	    			// other types are compared and skipped without a cast.
	    			o = theList.next();
		    		if ( o.equals( theEventToMatch ) )
					{
			    		theEventFound = (BroadcastEvent)o;
			    		// The labeled break leaves the loop at the first match, so with duplicate
			    		// entries the earliest one is returned; with no match the method returns
			    		// null.
			    		break outerloop;
					}
				}
	    }
       
        return theEventFound;
    }
    //-------------------------------------------------------------------
    //
    // 	 private printNotificationFields
    //
    //-------------------------------------------------------------------
    private void printNotificationFields(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
		//--- Local Variables ---
        String theAnswer;
        // Only whether a matching event exists is used; the fields of the found event are not
        // read.
        BroadcastEvent theEventFound = getNotificationInformation();
        
        //--- NOTIFICATION ON properties ---
        if (null != theEventFound)
        {
            theAnswer = "Yes";
        }
        else
        {
            theAnswer = "No";
        }
            
        printLabelAndValue(out, 
                            theLocaleData, 
                            kEnableNotification, null, 
                            kEnableNotificationHelp, 
                            theLocaleData.getProperty(theAnswer), 
                            parameterHelp);
	    
        return;
    }
    
    //-------------------------------------------------------------------
    //
    // 	 private printCommandFileFields
    //
    //-------------------------------------------------------------------
    private void printCommandFileFields(
        LocaleData theLocaleData,
        boolean parameterHelp,
        PrintWriter out)
    {
        //--- Local Variables ---
	    String theEnabled = "";
        // With a command file registered for the shutdown event, three rows are written: enabled,
        // path and execution interval. Without one, only the enabled row is written, showing No.
        CommandFile theFileObject = getCommandFileInformation();
        
        if (null != theFileObject)
		{
			theEnabled = "Yes";
            printLabelAndValue(out,
                            theLocaleData, 
                            kFileEnabled, null, 
                            kFileEnabledHelp, 
                            theLocaleData.getProperty(theEnabled), 
                            parameterHelp);

            //--- FILE NAME ---
            printLabelAndValue(out,
                            theLocaleData, 
                            kFileName,
                            null, 
                            kFileNameHelp,
                            theFileObject.getPath(), 
                            parameterHelp);

            //--- CONVERT EXECUTE TIME FROM SECONDS ---
            int  i, j, k;           
            // For example, an interval of 300 gives 5 minutes and 0 seconds, and 61 gives 1 minute
            // and 1 second.
            i = theFileObject.getPeriodicInterval();
            j = i / 60;
            k = i % 60;
            
            //--- COMMAND FILE EXECUTE TIME ---
            printLabelAndValue(out,
                        theLocaleData, 
                        kFileExecution, null, 
                        kFileExecutionHelp, 
                        MessageFormat.format(theLocaleData.getProperty
                             (kDisplayMinutesSecondsTemplate),
             new Object[] { 
                            new Integer(j),
                            new Integer(k) 
                         }),
                         parameterHelp);
        }
        else
        {
            theEnabled = "No";
            printLabelAndValue(out, 
                            theLocaleData, 
                            kFileEnabled, null, 
                            kFileEnabledHelp, 
                            theLocaleData.getProperty(theEnabled), 
                            parameterHelp);
	    }
        return;
    }
    //-------------------------------------------------------------------
    //
    // 	 private getCommandFileInformation
    //
    //-------------------------------------------------------------------    
    private CommandFile getCommandFileInformation()
    {
        //--- Local Variables ---
        Hashtable theCommandTable = null;
	    Vector theCommandList = null;
	    CommandFile theCommandFile = null;
        
        // The command table maps an event id string to a Vector of command objects; only the entry
        // for the shutdown-starting event is used.
        theCommandTable = (Hashtable)get(ListOfCommandObjects.kOid);
        if (null != theCommandTable)
        {
            theCommandList =
            (Vector) theCommandTable.get(ShutdownStarting.kOid.toString());
            if ( null != theCommandList)
            {
                // Only the first command of the list is shown. An empty Vector makes firstElement
                // throw NoSuchElementException, and a first element of another type throws
                // ClassCastException.
                theCommandFile = (CommandFile)theCommandList.firstElement();
            }
        }
        return theCommandFile;
    }
    //-------------------------------------------------------------------
    //
    // 	printLabelAndValue templates each line that contains
    //  a label and value.  It also adds a spacer line after the
    //  value.  Some of these values will have units, too.
    //
    //-------------------------------------------------------------------
protected void printLabelAndValue(
    PrintWriter out,
    LocaleData theLocaleData,
    String theLabel,
    String theUnits,
    String theHelpLink,
    String theValue,
    boolean parameterHelp)
    {
    // The label, units and help arguments are resource keys resolved here, but theValue is written
    // as given, so callers pass text that is already localized or a raw value such as a file path.
    WebSpec.MakeLabelAndValue(theLocaleData.getProperty(theLabel),
        theValue,
        theLocaleData.getProperty(theUnits),
        theLocaleData.getProperty(theHelpLink),
        parameterHelp,
        out);
    // Each row is followed by a blank spacer row, so rows on the page stay evenly spaced.
    WebSpec.BlankRow(out);
    }
    //-------------------------------------------------------------------
    //
    // 	private toHashtable
    //
    //-------------------------------------------------------------------
    private Hashtable toHashtable (Vector v)
    {
        //--- Local Variables ---
        int i, theEndOfVector;
        VariableBinding j;
        // A null Vector yields an empty table rather than null. If two bindings share an object
        // id, the later one overwrites the earlier. Hashtable rejects null values, so a binding
        // whose getValue returns null makes put throw NullPointerException.
        Hashtable t = new Hashtable();
        
        if (null != v)
        {
            theEndOfVector = v.size();
            for (i=0; i < theEndOfVector; i++)
            {
                // Every element is cast to VariableBinding; any other element type throws
                // ClassCastException.
                j =  (VariableBinding)v.elementAt(i);
                t.put(j.getObjectId().toString(), j.getValue());
            }
            return t;
        }
        return t;
    }
 }
