/*
 * Renders a read-only status summary: the UPS state or a communication-lost notice, the
 * environment card's threshold and contact-zone status when a card is present, then the contact
 * name and location. doGet writes a reload script and the page header, then calls the section
 * printers in a fixed order inside one form, and closes the writer. Each printer reads values from
 * the attribute store with get, turns them into localized label and value texts, and emits rows
 * through WebSpec. doPost only calls doGet, so both methods show the same current values.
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

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OriginalContentPane extends M11Servlet {

    /**
     * Bundle that backs every locale.getProperty lookup here; getResourceFilename returns it.
     */
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.OriginalContentPane";

    // List of resources needed by this servlet
    // externalized to the property file
    private static final String kTitleOfPage =
        "TitleOfPage";
    private static final String kSystemStatusSummaryHeader =
        "SystemStatusSummaryHeader";
    private static final String kUPSSystemStatusSubHeader =
        "UPSSystemStatusSubHeader";
    private static final String kDeviceLabel =
        "DeviceLabel";
    private static final String kDeviceLabelHelp =
        "DeviceLabel.help";
    private static final String kContactInformationSubHeader =
        "ContactInformationSubHeader";
    private static final String kContactName =
        "ContactName";
    private static final String kContactNameHelp =
        "ContactName.help";
    private static final String kSystemLocation =
        "SystemLocation";
    private static final String kSystemLocationHelp =
        "SystemLocation.help";
 
    /**
     * Heading printed only when the environment card check in printEnvironmentCardStatus finds a
     * firmware revision.
     */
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


   /**
    * Value texts for the two environment rows; each row shows one text of its pair, chosen by
    * haveZoneFaults or haveThresholdViolations.
    */
   private static final String kZoneFaultsPresent =
       "ZoneFaultsPresent";
   private static final String kZoneFaultsNotPresent =
       "ZoneFaultsNotPresent";
   private static final String kThresholdViolationsPresent =
       "ThresholdViolationsPresent";
   private static final String kThresholdViolationsNotPresent =
       "ThresholdViolationsNotPresent";

	/**
	 * Used only by the branch of printUPSStatus taken when CommunicationStatus is missing or not
	 * 1.
	 */
	private static final String kCommLostSubHeader =
		"CommLostSubHeader";   
	private static final String kCommLostLabel =
		"CommLostLabel";
	private static final String kCommLostLabelHelp =
		"CommLostLabel.help";;
	private static final String kCommLostValue =
		"CommLostValue";

   /**
    * Shown as the device state when the attribute or its first element is absent, and passed as
    * the value key for the contact and location rows.
    */
   private static final String kValueNotFound =
        "ValueNotFound";
    private static final String kRefreshButton =
        "RefreshButton";
    private static final String kCharSet =
        "CharacterSet";

    /**
     * Keys returned by getResourceKeys; every key this class looks up, directly or through
     * printLabelAndValue, appears in this list.
     */
    protected static final String[] theResourceKeys = 
                                            { 
                                                kTitleOfPage, 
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
                                                kCharSet,
                                            };

    public OriginalContentPane()  {
        super();

        // security attribute(s)
        setServletSecurityType(1);
   }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                         Hashtable parameters, LocaleData locale)
    throws ServletException, IOException  {
        // One try covers the whole render. An exception in any section stops output where it
        // occurred, prints its stack trace and returns normally, leaving the client a partial page
        // with the writer unclosed.
        try{
        // The result of parameterHelp is passed unchanged to every label-and-value row below.
        boolean ctxHelp = parameterHelp();

        String charSet = locale.getProperty(kCharSet);
        // The same charset encodes the writer and is passed to Generator, so the output bytes and
        // the charset given for the header agree.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), charSet));
        out.print("<html lang=\"");
        out.print(locale.getLocale().toString());
        out.println("\">");

		// Defines refreshPage, which the Refresh button calls to reload the page in the browser.
		out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		out.println("<!--");
		out.println("function refreshPage() {");
        out.println("	window.location.reload()");
        out.println(" return false");
		out.println("}");
		out.println("//-->");
		out.println("</SCRIPT>");

        // Write HTML header
        WebSpec.Generator(locale.getProperty(kTitleOfPage),
                          out,
                          charSet);

		out.println( "<form>" );

        WebSpec.HeaderBar(locale.getProperty(kSystemStatusSummaryHeader),
                          "/contexthelp?page=helpContents.htm", out);

		// The order is fixed: UPS or comm-lost section, environment section (only when a card is
		// found), then contact information.
		printUPSStatus(out, locale, ctxHelp);

		printEnvironmentCardStatus(out, locale, ctxHelp);

        WebSpec.SubHeaderBar(locale.getProperty(kContactInformationSubHeader),
                             out);
        // add a blank line
        WebSpec.BlankRow(out);

        // Contact name and location use the same call shape: label key, no value text, help key,
        // ctxHelp, the kValueNotFound key and the attribute oid to read.
        printLabelAndValue(out,
                           locale,
                           kContactName,
                           null,
                           kContactNameHelp,
                           ctxHelp,
                           kValueNotFound,
                           ContactPerson.kOid);

        printLabelAndValue(out,
                           locale,
                           kSystemLocation,
                           null,
                           kSystemLocationHelp,
                           ctxHelp,
                           kValueNotFound,
                           Location.kOid);

		WebSpec.BlankRow(out);

		// The Refresh button runs refreshPage() in the browser.
		WebSpec.ValidatingButton(locale.getProperty(kRefreshButton),
								 "refreshPage()", out);

        out.println("</table>");
        out.println("</form>");

        out.println("</body>");
        out.println("</html>");

        // Closing flushes the encoded page; it is skipped when an exception ends the render early.
        out.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A POST carries nothing that this class uses; it renders the current state exactly as a GET
     * would.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                          Hashtable parameters, LocaleData locale)
    throws ServletException, IOException  {
        // fetch current component state and refresh the screen
        doGet(req, resp, parameters, locale);
    }

    protected String[] getResourceKeys() {
        return theResourceKeys;
    }

    protected String getResourceFilename() {
        return theResourceFile;
    }


	/**
	 * When isCommEstablished is true, this prints the UPS heading and the device state. Otherwise
	 * it prints the comm-lost heading and one row whose value key is kCommLostValue and whose oid
	 * is null, so no attribute is read for it.
	 */
	private void printUPSStatus(PrintWriter out, LocaleData locale, 
								boolean ctxHelp) {
		// first, determine if we have comm with the UPS
		if (isCommEstablished()) {
			WebSpec.SubHeaderBar(locale.getProperty(kUPSSystemStatusSubHeader),
									 out);
			WebSpec.BlankRow(out);

			printUPSDeviceState(out, locale, ctxHelp);
		}
		else {
			// something has failed in communication with the UPS.
			WebSpec.SubHeaderBar(locale.getProperty(kCommLostSubHeader),
									 out);
			WebSpec.BlankRow(out);

			printLabelAndValue(out,
							   locale,
							   kCommLostLabel,
							   null,
							   kCommLostLabelHelp,
							   ctxHelp,
							   kCommLostValue,
							   null);
		}
    }        
    
    /**
     * The DeviceState attribute holds a Vector of states, and only element 0 is shown; a present
     * value is expected to contain at least one element.
     */
    private void printUPSDeviceState(PrintWriter out, LocaleData locale, 
                                     boolean ctxHelp) {
        // get the device state from the attribute
        Object o = get(DeviceState.kOid);
        // The formatter may be null, in which case the state's toString text is shown unformatted.
        IFormatter formatter = getFormatter(DeviceState.kOid);
        Object state = null;

        // now print the state
        if(null != o) {
            // the attribute holds a sequence of states;
            // for display, we will just choose the first one.
            state = ((Vector)o).elementAt(0);
        }
        if(null != state) {
            String stateString = state.toString();
            // If formatting throws, the raw toString text is kept, so a formatter failure still
            // leaves the device row in place.
            try{
                if(null != formatter) stateString = formatter.format(stateString,locale.getLocale());
            }
            catch(Exception e){
                stateString = state.toString();
            }

            WebSpec.MakeLabelAndValue(locale.getProperty(kDeviceLabel),
                                                stateString, 
                                                null,
                                                locale.getProperty(kDeviceLabelHelp),
                                                ctxHelp,
                                                out);
        } else {
            // A missing attribute or a null first element gives the same label and help with the
            // localized ValueNotFound text.
            WebSpec.MakeLabelAndValue(locale.getProperty(kDeviceLabel),
                                                locale.getProperty(kValueNotFound), 
                                                null,
                                                locale.getProperty(kDeviceLabelHelp),
                                                ctxHelp,
                                                out);
        }
        WebSpec.BlankRow(out);
    }

    /**
     * A present EnvironmentFirmwareRevision value is treated as the sign that a card exists.
     * Without it the whole environmental section, heading and blank rows included, is left out.
     */
    private void printEnvironmentCardStatus(PrintWriter out, LocaleData locale, 
									  boolean ctxHelp) {
		// first, determine if an envronment card exists
		Object o = get(EnvironmentFirmwareRevision.kOid);
		if (null != o) {
			WebSpec.SubHeaderBar(locale.getProperty(kEnvironmentalStatusSubHeader),
									 out);
			WebSpec.BlankRow(out);

			printThresholdViolations(out, locale, ctxHelp);
		
			printZoneFaults(out, locale, ctxHelp);

			WebSpec.BlankRow(out);
		}
    }	

	private void printThresholdViolations(PrintWriter out, LocaleData locale, 
								  boolean ctxHelp) {
   		// Starts with the not-present text and switches only when a probe reports a violation.
   		String thresholdViolationsKey = kThresholdViolationsNotPresent;	

		if (haveThresholdViolations()) {
			thresholdViolationsKey = kThresholdViolationsPresent;
		}

		WebSpec.MakeLabelAndValue(locale.getProperty(kEnvironmentThresholdStatus),
                                    locale.getProperty(thresholdViolationsKey), 
                                    null,
                                    locale.getProperty(kEnvironmentThresholdStatusHelp),
                                    ctxHelp,
                                    out);
        WebSpec.BlankRow(out);
	}

    // only interested in humidity and temperature threshold violations
    private boolean haveThresholdViolations() {
        // Reads all four probes (two humidity, two temperature) without stopping early. A null
        // reading counts as no violation, and any Boolean.TRUE makes the result true. For example,
        // with humidity probe 1 null, humidity probe 2 FALSE and temperature probe 1 TRUE,
        // foundAny becomes true at the third check and stays true.
        Boolean probeValue;
        boolean foundAny = false;
        
        probeValue = (Boolean)get(HumidityViolationProbe1.kOid);
        if (null != probeValue) {
            if (probeValue.equals(Boolean.TRUE)) {
                foundAny = true;
                probeValue = null;
            }
        }
        
        probeValue = (Boolean)get(HumidityViolationProbe2.kOid);
        if (null != probeValue) {
            if (probeValue.equals(Boolean.TRUE)) {
                foundAny = true;
                probeValue = null;
            }
        }
        
        probeValue = (Boolean)get(TempViolationProbe1.kOid);
        if (null != probeValue) {
            if (probeValue.equals(Boolean.TRUE)) {
                foundAny = true;
                probeValue = null;
            }
        }
        
        probeValue = (Boolean)get(TempViolationProbe2.kOid);
        if (null != probeValue) {
            if (probeValue.equals(Boolean.TRUE)) {
                foundAny = true;
                probeValue = null;
            }
        }

		return foundAny;
    }

	private void printZoneFaults(PrintWriter out, LocaleData locale, 
								  boolean ctxHelp) {
   		// Defaults to the no-faults text and switches to the faults text only when a zone reports
   		// 2.
   		String zoneFaultsKey = kZoneFaultsNotPresent;	

		if (haveZoneFaults()) {
			zoneFaultsKey = kZoneFaultsPresent;
		}

		WebSpec.MakeLabelAndValue(locale.getProperty(kEnvironmentContactZoneStatus),
                                    locale.getProperty(zoneFaultsKey), 
                                    null,
                                    locale.getProperty(kEnvironmentContactZoneStatusHelp),
                                    ctxHelp,
                                    out);
        WebSpec.BlankRow(out);
	}

    // a contact zone in fault reports the value 2
    private boolean haveZoneFaults() {
		// Checks contact zones 1 to 4 in order; null or any value other than 2 means that zone has
		// no fault.
		boolean foundAny = false;
		
		// After a hit, zoneFault is cleared so the later null checks skip, and the !foundAny
		// guards stop further reads. For example, with zone 1 = 0 and zone 2 = 2, zone 1 fails the
		// test, zone 2 is fetched and matches, and zones 3 and 4 are never read.
		Integer zoneFault = (Integer)get(ContactFault1.kOid);
 		if (null != zoneFault) {
 			if (zoneFault.intValue() == 2) {
                foundAny = true;
				zoneFault = null;
			}
   		}

		if (!foundAny) {
			// This reassignment also replaces a non-fault value from zone 1, so each test below
			// looks only at the zone just read.
			zoneFault = (Integer)get(ContactFault2.kOid);
		}
		
		if (null != zoneFault) {
			if (zoneFault.intValue() == 2) {
				foundAny = true;
				zoneFault = null;
			}
   		}
		
		if (!foundAny) {
			zoneFault = (Integer)get(ContactFault3.kOid);
		}
		
		if (null != zoneFault) {
			if (zoneFault.intValue() == 2) {
				foundAny = true;
				zoneFault = null;
			}
		}
		
		if (!foundAny) {
			zoneFault = (Integer)get(ContactFault4.kOid);
		}

		if (null != zoneFault) {
			if (zoneFault.intValue() == 2) {
				foundAny = true;
				zoneFault = null;
			}
		}

		return foundAny;
	}

	private boolean isCommEstablished() {
		// Only the value 1 counts as established; a missing attribute or any other number returns
		// false and sends printUPSStatus to the comm-lost branch.
		boolean commEstablished = false;

        Integer comms = (Integer)get(CommunicationStatus.kOid);
        if (null != comms) {
            // communication established = 1.
            if (1 == comms.intValue()) {
				// communication with UPS established
				commEstablished = true;;
            }
        }

		return commEstablished;
	}
}
