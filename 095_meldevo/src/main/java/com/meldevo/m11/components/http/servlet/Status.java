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
 * Status servlet showing UPS system, power and battery status.
 */
public class Status extends M11Servlet
{
	private static final String kTitleOfPage				= "TitleOfPage";

	// Main menu header
	private static final String kUPSSystemStatusHeader					= "UPSSystemStatusHeader";

	// ---------------------------------- UPS System parameters sub-header and items
	private static final String kUPSSystemParametersStatusSubHeader	= "UPSSystemParametersStatusSubHeader";
    
    // UPS Device state
    private static final String kDeviceLabel                = "DeviceLabel";
    private static final String kDeviceBusHelp              = "DeviceBus.help";
	
	private static final String kUPSLoad					= "UPSLoad";
	private static final String kUPSLoadHelp				= "UPSLoad.help";
	private static final String kRuntimeRemaining			= "RuntimeRemaining";
	private static final String kRuntimeRemainingHelp		= "RuntimeRemaining.help";

	private static final String kInternTemp					= "InternTemp";
	private static final String kInternTempHelp				= "InternTemp.help";
	private static final String kTemperatureValueTemplate	= "TempValueTemplate";

	private static final String kLoadPower					= "LoadPower";
	private static final String kLoadPowerHelp				= "LoadPower.help";
	private static final String kLoadCurrent				= "LoadCurrent";
	private static final String kLoadCurrentHelp			= "LoadCurrent.help";

	// ---------------------------------- Power status sub-header and items
	private static final String kPowerStatusSubHeader		= "PowerStatusSubHeader";
	private static final String kLineVoltage				= "LineVoltage";
	private static final String kLineVoltageHelp			= "LineVoltage.help";
	private static final String kLineFreq					= "LineFreq";
	private static final String kLineFreqHelp				= "LineFreq.help";

	private static final String kOutputVoltage				= "OutputVoltage";
	private static final String kOutputVoltageHelp			= "OutputVoltage.help";
	private static final String kOutputFreq					= "OutputFreq";
	private static final String kOutputFreqHelp				= "OutputFreq.help";

	// ---------------------------------- Battery status sub-header and items
	private static final String kBatteryStatusSubHeader		= "BatteryStatusSubHeader";
	private static final String kBattCharge					= "BattCharge";
	private static final String kBattChargeHelp				= "BattCharge.help";
	private static final String kBattVoltage				= "BattVoltage";
	private static final String kBattVoltageHelp			= "BattVoltage.help";
	private static final String kTotalBattPacks				= "TotalBattPacks";
	private static final String kTotalBattPacksHelp			= "TotalBattPacks.help";
	private static final String kBadBattPacks				= "BadBattPacks";
	private static final String kBadBattPacksHelp			= "BadBattPacks.help";

	private static final String kValueNotFound				= "ValueNotFound";

    // strings
	private static final String kDegreesC					= "DegreesC";
	private static final String kDegreesF					= "DegreesF";
	private static final String kPercent					= "Percent";
	private static final String kMinutes					= "Minutes";
	private static final String kSeconds					= "Seconds";
	private static final String kVAC						= "VAC";
	private static final String kVDC						= "VDC";
	private static final String kHz							= "Hz";
	private static final String kVA							= "VA";
	private static final String kA							= "A";

    // Character set
    private static final String kCharSet                    = "CharacterSet";
    
    /**
     * The name of the resource bundle
     */
    private final String  theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.Status";

    /**
     * List of resource keys for look-up
     */
    private static final String[] theResourceKeys = 
    {
        kTitleOfPage, 
        kUPSSystemStatusHeader,
		kUPSSystemParametersStatusSubHeader,
        kDeviceLabel,
        kDeviceBusHelp,
        kUPSLoad,
        kUPSLoadHelp,
        kRuntimeRemaining,
        kRuntimeRemainingHelp,
        kInternTemp,
        kInternTempHelp,
        kTemperatureValueTemplate,
        kLoadPower,
        kLoadPowerHelp,
        kLoadCurrent,
        kLoadCurrentHelp,
		kPowerStatusSubHeader,
        kLineVoltage,
        kLineVoltageHelp,
        kLineFreq,
        kLineFreqHelp,
        kOutputVoltage,
        kOutputVoltageHelp,
        kOutputFreq,
        kOutputFreqHelp,
		kBatteryStatusSubHeader,
        kBattCharge,
        kBattChargeHelp,
        kBattVoltage,
        kBattVoltageHelp,
        kTotalBattPacks,
        kTotalBattPacksHelp,
        kBadBattPacks,
        kBadBattPacksHelp,
		kDegreesC,
		kDegreesF,
		kPercent,
		kMinutes,
		kSeconds,
		kVAC,
		kVDC,
		kHz,
		kVA,
		kA,
		kValueNotFound,
        kCharSet,
    };

    
    /**
     * Generate page.
     * @param theRequest Servlet request struct data.
     * @param theResponse Servlet response struct data.
     * @param theParams Servlet data.
     * @param theLocaleData Locale data.
     * @exception javax.servlet.ServletException On invalid request parameters.
     * @exception java.io.IOException On problem handling request or writing
     *            response.
     */
    protected void doGet(HttpServletRequest theRequest,
         HttpServletResponse theResponse, Hashtable theParams,
         LocaleData theLocaleData) throws ServletException, IOException
	{
        // The help flag comes from the base servlet, so it is the same for every row on this page.
        boolean         helpRequested = parameterHelp();
        // The writer wraps the raw response stream, and nothing reaches the client until close()
        // flushes it at the end of doGet.
        PrintWriter     out = new PrintWriter(new OutputStreamWriter(theResponse.getOutputStream(), theLocaleData.getProperty(kCharSet)));
        String          charSet = null;

		// The lang attribute is the locale's toString() form, such as "en_US", with an underscore
		// rather than a hyphen.
		out.print("<html lang=\"");
		out.print(theLocaleData.getLocale().toString());
		out.println("\">");

        // Generate code for the main menu header
        charSet = theLocaleData.getProperty(kCharSet);
        // The character set from the bundle is passed to the page generator. If the bundle has no
        // CharacterSet entry, charSet is whatever getProperty returns for a missing key.
        WebSpec.Generator(theLocaleData.getProperty(kTitleOfPage), out,
            charSet);
		WebSpec.HeaderBar(theLocaleData.getProperty(kUPSSystemStatusHeader),
            "/contexthelp?page=DeviceModel.htm#Status", out);

		// --------------------------- UPS System parameter sub-header and items
		WebSpec.SubHeaderBar(theLocaleData.getProperty(kUPSSystemParametersStatusSubHeader),
            out);
		// Each sub-header is followed by a blank row, and each section ends with one, so the
		// sections keep equal spacing.
		WebSpec.BlankRow(out);

        // Get and print UPS device state
        printUPSDeviceState(out, theLocaleData, helpRequested);

        // Get and print output load percent value
        printLabelAndDoubleValue(out, theLocaleData, kUPSLoad, kPercent, 1,
            kUPSLoadHelp, helpRequested, kValueNotFound, OutputLineLoad.kOid);

        // Get and print runtime remaining
        printLabelAndValue(out, theLocaleData, kRuntimeRemaining, kMinutes,
            kRuntimeRemainingHelp, helpRequested, kValueNotFound, RuntimeRemaining.kOid);

        // Get and print internal temperature
        printLabelAndTempValues(out, theLocaleData, kInternTemp, 1, kDegreesC,
            kDegreesF, kTemperatureValueTemplate, kInternTempHelp,
            helpRequested, kValueNotFound, InternalBatteryTemp.kOid);

        // If this is a StallionUps display Load Power and Load Current
        if (isSUStallionUps())
        {
            // Get and print Load Power
            printLabelAndValue(out, theLocaleData, kLoadPower, kVA,
                kLoadPowerHelp, helpRequested, kValueNotFound,
                LoadPower.kOid);
                
            // Get and print Load Current
            printLabelAndValue(out, theLocaleData, kLoadCurrent, kA,
                kLoadCurrentHelp, helpRequested, kValueNotFound,
                LoadCurrent.kOid);
        }

		// This closes the system section. Load power and current come before it, so they stay
		// inside that section when shown.
		WebSpec.BlankRow(out);

		// -------------------------------- Power status sub-header and items
		WebSpec.SubHeaderBar(theLocaleData.getProperty(kPowerStatusSubHeader),
            out);
		WebSpec.BlankRow(out);

        // Get and print input line voltage
        printLabelAndDoubleValue(out, theLocaleData, kLineVoltage, kVAC, 1,
            kLineVoltageHelp, helpRequested, kValueNotFound,
            InputLineVoltage.kOid);

        // Get and print output line voltage
        printLabelAndDoubleValue(out, theLocaleData, kOutputVoltage, kVAC, 1,
            kOutputVoltageHelp, helpRequested, kValueNotFound,
            OutputLineVoltage.kOid);
       
        // Get and print output frequency
        printLabelAndDoubleValue(out, theLocaleData, kOutputFreq, kHz, 1,
            kOutputFreqHelp, helpRequested, kValueNotFound,
            OutputFrequency.kOid);

		WebSpec.BlankRow(out);

		// -------------------------------- Battery status sub-header and items
		WebSpec.SubHeaderBar(theLocaleData.getProperty(kBatteryStatusSubHeader),
            out);
        WebSpec.BlankRow(out);

        // Get and print battery charge percent
        printLabelAndDoubleValue(out, theLocaleData, kBattCharge, kPercent, 1,
            kBattChargeHelp, helpRequested, kValueNotFound,
            BatteryCapacity.kOid);

        // Get and print battery voltage
        printLabelAndDoubleValue(out, theLocaleData, kBattVoltage, kVDC, 1,
            kBattVoltageHelp, helpRequested, kValueNotFound,
            BatteryVoltage.kOid);

        // Get and print total battery pack count and bad battery pack count if available
        printBatteryPackInfo(out, theLocaleData, helpRequested);

        // The final table close tag matches a table opened by the WebSpec helpers, so the helper
        // calls and this tag must stay paired.
        WebSpec.ShorterBlankRow(out);
		out.println("</table>");
		out.println("</html>");

		// Closing the writer flushes the whole page and also closes the response stream, so
		// nothing may be written after this.
		out.close();
	}

    /**
     * Handle post.  This implementation just passes through to doGet().
     * @param theRequest Servlet request struct data.
     * @param theResponse Servlet response struct data.
     * @param theParams Servlet data.
     * @param theLocaleData Locale data.
     * @exception javax.servlet.ServletException On invalid request parameters.
     * @exception java.io.IOException On problem handling request or writing
     *            response.
     */
    protected void doPost(HttpServletRequest theRequest,
        HttpServletResponse theResponse, Hashtable theParams,
        LocaleData theLocaleData) throws ServletException, IOException
    {
		// POST renders exactly the same read-only page as GET.
		doGet(theRequest, theResponse, theParams, theLocaleData);
    }

    /**
     * Return a list of resource keys for look up in properties file
      * @return          String[] The list of resource keys
     */
    protected String[] getResourceKeys()
    {
        // The base servlet presumably resolves each of these keys from the bundle, so any key used
        // with getProperty should also appear in this list.
        return theResourceKeys;
    }

    /**
     * The resource bundle name
     * @return          String The resource bundle name
    */
    protected String getResourceFilename()
    {
        // This is the bundle base name, resolved per locale as a standard resource bundle family.
        return theResourceFile;
    }
    
    /**
     * Get UPS device state and print label/value.
     * @param thePw Output print writer.
     * @param theLocaleData Localized data.
     * @param theShowHelpLinkFlag Flag if help link shall be displayed.
     */
    private void printUPSDeviceState(PrintWriter thePw, 
        LocaleData theLocaleData, boolean theShowHelpLinkFlag)
    {
        // The state is stored as a Vector, and only its first element is shown. An empty Vector
        // would throw here, because only null is checked.
        Object obj = get(DeviceState.kOid);
        IFormatter formatter = getFormatter(DeviceState.kOid);
        Object val = null;
        if (null != obj)
        {
            val = ((Vector)obj).elementAt(0);
        }

        String formattedVal = null;
        // A missing state still prints the row, showing the value-not-found text instead of
        // skipping it.
        if (null != val)      // Device state information was obtained
        {
            String dTemp = val.toString();

            // Formatting is best effort: any failure falls back to the raw toString() value, so
            // the row is always printed.
            try
            {
                if (null != formatter)
                {
                    formattedVal = formatter.format(dTemp, theLocaleData.getLocale());
                }
                else
                {
                    formattedVal = dTemp;
                }
            }
            catch (Exception e)
            {
                formattedVal = dTemp;
            }

            WebSpec.MakeLabelAndValue(
                theLocaleData.getProperty(kDeviceLabel),
                formattedVal, null,
                theLocaleData.getProperty(kDeviceBusHelp),
                theShowHelpLinkFlag, thePw);
        }
        else
        {
            // Device info was not found, show the value-not-found text
            WebSpec.MakeLabelAndValue(theLocaleData.getProperty(kDeviceLabel),
                theLocaleData.getProperty(kValueNotFound), null,
                theLocaleData.getProperty(kDeviceBusHelp),
                theShowHelpLinkFlag, thePw);
        }

        // A blank row always follows the device state row, whether or not a value was found.
        WebSpec.BlankRow(thePw);
    }
    
    /**
     * Prints the total and bad battery pack rows. Each row is printed only if its tag returns
     * data; otherwise it is omitted rather than marked not found.
     */
    private void printBatteryPackInfo(PrintWriter thePw, 
        LocaleData theLocaleData, boolean theShowHelpLinkFlag)
    {
        // In case the tag identified with kNumberOfBatteryPacks is not available
        // try kNumberOfBatteriesConfigurable
        ObjectId oid = NumberOfBatteryPacks.kOid; 
        // This fetch only tests whether the tag exists; printLabelAndValue reads the value again
        // using the chosen oid.
        Object list = get(oid);
        if (null == list)
        {
            oid = NumberOfBatteriesConfigurable.kOid;
            list = get(oid);
        }
        
        if (null != list)
        {
            printLabelAndValue(thePw, theLocaleData, kTotalBattPacks, null,
                kTotalBattPacksHelp, theShowHelpLinkFlag, kValueNotFound,
                oid);
        }
        
        // The bad-pack row is independent of the total row, so either can appear without the
        // other.
        list = get(NumberOfBadBatteryPacks.kOid);
        if (null != list)
        {            
            printLabelAndValue(thePw, theLocaleData, kBadBattPacks, null, 
                kBadBattPacksHelp, theShowHelpLinkFlag, kValueNotFound,
                NumberOfBadBatteryPacks.kOid);
        }
    }

    /**
     * True only when the feature mask tag is present and has the 0x400 bit set. A missing mask or
     * a parse failure counts as false.
     */
    private boolean isSUStallionUps()
    {
        boolean retVal = false;
        UPSFeatureData featureData = 
            (UPSFeatureData)get(UPSFeatureMask.kOid);
        if (featureData != null)
        {
            // getFeatureMask can throw NumberFormatException, which is treated as "not this
            // model".
            try
            {
                // Bit 0x400 of the feature mask flags a Stallion UPS
                if ((0x400 & featureData.getFeatureMask()) != 0)
                {
                    retVal = true;
                }
            }
            catch (NumberFormatException e) 
            {
                // Do nothing
            }
        }
        return retVal;
    }
}
