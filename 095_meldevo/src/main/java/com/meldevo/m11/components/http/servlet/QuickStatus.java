/*
 * Builds a small status page that reloads itself every ten seconds and shows whether the UPS is
 * communicating and whether the environment card reports any alarms. doGet writes the page top to
 * bottom in a fixed order: the head and body, a header bar that opens the outer table, the UPS
 * section, the environment section, the script functions and links, and finally the closing tags.
 * Device values come from the inherited get lookup, keyed by each data class's kOid. Display text
 * comes from localeData, using the keys in theResourceKeys. POST gives the same page as GET.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Quick status page summarizing the UPS and environment card state.
 */
public class QuickStatus extends M11Servlet
{
	////////
	// strings for I18N resources
	private final String theResourceFile =
			"com.meldevo.m11.components.http.servlet.I18N.QuickStatus"; 
	private static final String kTitleOfPage = "TitleOfPage";			
	
	// UPS information
	private static final String kSystemStatusSummaryHeader = "SystemStatusSummaryHeader";
	private static final String kUPSSystemStatusSubHeader = "UPSSystemStatusSubHeader";
	private static final String kDeviceLabel = "DeviceLabel";
	private static final String kDeviceLabelHelp = "DeviceLabel.help";
	private static final String kRuntimeRemaining = "RuntimeRemaining";
	private static final String kRuntimeRemainingHelp = "RuntimeRemaining.help";
	private static final String kMinutes = "Minutes";

	// Environment card information
	private static final String kEnvironmentalStatusSubHeader = "EnvironmentalStatusSubHeader";
	private static final String kEnvironmentThresholdStatus = "EnvironmentThresholdStatus";
	private static final String kEnvironmentThresholdStatusHelp = "EnvironmentThresholdStatus.help";
	private static final String kEnvironmentContactZoneStatus = "EnvironmentContactZoneStatus";
	private static final String kEnvironmentContactZoneStatusHelp = "EnvironmentContactZoneStatus.help";
	private static final String kZoneFaultsPresent= "ZoneFaultsPresent";
	private static final String kZoneFaultsNotPresent= "ZoneFaultsNotPresent";
	private static final String kThresholdViolationsPresent = "ThresholdViolationsPresent";
	private static final String kThresholdViolationsNotPresent = "ThresholdViolationsNotPresent";

	// Communication
	private static final String kCommLostSubHeader = "CommLostSubHeader";
	private static final String kCommLostLabel = "CommLostLabel";			
	private static final String kCommLostLabelHelp = "CommLostLabel.help";
	private static final String kCommLostValue = "CommLostValue";

	private static final String kReturnToMainPage = "ReturnToMainPage";
	private static final String kCloseWindow = "CloseWindow";
	
	private static final String kValueNotFound = "ValueNotFound";
	private static final String kCharSet = "CharacterSet";
	

	/**
	 * Every key this class reads through localeData.getProperty is listed here, so a new localized
	 * string needs its key added to this array.
	 */
	protected static final String[] theResourceKeys =
	{
		kTitleOfPage,
		kSystemStatusSummaryHeader,
		kUPSSystemStatusSubHeader, 
		kDeviceLabel, kDeviceLabelHelp,
		kRuntimeRemaining, kRuntimeRemainingHelp,
		kEnvironmentalStatusSubHeader,
		kEnvironmentThresholdStatus, kEnvironmentThresholdStatusHelp,
		kThresholdViolationsPresent, kThresholdViolationsNotPresent,
		kEnvironmentContactZoneStatus, kEnvironmentContactZoneStatusHelp,
		kZoneFaultsPresent, kZoneFaultsNotPresent,
		kCommLostSubHeader,
		kCommLostLabel, kCommLostLabelHelp,
		kCommLostValue,
		kValueNotFound,
		kReturnToMainPage,
		kCloseWindow,
		kMinutes,
		kCharSet,
	};
	//
	////////

	
	/**
	 * Construct the servlet.
	 */
	public QuickStatus()
	{
		setServletSecurityType(0);
	}
	
	/**
	 * Perform the work of a GET, or just call it from a POST. 
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response, 
			Hashtable inputs, LocaleData localeData)
		throws ServletException, IOException
	{
		try
		{
			// Fixed at false and passed to every section helper; nothing in this class ever sets
			// it to true.
			boolean displayHelp = false;
			
			// This writer encodes with the platform default charset, and no content type is set
			// here.
			PrintWriter out = new PrintWriter(response.getOutputStream());
			out.print("<html lang=\"");
			out.print(localeData.getLocale().toString());
			out.println("\">");
			// printHeader opens BODY, and printNoHelpHeaderBar opens the outer table; both stay
			// open until the closing tags at the end of this method.
			printHeader(localeData.getProperty(kTitleOfPage), out);
			printNoHelpHeaderBar(localeData.getProperty(kTitleOfPage), out);
			
			// The UPS section comes first, so the environment rows follow it inside the same outer
			// table.
			printUPSStatus(out, localeData, displayHelp);
			printEnvironmentCardStatus(out, localeData, displayHelp);

			WebSpec.BlankRow(out);

			// These names must match between the script functions and the onclick handlers built
			// below, or the links would call functions that do not exist.
			String closeFunctionName = "close_window";
			String openFunctionName =  "open_new_window";
			printJavaScriptFunctions(closeFunctionName, openFunctionName, "/", out);
			// The href text is written unquoted, so the first link comes out as <a href=/
			// onclick=return(open_new_window())>. The close link gets an empty quoted href, and
			// its script call does the real work.
			printLinks(
				localeData.getProperty(kReturnToMainPage), 
					"/ onclick=return(" + openFunctionName + "())",
				localeData.getProperty(kCloseWindow), 
				"\"\" onclick=return(" + closeFunctionName + "())", 
				out );

			WebSpec.BlankRow(out);
			out.println("</table>");
			out.println("</body>");
			out.println("</html>");
			// Closing the writer flushes everything buffered to the response stream.
			out.close();
		}
		catch(Exception ex)
		{
			// Any exception is only printed to the stack trace, so the client receives whatever
			// was flushed before the failure.
			ex.printStackTrace();
		}
	}


	/**
	 * Not much to POST. 
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, 
			Hashtable inputs, LocaleData localeData)
		throws ServletException, IOException
	{
		// POST renders exactly the same page as GET.
		doGet(request, response, inputs, localeData);
	}

	/**
	 * Get the set of keys corresponding to the I18N localized strings
	 * used by this servlet.
	 * 
	 * @return The resource keys.
	 */
	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}

	/**
	 * Get the fully qualified name of the I18N resource file for this servlet.
	 * 
	 * @return The resource filename.
	 */
	protected String getResourceFilename()
	{
		return theResourceFile;
	}

	/**
	 * Print the UPS status section, or a comm-lost notice when there is
	 * no communication with the UPS.
	 */
	private void printUPSStatus(PrintWriter out, LocaleData localeData, boolean displayHelp)
	{
		// When communication is down, only the comm-lost notice is shown, so stale device state
		// and runtime are never displayed.
		if (isCommEstablished())
		{
			WebSpec.SubHeaderBar (localeData.getProperty(kUPSSystemStatusSubHeader), out);
			WebSpec.ShorterBlankRow(out);
			
			printUPSDeviceState(out, localeData, displayHelp);
		
			// Runtime is only shown for communication types 1 and 3
			int commType = getCommunicationType();
			// getCommunicationType returns 0 when no value is available, so a missing type hides
			// the runtime row as well.
			if (1 == commType || 3 == commType)
			{
				printRuntimeRemaining(out, localeData, displayHelp);
			}
		}
		
		else
		{
			WebSpec.SubHeaderBar (localeData.getProperty(kCommLostSubHeader), out);
			WebSpec.ShorterBlankRow(out);
			// Unlike the other rows, this one passes resource keys rather than resolved text, and
			// leaves both units and value text to printLabelAndValue.
			printLabelAndValue(out, localeData, 
				kCommLostLabel, null, kCommLostLabelHelp, displayHelp, kCommLostValue, null);
		}
	}

	private void printUPSDeviceState(PrintWriter out, LocaleData localeData, boolean displayHelp)
	{
		// The device state arrives as a Vector, and only its first element is shown.
		Object deviceStateVals = get(DeviceState.kOid);
		IFormatter deviceStateFormatter = getFormatter(DeviceState.kOid);
		Object deviceStateVal = null;
		if (null != deviceStateVals)
		{
			// An empty Vector makes elementAt(0) throw, and that exception propagates up to
			// doGet's catch.
			deviceStateVal = ((Vector) deviceStateVals).elementAt(0);
		}
		
		if (null != deviceStateVal)
		{
			String unformattedValueString = deviceStateVal.toString();
			String valueString = unformattedValueString;
			try
			{
				// If there is no formatter, or formatting throws, the raw toString value is shown
				// instead; for example, a state of 2 appears as "2" without a formatter.
				if (null != deviceStateFormatter)
				{
					valueString = deviceStateFormatter.format( 
						unformattedValueString, localeData.getLocale());
				}
			}
			catch (Exception ex)
			{
				valueString = unformattedValueString;
			}
			
			WebSpec.MakeLabelAndValue( localeData.getProperty(kDeviceLabel), 
					valueString, null, localeData.getProperty (kDeviceLabelHelp), 
					displayHelp, out);
		}
		else
		{
			WebSpec.MakeLabelAndValue( localeData.getProperty(kDeviceLabel), 
				localeData.getProperty (kValueNotFound), null,
				localeData.getProperty (kDeviceLabelHelp), displayHelp, out);
		}
		WebSpec.ShorterBlankRow(out);
	}

	/**
	 * Print the environment section, only when an environment card is present.
	 */
	private void printEnvironmentCardStatus(PrintWriter out, LocaleData localeData,
			boolean displayHelp)
	{
		// The environment section is shown only when a firmware revision value exists; if it is
		// missing, no heading or rows are written.
		Object o = get(EnvironmentFirmwareRevision.kOid);
		if (null != o)
		{
			WebSpec.SubHeaderBar(localeData.getProperty(kEnvironmentalStatusSubHeader), out);
			WebSpec.ShorterBlankRow(out);
			
			printThresholdViolations(out, localeData, displayHelp);
			printZoneFaults(out, localeData, displayHelp);
					
		}
	}

	private void printThresholdViolations(PrintWriter out,
		LocaleData localeData, boolean displayHelp)
	{
		// The label is always written, reading "not present" unless at least one probe reports a
		// violation.
		String haveThresholdKey = kThresholdViolationsNotPresent;
		if (haveThresholdViolations())
		{
			haveThresholdKey = kThresholdViolationsPresent;
		}
		WebSpec.MakeLabelAndValue( localeData.getProperty(kEnvironmentThresholdStatus), 
		localeData.getProperty(haveThresholdKey), null,
			localeData.getProperty (kEnvironmentThresholdStatusHelp), 
			displayHelp, out);
		WebSpec.ShorterBlankRow(out);
	}

	private boolean haveThresholdViolations()
	{
		// All four probes are read every time; a null or false value leaves the result unchanged,
		// and any single true makes it true.
		boolean haveIt = false;

		Boolean b = (Boolean) get(HumidityViolationProbe1.kOid);
		if( (null != b) && true == b.booleanValue())
		{
			haveIt = true;
			b = null;
		}

		b = (Boolean) get(HumidityViolationProbe2.kOid);
		if( (null != b) && true == b.booleanValue())
		{
			haveIt = true;
			b = null;
		}

		b = (Boolean) get(TempViolationProbe1.kOid);
		if( (null != b) && true == b.booleanValue())
		{
			haveIt = true;
			b = null;
		}

		b = (Boolean) get(TempViolationProbe2.kOid);
		if( (null != b) && true == b.booleanValue())
		{
			haveIt = true;
			b = null;
		}
		
		return haveIt;
	}

	private void printZoneFaults(PrintWriter out, LocaleData localeData, boolean displayHelp)
	{
		// Same pattern as the threshold row, but driven by the contact-zone check.
		String haveZoneFaultKey = kZoneFaultsNotPresent;
		if (haveZoneFaults())
		{
			haveZoneFaultKey = kZoneFaultsPresent;
		}
		WebSpec.MakeLabelAndValue(
			localeData.getProperty(kEnvironmentContactZoneStatus), 
			localeData.getProperty(haveZoneFaultKey), null,
			localeData.getProperty(kEnvironmentContactZoneStatusHelp), 
			displayHelp, out);
		WebSpec.ShorterBlankRow(out);
	}


	/**
	 * A contact zone is faulted when its value is 2.
	 */
	private boolean haveZoneFaults()
	{
		// The check stops early: once a zone matches, i is cleared and later zones are not
		// fetched. If zone 1 is 1 and zone 2 is 2, zone 2 sets the result and zones 3 and 4 are
		// never read.
		boolean haveIt = false;
		
		Integer i = (Integer) get(ContactFault1.kOid);
		if( (null != i) && i.intValue() == 2)
		{
			haveIt = true;
			i = null;
		}
		// While no fault has been found, i is reloaded from the next zone; the test that follows
		// then checks that new value.
		if( ! haveIt)
		{
			i = (Integer) get(ContactFault2.kOid);
		}

		if( (null != i) && i.intValue() == 2)
		{
			haveIt = true;
			i = null;
		}
		if( ! haveIt)
		{
			i = (Integer) get(ContactFault3.kOid);
		}

		if( (null != i) && i.intValue() == 2)
		{
			haveIt = true;
			i = null;
		}
		if( ! haveIt)
		{
			i = (Integer) get(ContactFault4.kOid);
		}

		if( (null != i) && i.intValue() == 2)
		{
			haveIt = true;
			i = null;
		}

		return haveIt;
	}


	/**
	 * Communication is established when the status value is 1.
	 */
	private boolean isCommEstablished()
	{
		boolean result = false;
		Integer commStatus = (Integer) 
		get( CommunicationStatus.kOid);	
		// Only a value of exactly 1 counts as communicating; null or any other number means
		// communication is lost.
		if (null != commStatus && 1 == commStatus.intValue())
		{
			result = true;
		}
		return result;
	}


	
	public void printRuntimeRemaining(PrintWriter out, LocaleData localeData,
			boolean displayHelp)
	{
		Object runTimeValRemaining = get(RuntimeRemaining.kOid);
		IFormatter runtimeRemainingFormatter = getFormatter( RuntimeRemaining.kOid);
		Integer runtimeVal = null;
		if (null != runTimeValRemaining)
		{
			// The value is expected to be an Integer; any other type fails the cast and ends up in
			// doGet's catch.
			runtimeVal = (Integer) runTimeValRemaining;
		}
		
		if (null != runtimeVal)
		{
			String unformattedValueString = runtimeVal.toString();
			String valueString = unformattedValueString;
			try
			{
				if (null != runtimeRemainingFormatter)
				{
					valueString = runtimeRemainingFormatter.format( 
						unformattedValueString, localeData.getLocale());
				}
			}
			catch (Exception ex)
			{
				valueString = unformattedValueString;
			}
			
			// The localized minutes text is passed as the units argument, which the not-found
			// branch leaves as null.
			WebSpec.MakeLabelAndValue( localeData.getProperty(kRuntimeRemaining), 
				valueString, localeData.getProperty (kMinutes), 
				localeData.getProperty (kDeviceLabelHelp), displayHelp, 
				out);
		}
		else
		{
			WebSpec.MakeLabelAndValue(
				localeData.getProperty(kRuntimeRemaining), 
				localeData.getProperty (kValueNotFound), null, 
				localeData.getProperty (kDeviceLabelHelp), displayHelp, 
				out);
		}
		WebSpec.ShorterBlankRow(out);
	}


	private void printHeader(String title, PrintWriter out)
	{
		out.println("<head>");
		out.print("<TITLE>");
		out.print(title);
		out.print("</TITLE>");
		// Makes the browser reload the page every 10 seconds, so the status refreshes with no
		// input from the user.
		out.println("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"10\">");
		out.print("<link rel=\"stylesheet\" type=\"text/css\" ");
		out.println("href=\"/styles/quickstat.css\">");
		out.println("</head>");

		// BODY is opened here but closed in doGet, after all the sections are written.
		out.println("<BODY bgcolor=\"white\" link=\"#001144\" " +
				"vlink=\"#001144\" alink=\"#001144\">");
	}

	private static void printJavaScriptFunctions(
		String closeFunctionName, String openFunctionName, 
		String introPath, PrintWriter out )
	{
		// close_window closes the current window and returns false, which stops the link from
		// navigating. open_new_window opens introPath, "/" from doGet, in a new window.
		out.println ("<SCRIPT Language=JavaScript>");

		out.print("  function ");
		out.print(closeFunctionName);
		out.print("() {\n");
		out.println("       window.close()");
		out.println("       return false");
		out.println("       }");
		out.println("");

		out.print("    function ");
		out.print(openFunctionName);
		out.print("() {\n");
		out.print("       window.open(\"");
		out.print(introPath);
		out.print("\")\n");
		out.println("       return false");
		out.println("       }");

		out.println ("</SCRIPT>");
	}

	private static void printLinks(
		String introText, String introLink,
		String closeText, String closeLink, PrintWriter out)
	{
		// Writes one table row: a spacer cell and two half-width cells, each holding one link.
		out.println("<tr bgcolor=\"#F7F3F7\">");
		out.println("<td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\">" +
				"<img src=\"/images/invis.gif\" height=\"14\"></td>");
		out.print("<td class=\"apclink\" colspan=\"2\" " + 
				"align=\"center\" width=\"50%\"><a href=");
		out.print(introLink);
		out.print(">");
		out.print(introText);
		out.print("</a>");
		out.println("</td>");

		out.print("<td class=\"apclink\" colspan=\"2\" width=\"50%\">");
		out.print("<p align=\"center\"><a href=");
		out.print(closeLink);
		out.print(">");
		out.print(closeText);
		out.print("</a>");
		out.println("</td>");
		out.println("</tr>");
	}

	private void printNoHelpHeaderBar(String headerString, PrintWriter out)
	{
		// Opens the outer table, which the section rows fill and doGet closes; the nested table
		// inside it holds just the title cell.
		out.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" " +
				"cellpadding=\"0\">");
		out.println("  <tr bgcolor=\"#003366\">");
		out.println("    <td width=\"5\" nowrap><IMG SRC=\"/images/mainnib.gif\" " +
				"width=\"10\" height=\"24\"></td>");
		out.println("    <td width=\"100%\" colspan=\"5\">");
		out.println("      <table border=\"0\" width=\"100%\" " +
				"cellspacing=\"0\" cellpadding=\"0\">");
		out.println("        <tr>");
		out.println("          <td width=\"5\"><IMG SRC=\"/images/invis.gif\" "+
				"WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.print("          <td width=\"100%\" " +
			"class=\"apcmainheadertext\">");
		out.print(headerString);
		out.println("</td>");

		out.println("          <td width=\"15\" nowrap><IMG SRC=\"/images/invis.gif\" "+
				"WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("        </tr>");
		out.println("      </table>");
		out.println("    </td>");
		out.println("  </tr>");
		out.println("  <TR>");
		out.println("    <TD height=\"6\"><IMG SRC=\"/images/invis.gif\" "+
				"WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("  </TR>");
		
	}

	/**
	 * @return The communication type, or 0 when none is known.
	 */
	private int getCommunicationType()
	{
		// Starts at 0, so with no value available neither 1 nor 3 matches and the runtime row is
		// skipped.
		int type = 0;
		Object val = get(CommunicationType.kOid);
		if (null != val)
		{
			type =  ((Integer) val).intValue();
		}
		return type;
	}
}
