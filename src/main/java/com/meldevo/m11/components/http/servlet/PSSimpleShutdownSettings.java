/*
 * Renders a read-only HTML page that summarizes how the system reacts when a shutdown starts:
 * whether a command file runs, and whether email, broadcast notification and event logging are set
 * up. doGet writes the page shell and security header, then calls four print*Fields methods in a
 * fixed order. Each of those asks the service locator through get(oid) for one registry and looks
 * for the ShutdownStarting object id in it. Each turns the result into a Yes/No resource key or a
 * value string and hands it to printLabelAndValue, which emits one label/value row. A link to the
 * manual configuration page carries the session id as a query parameter, and POST requests render
 * the same page.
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
 * Servlet whose doGet and doPost take the parsed parameters and a LocaleData, from which every
 * visible string is looked up by key.
 */
public class PSSimpleShutdownSettings extends M11Servlet {
    // The resource file name.
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.PSSimpleShutdownSettings";

    // The keys for the resource file

    private final static String kTitleOfPage                       = "TitleOfPage";
    private final static String kSystemShutdownHeader              = "SystemShutdownHeader";
    private final static String kShutdownSummarySubHeader          = "ShutdownSummarySubHeader";
    private final static String kFileEnabled                       = "FileEnabled";
    private final static String kFileEnabledHelp                   = "FileEnabled.help";
    private final static String kFileName                          = "FileName";
    private final static String kFileNameHelp                      = "FileName.help";
    private final static String kFileExecution                     = "FileExecution";
    private final static String kFileExecutionHelp                 = "FileExecution.help";
    /**
     * The template gets the whole minutes as argument 0 and the leftover seconds as argument 1
     * through MessageFormat in printCommandFileFields.
     */
    private final static String kDisplayMinutesSecondsTemplate     = "DisplayOnlyMinutesSecondsUnits";
    private final static String kEnableEmail                       = "EnableEmail";
    private final static String kEnableEmailHelp                   = "EnableEmail.help";
    private final static String kEnableNotification                = "EnableNotification";
    private final static String kEnableNotificationHelp            = "EnableNotification.help";
    private final static String kEnableLogging                     = "EnableLogging";
    private final static String kEnableLoggingHelp                 = "EnableLogging.help";
    private final static String kMinutes                           = "Minutes";
    private final static String kSeconds                           = "Seconds";
    private final static String kPercent                           = "Percent";
    private final static String kYes                               = "Yes";
    private final static String kNo                                = "No";
    private final static String kConfigureManuallyOption           = "ConfigureManuallyOption";
    private final static String kShutdownDescriptionSubHeader      = "ShutdownDescriptionSubHeader";
    private final static String kDescriptionAnswer                 = "DescriptionAnswer";
    private final static String kValueNotFound                     = "ValueNotFound";
    /**
     * The same property sets the writer's encoding and the character set declared in the page, so
     * the declared charset matches the bytes sent.
     */
    private final static String kCharSet                           = "CharacterSet";

    // the array of keys for the properties file
    private static final String[] theResourceKeys = { kTitleOfPage,
                                                      kSystemShutdownHeader,
                                                      kShutdownSummarySubHeader,
                                                      kFileEnabled,
                                                      kFileEnabledHelp,
                                                      kFileName,
                                                      kFileNameHelp,
                                                      kFileExecution,
                                                      kFileExecutionHelp,
                                                      kDisplayMinutesSecondsTemplate,
                                                      kEnableEmail,
                                                      kEnableEmailHelp,
                                                      kEnableNotification,
                                                      kEnableNotificationHelp,
                                                      kEnableLogging,
                                                      kEnableLoggingHelp,
                                                      kMinutes,
                                                      kSeconds,
                                                      kPercent,
                                                      kYes,
                                                      kNo,
                                                      kConfigureManuallyOption,
                                                      kShutdownDescriptionSubHeader,
                                                      kDescriptionAnswer,
                                                      kValueNotFound,
                                                      kCharSet };

    /**
     * Every lookup below compares against this id: directly in the email list and the broadcast
     * probe, and as its toString() form in the logging and command tables.
     */
    private static final ObjectId kShutdownStartingOid = ShutdownStarting.kOid;

    // -------------------- Constructors --------------------
    public PSSimpleShutdownSettings() {
        setServletSecurityType( 1 );
    }

    // -------------------------[ doGet() ]----------------------------------
    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                         Hashtable parameters, LocaleData ld)
        throws ServletException, IOException {

        // The flag is passed to every row so that help texts are either shown on all rows or on
        // none.
        boolean showHelp = parameterHelp();

        // get a Writer from the response object
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), ld.getProperty(kCharSet)));

        // The lang attribute takes Locale.toString(), so a US English locale yields lang="en_US".
        out.print("<html lang=\"");
        out.print(ld.getLocale().toString());
        out.println("\">");

        // Populate the character set for the page; print pg header, hdr bar

        String characterSet = ld.getProperty(kCharSet);
        // characterSet is read again from the same key used for the writer, so the page
        // declaration and the encoding agree.
        WebSpec.Generator(ld.getProperty(kTitleOfPage), out, characterSet);

        // Checking for security if the page
        // is invoked without proper credentials
        out.println((String)get(SecurePageHeader.kOid, getSessionID()));

        // The service locator supplies the name of the query parameter that carries the session
        // id.
        String authName =
            (String)get(AuthenticationFieldName.kOid);
        // Builds "name=sessionId"; for example, name "sid" and session "42" give "sid=42", which
        // is appended to the manual configuration link below.
        String authParam = authName + "="+getSessionID();

        // The second argument is the target of the header's context help link.
        WebSpec.HeaderBar(ld.getProperty(kSystemShutdownHeader),
                          "/contexthelp?page=SimpleSignaling.htm#ProtectedSystem", out);

        // the sub-header bar for Shutdown Setting
        WebSpec.SubHeaderBar(ld.getProperty(kShutdownSummarySubHeader), out);

        WebSpec.BlankRow(out);

        // The call order fixes the row order on the page: command file, email, notification,
        // logging.
        printCommandFileFields(ld, showHelp, out);
        printEmailFields(ld, showHelp, out);
        printNotificationFields(ld, showHelp, out);
        printLoggingFields(ld, showHelp, out);

        // The "Configure Manually" option is displayed
        out.println(" <TR BGCOLOR=\"#F7F3F7\">");
        // The spacer cell spans two columns and the link cell four, so the link sits beside an
        // empty margin.
        out.println("   <TD BGCOLOR=\"FFFFFF\" colspan=\"2\" height=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        // The link is assembled piece by piece as /configuresimpleshutdown?name=sessionId, so the
        // target page receives the current session.
        out.print("   <TD colspan=\"4\" align =\"center\" nowrap><a href=\"");
        out.print("/configuresimpleshutdown");
        out.print("?");
        out.print(authParam);
        out.print("\">"); 
        out.print(ld.getProperty(kConfigureManuallyOption));
        out.println("</a></td>");
        out.println(" </TR>");

        WebSpec.BlankRow(out);

        WebSpec.SubHeaderBar(ld.getProperty(kShutdownDescriptionSubHeader), out);

        WebSpec.BlankRow(out);

        WebSpec.LongAnswer(ld.getProperty(kDescriptionAnswer), out);

        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);
        out.println("</table>");
        out.println("</html>");
        // Closing the PrintWriter flushes its buffer and the response stream; without it, buffered
        // HTML might never reach the client.
        out.close();
    }

    // ------------------------[ doPost() ]----------------------------------
    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                          Hashtable parameters, LocaleData ld)
        throws ServletException, IOException {
        // POST requests do no processing of their own; they get exactly the page GET produces.
        doGet(req, resp, parameters, ld);
    }

    //-------------------------[ getResourceKeys() ]---------------------
    protected String[] getResourceKeys() {
        // Returns the shared static array itself, so any change a caller makes to it affects every
        // instance.
        return theResourceKeys;
    }

    protected String getResourceFilename() {
        // Names the resource bundle in which the keys above are resolved.
        return theResourceFile;
    }

    /**
     * @return true, if serviceLocator pointer indicates that email is
     * enabled for shutdown event.
     */
    private boolean isEmailEnabled()
    {
        // Stays false when the locator returns null or when the enumeration ends without a match.
        boolean result = false;
        // get email registration information from serviceLocator
        Enumeration eventRegList =
            (Enumeration) get(EventRegistrationList.kOid);
        ObjectId registeredId = null;
        if (null != eventRegList) {
            // The enumeration can be walked only once, and each element is cast to ObjectId, so an
            // element of another type raises ClassCastException.
            while (eventRegList.hasMoreElements()) {
                registeredId =
                    (ObjectId) eventRegList.nextElement();
                // Stops at the first equal id; whatever else is registered does not matter.
                if (registeredId.equals(kShutdownStartingOid)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private void printEmailFields(LocaleData ld,
                                  boolean showHelp,
                                  PrintWriter out)
    {
        boolean emailEnabled = isEmailEnabled();
        // Holds a resource key, not display text; ld.getProperty turns it into localized Yes or No
        // when the row is printed.
        String emailValue = kNo;
        if (emailEnabled) {
            emailValue = kYes;
        }

        // The label help key is null here, so only the value help text is supplied for this row.
        printLabelAndValue(out,
                           ld,
                           kEnableEmail, null,
                           kEnableEmailHelp,
                           ld.getProperty(emailValue),
                           showHelp);
    }

    /**
     * @return true, if serviceLocator pointer indicates that Event logging
     * is happening for shutdown event.
     */
    private boolean isEventLoggingEnabled()
    {
        // Logging counts as enabled only if the converted table has an entry under the shutdown
        // id's string form.
        boolean result = false;

        // get event logging information from serviceLocator
        Hashtable logObjectsTable =
            toHashtable((Vector)get(ListOfEventsToLog.kOid));
        // toHashtable returns an empty table for a null vector, so a missing list simply finds no
        // key.
        if (null != logObjectsTable) {
            Object okey =
                logObjectsTable.get(kShutdownStartingOid.toString());
            // Hashtable cannot hold null values, so any entry found means the event is logged,
            // whatever value it carries.
            if (null != okey) {
                result = true;
            }
        }

        return result;
    }

    private void printLoggingFields(LocaleData ld,
                                    boolean showHelp,
                                    PrintWriter out)
    {
        boolean eventLoggingEnabled = isEventLoggingEnabled();
        String eventLoggingValue = kNo;
        if (eventLoggingEnabled) {
            eventLoggingValue = kYes;
        }

        printLabelAndValue(out,
                           ld,
                           kEnableLogging, null,
                           kEnableLoggingHelp,
                           ld.getProperty(eventLoggingValue),
                           showHelp);
    }

    /**
     * @return the registered BroadcastEvent matching the shutdown event,
     * or null if none is registered.
     */
    private BroadcastEvent getNotificationInformation()
    {
        // Returns the registered BroadcastEvent rather than a boolean, but printNotificationFields
        // only checks it for null.
        BroadcastEvent result = null;

        // get notification information from serviceLocator
        Iterator broadcastEventTable =
            (Iterator) get(BroadcastEventList.kOid);
        // A null iterator from the locator means nothing is registered, and the method returns
        // null.
        if (null != broadcastEventTable) {
            // The probe event is built only to be compared; a match depends on how
            // BroadcastEvent.equals compares the registered entries with it.
            BroadcastEvent shutdownEvent =
                new BroadcastEvent(kShutdownStartingOid);

            BroadcastEvent registered = null;
            while (broadcastEventTable.hasNext()) {
                registered =
                    (BroadcastEvent) broadcastEventTable.next();
                if (registered.equals(shutdownEvent)) {
                    result = registered;
                    break;
                }
            }
        }

        return result;
    }

    private void printNotificationFields(LocaleData ld,
                                         boolean showHelp,
                                         PrintWriter out)
    {
        BroadcastEvent broadcastInfo = getNotificationInformation();
        String notificationFieldValue = kNo;
        // A non-null result maps to the Yes key, and a null result leaves No.
        if (null != broadcastInfo) {
            notificationFieldValue = kYes;
        }

        printLabelAndValue(out,
                           ld,
                           kEnableNotification, null,
                           kEnableNotificationHelp,
                           ld.getProperty(notificationFieldValue),
                           showHelp);
    }

    private void printCommandFileFields(LocaleData ld,
                                        boolean showHelp,
                                        PrintWriter out)
    {
        // get command file information from serviceLocator
        CommandFile commandFileInfo =
            getCommandFileInformation();

        // With a command file, three rows appear (enabled Yes, path, execution interval); without
        // one, a single enabled No row appears.
        if (null != commandFileInfo) {
            printLabelAndValue(out,
                               ld,
                               kFileEnabled, null,
                               kFileEnabledHelp,
                               ld.getProperty(kYes),
                               showHelp);

            // The raw path is shown as the value, with no resource lookup.
            printLabelAndValue(out,
                               ld,
                               kFileName, null,
                               kFileEnabledHelp,
                               commandFileInfo.getPath(),
                               showHelp);

            // The interval is used as a count of seconds and split into minutes and the remaining
            // seconds for display.
            int totalSeconds =
                commandFileInfo.getPeriodicInterval();

            // Integer division and remainder: 125 seconds gives 2 minutes and 5 seconds; Java
            // truncates toward zero, so -5 would give 0 and -5.
            int totalMinutes = totalSeconds / 60;
            int totalOnlySeconds = totalSeconds % 60;

            // The format looks like : mm Minutes ss Seconds
            String formattedValue =
                MessageFormat.format(ld.getProperty(kDisplayMinutesSecondsTemplate),
                                     new Integer(totalMinutes),
                                     new Integer(totalOnlySeconds));

            // formattedValue is already localized text, so it is passed as the value without
            // another lookup.
            printLabelAndValue(out,
                               ld,
                               kFileExecution, null,
                               kFileExecutionHelp,
                               formattedValue,
                               showHelp);
        }
        else {
            printLabelAndValue(out,
                               ld,
                               kFileEnabled, null,
                               kFileEnabledHelp,
                               ld.getProperty(kNo),
                               showHelp);
        }
    }

    /**
     * @return CommandFile object based on assumption that command objects
     * registered to service locator will have only one command file to execute
     * before going down.
     */
    private CommandFile getCommandFileInformation()
    {
        // Returns null when the locator has no command table or no entry for the shutdown id.
        CommandFile result = null;

        // get command file information from serviceLocator
        Hashtable commandObjects =
            (Hashtable)get(ListOfCommandObjects.kOid);
        // The command table is keyed by the object id's string form and maps to a Vector of
        // command objects.
        if (null != commandObjects) {
            Vector commandTable =
                (Vector)commandObjects.get(kShutdownStartingOid.toString());

            // An empty Vector passes this check, and firstElement then throws
            // NoSuchElementException.
            if (null != commandTable) {
                // Used simple approach. Since, only one command object is
                // expected for this flex event.
                result = (CommandFile) commandTable.firstElement();
            }
        }

        return result;
    }

    //-------------------------[ printLabelAndValue() ]------------------
    protected void printLabelAndValue(PrintWriter out,
                                      LocaleData ld,
                                      String labelResourceKey,
                                      String labelHelpResourceKey,
                                      String valueHelpResourceKey,
                                      String value,
                                      boolean showHelp)
    {
        // The label and both help keys are resolved through ld here, but value is printed as
        // given, so callers must pass display text, not keys.
        WebSpec.MakeLabelAndValue(ld.getProperty(labelResourceKey),
                                  value,
                                  ld.getProperty(labelHelpResourceKey),
                                  ld.getProperty(valueHelpResourceKey),
                                  showHelp,
                                  out);
        // Every label/value pair is followed by a blank spacer row, which spaces out the summary.
        WebSpec.BlankRow(out);
    }

    /**
     * Converts a Vector of VariableBinding into a Hashtable from each binding's object id string
     * to its value; a null vector yields an empty table, never null.
     */
    private Hashtable toHashtable( Vector v ) {
        Hashtable h = new Hashtable();
        VariableBinding vb;
        int size;

        if( v != null )
        {
           size = v.size();
           for( int i = 0; i < size; i++ )
            {
                // Each element must be a VariableBinding, or the cast throws ClassCastException.
                vb = (VariableBinding)v.elementAt( i );
                // A repeated object id overwrites the earlier value, and a null value makes
                // Hashtable.put throw NullPointerException.
                h.put( vb.getObjectId().toString(), vb.getValue() );
            }
            return h;
        }
        else
            return h;
    }
}
