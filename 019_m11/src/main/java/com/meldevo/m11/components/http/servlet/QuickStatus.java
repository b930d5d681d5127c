/*
 * Renders a self-refreshing quick status page for the power device and its environment card as
 * HTML. doGet writes the head and a title bar that opens the outer table, then the device section
 * and the environment section, then the script functions and the link row, and finally closes the
 * table and the document. The device section's content depends on the communication status value.
 * The environment section appears only when an environment firmware revision value exists. Each
 * section reads values through the inherited get with an object identifier and turns them into
 * localized label and value rows.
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
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QuickStatus extends M11Servlet
{

	// Important Attributes
	private final String theResourceFile	= "com.meldevo.m11.components.http.servlet.I18N.QuickStatus";

	// i18n Keys
	private static final String kTitleOfPage							= "TitleOfPage";
	/**
	 * Every key read here with localeData.getProperty, whether directly or as the key chosen by
	 * printThresholdViolations and printZoneFaults, is also listed in theResourceKeys, which
	 * getResourceKeys returns.
	 */
	private static final String kSystemStatusSummaryHeader			= "SystemStatusSummaryHeader";
	private static final String kUPSSystemStatusSubHeader				= "UPSSystemStatusSubHeader";
	private static final String kDeviceLabel						= "DeviceLabel";
	private static final String kDeviceLabelHelp					= "DeviceLabel.help";
	private static final String kRuntimeRemaining					= "RuntimeRemaining";
	private static final String kRuntimeRemainingHelp				= "RuntimeRemaining.help";
	private static final String kMinutes						= "Minutes";
	private static final String kEnvironmentalStatusSubHeader		        = "EnvironmentalStatusSubHeader";
	private static final String kEnvironmentThresholdStatus			= "EnvironmentThresholdStatus";
	private static final String kEnvironmentThresholdStatusHelp		= "EnvironmentThresholdStatus.help";
	private static final String kEnvironmentContactZoneStatus		= "EnvironmentContactZoneStatus";
	private static final String kEnvironmentContactZoneStatusHelp	 	= "EnvironmentContactZoneStatus.help";
	private static final String kZoneFaultsPresent					= "ZoneFaultsPresent";
	private static final String kZoneFaultsNotPresent				= "ZoneFaultsNotPresent";
	private static final String kThresholdViolationsPresent			= "ThresholdViolationsPresent";
	private static final String kThresholdViolationsNotPresent		= "ThresholdViolationsNotPresent";
	private static final String kCommLostSubHeader					= "CommLostSubHeader";
	private static final String kCommLostLabel						= "CommLostLabel";
	private static final String kCommLostLabelHelp					= "CommLostLabel.help";
	private static final String kCommLostValue						= "CommLostValue";
	private static final String kReturnToMainPage					= "ReturnToMainPage";
	private static final String kCloseWindow						= "CloseWindow";
	private static final String kValueNotFound						= "ValueNotFound";
	/**
	 * Its value sets the encoding of the bytes written and the declared meta charset. When it is
	 * absent, both fall back to windows-1252.
	 */
	private static final String kCharSet							= "CharacterSet";

	// Important Constants
	protected static final String[] theResourceKeys = {	kTitleOfPage,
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
												  kCharSet
												  };

	public QuickStatus( ) {
		//Turn Security Off
		setServletSecurityType ( 0 );
	}


	/**
	 * Builds the whole page in one pass into a writer over the response stream. shirtAndTie is
	 * fixed to false here and passed unchanged to every row printer.
	 */
	protected void doGet ( HttpServletRequest request,
					   HttpServletResponse response,
					   Hashtable hashTable,
					   LocaleData localeData )
				throws ServletException, IOException
	{
		try

		{
			boolean shirtAndTie = false;
			String charSet = localeData.getProperty(kCharSet);
			// printHeader gets the same CharacterSet value and has the same fallback, so the
			// declared encoding always matches the bytes. For example, a missing CharacterSet
			// gives windows-1252 for both.
			PrintWriter out = new PrintWriter( new OutputStreamWriter( response.getOutputStream(),
						(null != charSet) ? charSet : "windows-1252" ) );

			out.print("<html lang=\"");
			out.print(localeData.getLocale().toString());
			out.println("\">");
			printHeader(localeData.getProperty(kTitleOfPage), out, 
						localeData.getProperty(kCharSet) );
			// This opens the outer table, which stays open for the status rows that follow. The
			// closing table tag near the end ends it, so any new row must be printed between these
			// two points.
			printNoHelpHeaderBar(localeData.getProperty(kTitleOfPage), out);
			printUPSStatus(out, localeData, shirtAndTie);
			printEnvironmentCardStatus(out, localeData, shirtAndTie);
			WebSpec.BlankRow(out);
			String closeFunction = "close_window";
			String openFunction = "open_new_window";
			// The script defines close_window and open_new_window, and the second one opens "/" in
			// a new window. These names must match the ones built into the link hrefs below.
			printJavaScriptFunctions(closeFunction, openFunction, "/", out);
			// The hrefs are written unquoted, so the text after the first space becomes an onclick
			// attribute. The return link renders as <a href=/ onclick=return(open_new_window())>.
			// The close link gets an empty quoted href followed by onclick=return(close_window()).
			// Both handlers return false, which stops the browser from following the href.
			printLinks(localeData.getProperty(kReturnToMainPage), "/ onclick=return(" + openFunction + "())", 
						localeData.getProperty(kCloseWindow), 
						"\"\" onclick=return(" + closeFunction + "())" , out);
			WebSpec.BlankRow(out);
			out.println ("</table>");
			out.println("</body>");
			out.println("</html>");

			// Closing flushes the buffered writer to the response stream.
			out.close();
		}

		catch (Exception e)
		{
			// Any exception while rendering is printed and not rethrown. On that path out is never
			// closed, so text still buffered in the writer is not flushed.
			e.printStackTrace();
		}
	}


	protected void doPost ( HttpServletRequest request,
					    HttpServletResponse response,
					    Hashtable hashTable,
					    LocaleData localeData )
				 throws ServletException, IOException
	{
		// A POST request gets exactly the same page as a GET.
		doGet(request, response, hashTable, localeData);
	}


	protected String[] getResourceKeys ( )
	{
		return theResourceKeys;
	}


	protected String getResourceFilename ( )
	{
		return theResourceFile;
	}



	/********************************************************************************
	 *																				*
	 * Utility Methods																*
	 *																				*
	 *******************************************************************************/

	private void printUPSStatus(PrintWriter out, LocaleData localeData, boolean shirtAndTie)
	{
		// A status of 1 selects the device state and runtime rows. Any other value, or no value,
		// selects the single communication-lost row instead.
		if (isCommEstablished())
		{
			WebSpec.SubHeaderBar(localeData.getProperty(kUPSSystemStatusSubHeader), out);
			WebSpec.ShorterBlankRow(out);
			printUPSDeviceState(out, localeData, shirtAndTie);
			// Runtime remaining is shown only for communication types 1 and 3
			int communicationType = getCommunicationType();
			// getCommunicationType yields 0 when no value exists, so a missing type also leaves
			// out the runtime row.
			if( 1 == communicationType
			   || 3 == communicationType)
			{
				printRuntimeRemaining(out, localeData, shirtAndTie);
			}
		}
		else
		{
			WebSpec.SubHeaderBar(localeData.getProperty(kCommLostSubHeader), out);
			WebSpec.ShorterBlankRow(out);
			// Unlike the WebSpec calls, printLabelAndValue receives resource keys rather than
			// looked-up text, with null for the unit and for the final argument.
			printLabelAndValue(out,
							   localeData,
								kCommLostLabel,
								null,
								kCommLostLabelHelp,
								shirtAndTie,
								kCommLostValue,
								null);
		}
	}


	/**
	 * Reads the state value as a Vector and shows its first element, formatted for the locale when
	 * a formatter exists for the same identifier.
	 */
	private void printUPSDeviceState(PrintWriter out, LocaleData localeData, boolean shirtAndTie)
	{
		Object upsStatus = get(DeviceState.kOid);
		IFormatter formatter = getFormatter( DeviceState.kOid );
		Object deviceState = null;

		if ( null != upsStatus )
		{
			// A null Vector leaves deviceState null, which leads to the value-not-found row.
			deviceState = ((Vector)upsStatus).elementAt( 0 );
		}

		if ( null != deviceState )
		{
			String rawState = deviceState.toString();
			String localizedState = rawState;

			// Formatting is best effort. With no formatter, or if format throws any exception, the
			// row shows the raw toString text.
			try
			{
				if ( null != formatter )
					localizedState = formatter.format( rawState, localeData.getLocale() );
			} catch ( Exception nfe )
			{
				localizedState = rawState;
			}

			WebSpec.MakeLabelAndValue(localeData.getProperty(kDeviceLabel),
								  localizedState,
								  null,
								  localeData.getProperty(kDeviceLabelHelp),
								  shirtAndTie,
								  out);
		}
		else
		{
			// Both branches use the same label and help text, so the row looks the same whether or
			// not a value exists.
			WebSpec.MakeLabelAndValue(localeData.getProperty(kDeviceLabel),
						localeData.getProperty( kValueNotFound ),
						null,
						localeData.getProperty(kDeviceLabelHelp),
						shirtAndTie,
						out);
		}

		WebSpec.ShorterBlankRow(out);
	}


	/**
	 * The firmware revision value is used only as a presence check. When it is null, the whole
	 * environment section, header included, is left out.
	 */
	private void printEnvironmentCardStatus(PrintWriter out, LocaleData localeData, boolean shirtAndTie)
	{
		// Print only if an environment card is present.
		if (null != get(EnvironmentFirmwareRevision.kOid))
		{
			WebSpec.SubHeaderBar(localeData.getProperty(kEnvironmentalStatusSubHeader), out);
			WebSpec.ShorterBlankRow(out);
			printThresholdViolations(out, localeData, shirtAndTie);
			printZoneFaults(out, localeData, shirtAndTie);
		}
	}


	private void printThresholdViolations(PrintWriter out, LocaleData localeData, boolean shirtAndTie)
	{
		// A key is stored here rather than text, and it is resolved at print time. The row
		// therefore shows one of two localized messages.
		String thresholdViolation = kThresholdViolationsNotPresent; // default

		if (haveThresholdViolations())
		{
			thresholdViolation = kThresholdViolationsPresent;
		}
		WebSpec.MakeLabelAndValue(localeData.getProperty(kEnvironmentThresholdStatus),
							  localeData.getProperty(thresholdViolation),
							  null,
							  localeData.getProperty(kEnvironmentThresholdStatusHelp),
							  shirtAndTie,
							  out);
		WebSpec.ShorterBlankRow(out);
	}


	/**
	 * Returns true when any of the two humidity and two temperature probe values equals Boolean
	 * TRUE. A null value counts as no violation. All four values are read even after one is found,
	 * unlike haveZoneFaults.
	 */
	private boolean haveThresholdViolations()
	{
		boolean thresholdViolations = false;
		Boolean violation = null;

		// Probe 1 RH
		violation = (Boolean)get(HumidityViolationProbe1.kOid);
		if ((null != violation) && (violation.equals(Boolean.TRUE)))
		{
			thresholdViolations = true;
			violation = null;
		}

		// Probe 2 RH
		violation = (Boolean)get(HumidityViolationProbe2.kOid);
		if ((null != violation) && (violation.equals(Boolean.TRUE)))
		{
			thresholdViolations = true;
			violation = null;
		}

		// Probe 1 Temp
		violation = (Boolean)get(TempViolationProbe1.kOid);
		if ((null != violation) && (violation.equals(Boolean.TRUE)))
		{
			thresholdViolations = true;
			violation = null;
		}

		// Probe 2 Temp
		violation = (Boolean)get(TempViolationProbe2.kOid);
		if ((null != violation) && (violation.equals(Boolean.TRUE)))
		{
			thresholdViolations = true;
			violation = null;
		}

		return thresholdViolations;
	}


	/**
	 * The key choice works the same way as in printThresholdViolations, with contact faults
	 * deciding it.
	 */
	private void printZoneFaults(PrintWriter out, LocaleData localeData, boolean shirtAndTie)
	{
		String faultPresent = kZoneFaultsNotPresent; // default

		if (haveZoneFaults())
		{
			faultPresent = kZoneFaultsPresent;
		}
		WebSpec.MakeLabelAndValue(localeData.getProperty(kEnvironmentContactZoneStatus),
							  localeData.getProperty(faultPresent),
							  null,
							  localeData.getProperty(kEnvironmentContactZoneStatusHelp),
							  shirtAndTie,
							  out);
		WebSpec.ShorterBlankRow(out);
	}


	/**
	 * Reports a fault when any of the four contact values equals 2. Null or any other number
	 * counts as no fault. Once a fault is found, the remaining values are not read.
	 */
	private boolean haveZoneFaults()
	{
		boolean zoneFaults = false;
		Integer contact = null;

		contact = (Integer)get(ContactFault1.kOid);
		if ((null != contact) && (contact.intValue() == 2))
		{
			zoneFaults = true;
			contact = null;
		}

		// If contact 1 exists but is not 2, this reassignment replaces it before the next test.
		// For example, with contact 1 = 1 and contact 2 = 2, the first test fails, contact becomes
		// 2, and the second test sets zoneFaults.
		if (!zoneFaults)
		{
			contact = (Integer)get(ContactFault2.kOid);
		}
		if ((null != contact) && (contact.intValue() == 2))
		{
			zoneFaults = true;
			contact = null;
		}

		if (!zoneFaults)
		{
			contact = (Integer)get(ContactFault3.kOid);
		}
		if ((null != contact) && (contact.intValue() == 2))
		{
			zoneFaults = true;
			contact = null;
		}

		if (!zoneFaults)
		{
			contact = (Integer)get(ContactFault4.kOid);
		}
		if ((null != contact) && (contact.intValue() == 2))
		{
			zoneFaults = true;
			contact = null;
		}

		return zoneFaults;
	}


	/**
	 * Only an Integer value of exactly 1 counts as established. A null value or any other number
	 * yields false.
	 */
	private boolean isCommEstablished()
	{
		boolean isCommEstablished = false;

		Integer commStatus = (Integer)get(CommunicationStatus.kOid);
		if ((null != commStatus) && (1 == commStatus.intValue()))
		{
			isCommEstablished = true;
		}

		return isCommEstablished;
	}


	/**
	 * Shows the runtime value with a minutes unit when a value exists. For example, a value of 42
	 * becomes the raw text 42, goes through the runtime formatter if there is one, and is shown
	 * with the localized minutes label. Without a value, the row shows the not-found text and no
	 * unit. The stored value is cast to Integer.
	 */
	public void printRuntimeRemaining ( PrintWriter out,
							   LocaleData localeData,
							   boolean shirtAndTie )
	{
		Object value = get( RuntimeRemaining.kOid );
		IFormatter formatter = getFormatter( RuntimeRemaining.kOid );
		Integer timeRemainingMinutes = null;

		if ( null != value )
		{
			timeRemainingMinutes = (Integer)value;
		}

		if ( null != timeRemainingMinutes )
		{
			String rawValue = timeRemainingMinutes.toString();
			String localizedValue = rawValue;

			try
			{
				if ( null != formatter )
					localizedValue = formatter.format( rawValue, localeData.getLocale() );
			} catch ( Exception nfe )
			{
				localizedValue = rawValue;
			}

			WebSpec.MakeLabelAndValue( localeData.getProperty(kRuntimeRemaining),
								   localizedValue,
								   localeData.getProperty(kMinutes),
								   localeData.getProperty(kRuntimeRemainingHelp),
								   shirtAndTie,
								   out );
		} else
		{

			WebSpec.MakeLabelAndValue( localeData.getProperty(kRuntimeRemaining),
						   localeData.getProperty( kValueNotFound ),
					 	   null,
						   localeData.getProperty(kRuntimeRemainingHelp),
						   shirtAndTie,
						   out );
		}

		WebSpec.ShorterBlankRow( out );
	}


	/**
	 * Writes the head section and opens the body. The body and html elements are closed only at
	 * the end of doGet.
	 */
	private void printHeader(String title, PrintWriter out, String charset)
	{
		// Page refreshes every 10 seconds; falls back to windows-1252 when no charset is given.
		out.println("<head>");
		out.println("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"10\">");
		if (charset!=null) {
			out.println("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset="+charset+"\">");
		} else {
			out.println("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=windows-1252\">");
		}
		out.print("<TITLE>");
		out.print(title);
		out.print("</TITLE>");

		out.print("<link rel=\"stylesheet\" type=\"text/css\" ");
		out.println("href=\"/styles/quickstat.css\">");
		out.println("</head>");
		out.println("<BODY bgcolor=\"white\" link=\"#001144\" vlink=\"#001144\" alink=\"#001144\">");
	}


	/**
	 * Emits two script functions whose names the caller chooses. The close function closes the
	 * window and the open function opens url in a new window. Each returns false. url is written
	 * between double quotes without escaping.
	 */
	private static void printJavaScriptFunctions(String closeFunction, String openFunction, String url, PrintWriter out){
		out.println("<SCRIPT Language=JavaScript>");

		out.print("  function ");
		out.print(closeFunction);
		out.print("() {\n");
		out.println("       window.close()");
		out.println("       return false");
		out.println("       }");
		out.println("");
		out.print("    function ");
		out.print(openFunction);
		out.print("() {\n");
		out.print("       window.open(\"");
		out.print(url);
		out.print("\")\n");
		out.println("       return false");
		out.println("       }");

		out.println("</SCRIPT>");

	}


	/**
	 * The row holds a spacer cell spanning two columns, then two link cells of two columns each at
	 * half width. The href arguments are written verbatim after href=, which lets callers append
	 * attributes, as doGet does.
	 */
	private static void printLinks(String returnText, String returnHref, String 
			closeText, String closeHref, PrintWriter out) {
		// Prints the row holding the return and close links.
		out.println("<tr bgcolor=\"#F7F3F7\">");
        out.println("<td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\" height=\"14\"></td>");
        out.print("<td class=\"apclink\" colspan=\"2\" align=\"center\" width=\"50%\"><a href=");
        out.print(returnHref);
        out.print(">");
        out.print(returnText);
        out.print("</a>");
        out.println("</td>");
        out.print("<td class=\"apclink\" colspan=\"2\" width=\"50%\">");
        out.print("<p align=\"center\"><a href=");
        out.print(closeHref);
        out.print(">");
        out.print(closeText);
        out.print("</a>");
        out.println("</td>");
        out.println("</tr>");	
	}


/**
 * Opens the full-width outer table and adds a dark title row and a 6-pixel spacer row. The table
 * is left open, and doGet closes it.
 */
private void printNoHelpHeaderBar(String title, PrintWriter out)
	{ 
		// Header bar without a help icon.
		out.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
       
		out.println("  <tr bgcolor=\"#003366\">");
		out.println("    <td width=\"5\" nowrap><IMG SRC=\"/images/mainnib.gif\" width=\"10\" height=\"24\"></td>");
		out.println("    <td width=\"100%\" colspan=\"5\">");
		out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		out.println("        <tr>");
		out.println("          <td width=\"5\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.print("          <td width=\"100%\" class=\"apcmainheadertext\">");
		out.print(title);
		out.println("</td>");
		out.println("          <td width=\"15\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("        </tr>");
		out.println("      </table>");
		out.println("    </td>");      
		out.println("  </tr>");
        
		out.println("  <TR>");
		out.println("    <TD height=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
		out.println("  </TR>");
 
	}


	/**
	 * Returns the stored communication type as an int, or 0 when no value exists, so callers need
	 * no null check.
	 */
	private int getCommunicationType( )
	{
		int type = 0;

		Integer commType = (Integer)get( CommunicationType.kOid );
		if ( null != commType )
		{
			type = commType.intValue( );
		}

		return type;
	}
}// End of class QuickStatus.java
