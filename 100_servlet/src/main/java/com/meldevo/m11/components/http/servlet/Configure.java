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

 /**
  *  Configure servlet generates servlet page for Configuration workgroup. After
  *  the user selects the Apply Button, the posted values are stored and the
  *  client is redirected back to this servlet to show the current configuration.
  */

 public class Configure extends M11Servlet
 {

    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Configure";

    private static final String kTitleOfPage  = "TitleOfPage";          // resource key

    // Key value for picking the title header for the form
    private static final String kUPSConfigurationHeader  = "UPSConfigurationHeader";

    //SubHeader Label for Line Settings on Configurations page
    private static final String kLineSettingsSubHeader  = "LineSettingsSubHeader";

    // Property resource key for output voltage.
    private static final String kOutputVoltage  = "OutputVoltage";

    // Property resource key for help about output voltage.
    private static final String kOutputVoltageHelp = "OutputVoltage.help";


   // Property resource key for high transfer voltage.
    private static final String kHighTransferVoltage = "HighTransferVoltage";
    // Property resource key for help about high transfer voltage.
    private static final String kHighTransferVoltageHelp = "HighTransferVoltage.help";

   // Property resource key for upper bypass limit.
    private static final String kUpperBypassLimit = "UpperBypassLimit";
   // Property resource key for help about upper bypass limit.
    private static final String kUpperBypassLimitHelp = "HighTransferVoltage.help";

    // Property resource key for low transfer voltage.
    private static final String kLowTransferVoltage = "LowTransferVoltage";
    // Property resource key for help about low transfer voltage.
    private static final String kLowTransferVoltageHelp = "LowTransferVoltage.help";

   // Property resource key for lower bypass limit.
    private static final String kLowerBypassLimit = "LowerBypassLimit";
   // Property resource key for help about lower bypass limit.
    private static final String kLowerBypassLimitHelp = "LowTransferVoltage.help";

    // Property resource key for power quality sensitivity.
    private static final String kPowerQSensitivity = "PowerQSensitivity";
    // Property resource key for help about power quality sensitivity.
    private static final String kPowerQSensitivityHelp = "PowerQSensitivity.help";

   //SubHeader Label for Bypass Control Settings on Configurations page
    private static final String kBypassControlSettingsSubHeader  = "BypassControlSettingsSubHeader";

   // Property resource key for extreme frequency control.
    private static final String kExtremeFrequencyControl = "ExtremeFrequencyControl";
   // Property resource key for help about extreme frequency control
    private static final String kExtremeFrequencyControlHelp = "ExtremeFrequencyControl.help";

    // Property resource key for 50 Hz tolerance level: 0.1
    private static final String kFreq49pt9to50pt1 = "freq49pt9to50pt1";
    // Property resource key for 50 Hz tolerance level: 3.0
    private static final String kFreq47pt0to53pt0 = "freq47pt0to53pt0";
    // Property resource key for 60 Hz tolerance level: 0.1
    private static final String kFreq59pt9to60pt1 = "freq59pt9to60pt1";
    // Property resource key for 60 Hz tolerance level: 3.0
    private static final String kFreq57pt0to63pt0 = "freq57pt0to63pt0";

    //SubHeader Label for General Settings on Configurations page
    private static final String kGeneralSettingsSubHeader  = "GeneralSettingsSubHeader";

    // Property resource key for device ID.
    private static final String kDeviceID = "DeviceID";

    // Property resource key for help about device ID.
    private static final String kDeviceIDHelp = "DeviceID.help";

    // Property resource key for battery replacement date.
    private static final String kBattReplacementDate = "BattReplacementDate";
    // Property resource key for battery replacement date not available.
    private static final String kNoBattReplacementDate = "NoBattReplacementDate";

    // Property resource key for help about battery replacement date.
    private static final String kBattReplacementDateHelp = "BattReplacementDate.help";

    // Property resource key for a battery count label.
    private static final String kXLBatteryCountLabel = "XLBatteryCount.label";

    // Property resource key for help about battery count.
    private static final String kXLBatteryCountHelp = "XLBatteryCount.help";

    // Property resource key for a audible alarm.
    private static final String kAudibleAlarm = "AudibleAlarm";

    // Property resource key for help about audible alarm.
    private static final String kAudibleAlarmHelp = "AudibleAlarm.help";

    // Property resource key for "Not Found" value.
    private static final String kValueNotFound = "ValueNotFound";

    // Property resource key for the alert shown when the device ID contains an invalid character
    private static final String kInvalidCharacter = "InvalidCharacter";
    
    // Property resource key for the "Apply" button.
    private static final String kApplyButton = "ApplyButton";

    // Property resource key for the character set
    private static final String kCharSet = "CharacterSet";

    private static final String kVAC  = "VAC";

    private static final String kFrequencyRange  = "FrequencyRange";

    private static final String kBypassControl  = "BypassControl";
   /**
    * A list of the keys to property resources needed to support this
    * servlet.
    */
    protected static final String[] theResourceKeys
                              = {kTitleOfPage,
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
                                 kBypassControlSettingsSubHeader,
                                 kExtremeFrequencyControl,
                                 kExtremeFrequencyControlHelp,
                                 kFreq49pt9to50pt1,
                                 kFreq47pt0to53pt0,
                                 kFreq59pt9to60pt1,
                                 kFreq57pt0to63pt0,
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
                                 kCharSet};

   /**
    * Creates a new servlet instance. Sets the authentication requirement
    * of the servlet.
    */
   public Configure()
   {
      super();
      // Security type 2 sets what authentication this servlet needs, as read by M11Servlet.
      this.setServletSecurityType(2);
   }

   /**************************************************************************/

   /**
    * Generate HTML for control panel.
    *
    * @param req The HttpServletRequest object.
    * @param resp The HttpServletResponse object.
    * @param parms A list of URL parameters.
    * @param loc Locale data.
    * @exception ServletException if a servlet error occurs.
    * @exception IOException if IO error occurs.
    * @see #doPost(HttpServletRequest, HttpServletResponse, Hashtable, LocaleData)
    */
   protected void doGet(HttpServletRequest req,
                        HttpServletResponse resp,
                        Hashtable parms,
                        LocaleData loc)
             throws ServletException, IOException
   {
      boolean help = parameterHelp();
      // Get a pointer to an output object.
      PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), loc.getProperty(kCharSet)));
      // Generate the HTML page
      out.print("<html lang=\""); out.print(loc.getLocale().toString()); out.println("\">");
      // Generate the page header.
      String titleofPage = loc.getProperty(kCharSet);
      // The character set resource value is passed in the titleofPage argument.
      WebSpec.Generator(loc.getProperty(kTitleOfPage), out, titleofPage);

      // Generate the script to check for valid deviceID.
       printValidatingScript(loc, out);

      // Include the authentication field in the page, which passes the
      // session ID from the client back to the server.
      String secPageHeader = (String)this.get(SecurePageHeader.kOid,
                                              this.getSessionID());
      // The secure page header must be written before the form so the session ID goes back with
      // each post.
      out.println(secPageHeader);

      // Output a form that submits a POST to this servlet's path.
      String url = req.getServletPath();
      // The form header posts back to this servlet's own path.
      String stringSecFormHeader
               = (String)this.get(SecureFormHeader.kOid, url);
     // add the form header and security page prefix.
     out.println(stringSecFormHeader);

      // Print a header bar for the whole control panel.
      WebSpec.HeaderBar(loc.getProperty(kUPSConfigurationHeader),"/contexthelp?page=DeviceModel.htm#Configure",
         out);
      WebSpec.SubHeaderBar(loc.getProperty(kLineSettingsSubHeader), out);
      WebSpec.BlankRow(out);
      printEEPROMSelectControl(out, loc, kOutputVoltage, kVAC,
         kOutputVoltageHelp, help, kValueNotFound, OutputVoltageSelection.kOid);

      // The transfer-voltage help keys are reused for the bypass limits.
      printValidData(out, loc, kUpperBypassLimit, kVAC,
                        kHighTransferVoltageHelp, help, kValueNotFound, UpperBypassLimit.kOid);

      printValidData(out, loc, kLowerBypassLimit, kVAC,
                     kLowTransferVoltageHelp, help, kValueNotFound, LowerBypassLimit.kOid);

      printValidData(out, loc, kHighTransferVoltage, kVAC,
                        kHighTransferVoltageHelp, help, kValueNotFound, HighTransferVoltage.kOid);

     printValidData(out, loc, kLowTransferVoltage, kVAC,
                     kLowTransferVoltageHelp, help, kValueNotFound, LowTransferVoltage.kOid);

      printValidData(out, loc, kPowerQSensitivity, null,
                        kPowerQSensitivityHelp, help, kValueNotFound, Sensitivity.kOid);
      // Bypass controls are shown only when the feature mask says they are supported.
      if (isEnableBypassSupported())
      {
            WebSpec.BlankRow(out);
            WebSpec.SubHeaderBar(loc.getProperty(kBypassControlSettingsSubHeader), out);
            WebSpec.BlankRow(out);
            printBypassFrequencyControl(loc, out, help);
      WebSpec.BlankRow(out);
      }
      WebSpec.SubHeaderBar(loc.getProperty(kGeneralSettingsSubHeader), out);

      WebSpec.BlankRow(out);
      printXLBatteryCount(loc, out, help);
      printDeviceID(loc, out, kDeviceIDHelp, help);
      printReplacementDate(loc, out, kBattReplacementDateHelp, help);
      printEEPROMSelectControl(out, loc, kAudibleAlarm, null,
                        kAudibleAlarmHelp, help, kValueNotFound, AlarmDelay.kOid);

      WebSpec.BlankRow(out);
      // The Apply button runs validateDeviceID, which is written into the page by
      // printValidatingScript.
      WebSpec.ValidatingButton(loc.getProperty(kApplyButton),
                        "validateDeviceID(this.form)", out);
      WebSpec.BlankRow(out);
      WebSpec.BlankRow(out);
      out.println("</table>");
      out.println("</form>");
      out.println("</body>");
      out.println("</html>");
      // Closing the writer flushes the page to the response stream.
      out.close();
   }

   private void printValidatingScript(LocaleData loc, PrintWriter out)
   {
      out.println("<SCRIPT Language=\"JavaScript\"><!--");
      out.println("function validateDeviceID(aForm) {");
      // The script reads the device ID field, which is named "new." followed by the object id, so
      // it must match the name MakeLabelAndTextBox gives the box.
      out.println("    var fieldName=\"new." + DeviceID.kOid.toString() + "\"");
      out.println("    var anID = aForm[fieldName].value");
      out.println("    for (i=0;i<anID.length;i++) {");
      out.println("        if (!charInRange(anID.charAt(i))){");
      // The localized text goes inside a single-quoted script string, so a quote in the resource
      // text would break the script.
      out.println("            alert('" + loc.getProperty(kInvalidCharacter) + "')");
      out.println("            return false");
      out.println("        }");
      out.println("    }");
      out.println("    return true");
      out.println("}");
      out.println("function charInRange(aChar) {");
      // Only letters, digits, underscore and space pass; any other character raises the alert and
      // stops the submit.
      out.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ \"");
      out.println("    return (testString.indexOf(aChar)!=-1)");
      out.println("}");
      out.println("--></SCRIPT>");
      return;
   }
   /****************************************************************************/

   /**
    * Process POST data. This is called by the superclass after the
    * superclass determines that the user has been authenticated.
    *
    * @param req The HttpServletRequest object.
    * @param resp The HttpServletResponse object.
    * @param parms A list of URL parameters.
    * @param loc The Locale object.
    * @exception ServletException if a ServletException occurs.
    * @exception IOException if an IOException occurs.
    *
    */
   protected void doPost(HttpServletRequest req,
                         HttpServletResponse resp,
                         Hashtable parms,
                         LocaleData loc)
             throws ServletException, IOException
   {

         processQueryData(parms, OutputVoltageSelection.kOid);
      // With bypass support, the bypass limits are saved instead of the transfer voltages.
      if (isEnableBypassSupported())
      {
          processQueryData(parms, UpperBypassLimit.kOid);
         processQueryData(parms, LowerBypassLimit.kOid);
         }
         else
         {
             processQueryData(parms, HighTransferVoltage.kOid);
            processQueryData(parms, LowTransferVoltage.kOid);
         }
      processQueryData(parms, Sensitivity.kOid);
      processQueryData(parms, DeviceID.kOid);
      processQueryData(parms, AlarmDelay.kOid);
      // This runs even when the bypass section was not shown on the page.
      processBypassFrequencyControl(parms);

      processReplacementDate(parms);

      // Integer.decode also accepts hexadecimal and octal forms, and throws on text that is not a
      // number.
      processXLBatteryCount(parms);

	  //Send redirect to the auth ID paramater for security
      String secId = (String)this.get(AuthenticationFieldName.kOid);
      // The redirect carries the session ID under the authentication field name, so the follow-up
      // GET is still recognised as logged in.
      String secString = secId + "=" + this.getSessionID();
      // Redirect the client back to this page to pick up new data.
      resp.sendRedirect("/configure?" + secString);
   }

   /****************************************************************************/

   protected String[]
   getResourceKeys()
   {
      return theResourceKeys;
   }

   /**************************************************************************/

   protected String
   getResourceFilename() {return theResourceFile;}



   private void printDeviceID(LocaleData loc, PrintWriter out,
                     String helpKey, boolean help)
   {
      ObjectId anOid = DeviceID.kOid;
      Object ob = get(anOid);
      // Without a stored ID, a plain label is shown instead of an edit box, so the form carries no
      // new device ID field.
      if (null == ob)
         {
         WebSpec.MakeLabelAndValue(loc.getProperty(kDeviceID),
                              loc.getProperty(kValueNotFound),
                               null, loc.getProperty(helpKey), help, out);
         }
         else
      {
          // The text box takes the ID as shown, with sizes 8 and 10 passed to MakeLabelAndTextBox.
          WebSpec.MakeLabelAndTextBox(loc.getProperty(kDeviceID),
                            ob.toString(), anOid.toString(), 8, 10,
                            loc.getProperty(helpKey), help, out);
      }
      WebSpec.BlankRow(out);
   }



   private void printValidData(PrintWriter out, LocaleData loc,
                      String label, String units, String helpKey,
                      boolean help, String notFound, ObjectId anOid)
   {
      // Only show the control when the value is available.
      if (null != anOid
         && null != get(anOid))
         printEEPROMSelectControl(out, loc, label, units,
                               helpKey, help, notFound, anOid);
   }



   private void printXLBatteryCount(LocaleData loc, PrintWriter out,
                        boolean help)
   {

      ObjectId anOid = NumberOfBatteriesConfigurable.kOid;
      Object ob = get(anOid);
      if (null == ob) {return;}

      // Construct a vector of 1-byte integers to support select list box.
      Vector vec = new Vector(100);
      // Offers counts 0 to 99.
      for (int i = 0; i <= 99; ++i)
         {
         vec.add(i);
         }

      // Get the user setting from the service port.
      int value;
      try
         {
         // A stored value that does not parse falls back to 0, so the list shows 0 as selected.
         value = Integer.parseInt(ob.toString());
         }
      catch (Exception e)
         {
         value = 0;
         }

      WebSpec.MakeLabelAndControl(loc.getProperty(kXLBatteryCountLabel), null,
                  vec, vec, value, anOid.toString(),
                  loc.getProperty(kXLBatteryCountHelp), help, out);
      WebSpec.BlankRow(out);
   }



   private void printReplacementDate(LocaleData loc, PrintWriter out,
                                       String helpKey, boolean help)
   {
   // Get a Date bean holding service port data.
       String[] months = new DateFormatSymbols(loc.getLocale()).getMonths();
      ObjectId anOid = LastBatteryReplacementDate.kOid;
      Object ob = get(anOid);
      if (null == ob)
         {
          makeLabelAndDateControl(loc.getProperty(kNoBattReplacementDate),
                                        months, null, anOid.toString(), out);
      }
      else
      {
          makeLabelAndDateControl(loc.getProperty(kBattReplacementDate),
                                            months, (Date)ob, anOid.toString(), out);
         }
      if (help && null != helpKey)
         {
         WebSpec.LongAnswer(loc.getProperty(helpKey), out);
      }
      WebSpec.BlankRow(out);
   }
   private void printBypassFrequencyControl(LocaleData loc, PrintWriter out,
                           boolean help)
   {
      // Get the user setting from the service port.
        ObjectId anOid = BypassOutputFrequency.kOid;
      Object ob = null;
      boolean controlEnabled;
      String value;


      boolean frequency3Hz = false;
      Integer val = new Integer(0);


      try
      {
         ob = get(anOid);
           // String.valueOf turns a null reading into the text "null", which matches no code, so
           // the control shows as off.
           value = (String.valueOf(ob));
      }
      catch (Exception e)
      {
         // The fallback "AUTO " matches no enabled code, so the control shows as off.
         value = "AUTO ";
      }
      // The compared codes have fixed width, so the 3 Hz codes carry a trailing space; "50/3 "
      // matches "50/3 " but not "50/3".
      if(value.equalsIgnoreCase("50/3 "))
      {
         controlEnabled = true;
         frequency3Hz = true;
      }
      else if(value.equalsIgnoreCase("50/.1"))
      {
         controlEnabled = true;
         frequency3Hz = false;
      }
      else if(value.equalsIgnoreCase("60/3 "))
      {
         controlEnabled = true;
         frequency3Hz = true;
      }
      else if(value.equalsIgnoreCase("60/.1"))
      {
         controlEnabled = true;
         frequency3Hz = false;
      }
      else
         controlEnabled = false;



      WebSpec.MakeLabelAndCheckBox(loc.getProperty(kExtremeFrequencyControl),
                                         kBypassControl, controlEnabled, loc.getProperty(kExtremeFrequencyControlHelp), help, out);
      WebSpec.BlankRow(out);
      // The radio buttons appear only when the control is on; the 60 Hz pair is used for anything
      // not judged to be 50 Hz.
      if (is50Hz() && controlEnabled)
      {
         // The "50/.1" value is checked when the stored code is not a 3 Hz code.
         WebSpec.MakeLabelAndRadioButton(loc.getProperty(kFreq49pt9to50pt1),
                                               kFrequencyRange, "50/.1",
                                              !frequency3Hz, out);
         WebSpec.MakeLabelAndRadioButton(loc.getProperty(kFreq47pt0to53pt0),
                                               kFrequencyRange, "50/3 ",
                                              frequency3Hz, out);
      }
      else if(controlEnabled)
      {
         WebSpec.MakeLabelAndRadioButton(loc.getProperty(kFreq59pt9to60pt1),
                                               kFrequencyRange, "60/.1",
                                              !frequency3Hz, out);
         WebSpec.MakeLabelAndRadioButton(loc.getProperty(kFreq57pt0to63pt0),
                                               kFrequencyRange, "60/3 ",
                                              frequency3Hz, out);
      }

   }
   private void makeLabelAndDateControl(
                        String label,
                        String[] months,  Date ddmmyyyy, String values,
                        PrintWriter out)
      {
      int mmVal = -1;
      int yyyyVal = -1;
      if (null != ddmmyyyy)
      {
           // getMonth is 0-based, matching the option values 0 to 11 written below, and getYear
           // counts from 1900, so 105 becomes 2005.
           mmVal = ddmmyyyy.getMonth();
         yyyyVal = ddmmyyyy.getYear() + 1900;
      }

      // Format a request for month-by-name input.
      // Format the menu entries for the months.
      out.println("<TR BGCOLOR=\"#F7F3F7\">");
      out.println(
         "  <TD BGCOLOR=\"#FFFFFF\" colspan=\"2\" HEIGHT=\"6\">"
         + "<IMG SRC=\"/images/invis.gif\" "
         + "WIDTH=\"1\" HEIGHT=\"1\"></TD>");
      out.println(
         "  <TD width=\"15\" nowrap>"
         + "<IMG SRC=\"/images/invis.gif\" "
         + "WIDTH=\"1\" HEIGHT=\"1\"></TD>");
      out.print("  <TD nowrap class=\"apccontentlabel\">");
      out.print(label);
      out.println("</TD>");
      out.println("  <TD nowrap width=\"20\">&nbsp;</TD>");
      out.println("  <TD width=\"100%\">");
      out.print("    <select size=\"1\" name=\"new.month.");
      out.print(values);
      out.println("\">");

      // Scan through all the months.
      if (null == ddmmyyyy)
         out.println("<option selected value=\"-1\"> </option>");
      // The option value is the 0-based month index, so months[mm] must hold at least 12 names.
      for (int mm=0; mm<12; ++mm)
      {
         if (mm==mmVal)
            out.print("      <option selected value=\"");
         else
            out.print("      <option value=\"");
         out.print(mm);out.print("\">");
         out.print(months[mm]);
         out.println("</option>");
      }
      out.println("    </select>");

      // Format the menu entries for the years.
      out.print("    <select size=\"1\" name=\"new.year.");
      out.print(values);
      out.println("\">");
      if (null == ddmmyyyy)
         out.println("<option selected value=\"-1\"> </option>");
      // Years from 1993 to the later of the current and the stored year can be picked; a stored
      // year before 1993 leaves no year option marked selected.
      for (int yyyy=1993; yyyy<=Math.max(new Date().getYear() + 1900, yyyyVal); ++yyyy)
      {
         if (yyyy==yyyyVal)
            out.print("      <option selected>");
         else
            out.print("      <option>");
         out.print(yyyy);
         out.println("</option>");
      }
      out.println("    </select>");
      out.println("  </TD>");
      out.println("</TR>");

   // Add hidden fields with old values.
      WebSpec.makeHiddenField("month." + values, Integer.toString(mmVal), out);
      WebSpec.makeHiddenField("year." + values, Integer.toString(yyyyVal), out);

   return;
      }


   private boolean processXLBatteryCount(Hashtable parms)
   {
      boolean success = true; // A flag for success of this function.

      ObjectId anOid = NumberOfBatteriesConfigurable.kOid;
      String num = WebSpec.getNewValue(parms, anOid.toString());

      if (null != num)
         {
         success = set(anOid, Integer.decode(num));
         }
      return success;
      }



   private boolean processBypassFrequencyControl(Hashtable parms)
   {
      boolean success = true; // A flag for success of this function.
       ObjectId anOid = BypassOutputFrequency.kOid;
      // A non-null result means the checkbox value decides the code; otherwise the chosen
      // frequency range radio value is written as it was posted.
      Boolean button = WebSpec.processCheckBox(parms, kBypassControl);

      if(button != null)
      {
         String val;
         // Checking the box always selects the 3 Hz range for the detected mains frequency; the
         // 0.1 Hz range can be reached only through the radio buttons.
         if(button.booleanValue() && is50Hz())
         {
            val = "50/3 "; 
         }
         else if(button.booleanValue())
         {
            val = "60/3 "; 
         }
         else
         {
            val = "AUTO "; 
         }
         success = set(anOid, val); 
      }
      else
      {
         String val = WebSpec.getNewValue(parms, kFrequencyRange);
         // With neither a checkbox value nor a range, nothing is written and false is returned.
         if (val == null)
         {
            success = false;
         }
         else
         {
            success = set(anOid, val);
         }
      }
      return success;
   }


   /**
      Process new replacement date from control panel, if new date
      is different from old one.
      */
   private boolean processReplacementDate(Hashtable parms)
   {
      boolean success = true; // A flag for success of this function.

      ObjectId anOid = LastBatteryReplacementDate.kOid;
      // Get the new values of the replacement date from the Web page.
      String[] newMonthString = (String[])parms.get("new.month." + anOid.toString());
      String[] newYearString = (String[])parms.get("new.year." + anOid.toString());

      // Get the old values of the replacement date from the Web page.
      String[] oldMonthString = (String[])parms.get("old.month." + anOid.toString());
      String[] oldYearString = (String[])parms.get("old.year." + anOid.toString());

      // These parse calls throw when the month or year fields are absent from the post or not
      // numeric.
      int newmm = Integer.parseInt(newMonthString[0]);
      int newyyyy = Integer.parseInt(newYearString[0]);

      // A month or year of -1 is the blank entry shown when no date is stored, so nothing is
      // written unless both a month and a year were picked.
      if (newmm != -1 && newyyyy != -1)
      {
         // Date takes years since 1900 and a 0-based month, and the day is fixed to 1; for example
         // year 2005 and month 2 give 1 March 2005.
         Date newdate = new Date(newyyyy - 1900, newmm, 1);
         int oldmm = Integer.parseInt(oldMonthString[0]);
         int oldyyyy = Integer.parseInt(oldYearString[0]);
         // A -1 hidden value means no date was stored when the page was drawn, so any full new
         // date is written.
         if (oldmm==-1 || oldyyyy==-1)
         {
            // A new date is available, old date is not available.
            success = set(anOid, newdate); 
         }
         else
         {
            Date olddate = new Date(oldyyyy-1900, oldmm, 1);
            // Writing only on a change keeps a resubmitted, unchanged form from rewriting the
            // stored date.
            if (!newdate.equals(olddate))
            {
               // An old date is available and its differen from the new
               success = set(anOid, newdate);
            }
         }
      }
      return success;
   }


   private boolean isEnableBypassSupported()
   {
      boolean support = false;
      ObjectId anOid = UPSFeatureMask.kOid;
      try
      {
         UPSFeatureData featureData = (UPSFeatureData) get(anOid);
         int featureMask = featureData.getFeatureMask();
         // Feature bit for bypass frequency control.
         support = (featureMask & 0x200) != 0;
         
      }
      catch(Exception e) {} // ignore this failure - Assume not supported

      return support;
   }

   /***************************************************************************
   **
   **  is50Hz()
   **      Purpose: A private data clerk utility to determine 
   **               whether we are in a 50Hz environment in order to
   **               provide the right label and select the default
   **			  value correctly.
   **
   **      Note: If the data is not a number, 60 Hz is assumed.
   **
   *****************************************************************************/
   private boolean
   is50Hz()
   {
       Float outputFreq;
       ObjectId anOid = OutputFrequency.kOid;
       Object ob = null;

      try
      {
         ob = get(anOid);
           // A null reading becomes "null", which does not parse, so the catch below applies and
           // 60 Hz is assumed.
           outputFreq = new Float(String.valueOf(ob));
      }
      catch (NumberFormatException nfe)
      {
         outputFreq = new Float(60);
      }

      // Readings below 55 count as 50 Hz; for example 49.9 gives 49, which counts as 50 Hz, and
      // 59.9 gives 59, which does not.
      boolean is50 = (outputFreq.intValue() < 55);
      return is50;
      }
}
