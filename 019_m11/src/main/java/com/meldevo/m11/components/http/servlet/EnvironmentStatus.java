/*
 * Builds an HTML status page for the environment monitoring hardware. The page has up to two probe
 * sections, each with temperature, temperature violation, humidity and humidity violation rows,
 * then four contact alarm rows and a firmware revision row. doGet writes everything in one pass to
 * a writer wrapped around the response stream, in the character set named by the locale resources.
 * Each probe section is printed only when that probe's temperature value can be read. Labels and
 * help text come from the resource file, looked up by the keys that getResourceKeys hands to the
 * base class.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.environment.contacts.ContactFault2;
import com.meldevo.m11.ds.environment.contacts.ContactFault3;
import com.meldevo.m11.ds.environment.contacts.ContactFault4;
import com.meldevo.m11.ds.environment.contacts.ContactName1;
import com.meldevo.m11.ds.environment.contacts.ContactName2;
import com.meldevo.m11.ds.environment.contacts.ContactName3;
import com.meldevo.m11.ds.environment.contacts.ContactName4;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnvironmentStatus extends M11Servlet
{
	//
	// Here are the keys for resource file
	//
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kEnvironmentalCardStatusHeader = "EnvironmentalCardStatusHeader";
	private static final String kCurrentDataProbe1SubHeader = "CurrentDataProbe1SubHeader";
 	private static final String kTemp = "Temp";
	private static final String kTempHelp = "Temp.help";
	/**
	 * Key of the pattern that is passed to printLabelAndTempValues together with the DegreesC and
	 * DegreesF unit keys for each probe's temperature row.
	 */
	private static final String kTemperatureValueTemplate = "TempValueTemplate";
	private static final String kTempViolation = "TempViolation";
    private static final String kTempViolationHelp = "TempViolation.help";
    private static final String kRelativeHumidity = "RelativeHumidity";
    private static final String kRelativeHumidityHelp = "RelativeHumidity.help";
    private static final String kHumidityViolation = "HumidityViolation";
    private static final String kHumidityViolationHelp = "HumidityViolation.help";
    private static final String kCurrentDataProbe2SubHeader = "CurrentDataProbe2SubHeader";
	private static final String kCurrentStatusSubHeader = "CurrentStatusSubHeader";
	private static final String kContactZoneHelp = "ContactZone.help";
	private static final String kDevice1Alarm = "Device1Alarm";
	private static final String kDevice2Alarm = "Device2Alarm";
	private static final String kDevice3Alarm = "Device3Alarm";
	private static final String kDevice4Alarm = "Device4Alarm";
	private static final String kEnvironmentalCardSubHeader = "EnvironmentalCardSubHeader";
	private static final String kFirmwareRevision = "FirmwareRevision";
    private static final String kFirmwareRevisionHelp = "FirmwareRevision.help";
	private static final String kValueNotFound = "ValueNotFound";
	private static final String kDegreesC = "DegreesC";
	private static final String kDegreesF = "DegreesF";
	private static final String kPercent = "Percent";
	/**
	 * The same property sets both the byte encoding of the response writer and the charset passed
	 * to WebSpec.Generator, so the two stay in step.
	 */
	private static final String kCharSet = "CharacterSet";
	//
	// Define Resource Filename here
	//
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EnvironmentStatus";

	//
	// This is the array of keys for the resources in this file.  This must include
	// all resources pulled from this file
	//
	private static final String [] theResourceKeys = { kTitleOfPage,
													   kEnvironmentalCardStatusHeader,
													   kCurrentDataProbe1SubHeader,
													   kTemp, kTempHelp,
													   kTemperatureValueTemplate,
													   kTempViolation, kTempViolationHelp,
													   kRelativeHumidity, kRelativeHumidityHelp,
													   kHumidityViolation, kHumidityViolationHelp,
													   kCurrentDataProbe2SubHeader,
													   kCurrentStatusSubHeader,
													   kContactZoneHelp,
													   kDevice1Alarm,
													   kDevice2Alarm,
													   kDevice3Alarm,
													   kDevice4Alarm,
													   kEnvironmentalCardSubHeader,
											      	   kFirmwareRevision, kFirmwareRevisionHelp,
													   kDegreesC,
													   kDegreesF,
													   kPercent,
													   kValueNotFound,
													   kCharSet };

	/**
	 * Sections are written top to bottom in page order: the header, probe 1, probe 2, the contact
	 * status rows, the environmental card rows, and then the closing tags. When helpMode is on,
	 * help text is added beneath the headings or rows that have it.
	 */
	protected void doGet (HttpServletRequest request, HttpServletResponse response, Hashtable context, LocaleData locData) throws ServletException, IOException
	{
		//
		//  Basic Setup Stuff
		//
		//

		boolean helpMode = parameterHelp();
		// The encoding name comes from the locale resources. An unknown name makes the
		// OutputStreamWriter constructor throw UnsupportedEncodingException, which propagates as
		// an IOException before any output is written.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locData.getProperty(kCharSet)));

		//
		//  Start building the page
		//
		//

		String characterSet = locData.getProperty(kCharSet);
		WebSpec.Generator(locData.getProperty(kTitleOfPage), out, characterSet);
		// The header's help link points at the Status anchor of the environment help page.
		WebSpec.HeaderBar(locData.getProperty(kEnvironmentalCardStatusHeader),
							"/contexthelp?page=Environment.htm#Status",
							out);

		//
		//	Print data for the probes
		//

		printProbe1( out, locData, helpMode );

		printProbe2( out, locData, helpMode );

		//
		//  Formulate the Contact Status
		//

		WebSpec.SubHeaderBar(locData.getProperty(kCurrentStatusSubHeader), out );

		// The contact-zone help text appears once for the whole contact section, and only in help
		// mode.
		if ( helpMode ) {

			WebSpec.ShorterBlankRow( out );
			WebSpec.LongAnswer( locData.getProperty( kContactZoneHelp ), out );

		}

		WebSpec.BlankRow(out);

		// Each contact row pairs the oid that holds the contact's name, which goes into the label,
		// with the oid that holds its fault value.
		printContactLabelAndValue( out, locData, kDevice1Alarm,
								   ContactName1.kOid, ContactFault1.kOid );

		printContactLabelAndValue( out, locData, kDevice2Alarm,
								   ContactName2.kOid, ContactFault2.kOid );

		printContactLabelAndValue( out, locData, kDevice3Alarm,
								   ContactName3.kOid, ContactFault3.kOid );

		printContactLabelAndValue( out, locData, kDevice4Alarm,
								   ContactName4.kOid, ContactFault4.kOid );

		//
		//  Formulate the Environmental Card
		//
		WebSpec.SubHeaderBar(locData.getProperty(kEnvironmentalCardSubHeader), out );
		WebSpec.BlankRow(out);

		// The firmware revision is shown as one plain value with no unit key and with
		// ValueNotFound as the fallback text.
		printLabelAndValue( out, locData, kFirmwareRevision, null, kFirmwareRevisionHelp,
							helpMode, kValueNotFound, EnvironmentFirmwareRevision.kOid );

		WebSpec.ShorterBlankRow(out);
		//
		//  Close Up Shop
		//

		out.println("</table>");
		out.println("</html>");
		// Closing the PrintWriter flushes the buffered, encoded text and closes the response
		// output stream. Without it, part of the page may never reach the client.
		out.close();
	}

	protected void doPost (HttpServletRequest request, HttpServletResponse response, Hashtable context, LocaleData locData) throws ServletException, IOException
	{
		// A POST renders the same read-only page. No request parameters are processed.
		this.doGet(request,response,context,locData);
	}

	protected String[] getResourceKeys( )
	{
		return theResourceKeys;
	}

	protected String getResourceFilename( )
	{
 		return theResourceFile;
	}

	/**
	 * Whether TempProbe1 has a value decides the whole section, including its sub-header. If the
	 * value is null, nothing at all is printed for probe 1, even when its humidity values exist.
	 */
	private void printProbe1( PrintWriter out, LocaleData locData, boolean helpMode ) {

		Object iProp = get( TempProbe1.kOid );

		if ( null != iProp ) {

            WebSpec.SubHeaderBar(locData.getProperty(kCurrentDataProbe1SubHeader), out );
            WebSpec.BlankRow(out);

            printLabelAndTempValues( out, locData, kTemp, 2, kDegreesC, kDegreesF,
									 kTemperatureValueTemplate, kTempHelp, helpMode,
									 kValueNotFound, TempProbe1.kOid );

            printLabelAndValue( out, locData, kTempViolation, null,
			                    kTempViolationHelp, helpMode,
			                    kValueNotFound, TempViolationProbe1.kOid );

            printLabelAndDoubleValue( out, locData, kRelativeHumidity,
                                      kPercent, 2, kRelativeHumidityHelp, helpMode,
                                      kValueNotFound, HumidityProbe1.kOid );

            printLabelAndValue( out, locData, kHumidityViolation, null,
                                kHumidityViolationHelp, helpMode,
                                kValueNotFound, HumidityViolationProbe1.kOid );
        }
	}

	/**
	 * Mirrors printProbe1 for the second probe, using the probe 2 oids. Presence is again tested
	 * only on the temperature value.
	 */
	private void printProbe2( PrintWriter out, LocaleData locData, boolean helpMode ) {

		Object iProp = get( TempProbe2.kOid );

		if ( null != iProp ) {

            WebSpec.SubHeaderBar( locData.getProperty( kCurrentDataProbe2SubHeader ), out );
		    WebSpec.BlankRow(out);

            printLabelAndTempValues( out, locData, kTemp, 2, kDegreesC, kDegreesF,
									 kTemperatureValueTemplate, kTempHelp, helpMode,
									 kValueNotFound, TempProbe2.kOid );

			printLabelAndValue( out, locData, kTempViolation, null,
			                    kTempViolationHelp, helpMode,
			                    kValueNotFound, TempViolationProbe2.kOid );

			printLabelAndDoubleValue( out, locData, kRelativeHumidity,
									  kPercent, 2, kRelativeHumidityHelp, helpMode,
									  kValueNotFound, HumidityProbe2.kOid );

           printLabelAndValue( out, locData, kHumidityViolation, null,
                               kHumidityViolationHelp, helpMode,
                               kValueNotFound, HumidityViolationProbe2.kOid );
        }
	}

	/**
	 * Builds the row label by substituting the contact's name into the localized label pattern as
	 * argument {0}. The value is the fault oid's text, run through its formatter when there is
	 * one. For example, with a pattern "Zone {0}" and the name "Door", the label is "Zone Door".
	 */
	private void printContactLabelAndValue( PrintWriter out,
											LocaleData locData,
			  								String label,
											ObjectId nameoid,
											ObjectId valoid ) {
		Object iProp = get( valoid );
		// The formatter is looked up by the value oid, not the name oid, because the formatted
		// text is the fault value.
		IFormatter iFor = getFormatter( valoid );

		// The cast assumes the name value is a String. If the value is missing, MessageFormat
		// renders the null argument as the text "null" in the label.
		String name = (String)get( nameoid );
		String theLabel = MessageFormat.format( locData.getProperty( label ), new Object [] {name} );

		if ( null != iProp ) {

			String theValue = iProp.toString();
			String formattedValue = theValue;

			try {
				// A missing formatter, or any exception it throws, leaves the raw toString text as
				// the shown value, so the row is still printed.
				if (iFor != null) formattedValue = iFor.format( theValue, locData.getLocale() );
			} catch (Exception e) { formattedValue = theValue; }

			WebSpec.MakeLabelAndValue( theLabel, formattedValue, null, null, false, out );

		}
		else {

			// An absent fault value still gets its labelled row, showing the localized
			// ValueNotFound text.
			WebSpec.MakeLabelAndValue( theLabel, locData.getProperty( kValueNotFound ), null, null, false, out );

		}

		// Each contact row is followed by its own blank spacer row.
		WebSpec.BlankRow( out );
	}
}
