/*
 * Builds and applies a UPS configuration web page. doGet writes an HTML form with a small
 * client-side script that checks the device ID, secure page and form headers, line-setting rows
 * (output voltage, bypass and transfer limits, an optional bypass frequency range, sensitivity)
 * and general-setting rows (battery count, device ID, battery replacement date, alarm). All
 * visible text comes from localeData using the keys handed to the base class through
 * getResourceKeys and getResourceFilename. doPost writes each submitted value back through
 * processQueryData or set, then redirects to the GET page. Both paths call
 * isEnableBypassSupported, so the device's feature mask decides which rows appear and which limits
 * are written.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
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
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Configure extends M11Servlet{

	/**
	 * These codes serve two purposes: they are the option values posted back, and they are the
	 * strings compared with the device's current bypass frequency. The comparison ignores case but
	 * not length, so the trailing spaces in "AUTO " and "50/3 " are part of the match.
	 */
	private static final String kAutoFrequency = "AUTO " ;
	private static final String k50HzPlusMinusPt1 = "50/.1" ;
	private static final String k50HzPlusMinus3 = "50/3 " ;
	private static final String k60HzPlusMinusPt1 = "60/.1" ;
	private static final String k60HzPlusMinus3 = "60/3 " ;
	/**
	 * Resource bundle name returned by getResourceFilename.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Configure";

    private static final String kTitleOfPage               = "TitleOfPage";
    private static final String kUPSConfigurationHeader    = "UPSConfigurationHeader";
    private static final String kLineSettingsSubHeader     = "LineSettingsSubHeader";
    private static final String kOutputVoltage             = "OutputVoltage";
    private static final String kOutputVoltageHelp         = "OutputVoltage.help";
    private static final String kHighTransferVoltage       = "HighTransferVoltage";
    private static final String kHighTransferVoltageHelp   = "HighTransferVoltage.help";
    private static final String kLowTransferVoltage        = "LowTransferVoltage";
    private static final String kLowTransferVoltageHelp    = "LowTransferVoltage.help";
    
    private static final String kUpperBypassLimit 		= "UpperBypassLimit";
    private static final String kUpperBypassLimitHelp    = "UpperBypassLimit.help";
    private static final String kLowerBypassLimit 		= "LowerBypassLimit";
    private static final String kLowerBypassLimitHelp    = "LowerBypassLimit.help";
    
    private static final String kPowerQSensitivity         = "PowerQSensitivity";
    private static final String kPowerQSensitivityHelp     = "PowerQSensitivity.help";

    private static final String kBypassFreqRange = "BypassFrequencyRange";
    private static final String kBypassFreqRangeHelp = "BypassFrequencyRange.help";
    private static final String kExtremeFrequencyControl	= "ExtremeFrequencyControl";
    private static final String kExtremeFrequencyControlHelp = "ExtremeFrequencyControl.help";
    private static final String kFreq49pt9to50pt1			= "BypassFreq50HzPt1";
    private static final String kFreq47pt0to53pt0			= "BypassFreq50Hz3";
    private static final String kFreq59pt9to60pt1			= "BypassFreq60HzPt1";
    private static final String kFreq57pt0to63pt0			= "BypassFreq60Hz3";
    private static final String kAuto						= "BypassFreqAuto";

    private static final String kGeneralSettingsSubHeader         = "GeneralSettingsSubHeader";
    private static final String kDeviceID                  = "DeviceID";
    private static final String kDeviceIDHelp              = "DeviceID.help";
    private static final String kBattReplacementDate       = "BattReplacementDate";
    private static final String kNoBattReplacementDate     = "NoBattReplacementDate";
    private static final String kBattReplacementDateHelp   = "BattReplacementDate.help";
    private static final String kXLBatteryCountLabel       = "XLBatteryCount.label";
    private static final String kXLBatteryCountHelp        = "XLBatteryCount.help";
    private static final String kAudibleAlarm              = "AudibleAlarm";
    private static final String kAudibleAlarmHelp          = "AudibleAlarm.help";
    


    private static final String kValueNotFound             = "ValueNotFound";
    private static final String kInvalidCharacter          = "InvalidCharacter";
	private static final String kApplyButton               = "ApplyButton";
	private static final String kCharSet                    = "CharacterSet";
	private static final String kVAC						= "VAC";
	private static final String kFrequencyRange				= "FrequencyRange";
    private static final String kBypassControl				= "BypassControl";

    /**
     * Returned by getResourceKeys for the base class; each constant is a key looked up through
     * localeData.getProperty.
     */
    protected static final String[] theResourceKeys = {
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
	   kCharSet
    };



    public Configure() {
		// Set in the constructor, so it applies before any request is served.
		super.setServletSecurityType(2);
	}

    /**
     * Writes the whole page in one pass. The validation script comes before the Apply button that
     * calls it, and the secure headers come before any field rows.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res, Hashtable queryData, LocaleData localeData)
		throws ServletException, IOException {

		boolean helping = parameterHelp();
		// The writer's encoding and the charset passed to WebSpec.Generator come from the same
		// locale property, so the bytes sent match the declared charset.
		PrintWriter out= new PrintWriter(new OutputStreamWriter(res.getOutputStream(), localeData.getProperty(kCharSet)));
		out.print("<html lang=\"");
		out.print(localeData.getLocale().toString());
		out.println("\">");
		String charset = localeData.getProperty(kCharSet);
		WebSpec.Generator(localeData.getProperty(kTitleOfPage), out, charset);
		
		printValidatingScript(localeData, out);
		
		out.println(get(SecurePageHeader.kOid, getSessionID()));

		// The form posts back to this servlet's own path, so the submission is handled by doPost.
		String action = req.getServletPath();
		out.println(get(SecureFormHeader.kOid, action));

		WebSpec.HeaderBar(localeData.getProperty(kUPSConfigurationHeader),"/contexthelp?page=DeviceModel.htm#Configure",out);
		WebSpec.SubHeaderBar(localeData.getProperty(kLineSettingsSubHeader),out);
		WebSpec.BlankRow(out);
		// Output voltage goes straight to printEEPROMSelectControl, while the four limit rows
		// below use printValidData, which emits nothing when the device returns no value.
		printEEPROMSelectControl(out, localeData, kOutputVoltage, kVAC, kOutputVoltageHelp, helping, kValueNotFound, OutputVoltageSelection.kOid); 
		
		printValidData(out, localeData, kUpperBypassLimit, kVAC, kUpperBypassLimitHelp, helping, kValueNotFound, UpperBypassLimit.kOid); 
		printValidData(out, localeData, kLowerBypassLimit, kVAC, kLowerBypassLimitHelp, helping, kValueNotFound, LowerBypassLimit.kOid); 
		printValidData(out, localeData, kHighTransferVoltage, kVAC, kHighTransferVoltageHelp, helping, kValueNotFound, HighTransferVoltage.kOid); 
		printValidData(out, localeData, kLowTransferVoltage, kVAC, kLowTransferVoltageHelp, helping, kValueNotFound, LowTransferVoltage.kOid); 
			
		// The bypass frequency row appears only when isEnableBypassSupported finds one of its
		// feature bits set.
		if (isEnableBypassSupported())
		{
			printBypassFrequencyControl(localeData,out, helping);	
			WebSpec.BlankRow(out);		
		}
		// A null units argument gives a row with no unit text, because sensitivity has no voltage
		// unit.
		printValidData(out, localeData, kPowerQSensitivity, null, kPowerQSensitivityHelp, helping, kValueNotFound, Sensitivity.kOid); 
		WebSpec.SubHeaderBar(localeData.getProperty(kGeneralSettingsSubHeader),out);
		WebSpec.BlankRow(out);
		printXLBatteryCount(localeData, out, helping);
		printDeviceID(localeData, out, kDeviceIDHelp, helping);
		printReplacementDate(localeData, out, kBattReplacementDateHelp, helping);

		printEEPROMSelectControl(out, localeData, kAudibleAlarm, null, kAudibleAlarmHelp, helping, kValueNotFound, AlarmDelay.kOid); 
		
		
		WebSpec.BlankRow(out);
		// When validateDeviceID returns false, the submission is blocked.
		WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), "validateDeviceID(this.form)", out);
		WebSpec.BlankRow(out);
		WebSpec.BlankRow(out);

		out.println("</table>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");

		// Closing the writer flushes the buffered HTML into the response stream.
		out.close();
		
    }
    
	/**
	 * Emits the JavaScript used by the Apply button. The script finds the device ID box by the
	 * name "new." plus the DeviceID oid, so it depends on the text box being named with that
	 * prefix, the same one used for the date selects.
	 */
	private void printValidatingScript(LocaleData localeData, PrintWriter out) {
		out.println("<SCRIPT Language=\"JavaScript\"><!--");
		out.println("function validateDeviceID(aForm) {");
		out.println("    var fieldName=\"new." + DeviceID.kOid.toString() + "\"");
		out.println("    var anID = aForm[fieldName].value");
		out.println("    for (i=0;i<anID.length;i++) {");
		out.println("        if (!charInRange(anID.charAt(i))){");
		// The localized message is placed inside single quotes in the script.
		out.println("            alert('" + localeData.getProperty(kInvalidCharacter) + "')");
		out.println("            return false");
		out.println("        }");
		out.println("    }");
		out.println("    return true");
		out.println("}");
		out.println("function charInRange(aChar) {");
		// Only ASCII letters, digits, underscore and space are accepted. For example, "UPS-1"
		// fails at '-'. An empty ID passes, because the loop never runs.
		out.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ \"");
		out.println("    return (testString.indexOf(aChar)!=-1)");
		out.println("}");
		out.println("--></SCRIPT>");
		
	}

    /**
     * Applies the submitted form. Each field is handled independently, and the boolean results
     * from processReplacementDate and processXLBatteryCount do not change the redirect.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res, Hashtable queryData, LocaleData localeData)
		throws ServletException, IOException {
		
		processQueryData(queryData, OutputVoltageSelection.kOid);		
		// Only one pair of limits is written per post: the bypass limits when the feature mask
		// allows bypass, otherwise the transfer voltages.
		if (isEnableBypassSupported())
		{
			processQueryData(queryData, UpperBypassLimit.kOid);
			processQueryData(queryData, LowerBypassLimit.kOid);
		}
		else 
		{
			processQueryData(queryData, HighTransferVoltage.kOid);
			processQueryData(queryData, LowTransferVoltage.kOid);
		
		}		
		processQueryData(queryData, Sensitivity.kOid);
		processQueryData(queryData, DeviceID.kOid);
		processQueryData(queryData, AlarmDelay.kOid);
		// The bypass frequency is processed even when the feature test is false. In that case the
		// page shows no such control, so normally no new value is submitted.
		processQueryData(queryData, BypassOutputFrequency.kOid);
		
		processReplacementDate(queryData);
		processXLBatteryCount(queryData);
		

		// Builds "name=session" from the authentication field name and the session ID. For
		// example, a field name "sid" and session "42" give "/configure?sid=42".
		String authenticationName = (String) get(AuthenticationFieldName.kOid);		
        String authenticationParam = 
        	(new StringBuffer()).append(authenticationName).append('=').append(getSessionID()).toString();
		
		// Redirecting makes the browser issue a fresh GET, so the page shows the values as read
		// back after the writes.
		res.sendRedirect("/configure?"+authenticationParam);
		
    }

	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	protected String getResourceFilename() {
		return theResourceFile;
	}

    /**
     * Shows a read-only "value not found" row when the device returns no ID. Otherwise it shows a
     * text box holding the current ID, named after the oid. Either way a blank row follows.
     */
    private void printDeviceID(LocaleData localeData, PrintWriter out, String helpKey, boolean helpOn) {

		// get EEPROM data
		ObjectId id = DeviceID.kOid;
		Object obj = get(id);

		if (null == obj) {
			WebSpec.MakeLabelAndValue(localeData.getProperty(kDeviceID), localeData.getProperty(kValueNotFound), 
					null, localeData.getProperty(helpKey), helpOn, out);
		}
		else {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kDeviceID), obj.toString(), id.toString(), 
					8, 10, localeData.getProperty(helpKey), helpOn, out);
		}

		WebSpec.BlankRow(out);
	}
	
	/**
	 * Skips the row entirely when the oid is null or the device has no value for it, so absent
	 * settings leave no gap in the table.
	 */
	private void printValidData(PrintWriter out, LocaleData localeData, String label, String units, 
			String helpKey, boolean helpOn, String valueNotFoundKey, ObjectId oid) {
        
		if (oid != null && null != get(oid)) {
		    printEEPROMSelectControl(out, localeData, label, units, helpKey, helpOn, valueNotFoundKey, oid);
        }

	}
	/**
	 * Offers counts 0 to 99 as both labels and values, the same range processXLBatteryCount
	 * accepts. Because the list starts at 0, the selected index equals the count: a stored 3
	 * selects index 3, which shows "3". No row is written when the device has no value.
	 */
	private void printXLBatteryCount(LocaleData localeData, PrintWriter out, boolean helpOn) {
		ObjectId oid = NumberOfBatteriesConfigurable.kOid;
		Object obj = get(oid);
		
        if (null != obj) {
            Vector possibleSelections = new Vector(100);
            for (int j=0; j <= 99; j++) {
                possibleSelections.add(new Integer(j));
            }
            
            int xlBatteryCount = 0;
            try {
                // An unparsable value leaves the selection at 0. A parsable value outside 0–99 is
                // passed through unchanged as the index.
                xlBatteryCount = Integer.parseInt(obj.toString());
            }
            catch (Exception e) {
                // unparsable value: keep the default of zero
            }

            WebSpec.MakeLabelAndControl(localeData.getProperty(kXLBatteryCountLabel),
              null, possibleSelections, possibleSelections, xlBatteryCount, oid.toString(),
              localeData.getProperty(kXLBatteryCountHelp), helpOn, out);

            WebSpec.BlankRow(out);
        }
	}
    /**
     * Month names come from the page locale. The label changes when no date is stored, and the
     * help text is printed only when help is on and a key is given.
     */
    private void printReplacementDate(LocaleData localeData, PrintWriter out, String helpKey, boolean helpOn) {
        DateFormatSymbols dfs = new DateFormatSymbols(localeData.getLocale());
	    String[] months = dfs.getMonths();
	    ObjectId oid = LastBatteryReplacementDate.kOid;
	    Object obj = get(oid);
	    if (null == obj) {
	        makeLabelAndDateControl(localeData.getProperty(kNoBattReplacementDate), months, null, oid.toString(), out);
	    }
	    else {
	        // The stored value is cast to Date, so the object returned for this oid must be a
	        // Date.
	        makeLabelAndDateControl(localeData.getProperty(kBattReplacementDate), months, (Date) obj, oid.toString(), out);
	    }
	    if (helpOn && null != helpKey) {
	        WebSpec.LongAnswer(localeData.getProperty(helpKey), out);
	    }
	    
		WebSpec.BlankRow(out);
	}
	
    
    /**
     * Works out which of three options matches the current value, then builds the option list for
     * the unit's nominal frequency. Option order is ±0.1 Hz, ±3 Hz, then automatic, matching the
     * index mapping.
     */
    private void printBypassFrequencyControl(LocaleData localeData, PrintWriter out, boolean helpOn) 
    {
    	Vector options;
    	Vector choices;
    	int theSelectedIndex;
    	ObjectId oid = BypassOutputFrequency.kOid;
    	
        Object obj = null;
		theSelectedIndex = 0;
		String frequencyValue;
		options = new Vector();
		choices = new Vector();
		
		try 
		{
			// If the device returns null, String.valueOf gives "null". That matches none of the
			// codes and falls through to automatic (index 2).
			frequencyValue = String.valueOf(get(oid));
		} 
		catch (Exception e) 
		{
			// Any exception while reading is also treated as automatic.
			frequencyValue = kAutoFrequency;
		}	
		
		// index into the option list: 0 = +/- 0.1 Hz, 1 = +/- 3 Hz, 2 = automatic
		if (frequencyValue.equalsIgnoreCase(k50HzPlusMinus3)) 
		{
			// +/- 3 Hz configuration
			theSelectedIndex = 1;
		} 
		else if (frequencyValue.equalsIgnoreCase(k50HzPlusMinusPt1)) 
		{
			// +/- 0.1 Hz configuration
			theSelectedIndex = 0;
		} 
		else if (frequencyValue.equalsIgnoreCase(k60HzPlusMinus3)) 
		{
			// +/- 3 Hz configuration
			theSelectedIndex = 1;
		} 
		else if (frequencyValue.equalsIgnoreCase(k60HzPlusMinusPt1)) 
		{
			// +/- 0.1 Hz configuration
			theSelectedIndex = 0;
		} 
		else if (frequencyValue.equalsIgnoreCase(kAutoFrequency)) 
		{
			// automatic configuration
			theSelectedIndex = 2;
		} 
		else 
		{
			//default to auto
			theSelectedIndex = 2;
		}
	
		// The mapping above keys on the tolerance only. A stored "60/3 " on a 50 Hz unit still
		// selects index 1, which here is the 50 Hz ±3 option.
		if (is50Hz())
		{
			options.add(localeData.getProperty(kFreq49pt9to50pt1));
			choices.add(k50HzPlusMinusPt1);
			options.add(localeData.getProperty(kFreq47pt0to53pt0));
			choices.add(k50HzPlusMinus3);
			options.add(localeData.getProperty(kAuto));
			choices.add(kAutoFrequency);
		}
		else
		{ 
			options.add(localeData.getProperty(kFreq59pt9to60pt1));
			choices.add(k60HzPlusMinusPt1);

			options.add(localeData.getProperty(kFreq57pt0to63pt0));
			choices.add(k60HzPlusMinus3);
			
			options.add(localeData.getProperty(kAuto));
			choices.add(kAutoFrequency);
		}		

		// Choices supply the posted codes and options the localized labels, paired by position.
		WebSpec.MakeLabelAndControl(localeData.getProperty(kBypassFreqRange), null, options, 
				choices, theSelectedIndex, oid.toString(),
				localeData.getProperty(kBypassFreqRangeHelp), helpOn, out);
		
		
		
    }
    
	/**
	 * Writes a month select and a year select for one date, then hidden fields holding the month
	 * and year shown. Month uses Date's zero-based month, and year adds 1900 to Date.getYear().
	 * Both are -1 when there is no date.
	 */
	private void makeLabelAndDateControl(String label, String[] months, Date date, String aTag, PrintWriter out) {
	    
	    int theSelectedIndex = -1;
	    int theSelectedYear = -1;
	    
	    if (date != null) {
	        theSelectedIndex = date.getMonth();
	        theSelectedYear = date.getYear()+1900;
	    }
	    
		out.println("<TR BGCOLOR=\"#F7F3F7\">");
		out.println("  <TD BGCOLOR=\"#FFFFFF\" colspan=\"2\" HEIGHT=\"6\"><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
		out.println("  <TD width=\"15\" nowrap><IMG SRC=\"/images/invis.gif\" WIDTH=\"1\" HEIGHT=\"1\"></TD>");
		out.print(  "  <TD nowrap class=\"apccontentlabel\">");
		out.print(label);
		out.println("</TD>");
		out.println("  <TD nowrap width=\"20\">&nbsp;</TD>");
		out.println("  <TD width=\"100%\">");

        out.print("    <select size=\"1\" name=\"new.month.");
		out.print(aTag);	
		out.println("\">");
		// If there is no old date, place a null option in the control
		if (null == date) {
		    out.println("<option selected value=\"-1\"> </option>");
		}
		// print the list of selections
		for (int m=0; m<12; m++) {
			if (m == theSelectedIndex) {
				out.print("      <option selected value=\"");
			}
			else {
				out.print("      <option value=\"");
			}
			out.print(m);
			out.print("\">");
			out.print(months[m]);
			out.println("</option>");
		}
		out.println("    </select>");
        out.print("    <select size=\"1\" name=\"new.year.");
		out.print(aTag);	
		out.println("\">");
		// If there is no old date, place a null option in the control
		if (null == date) {
		    out.println("<option selected value=\"-1\"> </option>");
		}
		// Years run from 1993 up to the later of the current year and the stored year, so a stored
		// year after today is still listed. The year options have no value attribute, so the
		// browser posts the year text itself.
		for (int year=1993; year <= Math.max(new Date().getYear()+1900, theSelectedYear); year++) {
		    if (year == theSelectedYear) {
		        out.print("      <option selected>");
		    }
		    else {
		        out.print("      <option>");
		    }
			out.print(year);
			out.println("</option>");
		}
		out.println("    </select>");
		out.println("  </TD>");

		out.println("</TR>");

	    // These carry -1 when there is no date, the same sentinel parseDateField returns for a
	    // missing field.
	    WebSpec.makeHiddenField("month."+aTag, Integer.toString(theSelectedIndex), out);
	    WebSpec.makeHiddenField("year."+aTag, Integer.toString(theSelectedYear), out);
	}


	
	/**
	 * Returns true without writing when no new value was submitted. Returns false without writing
	 * when the value does not decode or falls outside 0–99. Otherwise it returns set's result.
	 * Integer.decode also accepts forms such as "0x10", which becomes 16.
	 */
	private boolean processXLBatteryCount(Hashtable queryData) {
	    boolean answer = true;
	    ObjectId oid = NumberOfBatteriesConfigurable.kOid;
		String newValue = WebSpec.getNewValue(queryData, oid.toString());
		if (null != newValue) {
		    Integer count;
		    try {
		        count = Integer.decode(newValue.trim());
		    }
		    catch (NumberFormatException e) {
		        return false;
		    }
		    if (count.intValue() < 0 || count.intValue() > 99) {
		        return false;
		    }
		    answer = set(oid, count);
		}
		return answer;

	}
	/**
	 * Writes a new replacement date only when both the new month and new year were chosen; the
	 * blank option posts -1, which counts as not chosen. The stored date is always the first of
	 * the month. When the old fields are usable, the write happens only if the new month or year
	 * differs, so resubmitting the same month and year does not write.
	 */
	private boolean processReplacementDate(Hashtable queryData) {
	    boolean answer = true;
	  	ObjectId oid = LastBatteryReplacementDate.kOid;  
		String[] newMonthStr = (String []) queryData.get("new.month."+oid.toString());
		String [] newYearStr = (String []) queryData.get("new.year."+oid.toString());
		String[] monthStr = (String []) queryData.get("old.month."+oid.toString());
		String[] yearStr = (String []) queryData.get("old.year."+oid.toString());
		int month = parseDateField(newMonthStr);
		int year = parseDateField(newYearStr);
	  	if (-1 != month && -1 != year) {
	  		// A year of -1 is excluded by the test above, so any negative year still reaching this
	  		// point is rejected here.
	  		if (month < 0 || month > 11 || year < 0) {
	  			return false;
	  		}
            Date newDate = new Date(year - 1900, month, 1);
            // attempt to convert old date fields
            int oldMonth = parseDateField(monthStr);
            int oldYear = parseDateField(yearStr);
            // Old fields that are missing, unparsable or hold an invalid month cannot be compared,
            // so the new date is written unconditionally.
            if (-1 == oldMonth || -1 == oldYear || oldMonth < 0 || oldMonth > 11) {
                answer = set(oid, newDate);

            }
            else {
            	Date previousDate = new Date(oldYear - 1900, oldMonth, 1);
            	if (!newDate.equals(previousDate))
           		    answer = set(oid, newDate);
            }
	  	}
		
		return answer; 
	}

	/**
	 * Reads only the first submitted value, trimmed. A null array, an empty array, a null entry or
	 * non-numeric text all give -1, as does a literal "-1".
	 */
	private int parseDateField(String[] values) {
		if (null == values || values.length == 0 || null == values[0]) {
			return -1;
		}
		try {
			return Integer.parseInt(values[0].trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Returns true when either bit 0x200 or bit 0x1000 of the feature mask is set. Any exception
	 * while reading, such as a null or differently typed result, makes it false.
	 */
	private boolean isEnableBypassSupported ()
	{
		
		ObjectId oid = UPSFeatureMask.kOid;
		boolean enableBypassSupported = false;
		try 
		{
			UPSFeatureData theData = (UPSFeatureData) get(oid);
			if ((theData.getFeatureMask() & 0x200) != 0)
				enableBypassSupported = true;
			else if ((theData.getFeatureMask() & 0x1000) != 0)
				enableBypassSupported = true;
		} 
		catch (Exception e) 
		{
			enableBypassSupported = false;
		}		
		
		return enableBypassSupported;
		
	}
	/**
	 * Treats the unit as 50 Hz when the whole-number part of the output frequency is below 55. For
	 * example, 49.8 gives 49, which is true, and 59.9 gives 59, which is false. An unparsable
	 * reading, including "null" for a missing value, falls back to 60 and so returns false.
	 */
	private boolean is50Hz()
	{
		boolean ret;
		Float outputFrequency = null;
		ObjectId oid;
		Object obj = null;
		oid = OutputFrequency.kOid;

		try 
		{
			outputFrequency = new Float(String.valueOf(get(oid)));
		} 
		catch (NumberFormatException e) 
		{
			outputFrequency = new Float(60.0);
		}
		ret = ((outputFrequency.intValue() < 55) ? true : false);
	
		return ret;
	
	}
}
