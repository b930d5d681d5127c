/*
 * Renders and processes a diagnostics web page for a power source. A GET builds an HTML form
 * showing the last self-test and runtime-calibration results, the bypass status when a bypass
 * state can be read, the automatic battery test setting and a drop-down of actions. A POST stores
 * the setting and any chosen action, then redirects back to the page. All device values are read
 * and written through the inherited get and set by ObjectId, and every visible label is looked up
 * in the request's LocaleData by the keys declared below. The drop-down's entries depend on
 * current calibration, battery charge, bypass state, bypass reason and feature-mask values. On
 * submit, only values equal to one of six action ids are written back.
 */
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
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Create, display, and collect data from the diagnostics servlet
 *
 */
public class Diagnostics extends M11Servlet
{
    /**
     * Bundle name handed out by getResourceFilename. Together with theResourceKeys it tells the
     * base servlet which localized strings this page needs.
     */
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
    /**
     * This key does double duty: it looks up the label for the "none" entry, and its raw text is
     * the value submitted when "none" is picked. That value is written only if it equals one of
     * the action id strings that isDiagnosticAction checks.
     */
    private static final String kDiagnosticNoneValue = "Diagnostic.value.none";
    private static final String kDiagnosticRuntimeValue = "Diagnostic.value.runtime";
    private static final String kDiagnosticCancelCalibrationValue = "Diagnostic.value.cancel";
    private static final String kDiagnosticSelfTestValue = "Diagnostic.value.selftest";
    private static final String kDiagnosticTestAlarmValue = "Diagnostic.value.testalarm";
    /**
     * Form field name of the action drop-down. It is read back in processDiagnosticAction and is
     * never looked up as a label, which is why it is absent from theResourceKeys.
     */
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


    /** Resource keys used by this page */
    protected static final String[] theResourceKeys = 
    {
        kTitleOfPage,
        kDiagnosticSettingsHeader,
        kLastDiagnosticResultsSubHeader, kSelfTestResult, kSelfTestResultHelp,
                kSelfTestDate,
        kSelfTestDateHelp, kRuntimeCalibResult, kRuntimeCalibResultHelp,
                kRuntimeCalibDate,
        kRuntimeCalibDateHelp, kRuntimeCalibUPSLoad, kRuntimeCalibUPSLoadHelp,
        kScheduledDiagnosticsSubHeader, kPerformSelfTest, kPerformSelfTestHelp,
        kInitiateDiagnosticsSubHeader, kSelectDiagnosticAction,
                kSelectDiagnosticActionHelp,
        kDiagnosticNoneValue, kDiagnosticRuntimeValue,
                kDiagnosticCancelCalibrationValue,
        kDiagnosticSelfTestValue, kDiagnosticTestAlarmValue, kValueNotFound,
                kApplyButton,
        kRuntimeCalibNotAvailable, kRuntimeCalibInProgress, kCharSet,
        kBypassStatusSubHeader, kEnabled, kDisabled, kNotInBypass,
                kHardwareBypass,
        kMaintenanceBypass, kSoftwareBypass, kNotInBypassFreqEnabled,
        kNotInBypassFreqDisabled,
        kUnknown, kCurrentStatus, kBypassStatusHelp, kEnableBypass,
                kDisableBypass
    };


    public Diagnostics()
    {
        // The security type is set once here, before any request reaches doGet or doPost.
        setServletSecurityType(2);

    }

    protected void doGet( HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable cookies,
                          LocaleData theProperties ) throws ServletException,
            IOException
    {
        boolean includeHelp = parameterHelp();
        // Response bytes are encoded with the charset named in the locale's properties. The same
        // value is passed to WebSpec.Generator below, so the writer and the page generator get one
        // charset.
        PrintWriter theWriter = new PrintWriter( new OutputStreamWriter(response.getOutputStream(), theProperties.getProperty(kCharSet)) );
        theWriter.print( "<html lang=\"" );
        theWriter.print( theProperties.getLocale().toString() );
        theWriter.println( "\">" );
        String charset = theProperties.getProperty( kCharSet );
        WebSpec.Generator( theProperties.getProperty( kTitleOfPage ),
                theWriter, charset );

        // The secure page header is keyed by the current session id, and the form header by this
        // servlet's own path. This makes the form post back to the servlet that drew it.
        theWriter.println( (String)get(SecurePageHeader.kOid, getSessionID()));

        String actionPath = request.getServletPath();
        theWriter.println( (String)get(SecureFormHeader.kOid, actionPath));

        WebSpec.HeaderBar( theProperties.getProperty(
                kDiagnosticSettingsHeader ),
                "/contexthelp?page=DeviceModel.htm#Diagnostics", theWriter );

        WebSpec.SubHeaderBar( theProperties
                .getProperty( kLastDiagnosticResultsSubHeader ), theWriter );
        WebSpec.BlankRow( theWriter );

        // Each of these four rows shows a stored value by ObjectId, with kValueNotFound passed as
        // the fallback label key.
        printLabelAndValue( theWriter, theProperties, kSelfTestResult,
                null, kSelfTestResultHelp, includeHelp, kValueNotFound,
                LastSelfTestResult.kOid );

        printLabelAndValue( theWriter, theProperties, kSelfTestDate,
                null, kSelfTestDateHelp, includeHelp, kValueNotFound,
                LastSelfTestDate.kOid );

        printLabelAndValue( theWriter, theProperties, kRuntimeCalibResult,
                null, kRuntimeCalibResultHelp, includeHelp, kValueNotFound,
                LastCalibrationResult.kOid );

        printLabelAndValue( theWriter, theProperties, kRuntimeCalibDate,
                null, kRuntimeCalibDateHelp, includeHelp, kValueNotFound,
                LastCalibrationDate.kOid );

        // The bypass section appears only when a bypass state value can be read at all. See
        // isBypassSupported.
        if (isBypassSupported())
        {
            WebSpec.SubHeaderBar( theProperties
                .getProperty( kBypassStatusSubHeader ), theWriter );
            WebSpec.BlankRow( theWriter );
            printBypassStatus( theWriter, theProperties, includeHelp );
        }
        
        WebSpec.SubHeaderBar( theProperties
                .getProperty( kScheduledDiagnosticsSubHeader ), theWriter );
        WebSpec.BlankRow( theWriter );

        // The automatic battery test setting shown here is the same ObjectId that doPost passes to
        // processQueryData, so the displayed control and the stored value stay paired.
        printEEPROMSelectControl( theWriter, theProperties, kPerformSelfTest, null,
                kPerformSelfTestHelp, includeHelp, kValueNotFound,
                AutomaticBatteryTest.kOid );
        WebSpec.BlankRow( theWriter );

        printDiagnosticActionControl( theWriter, theProperties, includeHelp );
        WebSpec.BlankRow( theWriter );
        WebSpec.BlankRow( theWriter );
        WebSpec.ApplyButton( theProperties.getProperty( kApplyButton ),
                theWriter );

        WebSpec.BlankRow( theWriter );
        WebSpec.BlankRow( theWriter );
        // Closing tags for the table, form, body and html. Closing the PrintWriter flushes the
        // encoded text and closes the response stream, so nothing may be written after this.
        theWriter.println( "</table>" );

        theWriter.println( "</form>" );
        theWriter.println( "</body>" );
        theWriter.println( "</html>" );
        theWriter.close();
    }


    protected void doPost( HttpServletRequest request,
                           HttpServletResponse response,
                           Hashtable data,
                           LocaleData theLocale )throws ServletException,
            IOException
    {
        // The battery test setting is stored before the action runs. The action is written
        // separately and only if it names a known action id.
        processQueryData( data, AutomaticBatteryTest.kOid );
        processDiagnosticAction(data);

        // Create URL for Redirect
        String name = (String)get( AuthenticationFieldName.kOid  );
        // The redirect carries the session id under the field name read from
        // AuthenticationFieldName. For example, a name "sid" and session "42" give
        // "/diagnostics?sid=42". The follow-up GET redraws the page with the new values, instead
        // of leaving the browser on a POST result.
        String idPair = name + "=" + getSessionID();
        StringBuffer link = new StringBuffer("/diagnostics?");
        link.append(idPair);
        response.sendRedirect( link.toString() );
    }

    protected String[] getResourceKeys() {
        return theResourceKeys;
    }
    
    protected String getResourceFilename() {
        return theResourceFile;
    }
    
    /**
     * Builds the action drop-down as two parallel Vectors: visible labels and submitted values.
     * Each add to one list has a matching add to the other under the same condition, so index i of
     * both always describes one option. At most five entries are produced: none, self test,
     * calibrate-or-cancel, lights test and one bypass action.
     */
    private void printDiagnosticActionControl( PrintWriter theWriter,
                                               LocaleData theLabels,
                                               boolean addHelp )
    {
        boolean calibrating = false;
        boolean allowCalibration = true;
        // A missing calibrating value counts as not calibrating.
        Boolean cal = (Boolean)get( RuntimeCalibrating.kOid );
        if( null != cal )
        {
            calibrating = cal.booleanValue();
        }

        if( calibrating )
        {
            allowCalibration = false;   // don't let calibration to be restarted
        }
        else
        {
            // If the charge level can't be read (null), calibration stays allowed. It is withheld
            // only when a value is present and below 100. For example, 99.5 disables it and 100.0
            // keeps it.
            Float chargeLevel = (Float)get( BatteryCapacity.kOid );
            if( null != chargeLevel )
            {
                // Do not offer runtime calibration if the battery is less than
                // 100% charged
                if( chargeLevel.floatValue() < 100 )
                {
                    allowCalibration = false;
                }
            }
        }


        String subHeading = theLabels.getProperty( kInitiateDiagnosticsSubHeader );
        // The sub-heading gets a status suffix. "In progress" wins over "not available" because a
        // running calibration already forces allowCalibration to false.
        if( calibrating )
        {
            subHeading = subHeading.concat( " " + theLabels.getProperty( kRuntimeCalibInProgress ) );
        }
        else if( !allowCalibration )
        {
            subHeading = subHeading.concat( " " + theLabels.getProperty( kRuntimeCalibNotAvailable ) );
        }
        Integer currentBypassState;
        try
        {
            // String.valueOf of a missing value yields "null". new Integer then throws
            // NumberFormatException, so an absent or non-numeric state falls back to 1, which
            // matches neither 2 nor 3 below. As a result, no bypass action is offered.
            String value = String.valueOf( get( BypassState.kOid ) );
            currentBypassState = new Integer( value );
        }
        catch (NumberFormatException e)
        {
            currentBypassState = new Integer(1);
        }
        Integer bypassReason;
        try
        {
            // Same fallback as the state: an unreadable reason becomes 1, which never equals the 4
            // needed to offer the disable entry.
            String bypassReasonString = String.valueOf( get( BypassReason.kOid ) );
            bypassReason = new Integer( bypassReasonString );
        }
        catch (NumberFormatException e)
        {
            bypassReason = new Integer(1);
        }

        WebSpec.SubHeaderBar( subHeading, theWriter );
        WebSpec.BlankRow( theWriter );

        String noneLabel = theLabels.getProperty( kDiagnosticNoneValue );
        String selfTestLabel = theLabels.getProperty( kDiagnosticSelfTestValue );
        String runtimeLabel = theLabels.getProperty( kDiagnosticRuntimeValue );
        String cancelLabel = theLabels.getProperty( kDiagnosticCancelCalibrationValue );
        String testAlarmsLabel = theLabels.getProperty( kDiagnosticTestAlarmValue );
        String enableBypassLabel = theLabels.getProperty( kEnableBypass );
        String disableBypassLabel = theLabels.getProperty( kDisableBypass );

        // Only the Vectors' initial capacity. It equals the largest number of entries the
        // conditions below can add.
        final int kNumLegalActions = 5;
        Vector legalLabels = new Vector( kNumLegalActions );
        legalLabels.add( noneLabel );
        legalLabels.add( selfTestLabel );
        // Either cancel or start calibration is offered, never both. With calibration withheld for
        // low charge, neither is offered.
        if( calibrating )
        {
            legalLabels.add( cancelLabel );
        }
        else if( allowCalibration )
        {
            legalLabels.add( runtimeLabel );
        }
        legalLabels.add( testAlarmsLabel );

        // bypass state 2: not in bypass, 3: in bypass; reason 4: software bypass
        if (isEnableBypassSupported())
        {
            // Enable is offered only when not in bypass, and disable only when in software bypass.
            // Any other combination, such as hardware bypass, adds nothing.
            if (currentBypassState.intValue() == 2)
            {
	            legalLabels.add( enableBypassLabel );
            }
            else if (currentBypassState.intValue() == 3 &&
                bypassReason.intValue() == 4)
            {
	            legalLabels.add( disableBypassLabel );
            }
        }

        Vector intLabels = new Vector( kNumLegalActions );
        intLabels.add( kDiagnosticNoneValue );

        // Submitted values are the ObjectId strings of the action objects. processDiagnosticAction
        // turns the string straight back into an ObjectId.
        intLabels.add( PerformSelfTest.kOid.toString() );

        if( calibrating )
        {
            intLabels.add( CancelCalibration.kOid.toString() );
        }
        else if( allowCalibration )
        {
            intLabels.add( PerformCalibration.kOid.toString() );
        }
        intLabels.add( LightsTest.kOid.toString() );

        if (isEnableBypassSupported())
        {
            if (currentBypassState.intValue() == 2)
            {
	            intLabels.add( PutInBypass.kOid.toString() );
            }
            else if (currentBypassState.intValue() == 3 &&
                bypassReason.intValue() == 4)
            {
	            intLabels.add( ReturnFromBypass.kOid.toString() );
            }
        }

        // The 0 selects the first entry, "none", as the default, so applying the form without
        // touching the drop-down writes no action.
        WebSpec.MakeLabelAndControl( theLabels.getProperty( kSelectDiagnosticAction ), null,
                legalLabels, intLabels, 0, kPerformDiagnosticControlName,
                theLabels.getProperty( kSelectDiagnosticActionHelp ),
                addHelp, theWriter );

        WebSpec.BlankRow( theWriter );
    }

    /**
     * Maps the bypass state and reason to one localized status line. The state is checked first.
     * In bypass, the reason picks the label. Not in bypass, the output frequency string picks
     * between the enabled and disabled bypass labels. Any other state shows Unknown.
     */
    private void printBypassStatus( PrintWriter theWriter,
                                    LocaleData theLabels,
                                    boolean addHelp )
    {
        Integer bypassReason;
        try
        {
            String value = String.valueOf( get( BypassReason.kOid ) );
            bypassReason = new Integer( value );
        }
        catch (NumberFormatException e)
        {
            // Unreadable reasons and states both default to 1. In bypass, reason 1 lands on
            // Unknown through the switch. Overall, state 1 lands on Unknown through the final
            // else.
            bypassReason = new Integer(1);
        }

        Integer bypassState;
        try
        {
            String value = String.valueOf( get( BypassState.kOid ) );
            bypassState = new Integer( value );
        }
        catch (NumberFormatException e)
        {
            bypassState = new Integer(1);
        }
        
        String bypassFrequency;
        try
        {
        	// Any exception while reading the frequency is treated as "AUTO " (trailing space
        	// included), which shows the disabled label. A null value becomes "null" instead,
        	// which matches nothing and shows plain NotInBypass.
        	bypassFrequency = String.valueOf( get( BypassOutputFrequency.kOid ) );
        } 
        catch (Exception e)
        {
        	bypassFrequency = String.valueOf("AUTO "); 
        }
        
        String statusLabel = null;

        // bypass state 3: in bypass
        if( bypassState.intValue() == 3 )
        {
            switch( bypassReason.intValue() )
            {
                case 3:
                    statusLabel = kMaintenanceBypass;
                break;
                case 4:
                    statusLabel = kSoftwareBypass;
                break;
                case 2:
                    statusLabel = kHardwareBypass;
                break;
                case 1:
                default:
                    statusLabel = kUnknown;
                break;
            }
        }
        // bypass state 2: not in bypass
        else if( bypassState.intValue() == 2 )
        {
            // The comparisons ignore case, but trailing spaces must match exactly. "50/3" without
            // the space would fall through to plain NotInBypass.
            if( bypassFrequency.equalsIgnoreCase("50/.1") )
            {
                statusLabel = kNotInBypassFreqEnabled;
            }
            else if( bypassFrequency.equalsIgnoreCase("50/3 ") )
            {
                statusLabel = kNotInBypassFreqEnabled;
            }
            else if( bypassFrequency.equalsIgnoreCase("60/.1") )
            {
                statusLabel = kNotInBypassFreqEnabled;
            }
            else if( bypassFrequency.equalsIgnoreCase("60/3 ") )
            {
                statusLabel = kNotInBypassFreqEnabled;
            }
            else if( bypassFrequency.equalsIgnoreCase("AUTO ") )
            {
                statusLabel = kNotInBypassFreqDisabled;
            }
            else
            {
                statusLabel = kNotInBypass;
            }
        }
        else
        {
            statusLabel = kUnknown;
        }

        // statusLabel is a resource key, not text. Every branch above sets it, so the lookup here
        // always has a key.
        WebSpec.MakeLabelAndValue(
                theLabels.getProperty( kCurrentStatus ),
                theLabels.getProperty( statusLabel ), null,
                theLabels.getProperty( kBypassStatusHelp ), addHelp,
                theWriter );

        WebSpec.BlankRow( theWriter );
    }

    /**
     * Returns false only if set reports failure. A missing field, or a value that is not an action
     * id such as the "none" value, returns true without writing anything.
     */
    private boolean processDiagnosticAction( Hashtable theObjects )
    {
        boolean retVal = true;

        String diagnosticValue = WebSpec.getNewValue( theObjects,
                kPerformDiagnosticControlName );
        if( null != diagnosticValue && isDiagnosticAction( diagnosticValue ) )
        {
            ObjectId oid  = new ObjectId(diagnosticValue);
            // The action is triggered by writing to the action's own ObjectId, with the id string
            // itself as the value.
            retVal = set( oid, diagnosticValue );
        }
        return retVal;
    }

    private boolean isDiagnosticAction( String value )
    {
        // These six ids are the full set of writable actions. Any new drop-down value must be
        // added here too, or a submitted choice is silently ignored.
        ObjectId[] actions =
        {
            PerformSelfTest.kOid, CancelCalibration.kOid,
            PerformCalibration.kOid, LightsTest.kOid,
            PutInBypass.kOid, ReturnFromBypass.kOid
        };
        for( int i = 0; i < actions.length; i++ )
        {
            // Matching uses exact string equality against ObjectId.toString(), the same form the
            // drop-down emits.
            if( actions[i].toString().equals( value ) )
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isEnableBypassSupported()
    {
    	boolean retVal = false;
    	ObjectId oid = UPSFeatureMask.kOid;
    	Object obj = null;
    	try
    	{
    		// Any failure here gives false, including a failed read or a value that is not
    		// UPSFeatureData (a ClassCastException). A null value also gives false.
    		obj = get(oid);
    		if( obj != null )
    		{
    			UPSFeatureData data = (UPSFeatureData)obj;
    			long featureData = data.getFeatureMask ();
    			// 0x200: enable bypass feature bit
    			if( (featureData & 0x200) != 0 )
                {
    					retVal = true;
                }
    		}
   		}
        catch( Exception e )
        {
        }
    	return retVal;
    }

    private boolean isBypassSupported()
    {
        boolean retVal = false;
        ObjectId oid = BypassState.kOid;
        Object obj = null;
        try
        {
            // Support is judged only by whether the read returns a non-null value. A thrown
            // exception or null both mean the bypass section is omitted.
            obj = get( oid );
        }
        catch (Exception e ) // no such thing
        {
        }
        if(obj != null)
        {
            retVal = true;
        }
        return retVal;
    }

}
