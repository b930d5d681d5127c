/*
 * Builds a self-refreshing HTML summary page of the device from cached values that are read with
 * get(oid) and turned into display text by getFormatter(oid). doGet writes the document shell and
 * opens the outer table through printNoHelpHeaderBar. It then calls printUPSStatus, which prints
 * either a device section or a communication-lost notice, and printEnvironmentCardStatus, which
 * adds threshold and contact-zone rows only when an environment firmware revision is cached. The
 * page ends with two script-driven links and closes the table. Every visible text is looked up in
 * LocaleData by one of the key constants below, and POST is answered exactly like GET.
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
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.state.DeviceState;
import com.meldevo.m11.ds.powersource.state.HighEfficiency;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** This servlet provides a Quick Status of the UPS.
 * 
 */
public class QuickStatus extends M11Servlet
{
    /**
     * The servlet's ResourceBundle name.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.QuickStatus";


    /*----------------------------------------------------------------
     * ResourceBundle Keys
     *----------------------------------------------------------------
     */
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kSystemStatusSummaryHeader = "SystemStatusSummaryHeader";
    private static final String kUPSSystemStatusSubHeader = "UPSSystemStatusSubHeader";
    private static final String kDeviceLabel = "DeviceLabel";
    /**
     * Keys ending in ".help" hold the help text that is passed next to a label into
     * WebSpec.MakeLabelAndValue.
     */
    private static final String kDeviceLabelHelp = "DeviceLabel.help";
    private static final String kRuntimeRemaining = "RuntimeRemaining";
    private static final String kRuntimeRemainingHelp = "RuntimeRemaining.help";
    private static final String kMinutes = "Minutes";
    private static final String kEnvironmentalStatusSubHeader = "EnvironmentalStatusSubHeader";
    private static final String kEnvironmentThresholdStatus = "EnvironmentThresholdStatus";
    private static final String kEnvironmentThresholdStatusHelp = "EnvironmentThresholdStatus.help";
    private static final String kEnvironmentContactZoneStatus = "EnvironmentContactZoneStatus";
    private static final String kEnvironmentContactZoneStatusHelp = "EnvironmentContactZoneStatus.help";
    /**
     * Each present/not-present pair is chosen between by a boolean check, so only one key of the
     * pair appears on a page.
     */
    private static final String kZoneFaultsPresent = "ZoneFaultsPresent";   
    private static final String kZoneFaultsNotPresent = "ZoneFaultsNotPresent";   
    private static final String kThresholdViolationsPresent = "ThresholdViolationsPresent";   
    private static final String kThresholdViolationsNotPresent = "ThresholdViolationsNotPresent";   
    private static final String kCommLostSubHeader = "CommLostSubHeader";
    private static final String kCommLostLabel = "CommLostLabel";
    private static final String kCommLostLabelHelp = "CommLostLabel.help";
    private static final String kCommLostValue = "CommLostValue";
    private static final String kReturnToMainPage = "ReturnToMainPage";
    private static final String kCloseWindow = "CloseWindow";
    private static final String kValueNotFound = "ValueNotFound";
    private static final String kHighEfficiency = "HighEfficiency";
    private static final String kCharSet = "CharacterSet";
    
    /**
     * Lists every key constant declared above, 26 in all, and is handed to the base class through
     * getResourceKeys.
     */
    protected static final String theResourceKeys[] = {
        kTitleOfPage,        
        kSystemStatusSummaryHeader,
        kUPSSystemStatusSubHeader,
        kDeviceLabel,
        kDeviceLabelHelp,
        kRuntimeRemaining,
        kRuntimeRemainingHelp,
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
        kValueNotFound,
        kReturnToMainPage,
        kCloseWindow,
        kMinutes,
        kHighEfficiency,
        kCharSet
    };



    //==================================================================
    //                PUBLIC CONSTRUCTORS/FINALIZERS
    //==================================================================



    /** 
     * Main constructor.
     */
    public QuickStatus()
    {
        // Passes 0 as the security type, the same value SecurityAccessDenied uses.
        setServletSecurityType(0);
    }

    //==================================================================
    //                   PUBLIC INSTANCE METHODS
    //==================================================================

    /**
     * Overriding base class's method.
     * Servlet Requirement.
     *
     * @param aRequest          HttpServletRequest
     * @param aResponse         HttpServletResponse
     * @param formVariables     Hashtable
     */
    protected void doGet(   HttpServletRequest  aRequest, 
                            HttpServletResponse aResponse, 
                            Hashtable           formVariables,
                            LocaleData          aLocaleData) 
        throws ServletException, IOException
    {        
        // Any exception raised while building the page is caught and printed to standard error, so
        // the method still returns normally and whatever HTML was already written stays in the
        // response.
        try {
            
                // These names are written both into the script block and into the onclick
                // attributes of the links, so the two uses must stay identical.
                String closeWindowFunctionName = "close_window";
                String openNewWindowFunctionName = "open_new_window";
                String openNewWindowHref = "/";
                // Stays false and is handed to every row printer below, so no row is rendered in
                // its warning form.
                boolean isWarningState = false;

                // Get output stream.
                PrintWriter writer = aResponse.getWriter();


                // Produce a page of HTML
                WebSpec.Doctype(writer);
                // Uses the resource locale's toString form, for example "en_US", as the lang
                // attribute.
                writer.print("<html lang=\"");
                writer.print(aLocaleData.getResourcesLocale().toString());
                writer.println("\">");
            
                // The header carries a 10-second refresh and the charset taken from
                // getCharacterEncoding(aRequest).
                printHeader(aLocaleData.getProperty(kTitleOfPage), writer, getCharacterEncoding(aRequest));

                // Opens the outer table that every later row is written into; it stays open until
                // the closing tag below.
                printNoHelpHeaderBar(aLocaleData.getProperty(kTitleOfPage), writer);
                
				// The device section is printed before the environment section, which fixes their
				// order on the page.
				printUPSStatus(writer, aLocaleData, isWarningState);
				
				printEnvironmentCardStatus(writer, aLocaleData, isWarningState);
                
                WebSpec.BlankRow(writer);
                                
                // print the JavaScript functions.
                printJavaScriptFunctions(   closeWindowFunctionName, openNewWindowFunctionName, 
                                            openNewWindowHref, writer);

                // print the two links
                printLinks( aLocaleData.getProperty(kReturnToMainPage), 
                            "/ onclick=return(" + openNewWindowFunctionName + "())", 
                            aLocaleData.getProperty(kCloseWindow),  
                            "\"\" onclick=return(" + closeWindowFunctionName + "())", 
                            writer);
                
                WebSpec.BlankRow(writer);

                // Closes the table opened by printNoHelpHeaderBar, after every section and link
                // row has been written.
                writer.println("</table>");
                writer.println("</body>");
                writer.println("</html>");

                // flush/close as necessary
                writer.close();
            
        }catch(Exception e){e.printStackTrace();}

        return;
    }



    /**
     * Overriding base class's method.
     * Servlet Requirement.
     *
     * @param aRequest          HttpServletRequest
     * @param aResponse         HttpServletResponse
     * @param formVariables     Hashtable
     */
    protected void doPost(  HttpServletRequest  aRequest, 
                            HttpServletResponse aResponse, 
                            Hashtable           formVariables,
                            LocaleData          aLocaleData) 
        throws ServletException, IOException
    {
        // POST requests produce the same page as GET.
        doGet(aRequest, aResponse, formVariables, aLocaleData);
    }

    /**
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceKeys()
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }


    /**
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceFilename()
     */
    protected String getResourceFilename()
    {
         return theResourceFile;
    }

	/**
	 * Shows the device state, and the runtime row for some link types, only while communication is
	 * up; otherwise it prints a single communication-lost row in place of all device values.
	 */
	private void printUPSStatus(PrintWriter writer, LocaleData aLocaleData, boolean isWarningState)
	{
		// True only when the cached communication status equals 1; a missing status counts as not
		// established.
		if (isCommEstablished())
		{
			//status is known, print upss values
			WebSpec.SubHeaderBar(aLocaleData.getProperty(kUPSSystemStatusSubHeader), writer);
			WebSpec.ShorterBlankRow(writer);
			
			printUPSDeviceState(writer, aLocaleData, isWarningState);
			
			// getCommunicationType returns 0 when nothing is cached, so an unknown type never gets
			// a runtime row.
			int commType = getCommunicationType();
			if (1 == commType || 3 == commType)
			{
				printRuntimeRemaining(writer, aLocaleData, isWarningState);
			}
		}
		else
		{
			//status is unknown... print communication loss message
			WebSpec.SubHeaderBar(aLocaleData.getProperty(kCommLostSubHeader), writer);
			WebSpec.ShorterBlankRow(writer);
    
			// This row is built from resource keys handed to printLabelAndValue together with
			// aLocaleData, not from strings resolved here.
			printLabelAndValue(writer, aLocaleData, kCommLostLabel, null, kCommLostLabelHelp, 
								isWarningState, kCommLostValue, null);
		}
	}
	
    /**
     * Prints one device-state row, with the formatted first element of the cached state Vector or
     * the not-found text, and then a spacer row.
     */
    private void printUPSDeviceState(PrintWriter writer, 
                                     LocaleData aLocaleData,
                                     boolean isWarningState)
    {
    	// The cached state is cast to a Vector below and only its first element is shown.
    	Object deviceState = get(DeviceState.kOid);
    	IFormatter formatter = getFormatter(DeviceState.kOid);
    	// A missing high-efficiency value is treated like false, so no note is added.
    	Boolean highEfficiencyMode = (Boolean)get(HighEfficiency.kOid);
    	String value = "";

		Object element = null;
    	
    	//use the first entry of the deviceState Vector
    	if (null != deviceState) 
    	{
    		// An empty Vector makes elementAt throw; that exception reaches doGet's catch and the
    		// page stops at this point.
    		element = ((Vector)deviceState).elementAt(0);
    	}
    	
		if (null != element) 
        {
            String dataStr = element.toString();
			String displayValue = dataStr;
			// Keeps the raw string, because displayValue may be replaced by formatted text while
			// the check below must compare against the raw value.
			String origDataStr = dataStr;
			try {
				if (null != formatter) {
					// The formatter turns the raw value into locale text; a missing formatter or a
					// thrown exception leaves the raw string on display.
					displayValue = formatter.format(dataStr, aLocaleData.getResourcesLocale()); 
				}
            } catch(Exception e) {            	
            	displayValue = dataStr;
            }
            
			// add high efficiency note if the raw state is "1"
			if (origDataStr.equals("1")) 
			{
				if (null != highEfficiencyMode && highEfficiencyMode.booleanValue()) 
				{
					// For example, a formatted state "Online" is shown as "Online (" plus the
					// HighEfficiency text plus ")".
					displayValue += " (" + aLocaleData.getProperty(kHighEfficiency) + ")";
				}				
			}
			
        	WebSpec.MakeLabelAndValue(
            aLocaleData.getProperty(kDeviceLabel), 
            displayValue, 
            null, 
            aLocaleData.getProperty(kDeviceLabelHelp), 
            isWarningState, 
            writer);
		} 
        else 
        {
        	//value is not currently known
            WebSpec.MakeLabelAndValue(
            aLocaleData.getProperty(kDeviceLabel), 
            aLocaleData.getProperty(kValueNotFound), 
            null, 
            aLocaleData.getProperty(kDeviceLabelHelp), 
            isWarningState, 
            writer);
		}

		// A spacer row follows the device row whichever branch ran.
		WebSpec.ShorterBlankRow(writer);
	
	}
    
	/**
	 * Prints the environment heading and its two status rows only when a firmware revision is
	 * cached; otherwise nothing at all is written.
	 */
	private void printEnvironmentCardStatus(PrintWriter writer, LocaleData aLocaleData, boolean isWarningState)
	{
		//Use the environment firmware revision to see if environment monitoring devices exist
		Object obj = get(EnvironmentFirmwareRevision.kOid);

	    //if environment status information exists --
		if ( null != obj ) 
		{
			//print the environment header/title
			WebSpec.SubHeaderBar(aLocaleData.getProperty(kEnvironmentalStatusSubHeader), writer);
			WebSpec.ShorterBlankRow(writer);
        
			// Threshold violations are printed before contact-zone faults.
			printThresholdViolations(writer, aLocaleData, isWarningState);
        
        	printZoneFaults(writer, aLocaleData, isWarningState);
		}
	}
        
    /**
     * Shows a single summary value for all probes: either "violations present" or "not present".
     */
    private void printThresholdViolations(PrintWriter writer, LocaleData aLocaleData, boolean isWarningState)
    {
    	String lID = kThresholdViolationsNotPresent;
    	if ( haveThresholdViolations() ) 
    	{
    		lID = kThresholdViolationsPresent;
    	}	        	

		WebSpec.MakeLabelAndValue(
            aLocaleData.getProperty(kEnvironmentThresholdStatus), 
            aLocaleData.getProperty(lID), 
            null, 
            aLocaleData.getProperty(kEnvironmentThresholdStatusHelp), 
            isWarningState, 
            writer);

        WebSpec.ShorterBlankRow(writer);
    	      
    }
    

	
	/**
	 * Reads all four probes, two humidity and two temperature, without stopping early. A probe
	 * that is missing or holds false adds nothing, so the result is true if at least one probe
	 * holds TRUE.
	 */
	private boolean haveThresholdViolations()
	{
		boolean foundOne = false;
		Boolean violation1 = (Boolean)get(HumidityViolationProbe1.kOid);
        if (  null != violation1  && violation1.equals(Boolean.TRUE) ) 
        {
             foundOne = true;
             violation1 = null;
        }
        violation1 = (Boolean)get(HumidityViolationProbe2.kOid);
        if (  null != violation1  && violation1.equals(Boolean.TRUE) ) 
        {
             foundOne = true;
             violation1 = null;
        }
        violation1 = (Boolean)get(TempViolationProbe1.kOid);
        if (  null != violation1  && violation1.equals(Boolean.TRUE) ) 
        {
             foundOne = true;
             violation1 = null;
        }
        violation1 = (Boolean)get(TempViolationProbe2.kOid);
        if (  null != violation1  && violation1.equals(Boolean.TRUE) ) 
        {
            foundOne = true;
            violation1 = null;
        }
		return foundOne;
	}
        
    /**
     * Shows a single summary value for all four contacts, chosen by haveZoneFaults.
     */
    private void printZoneFaults(PrintWriter writer, LocaleData aLocaleData, boolean isWarningState)
    {
    	String lID = kZoneFaultsNotPresent;

    	if ( haveZoneFaults() ) 
    	{
    		lID = kZoneFaultsPresent;
    	}

		WebSpec.MakeLabelAndValue(
            aLocaleData.getProperty(kEnvironmentContactZoneStatus), 
            aLocaleData.getProperty(lID), 
            null, 
            aLocaleData.getProperty(kEnvironmentContactZoneStatusHelp), 
            isWarningState, 
            writer);

        WebSpec.ShorterBlankRow(writer);    	      
    }
    
	/**
	 * Checks the contacts in order 1 to 4 and stops at the first one whose cached Integer equals
	 * 2. For example, if contact 1 holds 1 and contact 2 holds 2, the result is true and contacts
	 * 3 and 4 are never read. Missing contacts count as not faulted.
	 */
	private boolean haveZoneFaults()
	{
		boolean foundOne = false;
		
        Integer zoneFailure1 = (Integer)get(ContactFault1.kOid);
        if (  null != zoneFailure1 ) 
        {
            if ( 2 == zoneFailure1.intValue() ) 
            {
                foundOne = true;
                zoneFailure1 = null;
            }
        }
            
        // Each later contact is read only while no fault has been found yet.
        if (!foundOne) {
            zoneFailure1 = (Integer)get(ContactFault2.kOid);
            if (  null != zoneFailure1 ) 
            {
                if ( 2 == zoneFailure1.intValue() ) 
                {
                    foundOne = true;
                    zoneFailure1 = null;
                }
            }
        }
        
        if (!foundOne) {
            zoneFailure1 = (Integer)get(ContactFault3.kOid);
            if (  null != zoneFailure1 ) 
            {
                if ( 2 == zoneFailure1.intValue() ) 
                {
                    foundOne = true;
                    zoneFailure1 = null;
                }
            }
        }
        
        if (!foundOne) {
            zoneFailure1 = (Integer)get(ContactFault4.kOid);
            if (  null != zoneFailure1 ) 
            {
                if ( 2 == zoneFailure1.intValue() ) 
                {
                    foundOne = true;
                    zoneFailure1 = null;
                }
            }
        }
		return foundOne;
	}

    /** Check if communication on the device is established.
     * 
     * @return boolean  true if comm was established
     */
    private boolean isCommEstablished()
    {
        boolean returnVal = false;
        
        // The cached status is read as an Integer; only the value 1 counts as established.
        Integer statusObj = (Integer)get(CommunicationStatus.kOid);

        if(null != statusObj)
        {
            int commStatus = statusObj.intValue();
            
            if(1 == commStatus)
            {
                returnVal = true;
            }
        }

        return returnVal;
    }

    /** Print the runtime remaining value.
     * 
     * @param writer    PrintWriter
     * @param aLocaleData   LocaleData
     */
    public void printRuntimeRemaining(  PrintWriter writer, 
                                        LocaleData aLocaleData,
                                        boolean isWarningState)
    {
        // The runtime value is cached as an Integer and is cast below; a missing value leads to
        // the not-found row.
        Object obj = get(RuntimeRemaining.kOid);
        IFormatter formatter = getFormatter(RuntimeRemaining.kOid);
        Integer value = null;

    	if ( null != obj ) 
    	{
    		value = (Integer)obj;
    	}
        
        if (null != value)
        {
            String dataStr = value.toString();
            String displayValue = dataStr;
            try {
                if (null != formatter) {
                    // A formatter failure falls back to the plain integer text.
                    displayValue = formatter.format(dataStr, aLocaleData.getResourcesLocale()); 
                }
                
            } catch(Exception e) {
                displayValue = dataStr;
            }

            // The minutes text is passed as the unit only when a value is known; the not-found row
            // gets a null unit.
            WebSpec.MakeLabelAndValue(
             aLocaleData.getProperty(kRuntimeRemaining),
             displayValue,
             aLocaleData.getProperty(kMinutes),
             aLocaleData.getProperty(kDeviceLabelHelp),
             isWarningState,
             writer);
        }
        else
        {
        	WebSpec.MakeLabelAndValue(
            aLocaleData.getProperty(kRuntimeRemaining), 
            aLocaleData.getProperty(kValueNotFound), 
            null, 
            aLocaleData.getProperty(kDeviceLabelHelp), 
            isWarningState, 
            writer);
        }

        WebSpec.ShorterBlankRow(writer);
    }

    //==================================================================
    //                       PRIVATE METHODS
    //==================================================================

    /** Print the header part of the document.
     * 
     * @param title     String that supplies page title
     * @param writer    PrintWriter
     */
    private void printHeader(String title, PrintWriter writer, String charSetName)
    {       
        // Writes the head and opens the body; the body is closed by doGet.
        writer.println("<head>");
        
        // Makes the browser request the page again every 10 seconds, so the shown values follow
        // the cache.
        writer.println("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"10\">");
        
        // Declares the charset that doGet got from the request, so the page is decoded with that
        // encoding.
        writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; " +
                       "charset=" + charSetName + "\">");

        writer.print("<TITLE>");
        writer.print(title);
        writer.print("</TITLE>");

        writer.print("<link rel=\"stylesheet\" type=\"text/css\" ");
        // Links the stylesheet used only by this quick-status page.
        writer.println("href=\"/styles/quickstat.css\">");
        writer.println("<link rel=\"shortcut icon\" href=\"/images/favicon.ico\" type=\"image/x-icon\"/>");
        
        writer.println("</head>");
        // The body opened here stays open for all the rows doGet writes.
        writer.println("<BODY bgcolor=\"white\" link=\"#001144\" vlink=\"#001144\" alink=\"#001144\">");
    
    }

    /** Print the JavaScript functions.
     * This is used to print out the following:
     * 
     *  <SCRIPT Language=JavaScript>
     *      function <closeWindowFunctionName>() {
     *          window.close()
     *          return false
     *      }
     *
     *      function <openNewWindowFunctionName>() {
     *          window.open(<openNewWindowHref>)
     *          return false
     *      }
     *  </SCRIPT>
     *
     * @param closeWindowFunctionName String
     * @param openNewWindowFunctionName String
     * @param openNewWindowHref String
     * @param writer    PrintWriter
     */
    private static void printJavaScriptFunctions(   String closeWindowFunctionName,
                                                    String openNewWindowFunctionName,
                                                    String openNewWindowHref, 
                                                    PrintWriter writer)
    {
        // The function names and the href are inserted verbatim, so they must be valid JavaScript
        // identifiers and contain no double quote.
        writer.println("<SCRIPT Language=JavaScript>");

        writer.print("  function ");
        writer.print(closeWindowFunctionName);
        writer.print("() {\n");
        writer.println("       window.close()");
        writer.println("       return false");
        writer.println("       }");

        writer.println("");

        writer.print("    function ");
        writer.print(openNewWindowFunctionName);
        writer.print("() {\n");
        // The href is placed inside double quotes in the generated window.open call.
        writer.print("       window.open(\"");
        writer.print(openNewWindowHref);
        writer.print("\")\n");
        writer.println("       return false");
        writer.println("       }");

        writer.println("</SCRIPT>");    
    }

    /** Print two hrefs side by side on the output.
     * 
     * @param label1    String
     * @param href1     String
     * @param label2    String
     * @param href2     String
     * @param writer    PrintWriter
     */
    private static void printLinks( String label1, 
                                    String href1,
                                    String label2, 
                                    String href2, 
                                    PrintWriter writer)
    {
        // Writes one table row: a spacer cell spanning two columns, then two link cells, each
        // spanning two columns at 50 percent width.
        writer.println("<tr bgcolor=\"#FFFFFF\">");
        writer.println("<td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\" height=\"14\"></td>"); 
            
        // The href is written unquoted, so any text after its first space becomes further
        // attributes of the anchor; doGet relies on this to attach onclick.
        writer.print("<td class=\"apclink\" colspan=\"2\" align=\"center\" width=\"50%\"><a href=");
        writer.print(href1);
        writer.print(">");
        writer.print(label1); 
        writer.print("</a>");
        writer.println("</td>");

        writer.print("<td class=\"apclink\" colspan=\"2\" width=\"50%\">");
        writer.print("<p align=\"center\"><a href=");
        writer.print(href2);
        writer.print(">");
        writer.print(label2);
        writer.print("</a>");
        writer.println("</td>");
        
        writer.println("</tr>");
    }
    
    
    /**
     * Opens the outer page table and writes the title bar and a spacer row into it, but does not
     * close that table; doGet closes it after all the other rows.
     */
    private void printNoHelpHeaderBar(String title, PrintWriter writer)
    {
        writer.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        writer.println("  <tr bgcolor=\"#003366\">");
        writer.println("    <td width=\"5\" nowrap><IMG SRC=\"/images/mainnib.gif\" width=\"10\" height=\"24\"></td>");
        writer.println("    <td width=\"100%\" colspan=\"5\">");
        writer.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        writer.println("        <tr>");
        writer.println("          <td width=\"5\"><IMG SRC=\"/images/invis.gif\" " +
                                  "WIDTH=\"1\" HEIGHT=\"1\"></td>");
        writer.print("          <td width=\"100%\" class=\"apcmainheadertext\">");
        writer.print(title);
        writer.println("</td>");  
        writer.println("          <td width=\"15\" nowrap><IMG SRC=\"/images/invis.gif\" " +
                              "WIDTH=\"1\" HEIGHT=\"1\"></td>");
        writer.println("        </tr>");
        writer.println("      </table>");
        writer.println("    </td>");
        writer.println("  </tr>");
                
        writer.println("  <TR>");
        // Adds a spacer row, 6 pixels high, between the title bar and the first section.
        writer.println("    <TD height=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        writer.println("  </TR>");
    }
	
     /**
      * Gets the cached value for the communication type oid
      * 
      * @return int the current communication type, 0 if unknown
      */
      private int getCommunicationType()
      {
          int commType = 0;
          
          // A missing value leaves the type at 0.
          Integer curCommTypeObj = (Integer)get(CommunicationType.kOid); 
          if(null != curCommTypeObj)
          {
              commType = curCommTypeObj.intValue();
          }
          
          return commType;
      }

}
