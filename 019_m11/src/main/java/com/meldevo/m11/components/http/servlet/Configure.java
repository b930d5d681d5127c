/*
 * Renders and handles a UPS configuration form covering line voltage, bypass, sensitivity, device
 * ID, battery and alarm settings. doGet reads each current value with get(ObjectId) and writes a
 * labeled control whose field name is built from that ObjectId's string, leaving out rows whose
 * value is missing. doPost hands the submitted fields to processQueryData and the two private
 * process methods, then redirects back to /configure with the session's authentication parameter.
 * isEnableBypassSupported is read on both paths, so the feature mask at post time decides which
 * voltage limit pair is saved. Every visible text comes from localized resource keys, resolved
 * through LocaleData.getProperty.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;
import com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency;
import com.meldevo.m11.ds.powersource.bypass.LowerBypassLimit;
import com.meldevo.m11.ds.powersource.bypass.UpperBypassLimit;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection;
import com.meldevo.m11.ds.powersource.configuration.Sensitivity;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *	Description -
 *	Provides renderer and handler for the Configure page.<BR>
 * 
 */

@SuppressWarnings("serial")
public class Configure extends M11Servlet {

	/**
	 * Bypass frequency codes, used both to recognize the stored value and as the option values
	 * posted back. The trailing spaces are part of the codes, and equalsIgnoreCase also compares
	 * length, so "AUTO" without the space matches none of them and ends up in the auto fallback.
	 */
	private static final String kAutoFrequency = "AUTO ";
	private static final String k50HzPlusMinusPt1 = "50/.1";
	private static final String k50HzPlusMinus3 = "50/3 ";
	private static final String k60HzPlusMinusPt1 = "60/.1";
	private static final String k60HzPlusMinus3 = "60/3 ";

	/**
	 * Bundle base name returned by getResourceFilename; the k* keys below are looked up in it
	 * through localeData.getProperty.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Configure";

	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kUPSConfigurationHeader = "UPSConfigurationHeader";
	private static final String kLineSettingsSubHeader = "LineSettingsSubHeader";
	private static final String kOutputVoltage = "OutputVoltage";
	private static final String kOutputVoltageHelp = "OutputVoltage.help";
	private static final String kHighTransferVoltage = "HighTransferVoltage";
	private static final String kHighTransferVoltageHelp = "HighTransferVoltage.help";

	private static final String kLowTransferVoltage = "LowTransferVoltage";
	private static final String kLowTransferVoltageHelp = "LowTransferVoltage.help";
	
	private static final String kUpperBypassLimit = "UpperBypassLimit";
	private static final String kUpperBypassLimitHelp = "UpperBypassLimit.help";
	
	private static final String kLowerBypassLimit = "LowerBypassLimit";
	private static final String kLowerBypassLimitHelp = "LowerBypassLimit.help";

	private static final String kPowerQSensitivity = "PowerQSensitivity";
	private static final String kPowerQSensitivityHelp = "PowerQSensitivity.help";

	private static final String kBypassControlSettingsSubHeader = "BypassControlSettingsSubHeader";
	private static final String kBypassFreqRange = "BypassFrequencyRange";
	private static final String kBypassFreqRangeHelp = "BypassFrequencyRange.help";

	private static final String kExtremeFrequencyControl = "ExtremeFrequencyControl";
	private static final String kExtremeFrequencyControlHelp = "ExtremeFrequencyControl.help";

	/**
	 * Label keys for the three bypass frequency choices of each nominal frequency;
	 * printBypassFrequencyControl pairs each one with the code constant of the same range.
	 */
	private static final String kFreq49pt9to50pt1 = "BypassFreq50HzPt1";
	private static final String kFreq47pt0to53pt0 = "BypassFreq50Hz3";
	private static final String kFreq59pt9to60pt1 = "BypassFreq60HzPt1";
	private static final String kFreq57pt0to63pt0 = "BypassFreq60Hz3";
	private static final String kAuto =	"BypassFreqAuto";

	private static final String kGeneralSettingsSubHeader = "GeneralSettingsSubHeader";
	private static final String kDeviceID = "DeviceID";
	private static final String kDeviceIDHelp = "DeviceID.help";
	private static final String kBattReplacementDate = "BattReplacementDate";
	private static final String kNoBattReplacementDate = "NoBattReplacementDate";
	private static final String kBattReplacementDateHelp = "BattReplacementDate.help";
	
	private static final String kXLBatteryCountLabel = "XLBatteryCount.label" ;
	private static final String kXLBatteryCountHelp = "XLBatteryCount.help" ;
	
	private static final String kAudibleAlarm =	"AudibleAlarm";
	private static final String kAudibleAlarmHelp =	"AudibleAlarm.help";
	private static final String kValueNotFound = "ValueNotFound";
	private static final String kInvalidCharacter = "InvalidCharacter";
	private static final String kJanuary = "January";
	private static final String kFebruary = "February";
	private static final String kMarch = "March";
	private static final String kApril = "April";
	private static final String kMay = "May";
	private static final String kJune = "June";
	private static final String kJuly = "July";
	private static final String kAugust = "August";
	private static final String kSeptember = "September";
	private static final String kOctober = "October";
	private static final String kNovember = "November";
	private static final String kDecember = "December";

	private static final String kApplyButton = "ApplyButton";
	private static final String kCharSet = "CharacterSet";

	private static final String kVAC = "VAC";
	private static final String kFrequencyRange = "FrequencyRange";
	private static final String kBypassControl = "BypassControl";


	/**
	 * Key list returned by getResourceKeys, next to the bundle name from getResourceFilename.
	 */
	protected final static String[] theResourceKeys = {
		kTitleOfPage,
		kUPSConfigurationHeader,
		kLineSettingsSubHeader,
		kOutputVoltage,
		kOutputVoltageHelp,
		kHighTransferVoltage,
		kHighTransferVoltageHelp,
		kUpperBypassLimit,
		kUpperBypassLimitHelp,
		kLowTransferVoltage,
		kLowTransferVoltageHelp,
		kLowerBypassLimit,
		kLowerBypassLimitHelp,
		kPowerQSensitivity,
		kPowerQSensitivityHelp,
		kBypassFreqRange,
		kBypassFreqRangeHelp,
		kBypassControlSettingsSubHeader,
		kExtremeFrequencyControl,
		kExtremeFrequencyControlHelp,
		kFreq49pt9to50pt1,
		kFreq47pt0to53pt0,
		kFreq59pt9to60pt1,
		kFreq57pt0to63pt0,
		kAuto,
		kGeneralSettingsSubHeader,
		kDeviceID,
		kDeviceIDHelp,
		kBattReplacementDate,
		kNoBattReplacementDate,
		kBattReplacementDateHelp,
		kXLBatteryCountLabel,
		kXLBatteryCountHelp,
		kAudibleAlarm,
		kAudibleAlarmHelp,
		kValueNotFound,
		kApplyButton,
		kVAC,
		kInvalidCharacter,
		kJanuary,
		kFebruary,
		kMarch,
		kApril,
		kMay,
		kJune,
		kJuly,
		kAugust,
		kSeptember,
		kOctober,
		kNovember,
		kDecember,
		kCharSet,
			};

	public Configure() {
		super();
		setServletSecurityType(2);
	}

	/**
	 * Builds the whole page top to bottom through one writer. The script has to come before the
	 * buttons that call it. The secure form header opens the form that the closing tags at the end
	 * close, so the sections have to stay in this order.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse response, Hashtable queryData, LocaleData localeData)
		throws ServletException, IOException{
		boolean helpOn = parameterHelp();
	    // Encodes with the charset named by the locale's CharacterSet entry, the same value passed
	    // to WebSpec.Generator below.
	    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), localeData.getProperty(kCharSet)));
		out.print("<html lang=\"");
        out.print(localeData.getLocale().toString());
        out.println("\">");

		String charSet = null;
		charSet = localeData.getProperty(kCharSet);
		WebSpec.Generator(localeData.getProperty(kTitleOfPage),out, charSet);

		boolean browserIsIE = false;
		boolean myOSisWindows = false;

		String useragent = req.getHeader("User-Agent");
		// A missing User-Agent header becomes an empty string, so the "wind" test below finds
		// nothing and no null check is needed.
		useragent = (null == useragent) ? "" : useragent.toLowerCase();
		if (M11Debug.Development) M11Debug.log("useragent = " + useragent);

		// check for browser type
		if (useragent.indexOf("wind") >= 0) { browserIsIE = true; }

		// os.name describes the host running this servlet, not the client. browserIsIE, above, is
		// set for any agent string containing "wind", whatever the browser.
		String myos = System.getProperty("os.name").toLowerCase();
		if (M11Debug.Development) M11Debug.log("myos = " + myos);

		// check for os type
		if (myos.indexOf("wind") >= 0) { myOSisWindows = true; }

		if (M11Debug.Development) M11Debug.log("isIE = " + browserIsIE +
				" myOSisWindows = " + myOSisWindows);
		// diffOS is true when exactly one side matched "wind". For example, a Windows client with
		// a non-Windows server gives true != false, which is true.
		printValidatingScript(localeData, out, (browserIsIE != myOSisWindows));
	
		// get returns ready-made header markup as a String, printed unchanged.
		out.println((String)this.get(SecurePageHeader.kOid,this.getSessionID()));// insert secure page and form headers

		String slashServletName = req.getServletPath();
		// The form header is built from the request's servlet path rather than from a fixed name.
		out.println((String)this.get(SecureFormHeader.kOid,slashServletName));// insert secure page and form headers

	    WebSpec.HeaderBar(localeData.getProperty(kUPSConfigurationHeader), "/contexthelp?page=DeviceModel.htm#Configure", out);
	    WebSpec.SubHeaderBar(localeData.getProperty(kLineSettingsSubHeader), out);
		WebSpec.BlankRow(out);
		// Output voltage is always written. The four limits go through printValidData, so a limit
		// whose get returns null gets no row at all.
		printEEPROMSelectControl(out, localeData, kOutputVoltage, kVAC, kOutputVoltageHelp, helpOn, kValueNotFound, OutputVoltageSelection.kOid);
		printValidData(out, localeData, kUpperBypassLimit, kVAC, kUpperBypassLimitHelp, helpOn, kValueNotFound, UpperBypassLimit.kOid);
		printValidData(out, localeData, kLowerBypassLimit,kVAC,  kLowerBypassLimitHelp, helpOn, kValueNotFound, LowerBypassLimit.kOid);
		printValidData(out, localeData, kHighTransferVoltage, kVAC,  kHighTransferVoltageHelp, helpOn, kValueNotFound, HighTransferVoltage.kOid);
		printValidData(out, localeData, kLowTransferVoltage, kVAC,  kLowTransferVoltageHelp, helpOn, kValueNotFound, LowTransferVoltage.kOid);
		// the bypass freq control is conditional since it's not always supported.
		if(true == isEnableBypassSupported())
		{
			// Written only when the feature mask reports bypass support. doPost still processes
			// BypassOutputFrequency either way.
			printBypassFrequencyControl(localeData, out, helpOn);
			WebSpec.BlankRow(out);
		}
		// Sensitivity has no unit, so null is passed where the others pass the VAC key.
		printValidData(out, localeData, kPowerQSensitivity, null, kPowerQSensitivityHelp, helpOn, kValueNotFound, Sensitivity.kOid);

		// spit out 'general settings' subheader and body contents
		WebSpec.SubHeaderBar(localeData.getProperty(kGeneralSettingsSubHeader), out);
		WebSpec.BlankRow(out);

		// The battery count row is written only when a stored count exists; the device ID, date
		// and alarm rows follow in that order.
		printXLBatteryCount( localeData , out , helpOn ) ;
		printDeviceID(localeData, out, kDeviceIDHelp, helpOn);
		printReplacementDate(localeData, out, kBattReplacementDateHelp, helpOn);
		printEEPROMSelectControl(out, localeData, kAudibleAlarm, null, kAudibleAlarmHelp, helpOn, kValueNotFound, AlarmDelay.kOid);
		
		// The apply button runs validateDeviceID from printValidatingScript. That function alerts
		// and returns false at the first character outside the allowed set.
		WebSpec.BlankRow(out);

		// print 'apply' button, validating the device ID before submit
		WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), "validateDeviceID(this.form)", out );
		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);
		// The table and the form were opened by the WebSpec and secure header output above, not in
		// this method.
		out.println("</table>");

		out.println("</form>");
		// close off the page and buffer
		out.println("</body>");
		out.println("</html>");

		// flush and return the data
		out.close();
	}

	/**
	 * Writes two JavaScript functions. validateDeviceID reads the field "new." plus the DeviceID
	 * object id, which must match the name the text box from printDeviceID ends up with. It tests
	 * each character with charInRange. Normally only ASCII letters, digits, space and !@#$%^&*()._
	 * pass, so "UPS-1" is rejected at the hyphen.
	 */
	private void printValidatingScript(LocaleData localeData, PrintWriter out, boolean diffOS){
		if (M11Debug.Development) M11Debug.log("different OS: " + diffOS);
		String aLocale = localeData.getLocale().getLanguage();
		boolean isJapan = false;
		// indexOf matches any language code containing "ja", not only an exact "ja".
		if (0 <= aLocale.indexOf("ja")) { isJapan = true; }
		out.println("<SCRIPT Language=\"JavaScript\"><!--");
		out.println("function validateDeviceID(aForm) {");
		out.println("    var fieldName=\"new."+DeviceID.kOid.toString()+"\"");
		out.println("    var anID = aForm[fieldName].value");
		out.println("    for (i=0;i<anID.length;i++) {");
		out.println("        if (!charInRange(anID.charAt(i))){");
		out.println("            alert('"+localeData.getProperty(kInvalidCharacter)+"')");
		out.println("            return false");
		out.println("        }");
		out.println("    }");
		out.println("    return true");
		out.println("}");
		out.println("function charInRange(aChar) {"); 
		// With a Japanese locale and a client/server OS mismatch, every character is accepted.
		// Otherwise the fixed ASCII list applies.
		if (diffOS && isJapan){
			out.println("    return true");
		}else{
			out.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*()._ \"");
			out.println("    return (testString.indexOf(aChar)!=-1)");
		}
		out.println("}");
		out.println("--></SCRIPT>"); 
	}

	/**
	 * Saves the posted fields in a fixed order, then redirects. A bypass-capable device saves only
	 * the upper and lower bypass limits, and any other device saves only the high and low transfer
	 * voltages, so the other pair is ignored. The redirect happens whatever the date and battery
	 * count methods return.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable queryData, LocaleData localeData)
		throws ServletException, IOException
	{
		processQueryData(queryData, OutputVoltageSelection.kOid);
		// which limits are set depends on whether the device supports bypass.
		if (true == this.isEnableBypassSupported()) {
			processQueryData(queryData, UpperBypassLimit.kOid);
			processQueryData(queryData, LowerBypassLimit.kOid);

		} else {
			processQueryData(queryData, HighTransferVoltage.kOid);
			processQueryData(queryData, LowTransferVoltage.kOid);
		}
		processQueryData(queryData, Sensitivity.kOid);
		processQueryData(queryData, DeviceID.kOid);
		processQueryData(queryData, AlarmDelay.kOid);
		processQueryData(queryData, BypassOutputFrequency.kOid);

		processReplacementDate(queryData);

		processXLBatteryCount( queryData );

		// The redirect URL takes the form "/configure?<field>=<sessionId>", with the field name
		// read from the AuthenticationFieldName object. The browser then loads the page with GET
		// instead of repeating the post.
		String aUrlAuthenticationField = (String)this.get(AuthenticationFieldName.kOid);
		String aRedirectDestinationPage = aUrlAuthenticationField + "=" + this.getSessionID();

		response.sendRedirect( "/configure?" + aRedirectDestinationPage );
	}
										 
	protected String[] getResourceKeys() {
		return theResourceKeys;
	}
	protected String getResourceFilename() {
		return theResourceFile;
		}

	/**
	 * With no stored ID the row shows the ValueNotFound text and no input. Otherwise it shows a
	 * text box named from the DeviceID object id, holding the value's toString.
	 */
	private void printDeviceID(LocaleData localeData, PrintWriter out, String aHelpKey, boolean helpOn)
	{
		ObjectId theDeviceId = DeviceID.kOid;
		Object aValue = this.get(theDeviceId);

		if(null == aValue)
			WebSpec.MakeLabelAndValue(localeData.getProperty(kDeviceID), localeData.getProperty(kValueNotFound), null, localeData.getProperty(aHelpKey), helpOn, out);
		else	
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kDeviceID), aValue.toString(),
										theDeviceId.toString(), 8, 10, localeData.getProperty(aHelpKey), helpOn, out);

		WebSpec.BlankRow(out);
	}

	/**
	 * Writes a row only when anOid is non-null and get returns a value for it. Otherwise the
	 * setting is left out of the page entirely.
	 */
	private void printValidData(	PrintWriter out, LocaleData localeData, String aLabelKey, String aUnit,
									String aHelpKey, boolean helpOn, String aStatusKey, ObjectId anOid)
	{	
		if((null != anOid) && (null != this.get(anOid)))
		printEEPROMSelectControl(out, localeData, aLabelKey, aUnit, aHelpKey, helpOn, aStatusKey, anOid);
	}
	
	/**
	 * Offers counts 0 to 99, using the same Integer list for labels and values, so the selected
	 * index equals the count. A stored "4" selects index 4, which shows and posts 4. With no
	 * stored value nothing is written, not even the blank row.
	 */
	private void printXLBatteryCount( LocaleData aLocaleData , PrintWriter out , boolean aHelpOn )
	{
		Object lDbValue;
		int lSelectedIndex = 0;
		ObjectId theOid = NumberOfBatteriesConfigurable.kOid;  
		
		lDbValue = this.get(theOid);
		if( null != lDbValue )
		{
			// counts 0..99; the list index equals the count
			final int listSize = 100 ;
			Vector lLabels = new Vector( listSize );
			for( int i = 0 ; i <= 99 ; i ++ ){
				Integer intO = new Integer(i);
				lLabels.add((Object)intO);
			}	

			// A stored value that is not a plain decimal integer falls back to index 0.
			try{lSelectedIndex= Integer.parseInt(lDbValue.toString());}
			catch(Exception e){lSelectedIndex=0;}
			WebSpec.MakeLabelAndControl(aLocaleData.getProperty( kXLBatteryCountLabel ), null,
										lLabels, lLabels,
										lSelectedIndex, theOid.toString(), 
										aLocaleData.getProperty( kXLBatteryCountHelp ), aHelpOn, out);
			WebSpec.BlankRow(out);
			return;
		}

	}

	// works only for java.util.Date objects
	private void printReplacementDate(LocaleData localeData, PrintWriter out, String aHelpKey, boolean helpOn)
	{
		// Index 0 to 11 follows Calendar.MONTH numbering, which makeLabelAndDateControl uses both
		// to pick the month and as each option's value.
		String[] lDBMonths = new String[ 12 ];
		lDBMonths[ 0 ] = localeData.getProperty(kJanuary);
		lDBMonths[ 1 ] = localeData.getProperty(kFebruary);
		lDBMonths[ 2 ] = localeData.getProperty(kMarch);
		lDBMonths[ 3 ] = localeData.getProperty(kApril);
		lDBMonths[ 4 ] = localeData.getProperty(kMay);
		lDBMonths[ 5 ] = localeData.getProperty(kJune);
		lDBMonths[ 6 ] = localeData.getProperty(kJuly);
		lDBMonths[ 7 ] = localeData.getProperty(kAugust);
		lDBMonths[ 8 ] = localeData.getProperty(kSeptember);
		lDBMonths[ 9 ] = localeData.getProperty(kOctober);
		lDBMonths[ 10 ] = localeData.getProperty(kNovember);
		lDBMonths[ 11 ] = localeData.getProperty(kDecember);

		ObjectId theReplacementDateId = LastBatteryReplacementDate.kOid;
		Object aValue = this.get(theReplacementDateId);
		// With no stored date the label switches to the NoBattReplacementDate text and both
		// selects start on a blank entry. A non-null value is cast to java.util.Date.
		if(null == aValue)
			makeLabelAndDateControl(localeData.getProperty(kNoBattReplacementDate), lDBMonths,
									null, theReplacementDateId.toString(), out);
		else
			makeLabelAndDateControl(localeData.getProperty(kBattReplacementDate), lDBMonths,
					(java.util.Date)aValue, theReplacementDateId.toString(), out);

		// Help text is written only when help is on and a help key was given.
		if (helpOn && (null != aHelpKey))
			WebSpec.LongAnswer(localeData.getProperty(aHelpKey), out);

		WebSpec.BlankRow(out);
	}

	/**
	 * Sorts the stored code into three kinds, plus or minus 3, plus or minus 0.1, or auto,
	 * ignoring whether it names 50 or 60 Hz. It then builds options only for the nominal frequency
	 * reported by is50Hz. A stored "60/3 " on a device where is50Hz is true therefore selects
	 * index 1, and that option posts "50/3 ".
	 */
	private void printBypassFrequencyControl(LocaleData localeData, PrintWriter out, boolean helpOn)
	{
		Object aValue;
		int selector = 0;

		ObjectId theOid = BypassOutputFrequency.kOid; 
		Vector<String> freqFields = new Vector<String>();
		Vector<String> freqFieldSelsAndStrs = new Vector<String>();
		
		String aBypassFreq;
		try {
			// String.valueOf turns a null result into "null", which matches no code and falls back
			// to auto. The catch handles only exceptions thrown by get.
			aBypassFreq = String.valueOf(get(theOid));
		} catch(Exception e) {
			aBypassFreq = kAutoFrequency;
		}

		//possible values:
		//"50/3 ", "50/.1", "AUTO ", "60/3 ", "60/.1"
		boolean bPlusMinus3 = false;
		
		boolean bPlusMinusPt1 = false;

		boolean bAutoFrequency = false;

		if(aBypassFreq.equalsIgnoreCase(k50HzPlusMinus3)) {
			bPlusMinus3 = true;
		}
		else if(aBypassFreq.equalsIgnoreCase(k50HzPlusMinusPt1)) {
			bPlusMinusPt1 = true;
		}
		else if(aBypassFreq.equalsIgnoreCase(k60HzPlusMinus3)) {
			bPlusMinus3 = true;
		}
		else if(aBypassFreq.equalsIgnoreCase(k60HzPlusMinusPt1)) {
			bPlusMinusPt1 = true;
		}
		//see if it's auto
		else if(aBypassFreq.equalsIgnoreCase(kAutoFrequency)) {
			bAutoFrequency = true;
		}
		
		//any unrecognized value falls back to auto.
		if(!bPlusMinus3 && !bPlusMinusPt1 && !bAutoFrequency) {
			bAutoFrequency = true;
		}

		/* Build the label list and the matching value list for the
		 * output frequency, then select the entry of the current value.
		 */
		if(is50Hz()) {
			// Labels and values are added in parallel: index 0 is plus or minus 0.1, 1 is plus or
			// minus 3, and 2 is auto. The selector values must follow this order.
			freqFields.add(localeData.getProperty( kFreq49pt9to50pt1 ));
			freqFieldSelsAndStrs.add(k50HzPlusMinusPt1);
			if(bPlusMinusPt1) selector = 0;

			freqFields.add((localeData.getProperty( kFreq47pt0to53pt0 )));
			freqFieldSelsAndStrs.add(k50HzPlusMinus3);
			if(bPlusMinus3) selector = 1;

			freqFields.add(localeData.getProperty( kAuto ));
			freqFieldSelsAndStrs.add(kAutoFrequency);
			if(bAutoFrequency) selector = 2;
		}
		else { //60 hz
			// Same order as the 50 Hz branch, so the selector indexes set for each kind hold for
			// both.
			freqFields.add(localeData.getProperty( kFreq59pt9to60pt1 ));
			freqFieldSelsAndStrs.add(k60HzPlusMinusPt1);
			if(bPlusMinusPt1) selector = 0;

			freqFields.add(localeData.getProperty( kFreq57pt0to63pt0 ));
			freqFieldSelsAndStrs.add(k60HzPlusMinus3);
			if(bPlusMinus3) selector = 1;

			freqFields.add(localeData.getProperty( kAuto ));
			freqFieldSelsAndStrs.add(kAutoFrequency);
			if(bAutoFrequency) selector = 2;
		}
		// The selector indexes both the label list and the value list, and the field is named from
		// the BypassOutputFrequency object id.
		WebSpec.MakeLabelAndControl(localeData.getProperty( kBypassFreqRange ),
									null,
									freqFields,
									freqFieldSelsAndStrs,
									selector,
									theOid.toString(), localeData.getProperty( kBypassFreqRangeHelp ),
									helpOn, out);
	}

	/**
	 * Writes one table row with month and year selects named "new.month.<suffix>" and
	 * "new.year.<suffix>". It then writes hidden fields "month.<suffix>" and "year.<suffix>"
	 * holding the month and year shown, -1 each when there is no date.
	 */
	private void makeLabelAndDateControl(String aLabel, String[] months,
						Date aSelectedDate, String aFieldSuffix, PrintWriter out) {

		// -1 means no date. It is also the value of the blank option and the value
		// processReplacementDate tests for.
		int selectedMonth = -1,  selectedYear = -1;
		int lFirstYearInDropDown = 1993 ;
		// The year list ends at the current year when the page is rendered. A stored year later
		// than that extends the list to it.
		int lLastYearInDropDown = new GregorianCalendar().get(java.util.Calendar.YEAR) ;
		
		if(aSelectedDate != null)
		{
			GregorianCalendar aCal = new GregorianCalendar();
			aCal.setTime(aSelectedDate);
			// Calendar.MONTH is zero-based, so January is 0, which lines up with the months array
			// and the option values.
			selectedMonth = aCal.get(java.util.Calendar.MONTH);
			selectedYear = aCal.get(java.util.Calendar.YEAR);
			if( selectedYear > lLastYearInDropDown )
				lLastYearInDropDown = selectedYear ;
		}

		out.println("<TR BGCOLOR=\"#F7F3F7\">");
		out.println("  <TD BGCOLOR=\"#FFFFFF\" colspan=\"2\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
		out.println("  <TD width=\"15\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");

		out.print("  <TD nowrap class=\"apccontentlabel\">");
		out.print(aLabel);
		out.println("</TD>");

		out.println("  <TD nowrap width=\"20\">&nbsp;</TD>");
		out.println("  <TD width=\"100%\">");
		
		out.print("    <select size=\"1\" name=\"new.month.");
		out.print(aFieldSuffix);
		out.println("\">");
		// with no date, preselect an empty entry so the first month and year aren't selected
		if(null == aSelectedDate)
			out.println("<option selected value=\"-1\"> </option>");

		// Writes exactly 12 month options; each option value is the month index, not its name.
		int indx=0;
		while(indx < 12)
		{
			if(indx == selectedMonth)
				out.print("      <option selected value=\"");
			else
				out.print("      <option value=\"");
			out.print(indx);
			out.print("\">");
			out.print(months[indx]);
			out.println("</option>");
			indx ++;
		}
		out.println("    </select>");

		// year
		out.print("    <select size=\"1\" name=\"new.year.");
		out.print(aFieldSuffix);
		out.println("\">");
		if(null == aSelectedDate)
			out.println("<option selected value=\"-1\"> </option>");
		// Years from 1993 to the later of the current and the stored year are offered; a stored
		// year before 1993 leaves no year option marked selected.
		for( int i = lFirstYearInDropDown ; i <= lLastYearInDropDown ; i ++ ){
			if( i == selectedYear){
				out.print("      <option selected>");
			}else{
				out.print("      <option>");
			}
			out.print( i );
			out.println("</option>");
		}

		out.println("    </select>");
		out.println("  </TD>");
		out.println("</TR>");
		// The hidden fields get the shown values, or -1 and -1 when aSelectedDate was null.
		WebSpec.makeHiddenField("month." + aFieldSuffix, Integer.toString(selectedMonth), out);
		WebSpec.makeHiddenField("year." + aFieldSuffix, Integer.toString(selectedYear), out);
	}

	/**
	 * A missing field returns true without setting anything. Integer.decode also accepts forms
	 * such as "0x10" or "010", the latter read as octal 8. A non-numeric value throws
	 * NumberFormatException out of this method. A count outside 0 to 99 returns false before any
	 * set.
	 */
	private boolean processXLBatteryCount(Hashtable queryData)
	{
		boolean success = true;
		ObjectId theID = NumberOfBatteriesConfigurable.kOid;
		String aNewValue = WebSpec.getNewValue(queryData, theID.toString());

		if(null != aNewValue)
		{
			Integer aCount = Integer.decode(aNewValue);
			// counts 0..99, as offered by the page
			if( aCount.intValue() < 0 || aCount.intValue() > 99 )
				return false;
			success = set(theID, aCount);
		}
		
		return success;
	}

	// works only for java.util.Date objects
	private boolean processReplacementDate(Hashtable queryData)
	{
		// Reads the new and old month and year, each a String array whose first element is parsed.
		// If either new part is -1 nothing is saved and true is returned. Otherwise the new date
		// is saved when no old date exists or when the old month or year differs. For example,
		// changing only the month from 1 to 2 triggers the set.
		boolean success = true;

		ObjectId aDateId = LastBatteryReplacementDate.kOid;
	
		String[] aMonthParam = (String[])queryData.get("new.month." + aDateId.toString());
		String[] aYearParam = (String[])queryData.get("new.year." + aDateId.toString());
		String[] oldMonthParam = (String[])queryData.get("old.month." + aDateId.toString());
		String[] oldYearParam = (String[])queryData.get("old.year." + aDateId.toString());
		
		int numMonth, numYear;

		numMonth = Integer.parseInt(aMonthParam[0]);
		numYear = Integer.parseInt(aYearParam[0]);
		
		if( numMonth != -1 && numYear != -1 )
		{
			// The day is fixed at 1, so only month and year decide equality. The constructor
			// leaves the time fields at zero, which is why the two Dates compare equal when month
			// and year match.
			GregorianCalendar aCal = new GregorianCalendar(numYear, numMonth, 1);
			java.util.Date aSelectedDate = aCal.getTime();

			// if old date does not match new date...we have a new value...so do the "set".
			numMonth = Integer.parseInt(oldMonthParam[0]);
			numYear = Integer.parseInt(oldYearParam[0]);
			

			if( numMonth != -1 && numYear != -1 )
			{
				// Reuses the same calendar, so set keeps the zeroed time fields and only year,
				// month and day change.
				aCal.set( numYear, numMonth, 1 );
				java.util.Date oldSelectedDate = aCal.getTime();
				
				if( !aSelectedDate.equals( oldSelectedDate ) )
				{
					success = set(aDateId, aSelectedDate);
				}
			}
			else // we have no old date, and a new one, so go ahead and do the set.
			{
				success = set(aDateId, aSelectedDate);
			}
		}

		return success;
	}

	/**
	 * Reads the UPS feature mask and returns whether the device supports bypass.
	 * @return true if the device supports bypass voltage range.  false otherwise.
	 */
	
	private boolean isEnableBypassSupported(){
		// Returns true when any of four feature mask bits is set. Any exception from get, the cast
		// or a null result leaves the answer false. Both doGet and doPost branch on this result.
		boolean bRetVal = false;
		
		ObjectId id = UPSFeatureMask.kOid;
		
		try{
			UPSFeatureData uPSFeatData = (UPSFeatureData)get(id);

			/* now mask the UPSFeatureData */			
			if((0 != (uPSFeatData.getFeatureMask() & 0x200)) ||
			  (0 != (uPSFeatData.getFeatureMask() & 0x1000)) 	||
			  (0 != (uPSFeatData.getFeatureMask() & 0x10000)) ||
			  (0 != (uPSFeatData.getFeatureMask() & 0x8000)) )	
			{
				// ok to display settings 
				 bRetVal = true;
			}
		}catch(Exception e){
		}	

		return bRetVal;
	}
	
	/*
	 * This method checks the output frequency to see if we're on a 50Hz
	 * or 60Hz device.
	 */
	
	private boolean is50Hz()
	{
		// Parses the output frequency's string form and truncates it, treating anything below 55
		// as 50 Hz. "49.8" gives 49 and true; "59.9" gives 59 and false. An unparsable value,
		// including "null" from a missing one, is treated as 60 Hz. Other exceptions from get are
		// not caught.
		ObjectId theIdOfTheObjectDesired = OutputFrequency.kOid;
		Object oReply = null;
		Float outputFrequency;
		try{
			outputFrequency = new Float(String.valueOf(get(theIdOfTheObjectDesired))); 
		}catch(NumberFormatException nfe){
			outputFrequency = new Float(60.0);
		}
		
		boolean bReturnedValue = (outputFrequency.intValue() < 55);
		
		return bReturnedValue;
	}

}
