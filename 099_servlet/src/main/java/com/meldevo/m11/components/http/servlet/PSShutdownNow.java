package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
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
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet allows the administrator to schedule an OS shutdown.
 * The service used to schedule the shutdown is the <code>ShutdownNow</code> 
 * service.  The service can also be used to configure a delay period 
 * after shutdown before the UPS restores power to the output outlets.  The
 * ups can be configured to remain off after shutdown.  If that option is 
 * selected it will be left to the ops to power up the system manually.
 */

public class PSShutdownNow extends M11Servlet {
    // This is the name of the resource file
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.PSShutdownNow";
    
    // These are the keys to be used to get resources from the resource bundle
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kShutdownSystemNowHeader = "ShutdownSystemNowHeader";
    private static final String kInitiateShutdownSubHeader = "InitiateShutdownSubHeader";
    private static final String kShutdownNowInProgressSubHeader = "ShutdownNowInProgressSubHeader";
    private static final String kBeginOSShutdown = "BeginOSShutdown";
    private static final String kBeginOSShutdownHelp = "BeginOSShutdown.help";
    private static final String kShutdownDelay = "ShutdownDelay";
    private static final String kUPSShutdownType = "UPSShutdownType";
    private static final String kUPSShutdownTypeHelp = "UPSShutdownType.help";
    private static final String kSelectTurnOnValue = "TurnOnType.select";
    private static final String kDelayedWakeupValue = "TurnOnType.delayed";
    private static final String kManualRestartValue = "TurnOnType.manual";
    private static final String kWakeupDelay = "WakeupDelay";
    private static final String kWakeupDelayDays = "WakeupDelay.days";
    private static final String kWakeupDelayHours = "WakeupDelay.hours";
    private static final String kWakeupDelayMinutes = "WakeupDelay.minutes";
    private static final String kWakeupDelayUnits = "WakeupDelay.units";
    private static final String kWakeupDelayHelp = "WakeupDelay.help";
    private static final String kPendingShutdownTime = "PendingShutdownTime.label";
    private static final String kPendingShutdownTimeHelp = "PendingShutdownTime.help";
    private static final String kSelectedRebootType = "SelectedRebootType.label";
    private static final String kSelectedRebootTypeHelp = "SelectedRebootType.help";
    private static final String kSleepTimeTemplate = "SleepTimeTemplate";
    private static final String kPendingSleepTime = "PendingSleepTime.label";
    private static final String kPendingSleepTimeHelp = "PendingSleepTime.help";
    private static final String kConfirmCancelMessage = "ConfirmCancelMessage";
    private static final String kConfirmShutdownMessage = "ConfirmShutdownMessage";
    private static final String kSeconds = "Seconds";
    private static final String kMinutesSeconds = "MinutesSeconds";
    private static final String kValueNotFound = "ValueNotFound";

    private static final String kApplyButton = "ApplyButton";
    private static final String kCancelShutdownButton = "CancelShutdownButton";
    private static final String kCharSet = "CharacterSet";

    // The default shutdown period to display.
    private static final int kDefaultShutdownSeconds = 5 * 60;

    // an array of all the resource keys
    private static final String[] theResourceKeys = {
        kTitleOfPage,
        kShutdownSystemNowHeader,
        kInitiateShutdownSubHeader,
        kShutdownNowInProgressSubHeader,
        kBeginOSShutdown,
        kBeginOSShutdownHelp,
        kUPSShutdownType,
        kUPSShutdownTypeHelp,
        kSelectTurnOnValue,
        kDelayedWakeupValue,
        kManualRestartValue,
        kWakeupDelay,
        kWakeupDelayUnits,
        kWakeupDelayHelp,
        kPendingShutdownTime,
        kPendingShutdownTimeHelp,
        kSelectedRebootType,
        kSelectedRebootTypeHelp,
        kSleepTimeTemplate,
        kPendingSleepTime,
        kPendingSleepTimeHelp,
        kConfirmCancelMessage,
        kConfirmShutdownMessage,
        kSeconds,
        kMinutesSeconds,
        kValueNotFound,
        kApplyButton,
        kCancelShutdownButton,
        kCharSet 
        };
    // This is the name of the hidden cancel field.
    private static final String kCancelKey = "CancelShutdown";

    public PSShutdownNow() {
        super();
        // The security type must be set during construction so it applies before any request is
        // handled.
        this.setServletSecurityType(2);
    }

    protected void doGet(HttpServletRequest req,
                         HttpServletResponse rsp,
                         Hashtable parameterList, 
                         LocaleData localeData)
        throws ServletException, IOException
    {
        int communicationType = getCommunicationType();
        boolean parameterHelp = parameterHelp();
        // All output goes through this writer and is flushed only when the writer is closed at the
        // end of the method.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(rsp.getOutputStream(), localeData.getProperty(kCharSet)));

        out.print("<html lang=\"");
        out.print(localeData.getLocale().toString());
        out.println("\">");
        String charSet = localeData.getProperty(kCharSet);
        WebSpec.Generator(localeData.getProperty(kTitleOfPage),out, charSet);

        // Print the long term authentication link
        out.println((String) this.get(SecurePageHeader.kOid,this.getSessionID()));

        String servletPath = req.getServletPath();
        out.println((String) this.get(SecureFormHeader.kOid,servletPath));

        // print out the header bar
        WebSpec.HeaderBar(localeData.getProperty(kShutdownSystemNowHeader),
                          "/contexthelp?page=ProtectedSystem.htm#ShutdownNow", out);

        // Check to see if there is a pending shutdown
        ShutdownNow shutdownNow =
            (ShutdownNow) this.get(ShutdownNow.kOid);
        // A null reading means no shutdown is scheduled, and the page offers new shutdown
        // controls. Otherwise it shows the pending shutdown and offers only a cancel.
        if (null == shutdownNow) {
            // If there is no pending shutdown, then print the OS shutdown controls
            WebSpec.SubHeaderBar(localeData.getProperty(kInitiateShutdownSubHeader),out);
            WebSpec.BlankRow(out);
            printBeginOSShutdown(localeData.getProperty(kBeginOSShutdownHelp),
                                 parameterHelp,
                                 localeData,
                                 out);
            // if there is a UPS attached, print the controls for the UPS
            if ((communicationType == 1) ||
                (communicationType == 3)) {
                printUPSShutdownControl(localeData.getProperty(kUPSShutdownTypeHelp),
                                        parameterHelp,
                                        localeData,
                                        out);
                printWakeupDelay(localeData.getProperty(kWakeupDelayHelp),
                                 parameterHelp,
                                 localeData,
                                 out);
            }
            makeConfirmationScript(localeData.getProperty(kConfirmShutdownMessage),out);
            // The button runs confirmAction, so makeConfirmationScript must be printed before it
            // on the page.
            WebSpec.ValidatingButton(localeData.getProperty(kApplyButton),
                                     "confirmAction()",
                                     out);
        } else {
            WebSpec.SubHeaderBar(localeData.getProperty(kShutdownNowInProgressSubHeader),out);
            WebSpec.BlankRow(out);
            // Both cancel variants emit the hidden cancel field that processPost relies on. The
            // UPS variant also shows the restart choice.
            if ((communicationType == 1) ||
                (communicationType == 3))
                printCancelShutdown(shutdownNow, parameterHelp,localeData,out);
            else 
                printCancelSimpleShutdown(shutdownNow,parameterHelp,localeData,out);
            WebSpec.BlankRow(out);
            WebSpec.BlankRow(out);
            makeConfirmationScript(localeData.getProperty(kConfirmCancelMessage),out);
            WebSpec.ValidatingButton(localeData.getProperty(kCancelShutdownButton),
                                     "confirmAction()", 
                                     out);
        }    
        WebSpec.BlankRow(out);
        WebSpec.BlankRow(out);
        out.println("</table>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    private void makeConfirmationScript(String msg, PrintWriter out) {
        out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        out.println("<!--");
        out.println("function confirmAction() {");
        // The message is placed inside a double-quoted script string as it stands. A localized
        // message that contains a double quote or a newline would end the string early.
        out.println("return confirm(\"" + msg + "\")}");
        out.println("//-->");
        out.println("</SCRIPT>");
    }

    protected void doPost(HttpServletRequest req,
                          HttpServletResponse rsp, 
                          Hashtable parameterList,
                          LocaleData localeData)
        throws ServletException, IOException
    {
        // The post is handled first, then the browser is sent back to this page with a GET. The
        // session id is carried in the query string under the authentication field name, and the
        // new GET shows either the pending shutdown or the empty form.
        processPost(parameterList);
        String authorizationFieldName = (String) 
            this.get(AuthenticationFieldName.kOid);
        StringBuffer sb = new StringBuffer();
        sb.append(authorizationFieldName).append("=")
            .append(this.getSessionID());
        String newURL = "/psshutdownnow"+"?"+sb.toString();
        rsp.sendRedirect(newURL);
    }

    /**
     *  Provide a list of resource keys for this Servlet class
     */
    protected String[] getResourceKeys() {
        // The same array is returned on every call, and callers share it.
        return theResourceKeys;
    }

    /**
     *  Return the name of the resource file for this class.
     */
    protected String getResourceFilename() {
        return theResourceFile;
    }

    //-----------------------------------------------------------------------

    /**
     * Schedule a shutdown from the information in the complete set of 
     * parameters in <code>theParameterList</code>.  Based on which 
     * controls are printed, build a service object to the send to the
     * proper service.
     * 
     * @param         theParameterList    This is the complete set of
     *                                    HTTP parameters from a post.
     */
    private void processPost (Hashtable theParameterList) {
        int communicationType = getCommunicationType();

        if ((communicationType == 1) ||
            (communicationType == 3)) {
            String[] selectedValue = 
               (String[]) theParameterList.get("new."+kUPSShutdownType);
            // When no shutdown type is posted, the form is either the cancel form or a post with
            // no choice made. Only the hidden cancel field tells the two apart, and the cancel
            // wins only when it is present.
            if (null == selectedValue) {
                String [] cancelKeyValue = 
                    (String[]) theParameterList.get(kCancelKey);
                if (null == cancelKeyValue) {
                    // This means no option selected
                    return;
                }
                // The cancel is sent as a set on the cancel service with no value. The service's
                // object id is the whole request.
                this.set(CancelShutdownNow.kOid,null);
                return;
            }
            // The UPS stays off unless the posted value matches the delayed wakeup key exactly.
            // Any other value, including the manual restart key, keeps this default with a restart
            // delay of 0.
            Integer shutoffType = InverterShutoffType.kUPSRemainsOff;
            int restartDelay = 0;
            // The option values are the untranslated resource keys, not the localized labels.
            // printUPSShutdownControl passes those keys as the secondary values, so the comparison
            // works in every locale.
            if (kDelayedWakeupValue.equals(selectedValue[0])){
                shutoffType = InverterShutoffType.kUPSRestartsAfterDelay;
                restartDelay = getTurnOnDelay(theParameterList);
            }
            int shutdownDelay = getShutdownDelay(theParameterList);
            ShutdownNow shutdownNow = 
                new ShutdownNow(shutdownDelay, shutoffType,
                                restartDelay);
            this.set(ShutdownNow.kOid, shutdownNow);
        } else {
            String [] cancelKeyValue = 
                (String[]) theParameterList.get(kCancelKey);
            // Without a UPS there is no shutdown type field, so the absence of the hidden cancel
            // field is what marks a new shutdown request. The UPS always remains off with no
            // restart delay.
            if (null == cancelKeyValue) {
                int shutdownDelay = getShutdownDelay(theParameterList);
                ShutdownNow shutdownNow = 
                    new ShutdownNow(shutdownDelay,
                                    InverterShutoffType.kUPSRemainsOff,
                                    0);
                this.set(ShutdownNow.kOid, shutdownNow);
            } else {
                this.set(CancelShutdownNow.kOid, null);
            }
        }
    }

   /**
    *  Based on the values in <code>theParameterList</code> calculate the
    *  delay period in seconds
    */
    private int getShutdownDelay(Hashtable theParameterList) {
        int returnValue;
        String[] minutes = (String[]) 
            theParameterList.get("new.minute."+kShutdownDelay);
        String[] seconds = (String[]) 
            theParameterList.get("new.second."+kShutdownDelay);
        int minuteValue = 0;
        int secondsValue = 0;
        if (null != minutes) 
            minuteValue = Integer.parseInt(minutes[0]);
        if (null != seconds)
            secondsValue = Integer.parseInt(seconds[0]);
        // The total is in seconds. For example, 4 minutes and 30 seconds gives 270. An absent
        // field counts as zero, so a post with neither field gives a delay of 0. A non-numeric
        // value throws NumberFormatException.
        returnValue = minuteValue * 60;
        returnValue += secondsValue;
        return returnValue;
    }
    
    /**
     *   Based on the values in <code>theParameterList</code> get the
     *   period between when the shutdown is complete and when power
     *   is restored to the output outlets of the UPS.
     */
    private int getTurnOnDelay(Hashtable theParameterList) {
        int returnValue;
        String[] days = (String[]) 
            theParameterList.get("new."+kWakeupDelayDays);
        String[] hours = (String[]) 
            theParameterList.get("new."+kWakeupDelayHours);
        String[] minutes = (String[]) 
            theParameterList.get("new."+kWakeupDelayMinutes);
        int dayValue = 0;
        int hourValue = 0;
        int minuteValue = 0;
        if (null != days) 
            dayValue = Integer.parseInt(days[0]);
        if (null != hours)
            hourValue = Integer.parseInt(hours[0]);
        if (null != minutes)
            minuteValue = Integer.parseInt(minutes[0]);
        // The total is in seconds. For example, 1 day, 2 hours and 6 minutes gives 86400 + 7200 +
        // 360 = 93960. A field that is absent counts as zero, and a non-numeric value throws
        // NumberFormatException.
        returnValue = minuteValue * 60;
        returnValue += hourValue * 60 * 60;
        returnValue += dayValue * 24 * 60 *60;
        return returnValue;
    }

    /**
     *   Print the controls, read-only, that show how long until the current 
     *   pending shutdown will occur and when power will be restored to the 
     *   UPS output outlets.  If the outlets will be off, then let the user
     *   know how to power the outlets on.
     */
    private void printCancelShutdown (ShutdownNow current, 
                                      boolean parameterHelp,
                                      LocaleData localeData,
                                      PrintWriter out) {
        DateFormat df = DateFormat.getDateTimeInstance
            (DateFormat.SHORT, DateFormat.SHORT,
             localeData.getLocale());
        // The shutdown time is taken as epoch milliseconds and formatted in the request locale
        // with short date and time styles.
        Date shutdownTime = 
            new Date(current.getShutdownTime());
        String timeString = df.format(shutdownTime);
        // The current shutdown time
        WebSpec.MakeLabelAndValue(localeData.getProperty(kPendingShutdownTime),
                                  timeString,
                                  null,
                                  localeData.getProperty(kPendingShutdownTimeHelp),
                                  parameterHelp,
                                  out);
        // The current type of UPS restart time
        Integer shutoffType = current.getShutoffType();
        // A shutoff type that matches neither known constant prints no reboot line, but the hidden
        // cancel field is still written.
        if (InverterShutoffType.kUPSRemainsOff.equals(shutoffType)) {
            WebSpec.MakeLabelAndValue(localeData.getProperty(kSelectedRebootType),
                                      localeData.getProperty(kManualRestartValue),
                                      null,
                                      localeData.getProperty(kSelectedRebootTypeHelp),
                                      parameterHelp,
                                      out);
        } else if (InverterShutoffType.kUPSRestartsAfterDelay.equals(shutoffType)) {
            WebSpec.MakeLabelAndValue(localeData.getProperty(kSelectedRebootType),
                                      localeData.getProperty(kDelayedWakeupValue),
                                      null,
                                      localeData.getProperty(kSelectedRebootTypeHelp),
                                      parameterHelp,
                                      out);
            // The amount of time before the UPS restores power to the outlets
            int restartDelay = current.getRestartDelay();
            // break the delay into days, hours, and minutes
            int days = restartDelay / (60 * 60 *24);
            // Hours are taken only from the part below one full day, so this value stays in the
            // range 0 to 23.
            int hours = (restartDelay % (60 * 60 * 24)) / (60 * 60);
            // Minutes come from what is left after removing whole days and then whole hours. For
            // example, 93780 seconds gives 1 day, 2 hours and 3 minutes. Any leftover seconds are
            // dropped.
            int minutes = (restartDelay % (60 * 60 * 24)) % (60 * 60) / 60;
            Integer[] arguments = { new Integer(days),
                                    new Integer(hours),
                                    new Integer(minutes)
            };
            // Build up string representing the sleep time
            String sleepTimeString = MessageFormat.format(localeData.getProperty(kSleepTimeTemplate), arguments);
            WebSpec.MakeLabelAndValue(localeData.getProperty(kPendingSleepTime),
                                      sleepTimeString,
                                      null,
                                      localeData.getProperty(kPendingSleepTimeHelp),
                                      parameterHelp,
                                      out);
        }
        // This hidden field is the only signal processPost uses to treat the next post as a
        // cancel. The name and the value are both the cancel key.
        out.print("<input type=\"hidden\" name=\"");
        out.print(kCancelKey);
        out.print("\" value=\"");
        out.print(kCancelKey);
        out.println("\">");
    }

    /**
     * Print the controls, read-only, that show when 
     * the server will shutdown.
     */
    private void printCancelSimpleShutdown (ShutdownNow current, 
                                            boolean parameterHelp,
                                      LocaleData localeData,
                                      PrintWriter out) {
        DateFormat df = DateFormat.getDateTimeInstance
            (DateFormat.SHORT, DateFormat.SHORT,
             localeData.getLocale());
        Date shutdownTime = 
            new Date(current.getShutdownTime());
        String timeString = df.format(shutdownTime);
        WebSpec.MakeLabelAndValue(localeData.getProperty(kPendingShutdownTime),
                                  timeString,
                                  null,
                                  localeData.getProperty(kPendingShutdownTimeHelp),
                                  parameterHelp,
                                  out);
        // This hidden field is the only signal processPost uses to treat the next post as a
        // cancel.
        out.print("<input type=\"hidden\" name=\"");
        out.print(kCancelKey);
        out.print("\" value=\"");
        out.print(kCancelKey);
        out.println("\">");
    }
    
    /**
     * Print the control for the delay in seconds before the server will shutdown.
     */
    private void printBeginOSShutdown(String help, 
                                      boolean parameterHelp,
                                      LocaleData localeData,
                                      PrintWriter out) {

        WebSpec.MakeMinutesAndSecondsControls
            (
             localeData.getProperty(kBeginOSShutdown), 
             kShutdownDelay, 
             localeData.getProperty(kMinutesSeconds), 
             kDefaultShutdownSeconds, 
             help, 
             parameterHelp,out
             );

        WebSpec.BlankRow(out);
    }

    /**
     * Print the control for how the UPS should behave after shutdown.  The 
     * options are to go manual mode, and require human intervention to turn
     * it power it back on, or to go into a 'sleep' mode and turn on after a 
     * predetermined period of time.
     */
    private void printUPSShutdownControl (String help,
                                          boolean parameterHelp,
                                          LocaleData localeData,
                                          PrintWriter out) {
        String turnOnPropValue = localeData.getProperty(kDelayedWakeupValue);
        String restartPropValue = localeData.getProperty(kManualRestartValue);
        Vector values = new Vector(2);
        values.add(turnOnPropValue);
        values.add(restartPropValue);
        Vector secondaryValues = new Vector(2);
        // The secondary values are the resource keys, in the same order as the localized labels,
        // so each label is submitted as its key. processPost and determineTurnOnType compare
        // against these keys.
        secondaryValues.add(kDelayedWakeupValue);
        secondaryValues.add(kManualRestartValue);

        WebSpec.MakeLabelAndControl
            (
             localeData.getProperty(kUPSShutdownType), 
             null, 
             values, 
             secondaryValues, 
             0, 
             kUPSShutdownType, 
             help, 
             parameterHelp, 
             out
             );
        WebSpec.BlankRow(out);
    }

    /**
     * Print the value for how long the UPS should be left in sleep mode
     */
    private void printWakeupDelay(String help, 
                                  boolean parameterHelp,
                                  LocaleData localeData,
                                  PrintWriter out) {
        // The selectable range of days is 0 through 3
        int[] days = { 0, 1, 2, 3 };
        // The selectable range of hours is 0 through 23
        int[] hours = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
                        12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
        // The selectable range for minutes is 
        // 0 through 54 in intervals of 6 minutes
        int[] minutes = {0 , 6, 12, 18, 24, 30, 36, 42, 48, 54};

        WebSpec.MakeLabelAndMoreThanOneControl(localeData.getProperty(kWakeupDelay),
                                               days, hours, minutes,
                                               localeData.getProperty(kWakeupDelayUnits),
                                               kWakeupDelayDays,
                                               kWakeupDelayHours,
                                               kWakeupDelayMinutes,
                                               out);
        // Help text is printed only when parameter help is on and help text exists for the
        // control.
        if (parameterHelp && null != help) {
            WebSpec.LongAnswer(help,out);
        }
        WebSpec.BlankRow(out);
    }

    /**
     * Checks whether the UPS firmware revision (major.minor.bugfix) has a
     * minor number of 11 or higher.
     */
    private boolean supportsExtendedSleep() {
        boolean returnValue = false;
        String firmware = (String) this.get(DecimalFirmwareRevision.kOid);
        if (null == firmware)
            return returnValue;
        StringTokenizer tokenizer =
            new StringTokenizer(firmware, ".");
        // A revision with fewer than three dot-separated parts is treated as unsupported. Only the
        // second part is examined.
        if (tokenizer.countTokens() < 3)
            return returnValue;
        tokenizer.nextToken();
        String minor = (String) tokenizer.nextToken();
        tokenizer.nextToken();
        int minorNumber = -1;
        try {
            // A minor part such as "11a" fails to parse. In that case only its digits are used, so
            // it still compares as 11.
            minorNumber = Integer.parseInt(minor);
        }
        catch (Exception e) {
            minorNumber = parseAlphaNumericToNumeric(minor);
        }
        // For example, "3.11.0" and "3.12.4" qualify, while "3.9.0" does not.
        if (minorNumber >= 11)
            returnValue = true;

        return returnValue;
    }
        
    /**
     *   Based on whether the user selected wakeup, use the correct turn on
     *   service to schedule wakeup.
     */
    private ObjectId determineTurnOnType(Hashtable theParameterList){
        ObjectId returnValue = null;
        String[] selectedValue = 
            (String[]) theParameterList.get("new."+kUPSShutdownType);
        // The select placeholder key and any unknown value both give null, which means no turn-on
        // service is chosen.
        if (null != selectedValue &&
            !selectedValue[0].equals(kSelectTurnOnValue)) {
            if (selectedValue[0].equals(kDelayedWakeupValue))
                returnValue = Sleep.kOid;
            else if (selectedValue[0].equals(kManualRestartValue))
                returnValue = TurnOff.kOid;
        }
        return returnValue;
    }

    /**
     *   Get the value for the communications type of this server
     */
    private int getCommunicationType(){
        int returnValue = 0;
        // When the communication type is not available, it reads as 0, which takes the same path
        // as a server with no UPS.
        Integer commType = (Integer) this.get(CommunicationType.kOid);
        if (null != commType)
            returnValue = commType.intValue();
        return returnValue;
    }

    /**
     *   Generally take an alphanumeric number and turn it into an integer.
     *   0 will be returned if no digits can be found.
     */
    public int parseAlphaNumericToNumeric(String old) 
    {
        int returnValue = 0;
        StringBuffer returnString = new StringBuffer();
        if (old != null) 
            {
                int len = old.length();
                for (int i = 0; i < len; i++) 
                    {
                        char c = old.charAt(i);
                        // All digits are joined regardless of position, so "1b2" gives 12. Parse
                        // failures, including input with no digits or a value too large for an
                        // int, leave the result at 0.
                        if (Character.isDigit(c)) 
                            returnString.append(c);
                    }
                try {
                    returnValue = 
                        (new Integer(returnString.toString())).intValue();
                } catch (Exception e) {}
            }	
        return returnValue;
    }
}
