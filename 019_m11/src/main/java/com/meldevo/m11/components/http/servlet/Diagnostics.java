package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.bypass.BypassOutputFrequency;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;
import com.meldevo.m11.ds.powersource.configuration.AutomaticBatteryTest;
import com.meldevo.m11.ds.powersource.control.LightsTest;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationDate;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.LastCalibrationResult;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestResult;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Diagnostics servlet implements the Diagnostics control panel.  
 *
 * It contains the following panel layout:
 * Last Diagnostic Results
 * Current Bypass Status (Only if bypass is supported)
 * Scheduled Diagnostics
 * Initiate Diagnostics
 *
 * The servlet URL for this panel will be diagnostics.
 */
public class Diagnostics extends M11Servlet
{
    /**
     * Create a new Diagnostics servlet.
     */
    public Diagnostics()
    {
        // Security type 2 is passed to the base servlet unchanged; its meaning is defined there.
        setServletSecurityType(2);
    }

    // For I18N
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Diagnostics";
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kDiagnosticSettingsHeader = "DiagnosticSettingsHeader";
    private static final String kLastDiagnosticResultsSubHeader = "LastDiagnosticResultsSubHeader";
    private static final String kSelfTestResult = "SelfTestResult";
    private static final String kSelfTestResultHelp = "SelfTestResult.help";
    private static final String kSelfTestDate = "SelfTestDate";
    private static final String kSelfTestDateHelp = "SelfTestDate.help";
    private static final String kRuntimeCalibResult = "RuntimeCalibResult";
    private static final String kRuntimeCalibResultHelp = "RuntimeCalibResult.help";
    private static final String kRuntimeCalibDate = "RuntimeCalibDate";
    private static final String kRuntimeCalibDateHelp = "RuntimeCalibDate.help";
    private static final String kRuntimeCalibUPSLoad = "RuntimeCalibUPSLoad";
    private static final String kRuntimeCalibUPSLoadHelp = "RuntimeCalibUPSLoad.help";
    private static final String kRuntimeCalibNotAvailable = "RuntimeCalibNotAvailable";
    private static final String kRuntimeCalibInProgress = "RuntimeCalibInProgress";
    private static final String kScheduledDiagnosticsSubHeader = "ScheduledDiagnosticsSubHeader";
    private static final String kPerformSelfTest = "PerformSelfTest";
    private static final String kPerformSelfTestHelp = "PerformSelfTest.help";
    private static final String kInitiateDiagnosticsSubHeader = "InitiateDiagnosticsSubHeader";
    private static final String kSelectDiagnosticAction = "SelectDiagnosticAction";
    private static final String kSelectDiagnosticActionHelp = "SelectDiagnosticAction.help";
    private static final String kSelectDiagnosticActionBypassHelp = "SelectDiagnosticActionBypass.help";
    private static final String kDiagnosticNoneValue = "Diagnostic.value.none";
    private static final String kDiagnosticRuntimeValue = "Diagnostic.value.runtime";
    private static final String kDiagnosticCancelCalibrationValue = "Diagnostic.value.cancel";
    private static final String kDiagnosticSelfTestValue = "Diagnostic.value.selftest";
    private static final String kDiagnosticTestAlarmValue = "Diagnostic.value.testalarm";
    private static final String kPerformDiagnosticControlName = "Diagnostic.name";
    
    private static final String kBypassStatusSubHeader = "BypassStatusSubHeader";
    private static final String kBypassStatusHelp = "BypassStatus.help";
    private static final String kNotInBypass = "NotInBypass";
    private static final String kHardwareBypass = "HardwareBypass";
    private static final String kMaintenanceBypass = "MaintenanceBypass";
    private static final String kSoftwareBypass = "SoftwareBypass";
    private static final String kNotInBypassFreqEnabled = "NotInBypassFreqEnabled";
    private static final String kNotInBypassFreqDisabled = "NotInBypassFreqDisabled";
    
    
    private static final String kValueNotFound = "ValueNotFound";
    private static final String kApplyButton = "ApplyButton";
    private static final String kCharSet = "CharacterSet";
    private static final String kEnabled = "Enabled";
    private static final String kDisabled = "Disabled";
    private static final String kUnknown = "Unknown";
    private static final String kCurrentStatus = "CurrentStatus";
    private static final String kEnableBypass = "EnableBypass";
    private static final String kDisableBypass = "DisableBypass";
   

    /** Vector containing the list of I18N resource keys for this servlet. */
    protected static final String[] theResourceKeys =
    {
        kTitleOfPage,
        kDiagnosticSettingsHeader,
        kLastDiagnosticResultsSubHeader,
        kSelfTestResult,
        kSelfTestResultHelp,
        kSelfTestDate,
        kSelfTestDateHelp,
        kRuntimeCalibResult,
        kRuntimeCalibResultHelp,
        kRuntimeCalibDate,
        kRuntimeCalibDateHelp,
        kRuntimeCalibUPSLoad,
        kRuntimeCalibUPSLoadHelp,
        kScheduledDiagnosticsSubHeader,
        kPerformSelfTest,
        kPerformSelfTestHelp,
        kInitiateDiagnosticsSubHeader,
        kSelectDiagnosticAction,
        kSelectDiagnosticActionHelp,
        kSelectDiagnosticActionBypassHelp,
        kDiagnosticNoneValue,
        kDiagnosticRuntimeValue,
        kDiagnosticCancelCalibrationValue,
        kDiagnosticSelfTestValue,
        kDiagnosticTestAlarmValue,
        kValueNotFound,
        kApplyButton,
        kRuntimeCalibNotAvailable,
        kRuntimeCalibInProgress,
        kCharSet,
        kBypassStatusSubHeader,
        kEnabled,
        kDisabled,
        kNotInBypass,
        kHardwareBypass,
        kMaintenanceBypass,
        kSoftwareBypass,
        kNotInBypassFreqEnabled,
        kNotInBypassFreqDisabled,
        kUnknown,
        kCurrentStatus,
        kBypassStatusHelp,
        kEnableBypass,
        kDisableBypass
    };

    /**
     * Implements the doGet method of the javax.servlet.http.HttpServlet
     * abstract class. This is called by the servlet container to allow
     * the servlet to respond to a GET request.
     * @param request The HttpServletRequest object that contains the
     *                request the client has made of the servlet.
     * @param response The HttpServletResponse object that contains the
     *                response the client will output to.
     * @param getFailureTable The Hashtable of ObjectIds and failure message
     *                        Strings.
     * @param localeData The localeData object for the servlet.
     */
    protected void doGet(
        HttpServletRequest request, 
        HttpServletResponse response, 
        Hashtable getFailureTable,
        LocaleData localeData) 
        throws ServletException, IOException
    {
        // Display contextual help?
        boolean displayHelp = parameterHelp();

        // Set things up.
        java.io.PrintWriter out = 
            new java.io.PrintWriter(new java.io.OutputStreamWriter(response.getOutputStream(), localeData.getProperty(kCharSet)));

        // Start spec'ing out the form.	
        // -----------------------------

        // Standard HTML document spec.
        out.print("<html lang=\"");
        // The locale string becomes the page language attribute, for example en_US.
        out.print(localeData.getLocale().toString());
        out.println("\">");
        String charSet = localeData.getProperty(kCharSet);
        WebSpec.Generator(localeData.getProperty(kTitleOfPage),
                          out,
                          charSet);

        // Secure page header for this session.
        String pageHeader =
            (String)get(SecurePageHeader.kOid, 
                        getSessionID());
        out.println( pageHeader );

        // Form header posting back to this servlet.
        String mServletPath = request.getServletPath();
        // The secure form header is looked up by servlet path, so the form posts back to the path
        // this page was served from.
        String mSecureFormHeader =
            (String)get(SecureFormHeader.kOid, 
                        mServletPath);
        out.println( mSecureFormHeader );

        // Page header bar with context help link.
        WebSpec.HeaderBar(localeData.getProperty(kDiagnosticSettingsHeader),
                          "/contexthelp?page=DeviceModel.htm#Diagnostics",
                          out);

        // Past calibration/self-test props
        WebSpec.SubHeaderBar( localeData.getProperty( kLastDiagnosticResultsSubHeader ),
                              out );
        
        // Spacer
        WebSpec.BlankRow( out );

        // Self test result.
        printLabelAndValue( out, 
                            localeData, 
                            kSelfTestResult, 
                            null, 
                            kSelfTestResultHelp, 
                            displayHelp, 
                            kValueNotFound, 
                            LastSelfTestResult.kOid );

        // Self test date.
        printLabelAndValue( out, 
                            localeData, 
                            kSelfTestDate, 
                            null, 
                            kSelfTestDateHelp, 
                            displayHelp, 
                            kValueNotFound, 
                            LastSelfTestDate.kOid );

        // Runtime calibration result.
        printLabelAndValue( out, 
                            localeData, 
                            kRuntimeCalibResult, 
                            null, 
                            kRuntimeCalibResultHelp, 
                            displayHelp, 
                            kValueNotFound, 
                            LastCalibrationResult.kOid );

        // Runtime calibration date.
        printLabelAndValue( out, 
                            localeData, 
                            kRuntimeCalibDate, 
                            null, 
                            kRuntimeCalibDateHelp, 
                            displayHelp, 
                            kValueNotFound, 
                            LastCalibrationDate.kOid );
        
        // Show the current bypass status only if the feature mask reports bypass support.
        if(isEnableBypassSupported()== true)
        {
            // The bypass status section appears only when the feature mask reports bypass support,
            // which is the same check that gates the bypass actions.
            WebSpec.SubHeaderBar( localeData.getProperty( kBypassStatusSubHeader ),
                                  out );

            // Spacer
            WebSpec.BlankRow( out );

            printBypassStatus(out, localeData, displayHelp);
        }
        
        
        // Scheduled diagnostics
        // ***************************************************************************
        
        // Subheader for this section.
        WebSpec.SubHeaderBar( localeData.getProperty( kScheduledDiagnosticsSubHeader ),
                              out );

        // Spacer
        WebSpec.BlankRow( out );

        // Automatic self test schedule.
       printEEPROMSelectControl( out,
                                 localeData,
                                 kPerformSelfTest,
                                 null,
                                 kPerformSelfTestHelp,
                                 displayHelp,
                                 kValueNotFound,
                                 AutomaticBatteryTest.kOid );

        // Diagnostics action
        // **********************************************************
         
        // Spacer.
        WebSpec.BlankRow( out );

        // Print a control to kick off diagnostics actions.
        printDiagnosticActionControl( out, localeData, displayHelp );
        
        
        

        // Apply them if you please.
        // *************************

        // Spacer.
        WebSpec.BlankRow( out );
        WebSpec.BlankRow( out );

        // The apply button.    
        WebSpec.ApplyButton(localeData.getProperty(kApplyButton), out);

        // More spacer "padding".
        WebSpec.BlankRow( out );
        WebSpec.BlankRow( out );

        // We're done outputting the form, finish the HTML.
        // ************************************************

        // End the label and data columns.	
        out.println("</table>");			

        // End the form.
        out.println("</form>");

        // End the HTML.
        out.println("</body>");		
        out.println("</html>");

        // Ta ta for now.
        out.close();
    }

    /**
     * Implements the doPost method of the javax.servlet.http.HttpServlet
     * abstract class. This is called by the servlet container 
     * to allow the servlet to respond to a POST request.
     * @param request The HttpServletRequest object that contains the
     *                request the client has made of the servlet.
     * @param response The HttpServletResponse object that contains the
     *                response the client will output to.
     * @param postedData The Hashtable of ObjectIds and posted data (values).
     * @param localeData The localeData object for the servlet.
     */
    protected void doPost(HttpServletRequest request, 
                          HttpServletResponse response,
                          Hashtable postedData,
                          LocaleData localeData) 
        throws ServletException, IOException
    {
        // Process the posted data update.
        processQueryData(postedData, AutomaticBatteryTest.kOid);
        // The schedule setting is processed before the action; the boolean result of the action is
        // ignored, and the redirect happens either way.
        processDiagnosticAction( postedData );

        // Post is done, so redirect back to this page with the current session.
        String authResultFieldName =
            (String)get(AuthenticationFieldName.kOid);
        String authResultFieldNameValue =
            authResultFieldName + "=" + getSessionID();
        
        // Redirecting after the post makes a browser refresh repeat the page load rather than
        // resend the diagnostic action, and the session id is carried in the query so the reloaded
        // page stays authenticated.
        response.sendRedirect("/diagnostics?"+ authResultFieldNameValue);
    }

    /**
     * Get the I18N resource keys that this servlet wants the servlet
     * container to extract values for.
     * @return An array of resource key strings.
     */
    protected String[] getResourceKeys()
    {
        return( theResourceKeys );
    }

    /**
     * Get the name of the resource file for this servlet.
     * @return The file name as a string.
     */
    protected String getResourceFilename()
    {
        return( theResourceFile );
    }

    //-------------------------------------------------------
    // The rest of this file contains privates methods.
    //-------------------------------------------------------

    // Diagnostics
    private void printDiagnosticActionControl(PrintWriter out,
                                              LocaleData localeData, 
                                              boolean displayHelp)
    {
        // Get the current runtime calibration in progress state.  This state
        // will be set to true if the calibration is in progress.
        boolean runtimeCalibrating = false;
        // A missing reading counts as not calibrating, so the calibration option may be offered
        // rather than the cancel option.
        Boolean oRuntimeCalibrating = (Boolean)get(RuntimeCalibrating.kOid);
        if( null != oRuntimeCalibrating )
        {
            runtimeCalibrating = oRuntimeCalibrating.booleanValue();
        }
        
        // Determine if the calibration option should be available.
        boolean runtimeCalibrationTestAvailable = true;
        if( runtimeCalibrating )
        {
            // A cancel option is offered instead while calibrating.
            runtimeCalibrationTestAvailable = false;
        }
        else
        {
            // Runtime calibration needs full battery capacity.
            Float batteryCapacity = (Float)get(BatteryCapacity.kOid);
            if( null != batteryCapacity )
            {
                // Any capacity below 100 percent hides calibration, for example a reading of 99.5
                // does. A missing reading leaves calibration offered, because the check is skipped
                // on null.
                if( batteryCapacity.floatValue() < 100.0F )
                {
                    runtimeCalibrationTestAvailable = false;
                }
            }
        }
        
        String helpMessage;
        Integer integerBypassReason;
        Integer bypassStateInteger;
                
        // Unreadable values fall back to 1 (unknown).
        try
        {
         // A null reading becomes the text "null" and fails to parse, so a missing state is
         // treated as 1. State 1 matches neither the enter-bypass nor the return-from-bypass
         // option, so no bypass action is offered.
         bypassStateInteger = new Integer( String.valueOf(get(BypassState.kOid)));
        }
        catch(NumberFormatException e)
        {
        	bypassStateInteger = new Integer(1);
        }
        
        try
        {
             // Reason falls back to 1 the same way; only reason 4 together with state 3 offers
             // returning from bypass, so an unreadable reason hides that option.
             integerBypassReason = new Integer( String.valueOf(get(BypassReason.kOid)));
        }
        catch(NumberFormatException e)
        {
        	integerBypassReason = new Integer(1);
        } 
            
        // Change the sub header depending on the current calibration state.
        String freqSubHeader = 
            localeData.getProperty( kInitiateDiagnosticsSubHeader );
        // While calibrating, the header shows the in-progress note; otherwise an unavailable note
        // is added when the battery is not full. Only one of the two notes is ever shown.
        if( runtimeCalibrating )
        {
            // Let the user know what is happing.
            freqSubHeader = 
                freqSubHeader.concat( " " + localeData.getProperty(kRuntimeCalibInProgress) );
        }
        else if( !runtimeCalibrationTestAvailable )
        {
            freqSubHeader = 
                freqSubHeader.concat( " " + localeData.getProperty(kRuntimeCalibNotAvailable) );
        }

        WebSpec.SubHeaderBar( freqSubHeader, out );

        // Spacer
        WebSpec.BlankRow( out );
        
        // Get some of the localize strings.
        String apccNullValueLabel = localeData.getProperty(kDiagnosticNoneValue);
        String apcSelfTestLabel = localeData.getProperty(kDiagnosticSelfTestValue);
        String apcRuntimeCalibLabel = localeData.getProperty(kDiagnosticRuntimeValue);
        String apcRuntimeCalibCancelLabel = localeData.getProperty(kDiagnosticCancelCalibrationValue);
        String apcTestAlarmLabel = localeData.getProperty(kDiagnosticTestAlarmValue);
        String enableBypassLabel = localeData.getProperty( kEnableBypass );
        String disableBypassLabel = localeData.getProperty( kDisableBypass );
        
        
        
        // Allocate the select tag labels.
        Vector labels = new Vector( 5 );
        // Labels first.
        labels.add( apccNullValueLabel );
        labels.add( apcSelfTestLabel );
        if( runtimeCalibrating )
        {
            labels.add( apcRuntimeCalibCancelLabel );
        }
        else if (runtimeCalibrationTestAvailable)
        {
            // Offer runtime calibration only when it is available.
            labels.add( apcRuntimeCalibLabel );
        
        }
        
        labels.add( apcTestAlarmLabel );
        // State 2 offers entering bypass; state 3 with reason 4 (software bypass) offers returning.
        if( isEnableBypassSupported() )
        {
            if (bypassStateInteger.intValue()== 2)
            {
                labels.add( enableBypassLabel );
            }
            else if ((bypassStateInteger.intValue() ==3) && (integerBypassReason.intValue()==4) )
            {
                labels.add( disableBypassLabel );
            }
        }
        
        

        // Matching option values, mostly object id strings.
        Vector values = new Vector( 5 );
        // The none choice posts its resource key, not an object id. It passes the action check and
        // is then turned into an ObjectId and set like the other choices.
        values.add( kDiagnosticNoneValue );        

        

        // Value first.
        values.add( PerformSelfTest.kOid.toString() );
        // Exactly one of cancel or calibrate is added, or neither when calibration is unavailable,
        // mirroring the label branches above so both lists stay the same length.
        if( runtimeCalibrating )
        {
            values.add( CancelCalibration.kOid.toString() );
        }
        else if( runtimeCalibrationTestAvailable )
        {
            // Offer runtime calibration only when it is available.
            values.add( PerformCalibration.kOid.toString() );
        }
        
        values.add( LightsTest.kOid.toString() );

        if( isEnableBypassSupported())
        {
            // The bypass help text is chosen whenever bypass is supported, even when the current
            // state adds no bypass option.
            helpMessage = localeData.getProperty( kSelectDiagnosticActionBypassHelp );
            
            // These conditions must match the label conditions above exactly, or the lists fall
            // out of step. For example, state 2 adds a put-in-bypass value as the fifth entry
            // beside the enable-bypass label.
            if (bypassStateInteger.intValue()== 2)
            {
                values.add( PutInBypass.kOid.toString() );
            }
            else if ((bypassStateInteger.intValue() ==3) && (integerBypassReason.intValue()==4) ) 
            {
                values.add( ReturnFromBypass.kOid.toString() );
            }
        }
        else
        {
            helpMessage = localeData.getProperty( kSelectDiagnosticActionHelp );
        }
        
        // The index 0 preselects the none entry, so posting the form without choosing leaves the
        // none value as the action.
        WebSpec.MakeLabelAndControl( localeData.getProperty(kSelectDiagnosticAction),
                                     null,
                                     labels,
                                     values,
                                     0,   
                                     kPerformDiagnosticControlName,
                                     helpMessage,
                                     displayHelp,
                                     out );

        // Spacer
        WebSpec.BlankRow( out );

        // Done, phew.
        return;
    }
    
    
    /**
     *  Print the current bypass status.
     */
    private void printBypassStatus(
            PrintWriter out, 
            LocaleData localeData, 
            boolean displayHelp)
    {
        
        Integer integerBypassReason;
        try                        
        {      
        // String.valueOf turns a null reading into the text "null", which Integer rejects, so a
        // missing value lands in the catch and becomes 1 like any other unparsable value.
        integerBypassReason = new Integer( String.valueOf(get(BypassReason.kOid)));
            
        }
        catch(NumberFormatException e)
        {
        	integerBypassReason = new Integer(1);
        }        
        
        
        Integer bypassStateInteger;
        try                        
        {    
        	// Same fallback as the reason: a null or non-numeric state becomes 1, which falls
        	// through to the unknown label below.
        	bypassStateInteger = new Integer( String.valueOf(get(BypassState.kOid)));
            
        }
        catch(NumberFormatException e)
        {
        	bypassStateInteger = new Integer(1);
        }                                                                                                     
       
                // The frequency read only declares a local inside each block, so nothing here
                // reaches the page; neither the read value nor the "AUTO " fallback is used by the
                // status label below.
                try
                  {
               String freqStr = String.valueOf(get(BypassOutputFrequency.kOid));
                  }
                  
                catch( Exception ex )
                {
                    String freqStr = "AUTO ";
                }         
                
                    String checkbypassstatusvalue = null;
            // State 3 is the only state shown with a reason, and the reason picks the label: 2
            // hardware, 3 maintenance, 4 software, while 1 and any other value show unknown. State
            // 2 shows not in bypass and every other state, including the fallback 1, shows
            // unknown.
            if (bypassStateInteger.intValue()==3)
            {
                switch( integerBypassReason.intValue() )
                {
                    case 1:        
                    checkbypassstatusvalue = kUnknown;
                    break;      

                    case 2:        
                    checkbypassstatusvalue = kHardwareBypass;
                    break;      

                    case 3:        
                    checkbypassstatusvalue = kMaintenanceBypass;
                    break;     

                    case 4:        
                    checkbypassstatusvalue = kSoftwareBypass;
                    break;           

                    default:
                    checkbypassstatusvalue = kUnknown;
                    break;
                }


            }
            else if (bypassStateInteger.intValue()==2)
            {
                checkbypassstatusvalue = kNotInBypass;
            }
            else
            {
                checkbypassstatusvalue = kUnknown;
            }

        // Final label.
        WebSpec.MakeLabelAndValue( localeData.getProperty( kCurrentStatus ),
                                    localeData.getProperty(checkbypassstatusvalue),
                                    null,  
                                    localeData.getProperty( kBypassStatusHelp ),
                                    displayHelp,
                                    out );
            
        // Spacer
        WebSpec.BlankRow( out );

    }
    
    // Process queried data.
    // Parses the query buffer for relavent actions.
    private boolean processDiagnosticAction(Hashtable postedData)
    {
        // Assume no error.
        boolean result = true;

        // Get the command, it might not have been submitted.
        String diagnosticActionOptionString = WebSpec.getNewValue( postedData, kPerformDiagnosticControlName );
        // A null value means the control was not posted, which counts as success, so the result
        // stays true.
        if( null != diagnosticActionOptionString )
        {
            // Only values from the fixed action set are accepted, so an arbitrary posted string is
            // never turned into an object id. Any other value returns false without setting
            // anything.
            if( isDiagnosticActionValue( diagnosticActionOptionString ) )
            {
                // Convert to object id.
                result = set( new ObjectId(diagnosticActionOptionString), diagnosticActionOptionString );
            }
            else
            {
                result = false;
            }
        }
        
        // Return the boolean result here.
        return result;
    }
    
    // True if the value is one of the diagnostic action options this panel offers.
    private static boolean isDiagnosticActionValue(String value)
    {
        // This list must include every value the select control can post, or a shown option would
        // be rejected on post.
        return kDiagnosticNoneValue.equals( value ) ||
               PerformSelfTest.kOid.toString().equals( value ) ||
               CancelCalibration.kOid.toString().equals( value ) ||
               PerformCalibration.kOid.toString().equals( value ) ||
               LightsTest.kOid.toString().equals( value ) ||
               PutInBypass.kOid.toString().equals( value ) ||
               ReturnFromBypass.kOid.toString().equals( value );
    }

    // Bypass is supported if any of the bypass bits is set in the UPS feature mask.
    private boolean isEnableBypassSupported()
    {
        boolean result = false;
        UPSFeatureData theFeatureData = null;
        
        try
        {
            theFeatureData = (UPSFeatureData)get(UPSFeatureMask.kOid);
            // Any one of the four mask bits is enough to report support. A null mask, or any
            // exception while reading it, reports no support, which hides both the bypass status
            // section and the bypass actions.
            if( theFeatureData != null &&
                ((theFeatureData.getFeatureMask() & 0x200) != 0||
                 (theFeatureData.getFeatureMask() & 0x1000) != 0||
                 (theFeatureData.getFeatureMask() & 0x10000) != 0||
                 (theFeatureData.getFeatureMask() & 0x8000) != 0))
            {
                result = true;
            }
        }
        
        catch( Exception ex )
        {
           // Ok
        } 
        return result;
    }
    
    /**
     * This check only tests that the bypass state reads as non-null; any exception during the read
     * counts as not supported.
     */
    private boolean isBypassSupported()
    {
        boolean result = false;
        ObjectId bypassSupported = BypassState.kOid;
        Object bypassSupportedobject = null;

        try
        {
            bypassSupportedobject = get(bypassSupported);

        }

        catch( Exception ex )
        {
            // Ok
        } 
        if(bypassSupportedobject != null)
        {
            result = true;
        }

        return result;
    }  
 
}
