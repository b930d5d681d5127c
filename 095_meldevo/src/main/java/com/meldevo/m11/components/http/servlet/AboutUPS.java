/*
 * Renders a read-only HTML page about the UPS, listing its model, firmware, manufacture date,
 * serial number, battery replacement date and identification, then the contact name and location.
 * doGet writes the page through WebSpec helpers and fills each row from a value looked up by OID
 * with get(), using localized text from LocaleData. The label and help keys it reads are the ones
 * listed in theResourceKeys, drawn from the AboutUPS resource bundle named in theResourceFile.
 * POST requests produce the same page as GET. The communication type, read once per request,
 * decides whether a USB firmware row is added.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AboutUPS extends M11Servlet {

//////////////////////////
// Resource information //
//////////////////////////

// Resource filename & resource keys

    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.AboutUPS";

// Resource keys.

    private static final String kTitleOfPage						= "TitleOfPage";
	private static final String kAboutUPSHeader						= "AboutUPSHeader";

	private static final String kUPSInformationParametersSubHeader	= "UPSInformationParametersSubHeader";
	private static final String kUPSModel							= "UPSModel";
	/**
	 * Each label key has a matching ".help" key whose text is passed alongside the label for the
	 * same row.
	 */
	private static final String kUPSModelHelp						= "UPSModel.help";
	private static final String kFirmwareRevision					= "FirmwareRevision";
	private static final String kFirmwareRevisionHelp				= "FirmwareRevision.help";
	private static final String kManufactureDate					= "ManufactureDate";
	private static final String kManufactureDateHelp				= "ManufactureDate.help";
	private static final String kSerialNumber						= "SerialNumber";
	private static final String kSerialNumberHelp					= "SerialNumber.help";
	private static final String kBattReplacementDate				= "BattReplacementDate";
	private static final String kBattReplacementDateHelp			= "BattReplacementDate.help";
	private static final String kUPSIdentification					= "UPSIdentification";
	private static final String kUPSIdentificationHelp				= "UPSIdentification.help";
    private static final String kUSBFirmwareRevision                = "USBFirmwareRevision";
    private static final String kUSBFirmwareRevisionHelp            = "USBFirmwareRevision.help";

	private static final String kContactInformationSubHeader		= "ContactInformationSubHeader";
	private static final String kContactName						= "ContactName";
	private static final String kContactNameHelp					= "ContactName.help";
	private static final String kSystemLocation						= "SystemLocation";
	private static final String kSystemLocationHelp					= "SystemLocation.help";

	/**
	 * The property under this key serves as the response writer's encoding and is also handed to
	 * the page generator, so both agree on the character set.
	 */
	private static final String kCharSet							= "CharacterSet";
	/**
	 * Localized text shown in place of any value that cannot be read.
	 */
	private static final String kValueNotFound						= "ValueNotFound";

    /**
     * Set from getCommunicationType() on each doGet; stays 0 until then, and is 0 when the value
     * is absent.
     */
    private int theCommunicationType = 0;
    
    
// A list of the various keys that have to be filled in.

    private static final String[]   theResourceKeys = { kTitleOfPage,
														kAboutUPSHeader,

														kUPSInformationParametersSubHeader,
														kUPSModel,
														kUPSModelHelp,
														kFirmwareRevision,
														kFirmwareRevisionHelp,
														kManufactureDate,
														kManufactureDateHelp,
														kSerialNumber,
														kSerialNumberHelp,
														kBattReplacementDate,
														kBattReplacementDateHelp,
														kUPSIdentification,
														kUPSIdentificationHelp,
                                                        kUSBFirmwareRevision,
                                                        kUSBFirmwareRevisionHelp,

														kContactInformationSubHeader,
														kContactName,
														kContactNameHelp,
														kSystemLocation,
														kSystemLocationHelp,
														kValueNotFound,

														kCharSet									
															};

     

	/**
	 * Writes the whole page in a fixed order: html tag, generator, header bar, UPS rows, contact
	 * rows, then the closing tags.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res, Hashtable session, LocaleData localeData)
		throws ServletException, IOException {
		
		// Computed once and passed to every row helper, so all rows on a page agree on whether
		// help text is shown.
		boolean help = parameterHelp();
	
		// Get the writer we need to write out the response.

		PrintWriter out = new PrintWriter(new OutputStreamWriter(res.getOutputStream(), localeData.getProperty(kCharSet)));
		
		out.print("<html lang=\"");
		// Locale.toString gives forms such as en_US, which go straight into the lang attribute.
		out.print(localeData.getLocale().toString());
		out.println("\">");
		
		// Print the generator...

		String charSet = localeData.getProperty(kCharSet);
		WebSpec.Generator(localeData.getProperty(kTitleOfPage), out, charSet);

		// Print the body stuff.

		WebSpec.HeaderBar(localeData.getProperty(kAboutUPSHeader), "/contexthelp?page=DeviceModel.htm#AboutUPS", out);

		WebSpec.SubHeaderBar(localeData.getProperty(kUPSInformationParametersSubHeader), out);
		WebSpec.BlankRow(out);
		// Arguments are label key, null, help key, help flag, fallback key, and the OID whose
		// value is fetched for the row.
		printLabelAndValue(out, localeData, kUPSModel,          null, kUPSModelHelp,          help, kValueNotFound, ModelName.kOid);
		printLabelAndValue(out, localeData, kFirmwareRevision,  null, kFirmwareRevisionHelp,  help, kValueNotFound, FirmwareRevision.kOid);
		// Dates use their own methods because the raw Date must be formatted for the locale before
		// display.
		printManufactureDate(out, localeData, help);
		printLabelAndValue(out, localeData, kSerialNumber,      null, kSerialNumberHelp,      help, kValueNotFound, SerialNumber.kOid);
		printBatteryReplacementDate(out, localeData, help);
		printLabelAndValue(out, localeData, kUPSIdentification, null, kUPSIdentificationHelp, help, kValueNotFound, DeviceID.kOid);
        // Read just before it is needed, so each request sees the current value rather than one
        // from an earlier request.
        theCommunicationType = getCommunicationType();
        // Only type 3 adds the USB firmware row; any other value, including the 0 returned when
        // the type is missing, leaves it out.
        if(3 == theCommunicationType)    {
            printLabelAndValue(out, localeData, kUSBFirmwareRevision,  null, kUSBFirmwareRevisionHelp,  help, kValueNotFound, USBFirmwareRevision.kOid);
        }

		WebSpec.SubHeaderBar(localeData.getProperty(kContactInformationSubHeader), out);
		WebSpec.BlankRow(out);
		printLabelAndValue(out, localeData, kContactName,    null, kContactNameHelp,    help, kValueNotFound, ContactPerson.kOid);
		printLabelAndValue(out, localeData, kSystemLocation, null, kSystemLocationHelp, help, kValueNotFound, Location.kOid);

		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);
		out.println("</table>");

		// Finish the file.

		out.println("</body>");
		out.println("</html>");

		// Closing the writer flushes the encoded text and closes the response output stream, so
		// nothing can be written after this.
		out.close();
	}
	
	/**********************
	 doPost
	**********************/
	protected void doPost(HttpServletRequest req, HttpServletResponse res, Hashtable session, LocaleData localeData)
		throws ServletException, IOException {
			
		// Simply call doGet.
	
		doGet(req, res, session, localeData);
	}

	/**********************
	 getResourceKeys
	**********************/
	protected String[] getResourceKeys() {

		return theResourceKeys;
	}

	/**********************
	 getResourceFilename
	**********************/
	protected String getResourceFilename() {

		return theResourceFile;
	}

	/**********************
	 printManufactureDate
	**********************/
	private void printManufactureDate(PrintWriter out, LocaleData localeData, boolean help) {

		// The stored value is cast to Date; a null result picks the not-found branch below.
		Date manufacturingDate = (Date)get(ManufactureDate.kOid);

		if (manufacturingDate != null) {
			
			String messageFmt = null;
			// LONG style in the request's locale spells out the month, and the order of day, month
			// and year follows that locale.
			String messageStr = DateFormat.getDateInstance(DateFormat.LONG, localeData.getLocale()).format(manufacturingDate);

			WebSpec.MakeLabelAndValue(localeData.getProperty(kManufactureDate),
								  messageStr, 
								  null, 
								  localeData.getProperty(kManufactureDateHelp),
								  help, 
								  out);
		}
		else {

			WebSpec.MakeLabelAndValue(localeData.getProperty(kManufactureDate),
								  localeData.getProperty(kValueNotFound), 
								  null, 
								  localeData.getProperty(kManufactureDateHelp),
								  help, 
								  out);
		}

		// Both branches end with the same blank row, so the layout does not change when the date
		// is missing.
		WebSpec.BlankRow(out);
	}

	/*******************************
	 printBatteryReplacementDate
	*******************************/
	private void printBatteryReplacementDate(PrintWriter out, LocaleData localeData, boolean help) {

		Date batteryReplacementDate = (Date)get(LastBatteryReplacementDate.kOid);

		if (batteryReplacementDate != null) {
		
			String messageFmt = null;
			// The pattern keeps only the full month name and the four-digit year and drops the
			// day; the month name is localized through the given locale.
			String messageStr = new SimpleDateFormat("MMMM yyyy", localeData.getLocale()).format(batteryReplacementDate);

			WebSpec.MakeLabelAndValue(localeData.getProperty(kBattReplacementDate),
								  messageStr, 
								  null, 
								  localeData.getProperty(kBattReplacementDateHelp),
								  help, 
								  out);
		}
		else {
			
			// Same label and help as the found case; only the value text changes to the not-found
			// message.
			WebSpec.MakeLabelAndValue(localeData.getProperty(kBattReplacementDate),
								  localeData.getProperty(kValueNotFound), 
								  null, 
								  localeData.getProperty(kBattReplacementDateHelp),
								  help, 
								  out);
		}

		WebSpec.BlankRow(out);
	}
	
    /**
     * Returns the stored CommunicationType as an int, or 0 when no value is present.
     */
    private int getCommunicationType()    {
        // This local shadows the field of the same name, so the field is only updated by the
        // assignment in doGet.
        int theCommunicationType = 0;
        Integer inte;
        inte = (Integer) get(CommunicationType.kOid);
        // Guards the unboxing; calling intValue on a null value would throw NullPointerException.
        if (null != inte)    {
            theCommunicationType = inte.intValue();
        }
        return theCommunicationType;
    }
}
