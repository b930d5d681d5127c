/*
 * Renders and processes the UPS diagnostics web page. doGet reads device values through the
 * inherited get(oid) and prints, in order: the last self-test and calibration results and dates, a
 * bypass status row when the feature mask reports bypass support, the automatic battery test
 * setting, and a drop-down of diagnostic actions. Which actions appear depends on battery
 * capacity, output load, calibration state and bypass state. doPost applies the automatic test
 * setting and writes the chosen action only if it is one of the known action values. It then
 * redirects back to the page, and labels are looked up in the resource file below through the keys
 * in theResourceKeys.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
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
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
    Defines the Diagnostics Page.
    <p/>
*/
public class Diagnostics extends M11Servlet
{
    /**
     * Resource file name returned by getResourceFilename; each label key in this class is resolved
     * against it through LocaleData.getProperty.
     */
    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.Diagnostics";

    // Resource keys
    private static final String kTitleOfPage                = "TitleOfPage";
    private static final String kDiagnosticSettingsHeader   = "DiagnosticSettingsHeader";
    private static final String kLastDiagnosticResultsSubHeader
                                                            = "LastDiagnosticResultsSubHeader";
    private static final String kSelfTestResult             = "SelfTestResult";
    private static final String kSelfTestResultHelp         = "SelfTestResult.help";
    private static final String kSelfTestDate               = "SelfTestDate";
    private static final String kSelfTestDateHelp           = "SelfTestDate.help";
    private static final String kRuntimeCalibResult         = "RuntimeCalibResult";
    private static final String kRuntimeCalibResultHelp     = "RuntimeCalibResult.help";
    private static final String kRuntimeCalibDate           = "RuntimeCalibDate";
    private static final String kRuntimeCalibDateHelp       = "RuntimeCalibDate.help";
    private static final String kRuntimeCalibUPSLoad        = "RuntimeCalibUPSLoad";
    private static final String kRuntimeCalibUPSLoadHelp    = "RuntimeCalibUPSLoad.help";
    private static final String kRuntimeCalibNotAvailable   = "RuntimeCalibNotAvailable";
    private static final String kRuntimeCalibInProgress     = "RuntimeCalibInProgress";
    private static final String kScheduledDiagnosticsSubHeader
                                                            = "ScheduledDiagnosticsSubHeader";
    private static final String kPerformSelfTest            = "PerformSelfTest";
    private static final String kPerformSelfTestHelp        = "PerformSelfTest.help";
    private static final String kInitiateDiagnosticsSubHeader
                                                            = "InitiateDiagnosticsSubHeader";
    private static final String kSelectDiagnosticAction     = "SelectDiagnosticAction";
    private static final String kSelectDiagnosticActionHelp = "SelectDiagnosticAction.help";
    private static final String kSelectDiagnosticActionBypassHelp = "SelectDiagnosticActionBypass.help";
    /**
     * This string is both the resource key for the "none" label and the submitted value of the
     * "none" option.
     */
    private static final String kDiagnosticNoneValue        = "Diagnostic.value.none";
    private static final String kDiagnosticRuntimeValue     = "Diagnostic.value.runtime";
    private static final String kDiagnosticCancelCalibrationValue
                                                            = "Diagnostic.value.cancel";
    private static final String kDiagnosticSelfTestValue    = "Diagnostic.value.selftest";
    private static final String kDiagnosticTestAlarmValue   = "Diagnostic.value.testalarm";
    /**
     * Used as the form control name, not as a resource key, which is why it is absent from
     * theResourceKeys; doPost reads the chosen action back under this same name.
     */
    private static final String kPerformDiagnosticControlName
                                                            = "Diagnostic.name";
    private static final String kBypassStatusSubHeader      = "BypassStatusSubHeader";
    private static final String kBypassStatusHelp           = "BypassStatus.help";
    private static final String kNotInBypass                = "NotInBypass";
    private static final String kHardwareBypass             = "HardwareBypass";
    private static final String kMaintenanceBypass          = "MaintenanceBypass";
    private static final String kSoftwareBypass             = "SoftwareBypass";
    private static final String kNotInBypassFreqEnabled     = "NotInBypassFreqEnabled";
    private static final String kNotInBypassFreqDisabled    = "NotInBypassFreqDisabled";
    private static final String kValueNotFound              = "ValueNotFound";
    private static final String kApplyButton                = "ApplyButton";
    private static final String kCharSet                    = "CharacterSet";
    private static final String kEnabled = "Enabled";
    private static final String kDisabled = "Disabled";
    private static final String kUnknown = "Unknown";
    private static final String kCurrentStatus = "CurrentStatus";
    private static final String kEnableBypass = "EnableBypass";
    private static final String kDisableBypass = "DisableBypass";


    /**
     * Returned by getResourceKeys and holds every key this class passes to getProperty, so a new
     * label's key belongs here as well to keep the list complete.
     */
    protected static final String[] theResourceKeys =
        { kTitleOfPage, kDiagnosticSettingsHeader,
          kLastDiagnosticResultsSubHeader, kSelfTestResult, kSelfTestResultHelp,
          kSelfTestDate, kSelfTestDateHelp, kRuntimeCalibResult,
          kRuntimeCalibResultHelp, kRuntimeCalibDate, kRuntimeCalibDateHelp,
          kRuntimeCalibUPSLoad, kRuntimeCalibUPSLoadHelp,
          kScheduledDiagnosticsSubHeader, kPerformSelfTest, kPerformSelfTestHelp,
          kInitiateDiagnosticsSubHeader, kSelectDiagnosticAction,
          kSelectDiagnosticActionHelp, kSelectDiagnosticActionBypassHelp, kDiagnosticNoneValue,
          kDiagnosticRuntimeValue, kDiagnosticCancelCalibrationValue,
          kDiagnosticSelfTestValue, kDiagnosticTestAlarmValue, kValueNotFound,
          kApplyButton, kRuntimeCalibNotAvailable, kRuntimeCalibInProgress, 
		  kCharSet, kBypassStatusSubHeader, kEnabled, kDisabled, 
		  kNotInBypass, kHardwareBypass, kMaintenanceBypass, kSoftwareBypass,
		  kNotInBypassFreqEnabled, kNotInBypassFreqDisabled, kUnknown, kCurrentStatus,
		   kBypassStatusHelp, kEnableBypass, kDisableBypass};

    public Diagnostics( )
    {
        setServletSecurityType( 2 );
    }
    /**
        Generates the Diagnostics page to be sent to the browser.
        @param request  The Request object that
                        contains all relevant parameters.
        @param response The Response object that
                        contains all relevant parameters.
        @param data     The Hashtable to fill with values pulled from the UPS.
        @param localeData The LocaleData instance for the localized labels.
        @exception ServletException If error occurs in the UPS.
        @exception IOException If error occurs in the UPS.
    */
    protected void doGet( HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable          data,
                          LocaleData         localeData )
                        throws ServletException, IOException
    {
        // Stores false under "nohelp" in the session on every GET, so a value left there by
        // another page is reset.
        request.getSession().setAttribute( "nohelp", false );
        // The result is passed as the final flag of every label and control helper on this page,
        // including the action drop-down and the bypass status row.
        boolean preSetHelpPanes = parameterHelp( );
        PrintWriter writer = response.getWriter( );

        WebSpec.Doctype( writer );
        writer.print("<html lang=\"");
        writer.print(localeData.getResourcesLocale().toString());
        writer.println("\">");
        WebSpec.Generator( localeData.getProperty( kTitleOfPage ), writer,
                           getCharacterEncoding( request ) );

        printFormHeader( response,
                         request.getServletPath( ),
                         writer );

        WebSpec.HeaderBar( localeData.getProperty( kDiagnosticSettingsHeader ),
                           "/contexthelp?page=DeviceModel.htm#Diagnostics", writer );

        // Last diagnostic results
        WebSpec.SubHeaderBar( localeData.getProperty( kLastDiagnosticResultsSubHeader ),
                              writer );
        WebSpec.BlankRow( writer );

        printLabelAndValue( writer,
                            localeData,
                            kSelfTestResult,
                            null,
                            kSelfTestResultHelp,
                            preSetHelpPanes,
                            kValueNotFound,
                            LastSelfTestResult.kOid );
		// The date row may use a different LocaleData than the rest of the page; it starts as the
		// page locale and is replaced only by the check below.
		LocaleData localeDataDate = localeData;
		// For Chinese/Japanese languages whose self test date label still contains
		// "date", fall back to the US locale.
		String myLang = localeData.getResourcesLocale().getLanguage().toLowerCase();
		// Language codes are tested by substring, so any code containing "ch", "jp" or "ja"
		// qualifies, and the "date" test runs on the page locale's own label text.
		if(((myLang.contains("ch")) || (myLang.contains("jp")) || (myLang.contains("ja"))) &&
			(localeData.getProperty(kSelfTestDate).toLowerCase().contains("date")))
		{
			localeDataDate = makeNewLocale(Locale.US);
		}
        // Only this row receives localeDataDate, so both its label and its help text come from the
        // possibly substituted locale.
        printLabelAndValue( writer,
                            localeDataDate,
                            kSelfTestDate,
                            null,
                            kSelfTestDateHelp,
                            preSetHelpPanes,
                            kValueNotFound,
                            LastSelfTestDate.kOid );
        printLabelAndValue( writer,
                            localeData,
                            kRuntimeCalibResult,
                            null,
                            kRuntimeCalibResultHelp,
                            preSetHelpPanes,
                            kValueNotFound,
                            LastCalibrationResult.kOid );
        printLabelAndValue( writer,
                            localeData,
                            kRuntimeCalibDate,
                            null,
                            kRuntimeCalibDateHelp,
                            preSetHelpPanes,
                            kValueNotFound,
                            LastCalibrationDate.kOid );

		// Bypass rows appear only when one of the feature-mask bits tested in
		// isEnableBypassSupported is set; a disconnected device yields false and hides the
		// section.
		if(isEnableBypassSupported())
		{
			// Bypass Status
			WebSpec.SubHeaderBar( localeData.getProperty( kBypassStatusSubHeader ),
								  writer );
        	WebSpec.BlankRow( writer );
			
			printBypassStatus( writer, localeData, preSetHelpPanes);
		}

		// Scheduled Diagnostics
        WebSpec.SubHeaderBar( localeData.getProperty( kScheduledDiagnosticsSubHeader ),
                              writer );
        WebSpec.BlankRow( writer );
        // The scheduled self-test setting is bound to AutomaticBatteryTest, and doPost processes
        // the submitted value for that same OID.
        printEEPROMSelectControl( writer,
									 localeData,
									 kPerformSelfTest,
									 null,
									 kPerformSelfTestHelp,
									 preSetHelpPanes,
									 kValueNotFound,
									 AutomaticBatteryTest.kOid );
        WebSpec.BlankRow( writer );

        // Initiate Diagnostics
        printDiagnosticActionControl( writer,
                                      localeData,
									  preSetHelpPanes);
        WebSpec.BlankRow( writer );
        WebSpec.BlankRow( writer );
        WebSpec.ApplyButton( localeData.getProperty( kApplyButton ), writer );
		WebSpec.BlankRow( writer );
        WebSpec.BlankRow( writer );

        writer.println("</table>");
        writer.println("</form>");
        writer.println("</body>");
        writer.println("</html>");

        // Closing the writer ends the response, so the closing tags above must be the last output.
        writer.close( );
    }

    /**
        Process post data.
     @param request  The Request object that
                        contains all relevant parameters.
        @param response The Response object that
                        contains all relevant parameters.
        @param data     The Hashtable to fill with values pulled from the UPS.
        @param localeData The LocaleData instance for the localized labels.
        @exception ServletException If error occurs in the UPS.
        @exception IOException If error occurs in the UPS.
    */
    protected void doPost( HttpServletRequest request,
                           HttpServletResponse response,
                           Hashtable          data,
                           LocaleData         localeData )
                        throws ServletException, IOException
    {
        // The automatic test setting is processed first and the diagnostic action second; the wait
        // below covers only the AutomaticBatteryTest OID.
        processQueryData( data, AutomaticBatteryTest.kOid );
		processDiagnosticAction( data );

    	try
		{
			// Waiting before the redirect gives the reloaded page a chance to show the new
			// AutomaticBatteryTest value; an interrupt simply ends the wait early.
			waitForQueryData( data, AutomaticBatteryTest.kOid );
		}
		catch ( InterruptedException ie )
		{
		    // Not really a problem if it is interrupted
		}
		// Redirecting instead of rendering makes the browser fetch the page again with GET, so
		// refreshing it does not resubmit the form.
		response.sendRedirect( response.encodeRedirectURL( "/diagnostics" ) );
    }


    //
    // M11Servlet overrides
    //

    protected String[] getResourceKeys( )
    {
        return theResourceKeys;
    }

    protected String getResourceFilename( )
    {
        return theResourceFile;
    }

    //
    // Diagnostics-specific methods
    //

    private void printDiagnosticActionControl( PrintWriter writer,
                                               LocaleData  data,
                                               boolean     widgetValsOnly )
    {
        // Both flags start permissive: each action is offered unless a check below clears it, and
        // a reading that comes back null leaves its check passed.
        boolean     runtimeCalibrating = false;
        // Null when the value is unavailable, which leaves runtimeCalibrating false.
        Boolean     isCalibrating = (Boolean)get( RuntimeCalibrating.kOid );
        Float       battCapacity;
        Float       upsLoad;
        int         canDoRuntimeCalibration = 1;
        int         canDoSelfTest = 1;

        // Need to check state of calibration in progress
        if ( null != isCalibrating )
        {
            runtimeCalibrating = isCalibrating.booleanValue( );
        }

        // Self test request needs to apply check on battery capacity >= 75%
        battCapacity = (Float)get( BatteryCapacity.kOid );
        // Threshold example: a capacity of 74.5 drops Self Test from the list, while 75.0 keeps
        // it.
        if ( ( null != battCapacity ) && ( battCapacity.floatValue( ) < 75 ) )
        {
            canDoSelfTest = 0;

            // Refusals are logged only when development debugging is on; the list changes either
            // way.
            if ( M11Debug.Development )
            {
                M11Debug.log( "Self Test request refused - battery capacity < 75%" );
            }
        }

        // Runtime calibration request only valid if
        // not already in progress
        // and battery is fully charged
        // has UPS load >= 10%
        if ( runtimeCalibrating )
        {
            // While a calibration runs, a new one is withheld and the list offers Cancel
            // Calibration in its place.
            canDoRuntimeCalibration = 0;

            if ( M11Debug.Development )
            {
                M11Debug.log( "Calibration request refused - calibration already in progress" );
            }
        }
        else
        {
            // Check for battery full charged, and UPS load
            if ( ( null != battCapacity ) && ( battCapacity.floatValue( ) < 100 ) )
            {
                canDoRuntimeCalibration = 0;
                if ( M11Debug.Development )
                {
                    M11Debug.log( "Calibration request refused - battery capacity < 100%" );
                }
            }
            // Load is read only when not calibrating; a reading below 10 refuses calibration even
            // at full charge, for example capacity 100 with load 8, while capacity 99.9 fails
            // regardless of load.
            upsLoad= (Float)get( OutputLineLoad.kOid );
            if ( ( null != upsLoad ) && ( upsLoad.floatValue( ) < 10 ) )
            {
                canDoRuntimeCalibration = 0;
                if ( M11Debug.Development )
                {
                    M11Debug.log( "Calibration request refused - UPS Load < 10%" );
                }
            }
        }

        // The string for the sub-header gets some extra stuff appended if the
        // calibration is in progress, or not available. However, both cases
        // cannot occur (because if the calibration is in progress we will have
        // gone into the majority part of the if and never tested the UPS load)
        String initiateDiagnosticsSubHeaderString = data.getProperty( kInitiateDiagnosticsSubHeader );
        // Appends a localized reason, after one space, exactly when Runtime Calibration is missing
        // from the list: in progress if calibrating, otherwise not available.
        if ( runtimeCalibrating )
        {
            initiateDiagnosticsSubHeaderString = initiateDiagnosticsSubHeaderString.concat( " " + data.getProperty( kRuntimeCalibInProgress ) );
        }
        else if ( 0 == canDoRuntimeCalibration )
        {
            initiateDiagnosticsSubHeaderString = initiateDiagnosticsSubHeaderString.concat( " " + data.getProperty( kRuntimeCalibNotAvailable ) );
        }
        // The uses for bypass state and reason values
        Integer bypassState;
        try
        {
            // String.valueOf turns a null reading into "null", which fails to parse and falls back
            // to 1; that value matches neither state 2 nor state 3, so no bypass action is
            // offered.
            bypassState = new Integer( String.valueOf(get( BypassState.kOid )));
        }
        catch (NumberFormatException e)
        {
            bypassState = new Integer(1);
        }

        Integer bypassReason;
        try
        {
            // Same fallback: reason 1 never equals 4, so Disable Bypass is not offered when the
            // reason cannot be read.
            bypassReason = new Integer( String.valueOf(get( BypassReason.kOid )));
        }
        catch (NumberFormatException e)
        {
            bypassReason = new Integer(1);
        }

        // Printed only after the suffix is decided, so the header carries the in-progress or
        // not-available note.
        WebSpec.SubHeaderBar( initiateDiagnosticsSubHeaderString, writer );
        WebSpec.BlankRow( writer );

        // The list of human readable values
        String au_NoneString        = data.getProperty( kDiagnosticNoneValue );
        String au_SelfTestString    = data.getProperty( kDiagnosticSelfTestValue);
        String au_RTCalibString     = data.getProperty( kDiagnosticRuntimeValue);
        String au_CancelCalibString = data.getProperty( kDiagnosticCancelCalibrationValue);
		String au_allOnString       = data.getProperty( kDiagnosticTestAlarmValue);
		String au_bypassEnString	= data.getProperty( kEnableBypass);
		String au_bypassDisString   = data.getProperty( kDisableBypass);
        String theHelp              = null;

        // valueList holds the displayed labels and valueArrayList the submitted values. Both are
        // filled under identical conditions in the same order, so index i of one pairs with index
        // i of the other, and any new option must be added to both at the same position.
        Vector valueList = new Vector(5);
        valueList.add( au_NoneString );

        if ( 1 == canDoSelfTest )
        {
            valueList.add( au_SelfTestString );
        }

        if ( runtimeCalibrating )
        {
            valueList.add( au_CancelCalibString );
        }
        else if ( 0 != canDoRuntimeCalibration )
        {
            valueList.add( au_RTCalibString );
        }

        // The test alarm entry has no precondition and is offered on every page.
        valueList.add( au_allOnString );

		if(isEnableBypassSupported())
		{
			// 2: not in bypass; 3: in bypass with reason 4: software bypass
			if(bypassState.intValue() == 2)
			{
				// Enable is offered only out of bypass (state 2) and disable only in software
				// bypass (state 3, reason 4), so hardware or maintenance bypass offers neither.
				valueList.add(au_bypassEnString);
		    }
			else if((bypassState.intValue() == 3) && 
				  	 (bypassReason.intValue() == 4))
			{
				valueList.add(au_bypassDisString);
			}
		}

        // The list of machine-readable values
        Vector valueArrayList = new Vector(5);
        // The none option submits the resource key itself, which isDiagnosticActionValue accepts.
        // Example: capacity 100, load 50, not calibrating, bypass supported and state 2 give the
        // none, self test, runtime calibration, test alarm and enable bypass labels. These pair
        // with the none key and the PerformSelfTest, PerformCalibration, LightsTest and
        // PutInBypass OID strings.
        valueArrayList.add( kDiagnosticNoneValue );

        if ( 1 == canDoSelfTest )
        {
            valueArrayList.add( PerformSelfTest.kOid.toString( ) );
        }

        if ( runtimeCalibrating )
        {
            valueArrayList.add( CancelCalibration.kOid.toString( ) );
        }
        else if ( 0 != canDoRuntimeCalibration )
        {
            valueArrayList.add( PerformCalibration.kOid.toString( ) );
        }

        valueArrayList.add( LightsTest.kOid.toString( ) );

		if(isEnableBypassSupported())
		{
			// The help text uses the same support check as the bypass entries, so the bypass help
			// only accompanies lists that can contain a bypass action.
			theHelp = data.getProperty( kSelectDiagnosticActionBypassHelp );
			// Bypass mode cannot be entered if it is already in Bypass mode.
			if(bypassState.intValue() == 2) 
			{
				valueArrayList.add(PutInBypass.kOid.toString());
			}
			else if((bypassState.intValue() == 3) && 
				  	 (bypassReason.intValue() == 4))
			{
				valueArrayList.add(ReturnFromBypass.kOid.toString());
			}
		}
		else
		{
		    theHelp = data.getProperty( kSelectDiagnosticActionHelp );
		}
        // Selected index 0 preselects the none entry, the first element of both lists.
        WebSpec.MakeLabelAndControl( data.getProperty( kSelectDiagnosticAction ),
                                        null,
                                        valueList,
                                        valueArrayList,
                                        0,
                                        kPerformDiagnosticControlName,
                                        theHelp,
                                        widgetValsOnly,
                                        writer );

        WebSpec.BlankRow( writer );
    }

    private void printBypassStatus( PrintWriter writer,
                                               LocaleData  data,
                                               boolean     widgetValsOnly )
    {
		// statusStr holds a resource key, not display text; getProperty resolves it when the row
		// is printed.
		String statusStr;

	 	Integer bypassReason;
        try
        {
            // Both readings are parsed from their string forms; any reading whose text is not an
            // integer falls back to 1, which maps to the unknown label below.
            bypassReason = new Integer( String.valueOf(get( BypassReason.kOid )));
        }
        catch (NumberFormatException e)
        {
            bypassReason = new Integer(1);
        }

		Integer bypassState;
        try
        {
            bypassState = new Integer( String.valueOf(get( BypassState.kOid )));
        }
        catch (NumberFormatException e)
        {
            bypassState = new Integer(1);
        }

        String ppString;
        try
        {
			Object apc = get(BypassOutputFrequency.kOid);

            ppString = String.valueOf(apc);
        }
        catch (Exception e)
        {
            ppString = String.valueOf("AUTO ");
        }

		// State 3: in bypass, state 2: not in bypass
		if(bypassState.intValue() == 3)
		{
			// Reason codes 2, 3 and 4 select the hardware, maintenance and software bypass labels;
			// code 1 and any other code show unknown.
			switch(bypassReason.intValue())
			{
				case 1:
					statusStr = kUnknown;
					break;
				case 2:
					statusStr = kHardwareBypass;
					break;
				case 3:
					statusStr = kMaintenanceBypass;
					break;
				case 4:
					statusStr = kSoftwareBypass;
					break;
				default:
					statusStr = kUnknown;
			}
		}
		else if(bypassState.intValue() == 2)
		{
			statusStr = kNotInBypass;
		}
		else
		{
			statusStr = kUnknown;
		}

		WebSpec.MakeLabelAndValue(  data.getProperty( kCurrentStatus ), data.getProperty(statusStr),
									null, data.getProperty( kBypassStatusHelp ), widgetValsOnly, writer);
        WebSpec.BlankRow( writer );
    }

    private boolean processDiagnosticAction( Hashtable nvp )
    {
        // When getNewValue returns null for the action control, nothing is written and true is
        // returned.
        boolean     processedData = true;

        String oidString = WebSpec.getNewValue( nvp, kPerformDiagnosticControlName );
        if ( null != oidString )
        {
            // Only values from the fixed list are turned into an ObjectId and written; any other
            // posted string is rejected with false and nothing is set.
            if ( isDiagnosticActionValue( oidString ) )
            {
                // The same string serves as the OID to write and as the value written to it.
                processedData = set( new ObjectId( oidString ),
                                 oidString );
            }
            else
            {
                processedData = false;
            }
        }


        return processedData;
    }

    private boolean isDiagnosticActionValue( String value )
    {
        // Covers every submitted value the drop-down can offer, including both bypass actions, so
        // it must stay in step with the lists built in printDiagnosticActionControl.
        return kDiagnosticNoneValue.equals( value )
            || PerformSelfTest.kOid.toString( ).equals( value )
            || CancelCalibration.kOid.toString( ).equals( value )
            || PerformCalibration.kOid.toString( ).equals( value )
            || LightsTest.kOid.toString( ).equals( value )
            || PutInBypass.kOid.toString( ).equals( value )
            || ReturnFromBypass.kOid.toString( ).equals( value );
    }

	private boolean isEnableBypassSupported()
	{
		// Stays false when reading the mask throws or returns null, so an unreachable device hides
		// all bypass content.
		boolean support = false;
		ObjectId oid = UPSFeatureMask.kOid;
		UPSFeatureData featureData = null;
		try
		{
			// The mask is read afresh on each call, and each GET makes three such calls.
			featureData = (UPSFeatureData)get(oid);
			if(featureData != null)
			{
				// Any of the bypass feature bits
				if (((featureData.getFeatureMask() & 0x200) != 0) ||
				    ((featureData.getFeatureMask() & 0x1000) != 0) ||
					((featureData.getFeatureMask() & 0x10000) != 0) ||
					((featureData.getFeatureMask() & 0x8000) != 0))
				{
					// Any one of the four mask bits is enough; for example, a mask of 0x1200 has
					// both 0x200 and 0x1000 set and enables bypass support.
					support = true;
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are expected while the device is disconnected.
		}
		return support;
	}
	
	private boolean isBypassSupported()
	{
		boolean support = false;
		ObjectId oid = BypassState.kOid;
		Object bypassState = null;
		try
		{
			bypassState = get(oid);
		}
		catch(Exception e)
		{
			// Exceptions are expected while the device is disconnected.
		}
		if(bypassState != null)
		{
			support = true;
		}

		return support;
	}
}
