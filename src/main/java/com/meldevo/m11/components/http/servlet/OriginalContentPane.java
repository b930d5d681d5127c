/*
 * Renders a status summary page with three parts: the UPS device state, the environment card
 * status, and the contact name and location. A refresh button reloads the page. Each value comes
 * from the inherited get using a property OID, and is turned into display text through locale
 * resource keys. The UPS part depends on isCommEstablished. When the communication status is 1,
 * the device state row is shown; otherwise one communication-lost row replaces it. The environment
 * part appears only when a firmware revision value exists, and it folds four threshold flags and
 * four contact zone values into one line each. doPost re-renders the same page.
 */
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
import com.meldevo.m11.ds.powersource.state.HighEfficiency;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet showing the system status summary: UPS state, environment card
 * status and contact information.
 */
public class OriginalContentPane extends M11Servlet {

    public OriginalContentPane () {
        // Passes security type 1, unlike the two recipient servlets, which pass 2.
        setServletSecurityType (1);
    }

    protected void doGet (HttpServletRequest req, HttpServletResponse res,
        Hashtable params, LocaleData localeData) throws ServletException, IOException {

        // The whole render sits in one try block. A failure partway through leaves whatever was
        // already written and sends the stack trace only to standard error.
        try {
            req.getSession().setAttribute("nohelp", false); 
            // The help flag is handed to every row printer, together with each row's help resource
            // key.
            boolean help = parameterHelp();        
            PrintWriter writer = res.getWriter ();
            
            WebSpec.Doctype(writer);
            writer.print("<html lang=\"");
            writer.print(localeData.getResourcesLocale().toString());
            writer.println("\">");

            writer.println ("<SCRIPT LANGUAGE=\"JavaScript\">");
            writer.println ("<!--");
            // refreshPage reloads the current URL and returns false so the button does not also
            // submit the form.
            writer.println ("function refreshPage() {");
            writer.println ("\twindow.location.reload()");
            writer.println (" return false");
            writer.println ("}");                                                       

            writer.println ("//-->");
            writer.println ("</SCRIPT>");

            WebSpec.Generator(localeData.getProperty(kTitleOfPage), writer,
                getCharacterEncoding(req));
                
            // The form has no action and only holds the refresh button.
            writer.println("<form>");
            WebSpec.HeaderBar(localeData.getProperty(kSystemStatusSummaryHeader),
                    "/contexthelp?page=helpContents.htm", writer);
            // Sections are printed in a fixed order: UPS status, then the environment card (which
            // may print nothing), then contact information.
            printUPSStatus(writer, localeData, help);
            printEnvironmentCardStatus(writer, localeData, help);
            WebSpec.SubHeaderBar(localeData.getProperty(kContactInformationSubHeader), writer);
            WebSpec.BlankRow(writer);
            // Contact name and location each pass kValueNotFound and a property OID to the
            // inherited printLabelAndValue. The communication-lost row passes kCommLostValue with
            // a null OID in the same positions.
            printLabelAndValue(writer, localeData, kContactName, 
               null, kContactNameHelp, help, kValueNotFound, 
                 ContactPerson.kOid);
            printLabelAndValue(writer, localeData, kSystemLocation, 
                 null, kSystemLocationHelp, help, kValueNotFound, 
                 Location.kOid);
                 
            WebSpec.BlankRow (writer);
            WebSpec.ValidatingButton (localeData.getProperty(kRefreshButton), 
               "refreshPage()", writer);
                 
            writer.println ("</table>");
            writer.println ("</form>");
            writer.println ("</body>");
            writer.println ("</html>");
            writer.close ();
        }
        catch (Exception e) {
            // The exception is not rethrown, so the client receives a partial page rather than an
            // error status.
            e.printStackTrace ();
        }
    }
    

    /**
     * doPost - the servlet convention for handling post parameters
     * @param req - HttpServletRequest
     * @param res - HttpServletResponse
     * @param params - posted form parameters
     * @param localeData - locale resources
     */
    protected void doPost (HttpServletRequest req, HttpServletResponse res,
        Hashtable params, LocaleData localeData) throws ServletException, IOException {
        // A POST produces exactly the same page as a GET; the posted parameters are not read.
        doGet(req, res, params, localeData);
    }

    /** 
     * getResourceKeys - returns a list of the resource keys for new servlet
     * @return ResourceKeys. 
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }


    /** 
     * getResourceFilename - returns the resource name.  
     * @return getResourceFilename. 
     */
    protected String getResourceFilename() {
        return theResourceFile;
    }

    
    /* ---------------------- Private/Protected Members -------------------- */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.OriginalContentPane";
    
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kSystemStatusSummaryHeader = "SystemStatusSummaryHeader";

    private static final String kUPSSystemStatusSubHeader =
       "UPSSystemStatusSubHeader";
    private static final String kDeviceLabel = "DeviceLabel";
    private static final String kDeviceLabelHelp = "DeviceLabel.help";

    private static final String kContactInformationSubHeader = "ContactInformationSubHeader";
    private static final String kContactName = "ContactName";
    private static final String kContactNameHelp = "ContactName.help";
    private static final String kSystemLocation = "SystemLocation";
    private static final String kSystemLocationHelp = "SystemLocation.help";

    private static final String kEnvironmentalStatusSubHeader =
       "EnvironmentalStatusSubHeader";
    private static final String kEnvironmentThresholdStatus =
       "EnvironmentThresholdStatus";
    private static final String kEnvironmentThresholdStatusHelp =
       "EnvironmentThresholdStatus.help";
    private static final String kEnvironmentContactZoneStatus =
       "EnvironmentContactZoneStatus";
    private static final String kEnvironmentContactZoneStatusHelp =
       "EnvironmentContactZoneStatus.help";
    private static final String kZoneFaultsPresent = "ZoneFaultsPresent";
    private static final String kZoneFaultsNotPresent = "ZoneFaultsNotPresent";
    private static final String kThresholdViolationsPresent =
       "ThresholdViolationsPresent";
    private static final String kThresholdViolationsNotPresent =
       "ThresholdViolationsNotPresent";
    private static final String kCommLostSubHeader =
       "CommLostSubHeader";
    private static final String kCommLostLabel =
       "CommLostLabel";
    private static final String kCommLostLabelHelp =
       "CommLostLabel.help";
    private static final String kCommLostValue =
       "CommLostValue";
    private static final String kValueNotFound = "ValueNotFound";
    private static final String kRefreshButton = "RefreshButton";
    private static final String kHighEfficiency = "HighEfficiency";
    private static final String kCharSet = "CharacterSet";

    /**
     * Holds every key passed to getProperty in this class, along with the character set key.
     */
    protected static final String theResourceKeys[] =
    { kTitleOfPage, kSystemStatusSummaryHeader, kUPSSystemStatusSubHeader,
       kDeviceLabel,
       kDeviceLabelHelp, kContactInformationSubHeader, kContactName,
       kContactNameHelp,
       kSystemLocation, kSystemLocationHelp, kEnvironmentalStatusSubHeader,
       kEnvironmentThresholdStatus, kEnvironmentThresholdStatusHelp,
       kThresholdViolationsPresent, kThresholdViolationsNotPresent,
       kEnvironmentContactZoneStatus, kEnvironmentContactZoneStatusHelp,
       kZoneFaultsPresent, kZoneFaultsNotPresent, kCommLostSubHeader,
       kCommLostLabel, kCommLostLabelHelp, kCommLostValue,
       kRefreshButton, kValueNotFound, kHighEfficiency, kCharSet};


    /**
     * Prints UPS properties related to device state.
     */
    private void printUPSStatus(PrintWriter pw, LocaleData localeData, 
      boolean help) {
        
        // check if communication with the UPS is established; if not,
        // don't attempt to retrieve other properties on the
        // page, instead display a message that communication
        // with the UPS cannot be established

        if ( isCommEstablished() ) {
            // Communication is established, so the device state row is printed under the UPS
            // sub-header.
            WebSpec.SubHeaderBar
                (localeData.getProperty(kUPSSystemStatusSubHeader), pw);

            WebSpec.BlankRow(pw);
            printUPSDeviceState(pw, localeData, help);
        }
        else {
            // Without communication no property is read. The row shows the kCommLostValue text
            // with a null OID.
            WebSpec.SubHeaderBar
                (localeData.getProperty(kCommLostSubHeader), pw);
            WebSpec.BlankRow(pw);
            printLabelAndValue(pw, localeData, kCommLostLabel,
               null, kCommLostLabelHelp, help, kCommLostValue, null);
        }
    }

    /**
     * Prints device state property, appending the high efficiency note
     * when the state code is "1" and high efficiency is on.
     */
    private void printUPSDeviceState(PrintWriter pw, LocaleData localeData, 
      boolean help) {

        // The device state value is a Vector whose first element is the state code.
        Object val = get(DeviceState.kOid);
        IFormatter formatter = getFormatter(DeviceState.kOid);
        Object o = null;

        // The high-efficiency flag may be null, and null counts the same as false below.
        Boolean hef = (Boolean)get(HighEfficiency.kOid);

        if (null != val) { o = ((Vector)val).elementAt(0); }
        String s = "";
        // A null Vector leaves o null, which takes the not-found branch.
        if ( null != o) {
            String code = o.toString ();
            s = code;

            // The raw code is the fallback whenever there is no formatter or formatting throws.
            try {
                if ( null != formatter) {
                    s = formatter.format(code, localeData.getResourcesLocale());
                }
            }
            catch (Exception e) {
                s = code;
            }
            // The note is added only for code "1" when the flag is true. For example, a formatted
            // state with hef TRUE becomes that text followed by " (" plus the HighEfficiency
            // resource and ")". The check uses the raw code, not the formatted text.
            if (code.equals("1")) {
                if (hef != null && hef.booleanValue()) {
                    s = s + " (" + localeData.getProperty(kHighEfficiency)+ ")";
                }   
            }
 
            WebSpec.MakeLabelAndValue (localeData.getProperty(kDeviceLabel),
                    s, null, localeData.getProperty(kDeviceLabelHelp), help, pw);

        }
        else {
            // With no device state value, the label shows the ValueNotFound resource text.
            WebSpec.MakeLabelAndValue (localeData.getProperty(kDeviceLabel),
                    localeData.getProperty(kValueNotFound), null,
                    localeData.getProperty(kDeviceLabelHelp), help, pw);
        }
        WebSpec.BlankRow (pw);
    }

    /**
     * Prints environment card status.  If the card's firmware revision is
     * null, the environment card status is not displayed.
     */
    private void printEnvironmentCardStatus(PrintWriter pw, LocaleData localeData, 
      boolean help) {

        // A null firmware revision hides the whole environment section, including its header and
        // both rows.
        Object val = get(EnvironmentFirmwareRevision.kOid);

        if (null != val) {
            // display environment status header
            WebSpec.SubHeaderBar
                (localeData.getProperty(kEnvironmentalStatusSubHeader), pw);
            WebSpec.BlankRow (pw);			

            // display environment threshold violations present
            printThresholdViolations(pw, localeData, help);
            // display environment zone faults present
            printZoneFaults(pw, localeData, help);

            WebSpec.BlankRow(pw);
        }
    }

    /**
     * Prints environment threshold violations property; whether any
     * environment card threshold has been violated.
     */
    private void printThresholdViolations(PrintWriter pw, 
      LocaleData localeData, boolean help) {
        // Defaults to the "not present" key and switches only when some violation is found.
        String resourceString = kThresholdViolationsNotPresent;
        if (haveThresholdViolations()) {
            resourceString = kThresholdViolationsPresent;
        }

        WebSpec.MakeLabelAndValue
            (localeData.getProperty(kEnvironmentThresholdStatus),
                localeData.getProperty(resourceString), null, 
                 localeData.getProperty(kEnvironmentThresholdStatusHelp), 
                 help, pw);
        WebSpec.BlankRow(pw);
    }

    /**
     * Returns whether environment card threshold has been violated.
     */
    private boolean haveThresholdViolations() {
        // All four probe flags are read on every call, with no early exit. Any flag equal to TRUE
        // makes the result true, and null or FALSE flags are ignored. For example, humidity probe
        // 1 FALSE and temperature probe 2 TRUE returns true.
        boolean violation = false;

        Boolean b = (Boolean)get(HumidityViolationProbe1.kOid);
        if (null != b && b.equals(Boolean.TRUE)) {
            violation = true;
            b = null;
        }
        b = (Boolean)get(HumidityViolationProbe2.kOid);
        if (null != b && b.equals(Boolean.TRUE)) {
            violation = true;
            b = null;
        }
        b = (Boolean)get(TempViolationProbe1.kOid);
        if (null != b && b.equals(Boolean.TRUE)) {
            violation = true;
            b = null;
        }
        b = (Boolean)get(TempViolationProbe2.kOid);
        if (null != b && b.equals(Boolean.TRUE)) {
            violation = true;
            b = null;
        }
        return violation;
    }

    /**
     * Prints environment zone faults property; whether any
     * environment card zone is in the fault state.
     */
    private void printZoneFaults(PrintWriter pw, LocaleData localeData, 
      boolean help) {
        // Defaults to the "not present" key unless some zone value equals 2.
        String resourceString = kZoneFaultsNotPresent;
        if (haveZoneFaults()) {
            resourceString = kZoneFaultsPresent;
        }
            WebSpec.MakeLabelAndValue
                (localeData.getProperty(kEnvironmentContactZoneStatus),
                localeData.getProperty(resourceString), null, 
                 localeData.getProperty(kEnvironmentContactZoneStatusHelp), 
                 help, pw);
        WebSpec.BlankRow(pw);
    }

    /**
     * Returns whether any of environment card contact zones are in
     * the fault state.
     */
    private boolean haveZoneFaults() {
        // Stops reading zones at the first value of 2. For example, zone 1 at 0 and zone 2 at 2
        // sets the flag and nulls i. Zones 3 and 4 are then not fetched, the remaining checks see
        // null, and the result stays true. A null zone value counts as no fault.
        boolean violation = false;

        Integer i = (Integer)get(ContactFault1.kOid);
        if (null != i && i.intValue() == 2) {
            violation = true;
            i = null;
        }
        if (!violation) {
            i = (Integer)get(ContactFault2.kOid);
        }
        if (null != i && i.intValue() == 2) {
            violation = true;
            i = null;
        }
        if (!violation) {
            i = (Integer)get(ContactFault3.kOid);
        }
        if (null != i && i.intValue() == 2) {
            violation = true;
            i = null;
        }

        if (!violation) {
            i = (Integer)get(ContactFault4.kOid);
        }
        if (null != i && i.intValue() == 2) {
            violation = true;
            i = null;
        }

        return violation;
    }

    /**
     * Returns whether communication with the UPS is established.
     */
    private boolean isCommEstablished() {
        boolean established = false;

        // Only a value of exactly 1 counts as established. Null or any other number returns false.
        Integer i = (Integer)get(CommunicationStatus.kOid);
        if ( null != i && 1 == i.intValue() ) {
            established = true;
        }

        return established;
    }
}
