/*
 * Builds the UPS status HTML page from the device's current attribute values. doGet writes the
 * page top to bottom: a header, then a system-parameters block, a power block and a battery block.
 * Each row is read through get and getFormatter, keyed by an ObjectId, and written through WebSpec
 * or the inherited printLabel helpers. Labels, units, help texts and the output charset come from
 * LocaleData and are looked up by the k* keys, which theResourceKeys lists together with
 * getResourceFilename. Rows whose attribute is absent show the ValueNotFound text, except the
 * battery-pack rows, which are left out entirely.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.BatteryVoltage;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.battery.LoadCurrent;
import com.meldevo.m11.ds.powersource.battery.LoadPower;
import com.meldevo.m11.ds.powersource.battery.NumberOfBadBatteryPacks;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteryPacks;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.powersource.state.DeviceState;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Status builds the web page with current UPS status and measurement information.
 *
 */

public class Status extends M11Servlet
{

	// Resource string keys for labels, help texts and units
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kUPSSystemStatusHeader = "UPSSystemStatusHeader";
	private static final String kUPSSystemParametersStatusSubHeader = "UPSSystemParametersStatusSubHeader";
	private static final String kDeviceLabel = "DeviceLabel";
	private static final String kDeviceBusHelp = "DeviceBus.help";
	private static final String kUPSLoad = "UPSLoad";
	private static final String kUPSLoadHelp = "UPSLoad.help";
	private static final String kRuntimeRemaining = "RuntimeRemaining";
	private static final String kRuntimeRemainingHelp = "RuntimeRemaining.help";
	private static final String kInternTemp = "InternTemp";
	private static final String kInternTempHelp = "InternTemp.help";
	private static final String kTemperatureValueTemplate = "TempValueTemplate";
	private static final String kLoadPower = "LoadPower";
	private static final String kLoadPowerHelp = "LoadPower.help";
	private static final String kLoadCurrent = "LoadCurrent";
	private static final String kLoadCurrentHelp = "LoadCurrent.help";
	private static final String kPowerStatusSubHeader = "PowerStatusSubHeader";
	private static final String kLineVoltage = "LineVoltage";
	private static final String kLineVoltageHelp = "LineVoltage.help";
	private static final String kLineFreq = "LineFreq";
	private static final String kLineFreqHelp = "LineFreq.help";
	private static final String kOutputVoltage ="OutputVoltage";
	private static final String kOutputVoltageHelp ="OutputVoltage.help";
	private static final String kOutputFreq = "OutputFreq";
	private static final String kOutputFreqHelp = "OutputFreq.help";
	private static final String kBatteryStatusSubHeader = "BatteryStatusSubHeader";
	private static final String kBattCharge = "BattCharge";
	private static final String kBattChargeHelp = "BattCharge.help";
	private static final String kBattVoltage = "BattVoltage";
	private static final String kBattVoltageHelp = "BattVoltage.help";
	private static final String kTotalBattPacks = "TotalBattPacks";
	private static final String kTotalBattPacksHelp = "TotalBattPacks.help";
	private static final String kBadBattPacks = "BadBattPacks";
	private static final String kBadBattPacksHelp = "BadBattPacks.help";
	private static final String kValueNotFound = "ValueNotFound";
	private static final String kDegreesC = "DegreesC";
	private static final String kDegreesF = "DegreesF";
	private static final String kPercent = "Percent";
	private static final String kMinutes = "Minutes";
	private static final String kSeconds = "Seconds";
	private static final String kVAC = "VAC";
	private static final String kVDC = "VDC";
	private static final String kHz = "Hz";
	private static final String kVA = "VA";
	private static final String kA = "A";
	private static final String kCharSet = "CharacterSet";

	// Private constants
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Status";
	/**
	 * Every key this servlet passes to getProperty is in this array, including CharacterSet, so a
	 * key added for a new row or unit should be added here too. LineFreq and its help key are
	 * listed but no row reads them.
	 */
	private static final String[] theResourceKeys = { kTitleOfPage,
			kUPSSystemStatusHeader, kUPSSystemParametersStatusSubHeader,
			kDeviceLabel, kDeviceBusHelp, kUPSLoad, kUPSLoadHelp,
			kRuntimeRemaining,kRuntimeRemainingHelp,
			kInternTemp, kInternTempHelp, kTemperatureValueTemplate,
			kLoadPower, kLoadPowerHelp, kLoadCurrent, kLoadCurrentHelp,
			kPowerStatusSubHeader, kLineVoltage, kLineVoltageHelp,
			kLineFreq, kLineFreqHelp, kOutputVoltage, kOutputVoltageHelp,
			kOutputFreq, kOutputFreqHelp, kBatteryStatusSubHeader, kBattCharge,
			kBattChargeHelp, kBattVoltage, kBattVoltageHelp, kTotalBattPacks,
			kTotalBattPacksHelp, kBadBattPacks, kBadBattPacksHelp, kDegreesC,
			kDegreesF, kPercent, kMinutes, kSeconds, kVAC, kVDC, kHz, kVA,
			kA, kValueNotFound, kCharSet };

	/**
	 * Writes the whole page in one pass in a fixed order: header, system block, power block,
	 * battery block, closing tags. The request and parameter table are not consulted, so the
	 * content depends only on the help setting, the locale and the attribute values.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response,
			Hashtable aParmsHash, LocaleData aLocaleData)
		throws ServletException, IOException
	{
		// Read once and passed to every row helper, so help text is either shown for all rows or
		// for none.
		boolean useHelp = this.parameterHelp();
		// The charset name comes from the resource data; OutputStreamWriter throws on a null or
		// unknown encoding name, so each locale's resources must define CharacterSet.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), aLocaleData.getProperty(kCharSet)));

		out.print("<html lang=\"");
		out.print(aLocaleData.getLocale().toString());
		out.println("\">");

		// Print header
		String charset = aLocaleData.getProperty(kCharSet);
		// The same charset is handed to the page head so the declared encoding matches the bytes
		// the writer produces.
		WebSpec.Generator(aLocaleData.getProperty(kTitleOfPage), out, charset);
		WebSpec.HeaderBar(aLocaleData.getProperty(kUPSSystemStatusHeader), "/contexthelp?page=DeviceModel.htm#Status", out);
		WebSpec.SubHeaderBar(aLocaleData.getProperty(kUPSSystemParametersStatusSubHeader), out);
		WebSpec.BlankRow(out);

		// The device state row comes first and ends with its own blank row; the other rows in this
		// block are written back to back.
		printUPSDeviceState(out, aLocaleData, useHelp);
		printLabelAndDoubleValue(out, aLocaleData, kUPSLoad, kPercent, 1, kUPSLoadHelp, useHelp, kValueNotFound, OutputLineLoad.kOid);
		printLabelAndValue(out, aLocaleData, kRuntimeRemaining, kMinutes, kRuntimeRemainingHelp, useHelp, kValueNotFound, RuntimeRemaining.kOid);
		// The temperature row takes both Celsius and Fahrenheit unit keys plus a value template
		// key, so one attribute is shown in both scales.
		printLabelAndTempValues(out, aLocaleData, kInternTemp, 1,
				kDegreesC, kDegreesF, kTemperatureValueTemplate, kInternTempHelp,
				useHelp, kValueNotFound, InternalBatteryTemp.kOid);

		// PICARD features for Stallion and Cougar UPS
		if (isSUStallionUps() | isSUCougarUps()) {
			// These two rows appear only when either feature-mask check is true. Both checks run
			// because the single | does not short-circuit, and each one fetches the feature mask
			// separately.
			printLabelAndValue(out, aLocaleData, kLoadPower, kVA, kLoadPowerHelp, useHelp, kValueNotFound, LoadPower.kOid);
			printLabelAndValue(out, aLocaleData, kLoadCurrent, kA, kLoadCurrentHelp, useHelp, kValueNotFound, LoadCurrent.kOid);
		}

		WebSpec.BlankRow(out);
		WebSpec.SubHeaderBar(aLocaleData.getProperty(kPowerStatusSubHeader), out);
    WebSpec.BlankRow(out);

    // The power block shows input voltage, output voltage and output frequency, each with the same
    // not-found fallback key.
    printLabelAndDoubleValue(out, aLocaleData, kLineVoltage, kVAC, 1, kLineVoltageHelp, useHelp, kValueNotFound, InputLineVoltage.kOid);
    printLabelAndDoubleValue(out, aLocaleData, kOutputVoltage, kVAC, 1, kOutputVoltageHelp, useHelp, kValueNotFound, OutputLineVoltage.kOid);
    printLabelAndDoubleValue(out, aLocaleData, kOutputFreq, kHz, 1, kOutputFreqHelp, useHelp, kValueNotFound, OutputFrequency.kOid);

    WebSpec.BlankRow(out);
		WebSpec.SubHeaderBar(aLocaleData.getProperty(kBatteryStatusSubHeader), out);
		WebSpec.BlankRow(out);

    printLabelAndDoubleValue(out, aLocaleData, kBattCharge, kPercent, 1, kBattChargeHelp, useHelp, kValueNotFound, BatteryCapacity.kOid);
    printLabelAndDoubleValue(out, aLocaleData, kBattVoltage, kVDC, 1, kBattVoltageHelp, useHelp, kValueNotFound, BatteryVoltage.kOid);

    // Unlike the rows above, the pack rows may be omitted, so the battery block can end after the
    // voltage row.
    printBatteryPackInfo(out, aLocaleData, useHelp);

	  WebSpec.ShorterBlankRow(out);

	  // This closes a table the page never opens, so it matches markup written by the WebSpec
	  // header calls.
	  out.println("</table>");
		out.println( "</html>" );
    // Closing flushes the buffered writer and closes the response stream; content still in the
    // buffer would not reach the client otherwise.
    out.close();

	}

	protected void doPost( HttpServletRequest request, HttpServletResponse response,
		Hashtable aParmsHash, LocaleData aLocaleData)
	throws ServletException, IOException
	{
    // POST produces exactly the same page as GET.
    doGet( request, response, aParmsHash, aLocaleData );
    return;
	}


	/**
	 * Return list of resource keys
	 *
	 * @return  String[]
	 *
	 */
	protected String[] getResourceKeys()
  {
    // Returns the shared static array itself, not a copy.
    return theResourceKeys;
  }

	/**
	 * Return resource file name
	 *
	 * @return  String
	 *
	 */
	protected String getResourceFilename()
  {
    // The bundle base name names the I18N.Status properties family that the key list is resolved
    // against.
    return theResourceFile;
  }


/**
 * Writes the device label with the state value, formatted for the locale when a formatter exists,
 * and always follows it with a blank row.
 */
private void printUPSDeviceState( PrintWriter aPrintWriter,  LocaleData aLocaleData, boolean useHelp)
{

  // The state attribute is held as a Vector, and only its first element is displayed; a non-null
  // Vector must hold at least one element, or elementAt(0) throws.
  Object data = get(DeviceState.kOid);
  IFormatter formatter = getFormatter(DeviceState.kOid);
  Object value = null;
  if(null != data)
  {
    value = ((Vector) data).elementAt(0);
  }

  if ( null != value )
  {
		// MakeLabelAndValue makes a label followed by a value,
		// and prints a help string when help is requested
		String stateValue = value.toString();
		// Any exception from the formatter falls back to the raw toString text, so a bad state
		// value still produces a row instead of failing the page.
		try
		{
      if(null != formatter)
      {
        stateValue = formatter.format(stateValue, aLocaleData.getLocale());
      }
    }
    catch(Exception e)
		{
		  stateValue = value.toString();
    }

    // The unit argument is null because a state has no unit.
    WebSpec.MakeLabelAndValue( aLocaleData.getProperty(kDeviceLabel), stateValue,
                               null, aLocaleData.getProperty(kDeviceBusHelp),
                               useHelp, aPrintWriter );
  }
  //else value not fetched
  else
  {
    // When the attribute or its first element is null, the row still appears but shows the
    // not-found text.
    WebSpec.MakeLabelAndValue( aLocaleData.getProperty(kDeviceLabel), aLocaleData.getProperty(kValueNotFound),
	    null, aLocaleData.getProperty(kDeviceBusHelp), useHelp,
	    aPrintWriter);
  }
  WebSpec.BlankRow(aPrintWriter);

} // end printUPSDeviceState

/**
 * The following method is used to print battery pack information.
 * It uses the number of battery packs attribute, falling back to the
 * number of configurable battery packs attribute when the first one
 * is not available, and also prints the number of bad battery packs
 * when that is available.
 */
private void printBatteryPackInfo( PrintWriter aPrintWriter,
																	LocaleData aLocaleData, boolean useHelp)
{
	Object value = null;

	//Print Total Batt Packs
	// Use the number of battery packs attribute
	ObjectId batPacksOID = NumberOfBatteryPacks.kOid;

	// batPacksOID is changed together with value, so the row printed below reads whichever
	// attribute actually answered.
	value = get(batPacksOID);
	if ( value == null )	// if the old one is not supported,
	{
		// Use the number of configurable battery packs attribute.
		batPacksOID = NumberOfBatteriesConfigurable.kOid;
		value = get(batPacksOID);
	}

	// The helper re-reads the attribute by batPacksOID; this null check only decides whether the
	// row exists at all.
	if ( null != value )
	{
		printLabelAndValue(aPrintWriter, aLocaleData, kTotalBattPacks,
											null, kTotalBattPacksHelp, useHelp, kValueNotFound, batPacksOID);
	}
	//else nothing is printed: when battery pack retrieval isn't supported,
	//don't print the "value not found"

	//Print Bad Battery Packs
	value = get(NumberOfBadBatteryPacks.kOid);
	if ( null != value )				// if value not supported, null
		printLabelAndValue(aPrintWriter, aLocaleData, kBadBattPacks,
											null, kBadBattPacksHelp, useHelp, kValueNotFound, NumberOfBadBatteryPacks.kOid);

}


	/**
	 * The following method returns true if the UPS
	 * Feature Mask indicates that it is an SU Stallion UPS
	 */
	private boolean isSUStallionUps()
	{
		// Defaults to false, which is returned when the mask attribute is missing or cannot be
		// parsed.
		boolean about = false;
		UPSFeatureData valueData =
			(UPSFeatureData)get(UPSFeatureMask.kOid);
		if (valueData != null)
		{
			try {
				// Tests bit 0x400 of the mask. For example, a mask of 0x8400 gives true here and
				// also in isSUCougarUps, while 0x8000 gives false here.
				about = (valueData.getFeatureMask() & 0x400 ) != 0;
			}
			catch(NumberFormatException e) {
			}
		}

		return about;
	}

	/**
	 * The following method returns true if the UPS
	 * Feature Mask indicates that it is an SU Cougar UPS
	 */
	private boolean isSUCougarUps()
	{
		// Same structure as isSUStallionUps, but it tests a different bit.
		boolean about = false;
		UPSFeatureData valueData =
			(UPSFeatureData)get(UPSFeatureMask.kOid);
		if (valueData != null)
		{
			try {
				// The NumberFormatException is swallowed, so a mask that cannot be parsed counts
				// as "not this model", and the extra load rows are left out.
				about = (valueData.getFeatureMask() & 0x8000 ) != 0;
			}
			catch(NumberFormatException e) {
			}
		}

		return about;
	}
}
