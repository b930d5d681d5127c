/*
 * Renders the UPS information page as HTML: identification values such as model, firmware,
 * manufacture date, serial number, battery replacement date and device ID, plus the USB firmware
 * revision when the communication type is 3, followed by the contact name and location. Each value
 * is read through the inherited get with an object id constant. Labels and help texts come from
 * locale properties named by the key constants, and the ValueNotFound text stands in for any value
 * that is missing. GET and POST produce the same page, written through a writer encoded in the
 * locale's CharacterSet and closed at the end.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.ServerConfig;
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
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides identifying information about the UPS, such as model name,
 * serial number, battery replacement date, and so on.
 */
public class AboutUPS extends M11Servlet
{
	/**
	 * Names the resource bundle whose properties supply this page's labels, help texts and
	 * character set; getResourceFilename returns it.
	 */
	private final String theResourceFile =
		"com.meldevo.m11.components.http.servlet.I18N.AboutUPS";
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kAboutUPSHeader = "AboutUPSHeader";
	private static final String kUPSInformationParametersSubHeader =
		"UPSInformationParametersSubHeader";
	private static final String kUPSModel = "UPSModel";
	private static final String kUPSModelHelp = "UPSModel.help";
	private static final String kFirmwareRevision =
		"FirmwareRevision";
	private static final String kFirmwareRevisionHelp =
		"FirmwareRevision.help";
	private static final String kManufactureDate = "ManufactureDate";
	private static final String kManufactureDateHelp =
		"ManufactureDate.help";
	private static final String kSerialNumber = "SerialNumber";
	private static final String kSerialNumberHelp = "SerialNumber.help";
	private static final String kBattReplacementDate =
		"BattReplacementDate";
	private static final String kBattReplacementDateHelp =
		"BattReplacementDate.help";
	private static final String kUPSIdentification = "UPSIdentification";
	private static final String kUPSIdentificationHelp =
		"UPSIdentification.help";
	private static final String kUSBFirmwareRevision =
		"USBFirmwareRevision";
	private static final String kUSBFirmwareRevisionHelp =
		"USBFirmwareRevision.help";
	private static final String kContactInformationSubHeader =
		"ContactInformationSubHeader";
	private static final String kContactName = "ContactName";
	private static final String kContactNameHelp = "ContactName.help";
	private static final String kSystemLocation = "SystemLocation";
	private static final String kSystemLocationHelp =
		"SystemLocation.help";
	/**
	 * This key's value is used twice, as the encoding of the response writer and as the charset
	 * passed to WebSpec.Generator, so both receive the same name.
	 */
	private static final String kCharSet = "CharacterSet";
	private static final String kValueNotFound = "ValueNotFound";

	/**
	 * Set on every GET from getCommunicationType before the USB row is decided; it is 0 when the
	 * device reports no communication type.
	 */
	private int theCommunicationType = 0;
	/**
	 * All of the resource keys used in this class.
	 */
	private static final String[] theResourceKeys =
		{
			kTitleOfPage,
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
			kCharSet };

	/**
	 * Nothing is read from the request; every row's value comes from get with an object id.
	 */
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable postRequestAttributes,
		LocaleData locale)
		throws ServletException, IOException
	{
		// Read once and passed to every row as its help flag, so all rows of one response agree.
		boolean parameterHelp = parameterHelp();

		// The writer wraps the raw output stream in the locale's CharacterSet; an encoding name
		// the JVM does not support makes this constructor throw UnsupportedEncodingException,
		// which is an IOException.
		PrintWriter out =
			new PrintWriter(
				new OutputStreamWriter(
					response.getOutputStream(),
					locale.getProperty(kCharSet)));

		out.print("<html lang=\"");
		// Locale.toString joins language and country with an underscore, for example en_US for US
		// English.
		out.print(locale.getLocale().toString());
		out.println("\">");

		String charSet = locale.getProperty(kCharSet);

		WebSpec.Generator(
			locale.getProperty(kTitleOfPage),
			out,
			charSet);

		String help =
			ServerConfig.kContextHelpPath
				+ "?page=DeviceModel.htm#AboutUPS";
		WebSpec.HeaderBar(locale.getProperty(kAboutUPSHeader), help, out);

		WebSpec.SubHeaderBar(
			locale.getProperty(kUPSInformationParametersSubHeader),
			out);
		WebSpec.BlankRow(out);

		printLabelAndValue(
			out,
			locale,
			kUPSModel,
			null,
			kUPSModelHelp,
			parameterHelp,
			kValueNotFound,
			ModelName.kOid);
		printLabelAndValue(
			out,
			locale,
			kFirmwareRevision,
			null,
			kFirmwareRevisionHelp,
			parameterHelp,
			kValueNotFound,
			FirmwareRevision.kOid);
		// The two date rows resolve their label and help texts with locale.getProperty and call
		// WebSpec themselves, because the Date must first be formatted for the locale. The other
		// rows pass key names to printLabelAndValue instead.
		printManufactureDate(out, locale, parameterHelp);
		printLabelAndValue(
			out,
			locale,
			kSerialNumber,
			null,
			kSerialNumberHelp,
			parameterHelp,
			kValueNotFound,
			SerialNumber.kOid);
		printBatteryReplacementDate(out, locale, parameterHelp);
		printLabelAndValue(
			out,
			locale,
			kUPSIdentification,
			null,
			kUPSIdentificationHelp,
			parameterHelp,
			kValueNotFound,
			DeviceID.kOid);
		theCommunicationType = getCommunicationType();
		// communication type 3: the USB firmware revision is shown as well
		if (3 == theCommunicationType) {
			printLabelAndValue(
				out,
				locale,
				kUSBFirmwareRevision,
				null,
				kUSBFirmwareRevisionHelp,
				parameterHelp,
				kValueNotFound,
				USBFirmwareRevision.kOid);
		}

		WebSpec.SubHeaderBar(
			locale.getProperty(kContactInformationSubHeader),
			out);
		WebSpec.BlankRow(out);
		printLabelAndValue(
			out,
			locale,
			kContactName,
			null,
			kContactNameHelp,
			parameterHelp,
			kValueNotFound,
			ContactPerson.kOid);
		printLabelAndValue(
			out,
			locale,
			kSystemLocation,
			null,
			kSystemLocationHelp,
			parameterHelp,
			kValueNotFound,
			Location.kOid);
		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);
		out.println("</table>");

		out.println("</body>");
		out.println("</html>");
		// Closing the PrintWriter flushes both buffering writers into the response stream;
		// returning without it could leave the end of the page unsent.
		out.close();
	}

	protected void doPost(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable postRequestAttributes,
		LocaleData locale)
		throws ServletException, IOException
	{
		// A POST renders the same page as a GET, and posted values are not used.
		doGet(request, response, postRequestAttributes, locale);
	}

	/**
	 * theResourceKeys lists all 24 key constants declared above, which covers every key this page
	 * passes to locale.getProperty.
	 */
	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}
	protected String getResourceFilename()
	{
		return theResourceFile;
	}

	//////	Utility Methods

	/**
	 * Print the UPS manufacture date, or the not-found text
	 * if it is not known.
	 *
	 * @param out - The PrintWriter to which this section will
	 *              be printed.
	 * @param isAdmin - Passed on as the help flag of the row.
	 */

	private void printManufactureDate(
		PrintWriter out,
		LocaleData locale,
		boolean isAdmin)
	{
		// The stored value is cast to Date. Null means the device gave no manufacture date, and
		// the ValueNotFound text is shown in its place.
		Date mfgDate = (Date) get(ManufactureDate.kOid);
		if (null != mfgDate) {
			Locale l = null;
			// DateFormat.LONG spells the month out in the page's locale, whereas the battery date
			// below shows only a numeric month and year.
			String result =
				DateFormat
					.getDateInstance(DateFormat.LONG, locale.getLocale())
					.format(
					mfgDate);
			WebSpec.MakeLabelAndValue(
				locale.getProperty(kManufactureDate),
				result,
				null,
				locale.getProperty(kManufactureDateHelp),
				isAdmin,
				out);
		}
		else {
			WebSpec.MakeLabelAndValue(
				locale.getProperty(kManufactureDate),
				locale.getProperty(kValueNotFound),
				null,
				locale.getProperty(kManufactureDateHelp),
				isAdmin,
				out);
		}
		// Each date row is followed by one blank row, written whichever branch ran.
		WebSpec.BlankRow(out);
	}

	private void printBatteryReplacementDate(
		PrintWriter out,
		LocaleData locale,
		boolean isAdmin)
	{
		Date date = (Date) get(LastBatteryReplacementDate.kOid);
		if (null != date) {
			Locale l = null;
			// The pattern "MM yyyy" yields a two-digit month, a space and a four-digit year, with
			// no day.
			String result =
				new SimpleDateFormat(
					"MM yyyy",
					locale.getLocale()).format(
					date);
			WebSpec.MakeLabelAndValue(
				locale.getProperty(kBattReplacementDate),
				result,
				null,
				locale.getProperty(kBattReplacementDateHelp),
				isAdmin,
				out);
		}
		else {
			WebSpec.MakeLabelAndValue(
				locale.getProperty(kBattReplacementDate),
				locale.getProperty(kValueNotFound),
				null,
				locale.getProperty(kBattReplacementDateHelp),
				isAdmin,
				out);
		}
		WebSpec.BlankRow(out);
	}

	/**
	 * Returns 0 when get yields null, so the caller can compare the result against 3 without a
	 * null check.
	 */
	private int getCommunicationType()
	{
		int communicationType = 0;
		Integer temp =
			(Integer) get(CommunicationType.kOid);
		if (null != temp) {
			communicationType = temp.intValue();
		}

		return communicationType;
	}
}
