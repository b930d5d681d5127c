package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.environment.contacts.ContactFault2;
import com.meldevo.m11.ds.environment.contacts.ContactFault3;
import com.meldevo.m11.ds.environment.contacts.ContactFault4;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe2;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe2;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.powersource.state.DeviceState;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  The OriginalContentPane displays the UPS system (device) status, the
 *  environment card's threshold violations and contact zone faults, and
 *  the contact information.
 */
public class OriginalContentPane extends M11Servlet {

    /**
     * Base name of the resource bundle with this page's localized strings.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.OriginalContentPane";
    
    private final static String kTitleOfPage                  = "TitleOfPage";
    private final static String kSystemStatusSummaryHeader    = "SystemStatusSummaryHeader";  
    private final static String kUPSSystemStatusSubHeader       = "UPSSystemStatusSubHeader";
    private final static String kDeviceLabel                    = "DeviceLabel";
    private final static String kDeviceLabelHelp                    = "DeviceLabel.help";
    private final static String kContactInformationSubHeader  = "ContactInformationSubHeader";
    private final static String kContactName                  = "ContactName";
    private final static String kContactNameHelp                  = "ContactName.help";
    private final static String kSystemLocation               = "SystemLocation";
    private final static String kSystemLocationHelp               = "SystemLocation.help";
    private final static String kEnvironmentalStatusSubHeader = "EnvironmentalStatusSubHeader";
    private final static String kEnvironmentThresholdStatus      = "EnvironmentThresholdStatus";
    private final static String kEnvironmentThresholdStatusHelp      = "EnvironmentThresholdStatus.help";
    private final static String kEnvironmentContactZoneStatus    = "EnvironmentContactZoneStatus";
    private final static String kEnvironmentContactZoneStatusHelp    = "EnvironmentContactZoneStatus.help";
    private final static String kZoneFaultsPresent               = "ZoneFaultsPresent";
    private final static String kZoneFaultsNotPresent            = "ZoneFaultsNotPresent";
    private final static String kThresholdViolationsPresent      = "ThresholdViolationsPresent";
    private final static String kThresholdViolationsNotPresent   = "ThresholdViolationsNotPresent";
    private final static String kCommLostSubHeader              = "CommLostSubHeader";
    private final static String kCommLostLabel                  = "CommLostLabel";
    private final static String kCommLostLabelHelp                  = "CommLostLabel.help";
    private final static String kCommLostValue                  = "CommLostValue";
    private final static String kValueNotFound                  = "ValueNotFound";
    private final static String kRefreshButton                  = "RefreshButton";
    private final static String kCharSet                        = "CharacterSet";

    /**
     * Every key this page reads must be here, including the help keys passed to printLabelAndValue
     * and the status messages chosen at run time.
     */
    protected final static String[] theResourceKeys = { kTitleOfPage, 
                                                        kSystemStatusSummaryHeader,
                                                        kUPSSystemStatusSubHeader,
                                                        kDeviceLabel,
                                                        kDeviceLabelHelp,
                                                        kContactInformationSubHeader,
                                                        kContactName,
                                                        kContactNameHelp,
                                                        kSystemLocation,
                                                        kSystemLocationHelp,
                                                        kEnvironmentalStatusSubHeader,
                                                        kEnvironmentThresholdStatus,
                                                        kEnvironmentThresholdStatusHelp,
                                                        kThresholdViolationsPresent,
                                                        kThresholdViolationsNotPresent,
                                                        kEnvironmentContactZoneStatus,
                                                        kEnvironmentContactZoneStatusHelp,
                                                        kZoneFaultsPresent,
                                                        kZoneFaultsNotPresent,
                                                        kCommLostSubHeader,
                                                        kCommLostLabel,
                                                        kCommLostLabelHelp,
                                                        kCommLostValue,
                                                        kRefreshButton,
                                                        kValueNotFound,
                                                        kCharSet
                                                        };

    /**
     *  Default Ctor.  Set the security type
     */
    public OriginalContentPane() {
        super();
        // A different security level from the recipient wizards, which pass 2.
        setServletSecurityType(1);
    }

    /**
     *  Process an HTTP GET operation.
     *
     *  @throws ServletException This is thrown if a fatal error preventing us
     *  from generating results is detected
     * 
     *  @throws IOException Thrown if an unrecoverable IO error occours.
     *
     */
    protected void doGet(HttpServletRequest aRequest, 
                         HttpServletResponse aResponse,
                         Hashtable aNameValueHashtable, 
                         LocaleData localeData)
        throws ServletException, IOException 
    {

        // Everything, including stream creation, is inside the try; an exception is only logged,
        // so the browser may get a cut-off page.
        try {
            // The help flag decides whether each label and value row also prints its help text.
            boolean showHelp = this.parameterHelp();
    
            PrintWriter outputStream = new PrintWriter(new OutputStreamWriter(aResponse.getOutputStream(), localeData.getProperty(kCharSet)));

            outputStream.print("<html lang=\"");
            outputStream.print(localeData.getLocale().toString());
            outputStream.println("\">");
            
            // Print out the javascript routine to refresh this page
            // (used by the refresh button below). This routine is
            // not inside a form tag because none is open yet.
            outputStream.println("<SCRIPT LANGUAGE=\"JavaScript\">");
            // The HTML comment markers hide the script body from browsers that do not run scripts.
            outputStream.println("<!--");
            outputStream.println("function refreshPage() {" );
            outputStream.println("	window.location.reload()" );
            outputStream.println(" return false" );
            outputStream.println("}");
            outputStream.println("//-->");
            outputStream.println("</SCRIPT>" );

            String characterSet = localeData.getProperty(kCharSet);
            // Print out the Html header and opening body tag.
            WebSpec.Generator(localeData.getProperty(kTitleOfPage), outputStream, characterSet);
    
            // This page opens its own form, so the closing form tag below matches it.
            outputStream.println("<form>");
            // Print out the System Status Summary Header
            WebSpec.HeaderBar(localeData.getProperty(kSystemStatusSummaryHeader), 
                              "/contexthelp?page=helpContents.htm", outputStream);
    
            // Print out the UPS Device Status Sub Header.
            // Also prints out the UPS Device information.
            printUPSStatus(outputStream, localeData, showHelp);
            
            // Print out the Environmental Card Status sub Header.
            // Also prints out the Environmental Card Information.
            this.printEnvironmentCardStatus(outputStream, localeData, showHelp);
            
            // Print out the Contact Information Sub Header.
            WebSpec.SubHeaderBar(localeData.getProperty(kContactInformationSubHeader), 
                                 outputStream);
            
            // Print out a blank row in the table.
            WebSpec.BlankRow(outputStream);
            
            // Print out the Contact Name Label and Value.
            this.printLabelAndValue(outputStream, localeData, 
                                    kContactName, null, kContactNameHelp, showHelp, 
                                    kValueNotFound, ContactPerson.kOid);
            
            // Print out the System Location.
            this.printLabelAndValue(outputStream, localeData,
                                    kSystemLocation, null, kSystemLocationHelp, showHelp, 
                                    kValueNotFound, Location.kOid);
            
            // Print out a blank row in the table.
            WebSpec.BlankRow(outputStream);
            
            // Print out the Refresh Button.
            WebSpec.ValidatingButton(localeData.getProperty(kRefreshButton),"refreshPage()", outputStream);
            
            // Done
            outputStream.println("</table>");
            // Closes the form opened above, after the table that WebSpec opened.
            outputStream.println("</form>");
            outputStream.println("</body>");
            outputStream.println("</html>");

            // Close sits inside the try, so it is skipped when an earlier step throws.
            outputStream.close();
        }
        catch (Exception e) {
            // Catch all exceptions
        e.printStackTrace();
        }
    }

    /**
     * POST renders the same page as GET; no posted fields are read.
     */
    protected void doPost(HttpServletRequest aRequest, 
                          HttpServletResponse aResponse,
                          Hashtable aNameValueHashtable,
                          LocaleData localeData)
        throws ServletException, IOException 
    {
        // Any exception from doGet is already caught and logged inside it.
        doGet(aRequest, aResponse, aNameValueHashtable, localeData);
    }
    
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }    
    
    /**
     * Returns the bundle base name used by the base class.
     */
    protected String getResourceFilename() {
        return theResourceFile;
    }
    
    
    /**
     *   Prints details about the UPS.
     *   If there is no communication, prints out into about the power source
     *   communication loss. 
     *   Otherwise, prints out the UPS Device Status sub header.
     *   Each section is followed by a blank row...
     */
    private void printUPSStatus(PrintWriter aStream, LocaleData localeData, boolean showHelp) {
        
        // The communication-lost branch prints a fixed localized value, passing a null oid.
        if (this.isCommEstablished()) {
            // Print out the UPS Device Status Sub Header.
            WebSpec.SubHeaderBar(localeData.getProperty(kUPSSystemStatusSubHeader), aStream);
            // Print out a blank row in the table.
            WebSpec.BlankRow(aStream);
            
            // The device state is a special print because it can be a list of states
            printUPSDeviceState(aStream, localeData, showHelp);
        }
        else {
            // Use the special text.  The points to the unit but no sub info
            // can be obtained.
            WebSpec.SubHeaderBar(localeData.getProperty(kCommLostSubHeader), aStream);

            // Print out a blank row in the table.
            WebSpec.BlankRow(aStream);
            // With a null oid the row shows the kCommLostValue text.
            this.printLabelAndValue(aStream, localeData, kCommLostLabel, null, kCommLostLabelHelp,
                                    showHelp, kCommLostValue, null);
        }
    } 
    
    /**
     *   Prints the power source devices state(s).There can be zero to many of these.
     *   Note that the device state is a vector of int values and therefore different than
     *   most other attributes we have to get a get a formatter for in the super class.  the
     *   vector will have 0 to N int values.  if there are 0, the message says there was no 
     *   message.  otherwise we display just the first one;
     */
    private void printUPSDeviceState(PrintWriter aStream, LocaleData localeData, boolean showHelp){
        // Get the device state to display (always get the first one)
        Object stateBuffer = get(DeviceState.kOid);
        // The formatter may be null; the raw string is then shown as it is.
        IFormatter formatter = getFormatter(DeviceState.kOid);
        Object  rawValue = null;
        // A null or empty vector leaves rawValue null, and the "value not found" text is shown.
        if (null != stateBuffer && !((Vector)stateBuffer).isEmpty()) {
            // Make a vector out of it pretty much
            rawValue =  ((Vector)stateBuffer).elementAt(0);
                
        }
        if (null != rawValue) {
            // The first state is formatted from its toString form; for example, an Integer 5 is
            // passed as "5".
            String stateString = rawValue.toString();
            String output = stateString;
            try {                 
                if (null != formatter) {
                    output = formatter.format(stateString, localeData.getLocale());
                }
            } catch (Exception e) {
                // A formatter failure falls back to the raw text rather than dropping the row.
                output = stateString;
            }

            WebSpec.MakeLabelAndValue(localeData.getProperty(kDeviceLabel), output, null, localeData.getProperty(kDeviceLabelHelp),
                                                  showHelp,aStream);    
        }
        else {
            // Shown when there is no state vector, when it is empty, or when its first element is
            // null.
            WebSpec.MakeLabelAndValue(localeData.getProperty(kDeviceLabel), localeData.getProperty(kValueNotFound), null, localeData.getProperty(kDeviceLabelHelp),
                                                  showHelp,aStream);    
        }
        
        // Print out a blank row in the table.
        WebSpec.BlankRow(aStream);    
    }
    
   /**
    *  Print out the Environmental Card Status, but only of we have the card.
    */
    private void printEnvironmentCardStatus(PrintWriter aStream, LocaleData localeData, boolean showHelp) {
        // If we have an environment card
        if (null != get(EnvironmentFirmwareRevision.kOid)) {
            // Print out the sub title
            WebSpec.SubHeaderBar(localeData.getProperty(kEnvironmentalStatusSubHeader),aStream);
            // Print out a blank row in the table.
            WebSpec.BlankRow(aStream);
            // Now the values
            this.printThresholdViolations(aStream, localeData, showHelp);
            // Threshold violations are printed before zone faults, each followed by its own blank
            // row.
            this.printZoneFaults(aStream, localeData, showHelp);
            // Print out a blank row in the table.
            WebSpec.BlankRow(aStream);
        }
    }
    
   /**
    *  Print out the status of the environment card humidity and temperature
    *  probes.  This will inform the user if they have a threshold violation.
    */    
    private void printThresholdViolations(PrintWriter aStream, LocaleData localeData, boolean showHelp) {
        // The value is a resource key, turned into text only when the row is printed.
        String message = kThresholdViolationsNotPresent;
        if (this.haveThresholdViolations()) {
            message = kThresholdViolationsPresent;
        }
        
        WebSpec.MakeLabelAndValue(localeData.getProperty(kEnvironmentThresholdStatus), localeData.getProperty(message), null, 
                                  localeData.getProperty(kEnvironmentThresholdStatusHelp), showHelp,aStream);

        // Print out a blank row in the table.
        WebSpec.BlankRow(aStream);
    }

   /**
    *  Check to see if we have a threshold violation, if so return yes or no.
    */
    private boolean haveThresholdViolations(){
        // A null reading counts as no violation, so missing probes show "not present".
        boolean answer = false;
        Boolean violation = null;
        
        // Check out humidity probe 1.
        violation = (Boolean) get(HumidityViolationProbe1.kOid);
        if (null != violation) {
            if (violation.equals(Boolean.TRUE)) {
                answer = true;
                // All four probes are always read; any one TRUE makes the answer true.
                violation = null;
            }
        }
        // Check out humidity probe 2.
        violation = (Boolean) get(HumidityViolationProbe2.kOid);
        if (null != violation) {
            if (violation.equals(Boolean.TRUE)) {
                answer = true;
                violation = null;
            }
        }
        // Check out temperature probe 1.
        violation = (Boolean) get(TempViolationProbe1.kOid);
        if (null != violation) {
            if (violation.equals(Boolean.TRUE)) {
                answer = true;
                violation = null;
            }
        }
        // Check out temperature probe 2.
        violation = (Boolean) get(TempViolationProbe2.kOid);
        if (null != violation) {
            if (violation.equals(Boolean.TRUE)) {
                answer = true;
                violation = null;
            }
        }
        // True if at least one of the two humidity or two temperature probes reports TRUE.
        return answer;
    }
    
   /**
    *   Print out the status of the environment card contact zone inputs (faults).
    */
    private void printZoneFaults(PrintWriter aStream, LocaleData localeData, boolean showHelp) {
        // Holds a resource key, resolved to localized text when printed.
        String message = kZoneFaultsNotPresent;
        if (this.haveZoneFaults()) {
            message = kZoneFaultsPresent;
        }
        
        WebSpec.MakeLabelAndValue(localeData.getProperty(kEnvironmentContactZoneStatus), localeData.getProperty(message), null, 
                                  localeData.getProperty(kEnvironmentContactZoneStatusHelp), showHelp,aStream);

        // Print out a blank row in the table.
        WebSpec.BlankRow(aStream);
    }
    
   /**
    *   Check to see if one of the environment card contact ports has a zone fault
    *   (value 2), if so return yes or no.
    */
    private boolean haveZoneFaults(){
        // Only the value 2 counts as a fault; null and other values do not.
        boolean answer = false;
        Integer value  = null;
        
        value = (Integer) get(ContactFault1.kOid);
        if (null != value) {
            if (value.intValue() == 2) {
                answer = true;
                // Nulling value once a fault is found keeps the checks below from testing a stale
                // value, and answer stops any further reads.
                value = null;
            }
        }
        // Later contacts are read only while no fault has been found yet.
        if (! answer ) {
            value = (Integer) get(ContactFault2.kOid);
        }
        if (null != value) {
            if (value.intValue() == 2) {
                answer = true;
                value = null;
            }
        }
        if (! answer ) {
            value = (Integer) get(ContactFault3.kOid);
        }
        if (null != value) {
            if (value.intValue() == 2) {
                answer = true;
                value = null;
            }
        }
        if (! answer ) {
            value = (Integer) get(ContactFault4.kOid);
        }
        if (null != value) {
            if (value.intValue() == 2) {
                answer = true;
                value = null;
            }
        }
    // True once any of the four contacts reports 2.
    return answer;
    }


   /**
    *   Report whether power source communication has been established
    *   (status value 1).
    */
    private boolean isCommEstablished() {
        // Only status 1 counts as established; a null or any other value shows the
        // communication-lost section.
        boolean answer = false;
        Integer value = (Integer) get(CommunicationStatus.kOid);
        if (null != value) {
            if (1 == value.intValue()) {
                answer = true;
            }
        }
        return answer;
    }
}
