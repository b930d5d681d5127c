/*
 * Renders the UPS status page as HTML for both GET and POST, as one table in three sections:
 * system parameters, power, and battery. Each section opens with a sub-header bar and blank rows,
 * so the order of calls in doGet is the order of rows on screen. Each value is named by an
 * ObjectId, which is either handed to an inherited row helper or read directly with get. Labels,
 * units and help texts are looked up by key in the LocaleData passed in; this class supplies that
 * bundle's name and keys through getResourceFilename and getResourceKeys. Some rows are
 * conditional: load power and current need a feature-mask bit, and battery pack counts appear only
 * when a value is present.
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
import com.meldevo.m11.ds.powersource.state.HighEfficiency;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Status extends M11Servlet
{
    // literals ( keys to resource bundle entries )
    private final static String kTitleOfPage                    = "TitleOfPage";
    private final static String kUPSSystemStatusHeader          = "UPSSystemStatusHeader";
    private final static String kUPSSystemParametersStatusSubHeader = "UPSSystemParametersStatusSubHeader";
    private final static String kDeviceLabel                    = "DeviceLabel";
    private final static String kDeviceBusHelp                  = "DeviceBus.help";
    private final static String kUPSLoad                        = "UPSLoad";
    private final static String kUPSLoadHelp                    = "UPSLoad.help";
    private final static String kRuntimeRemaining               = "RuntimeRemaining";
    private final static String kRuntimeRemainingHelp           = "RuntimeRemaining.help";
    private final static String kInternTemp                     = "InternTemp";
    private final static String kInternTempHelp                 = "InternTemp.help";
    /**
     * Passed together with both degree unit keys to printLabelAndTempValues for the internal
     * temperature row.
     */
    private final static String kTemperatureValueTemplate       = "TempValueTemplate";
    private final static String kLoadPower                      = "LoadPower";
    private final static String kLoadPowerHelp                  = "LoadPower.help";
    private final static String kLoadCurrent                    = "LoadCurrent";
    private final static String kLoadCurrentHelp                = "LoadCurrent.help";
    private final static String kPowerStatusSubHeader           = "PowerStatusSubHeader";
    private final static String kLineVoltage                    = "LineVoltage";
    private final static String kLineVoltageHelp                = "LineVoltage.help";
    private final static String kLineFreq                       = "LineFreq";
    private final static String kLineFreqHelp                   = "LineFreq.help";
    private final static String kOutputVoltage                  = "OutputVoltage";
    private final static String kOutputVoltageHelp              = "OutputVoltage.help";
    private final static String kOutputFreq                     = "OutputFreq";
    private final static String kOutputFreqHelp                 = "OutputFreq.help";
    private final static String kBatteryStatusSubHeader         = "BatteryStatusSubHeader";
    private final static String kBattCharge                     = "BattCharge";
    private final static String kBattChargeHelp                 = "BattCharge.help";
    private final static String kBattVoltage                    = "BattVoltage";
    private final static String kBattVoltageHelp                = "BattVoltage.help";
    private final static String kTotalBattPacks                 = "TotalBattPacks";
    private final static String kTotalBattPacksHelp             = "TotalBattPacks.help";
    private final static String kBadBattPacks                   = "BadBattPacks";
    private final static String kBadBattPacksHelp               = "BadBattPacks.help";
    /**
     * Every row in this class passes this key, including the device-state row, which prints its
     * text directly when no state value is present.
     */
    private final static String kValueNotFound                  = "ValueNotFound";
    private final static String kDegreesC                       = "DegreesC";
    private final static String kDegreesF                       = "DegreesF";
    private final static String kPercent                        = "Percent";                    // % 
    private final static String kMinutes                        = "Minutes";                    // min.
    private final static String kSeconds                        = "Seconds";                    // sec.
    private final static String kVAC                            = "VAC";                        // V AC
    private final static String kVDC                            = "VDC";                        // V DC
    private final static String kHz                             = "Hz";                         // Hz
    private final static String kVA                             = "VA";                         // VA
    private final static String kA                              = "A";                          // A
    private final static String kHighEfficiency                 = "HighEfficiency";             // high eff.
    private final static String kCharSet = "CharacterSet";

      
    /**
     * Base name of the properties bundle in dotted package form; getResourceFilename returns it
     * alongside theResourceKeys.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Status";

    // this object will collect only the keys defined in our bundle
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
	    kHighEfficiency,
	    kCharSet
	};

	    
    
    
    /**
     * This method does the work and creates the web page.
     */
    protected void doGet( HttpServletRequest request, HttpServletResponse response, Hashtable formdata,
                          LocaleData in_localeResources )
        throws ServletException, IOException
    {
        // Control the context/i contextual help according to web site style
        HttpSession session = request.getSession();
        // getSession() creates a session if the request has none, so the false flag is always
        // stored before any output is written.
        session.setAttribute("nohelp", false);
        
        // Computed once per request and passed to every row, so help text is either shown for all
        // rows or for none.
        boolean bShowHelpText = parameterHelp();
        PrintWriter pw = response.getWriter();

        // preamble/doctype/header, page attributes
        WebSpec.Doctype(pw);
        // Locale.toString() uses the underscore form, so an English US locale yields lang="en_US".
        pw.print("<html lang=\""); 
        pw.print(in_localeResources.getResourcesLocale().toString()); 
        pw.println("\">");       
        // Head section gets the localized page title and the request's character encoding.
        WebSpec.Generator( in_localeResources.getProperty( kTitleOfPage ), pw, getCharacterEncoding(request) );

        // title and background
        WebSpec.HeaderBar( in_localeResources.getProperty( kUPSSystemStatusHeader ), "/contexthelp?page=DeviceModel.htm#Status", pw  );
        // Opens the system parameters section; the device state row and its trailing blank row
        // come next.
        WebSpec.SubHeaderBar( in_localeResources.getProperty( kUPSSystemParametersStatusSubHeader ), pw );
        WebSpec.BlankRow( pw );

        // system parameters section
        printUPSDeviceState( pw, in_localeResources, bShowHelpText );
        // Each row call receives a label key, a unit key, a help key, the shared help flag, the
        // kValueNotFound key and the ObjectId to show; the double-value variant also takes the
        // extra 1.
        printLabelAndDoubleValue( pw, in_localeResources, kUPSLoad, kPercent, 1, 
                                  kUPSLoadHelp, bShowHelpText, kValueNotFound,
                                  OutputLineLoad.kOid );
        // Runtime uses the plain-value helper, which takes no numeric argument between the unit
        // key and the help key.
        printLabelAndValue( pw, in_localeResources, kRuntimeRemaining, kMinutes,
                            kRuntimeRemainingHelp, bShowHelpText, kValueNotFound,
                            RuntimeRemaining.kOid );
        // The temperature helper takes two unit keys, Celsius and Fahrenheit, plus a template key,
        // for a single ObjectId.
        printLabelAndTempValues( pw, in_localeResources, kInternTemp,
                                 1, kDegreesC, kDegreesF, kTemperatureValueTemplate,
                                 kInternTempHelp, bShowHelpText, kValueNotFound,
                                 InternalBatteryTemp.kOid );
        
        // if the UPS is so equipped, print load power and current
        if( isSUStallionUps() | isSUCougarUps() )
        {
            // Reached only when either feature bit is set. The | operator does not short-circuit,
            // so both checks run and each reads the feature mask separately.
            printLabelAndValue( pw, in_localeResources, kLoadPower, kVA,
                                kLoadPowerHelp, bShowHelpText, kValueNotFound,
                                LoadPower.kOid );
            printLabelAndValue( pw, in_localeResources, kLoadCurrent, kA,
                                kLoadCurrentHelp, bShowHelpText, kValueNotFound,
                                LoadCurrent.kOid );
        }
        
        // power section
        WebSpec.BlankRow( pw );
        // Power section: input voltage, output voltage and output frequency, in that order.
        WebSpec.SubHeaderBar( in_localeResources.getProperty( kPowerStatusSubHeader ), pw );
        WebSpec.BlankRow( pw );

        printLabelAndDoubleValue( pw, in_localeResources, kLineVoltage, kVAC, 1,
                                  kLineVoltageHelp, bShowHelpText, kValueNotFound,
                                  InputLineVoltage.kOid );
        printLabelAndDoubleValue( pw, in_localeResources, kOutputVoltage, kVAC, 1,
                                  kOutputVoltageHelp, bShowHelpText, kValueNotFound,
                                  OutputLineVoltage.kOid );
        printLabelAndDoubleValue( pw, in_localeResources, kOutputFreq, kHz, 1,
                                  kOutputFreqHelp, bShowHelpText, kValueNotFound,
                                  OutputFrequency.kOid );

        // battery section
        WebSpec.BlankRow( pw );
        // Battery section: charge, battery voltage, then the pack counts, whose rows may be
        // absent.
        WebSpec.SubHeaderBar( in_localeResources.getProperty( kBatteryStatusSubHeader ), pw );
        WebSpec.BlankRow( pw );
        printLabelAndDoubleValue( pw, in_localeResources, kBattCharge, kPercent, 1,
                                  kBattChargeHelp, bShowHelpText, kValueNotFound,
                                  BatteryCapacity.kOid );
        printLabelAndDoubleValue( pw, in_localeResources, kBattVoltage, kVDC, 1,
                                  kBattVoltageHelp, bShowHelpText, kValueNotFound,
                                  BatteryVoltage.kOid );
        // Unlike the rows above, the pack count rows are skipped entirely when their values are
        // absent.
        printBatteryPackInfo( pw, in_localeResources, bShowHelpText );
        
        WebSpec.ShorterBlankRow( pw );

        // finish up
        pw.println( "</table>" );
        // Ends the table and document opened by WebSpec and the html tag written earlier.
        pw.println( "</html>" );

        // Closing the writer ends the response body; nothing can be written after this.
        pw.close();
    }

    /*-------------------------------------------------------------------------*/

    protected void doPost( HttpServletRequest request, HttpServletResponse response, Hashtable formdata,
                           LocaleData in_localeResources )
        throws ServletException, IOException
    {
        // doGet never reads formdata, so POST fields have no effect on the page.
        doGet( request, response, formdata, in_localeResources );
    }
    
    /**
     * Every key this class passes to getProperty or to a row helper appears in theResourceKeys, so
     * keys for a new row belong in that array as well.
     */
    protected String[] getResourceKeys()
    {
      return theResourceKeys;
    }
    protected String getResourceFilename()
    {
      return theResourceFile;
    }

    /*-------------------------------------------------------------------------*/

    private void printUPSDeviceState( PrintWriter pw,
                                      LocaleData in_localeResources,
                                      boolean showhelp )
    {
        // tmpObj starts as null so that a missing device state leads to the not-found branch
        // below.
        Object            propObj, tmpObj = null;
        IFormatter        formatter;
        
        // The state is cast to Vector and only its first element is shown; elementAt(0) on an
        // empty Vector throws ArrayIndexOutOfBoundsException, which is not caught here.
        propObj = get( DeviceState.kOid );
        // A null formatter leaves the raw state string as the displayed text.
        formatter = getFormatter( DeviceState.kOid );

        // Check if we have a high efficiency device
        Boolean bHighEfficiency = (Boolean) get(HighEfficiency.kOid);
        
        String propValue = "";
        if( null != propObj )
            tmpObj = ((Vector) propObj).elementAt( 0 );

        if( null != tmpObj )
        {
            String label = in_localeResources.getProperty( kDeviceLabel );
            // toString of the first element is the raw state, for example "1", before any
            // localized formatting.
            String propStrValue  = tmpObj.toString();

			// Note what the state value is before it is formatted
			// for display.  We will use this to determine if this
			// is an Online device and thus must append an indicator
			// if the device is also high efficiency.
            String rptState     = propStrValue;
            
            // Any exception thrown while formatting is caught, so the row still prints, showing
            // the raw value.
            try
            {
                if( null != formatter )
                    propStrValue = formatter.format( rptState, in_localeResources.getResourcesLocale() );
            }
            catch( Exception e )
            {
                propStrValue = rptState;
            }

			// The test uses the raw state, not the formatted text, so it does not depend on the
			// locale. With raw "1", formatted text S and a true flag, the row shows S followed by
			// the localized suffix in parentheses.
			if (rptState.equals("1"))
            {
				// A null flag means the value was not available; checking it first avoids unboxing
				// null.
				if (bHighEfficiency != null)
				{
                    if (bHighEfficiency.booleanValue())
                    {
                        propStrValue = propStrValue + " (" + in_localeResources.getProperty( kHighEfficiency ) + ")";
                    }
				}
			}

            WebSpec.MakeLabelAndValue( label, propStrValue, null, in_localeResources.getProperty( kDeviceBusHelp ), showhelp, pw );
         }
        else
        {
            // With no state value the row still prints, with the localized not-found text in place
            // of a value.
            String label = in_localeResources.getProperty( kDeviceLabel );
            WebSpec.MakeLabelAndValue( label, in_localeResources.getProperty( kValueNotFound ), null, in_localeResources.getProperty( kDeviceBusHelp ), showhelp, pw );
        }
        
        // Runs in both branches, separating the device row from the load row that follows.
        WebSpec.BlankRow( pw );
    }
    
    private void printBatteryPackInfo( PrintWriter pw,
                                       LocaleData in_localeResources,
                                       boolean bShowHelp )
    {
        Object            tmpObj;
        // Starts with the pack count ObjectId; it switches to the configurable count only when the
        // first has no value and the second does.
        ObjectId          oid    = NumberOfBatteryPacks.kOid;
        
        tmpObj = get( oid );
        // Example: if the pack count is null and the configurable count is present, oid becomes
        // the configurable id and the row below shows that id.
        if( null == tmpObj )
        {
            tmpObj = get( NumberOfBatteriesConfigurable.kOid );
            if( null != tmpObj ) 
                oid = NumberOfBatteriesConfigurable.kOid;
        }
        
        // When neither value is present, no total row is written at all.
        if( null != tmpObj )
        {
            // A null unit key is passed, since a pack count has no unit.
            printLabelAndValue( pw, in_localeResources, kTotalBattPacks, null,
                                kTotalBattPacksHelp, bShowHelp, kValueNotFound, oid );
        }
        
        // The bad-pack row is likewise omitted when its value is null.
        if( null != get( NumberOfBadBatteryPacks.kOid ) )
        {
            printLabelAndValue( pw, in_localeResources, kBadBattPacks, null,
                                kBadBattPacksHelp, bShowHelp, kValueNotFound, 
                                NumberOfBadBatteryPacks.kOid );
        }
        
    }

    /*-------------------------------------------------------------------------*/
    private boolean isSUStallionUps()
    {
        // Stays false when the mask is missing or getFeatureMask throws NumberFormatException.
        boolean stallion = false;

        // Cast without a type check; any object other than UPSFeatureData under this ObjectId
        // throws ClassCastException, which is not caught.
        UPSFeatureData ufd = (UPSFeatureData) get(UPSFeatureMask.kOid);
        if(null != ufd)
        {
            // Only NumberFormatException is caught here. Example: mask 0x8400 ANDed with 0x400
            // gives 0x400, which is non-zero, so the result is true.
            try
            {
                // Stallion feature bit
                if((ufd.getFeatureMask() & 0x400) != 0)
                {
                    stallion = true;
                }
            }
            catch(NumberFormatException nfe)
            {
                // assume no support on format exception
            }
        }
        
        // The result is evaluated once per doGet call and is not cached between requests.
        return stallion;
    }

    /*-------------------------------------------------------------------------*/
    private boolean isSUCougarUps()
    {
        // Same pattern as isSUStallionUps, but it tests bit 0x8000 of the same mask.
        boolean cougar = false;
        
        // Reads the feature mask again independently, so each method works when called on its own.
        UPSFeatureData ufd = (UPSFeatureData) get(UPSFeatureMask.kOid);
        if(null != ufd)
        {
            try
            {
                // Cougar feature bit
                if((ufd.getFeatureMask() & 0x8000) != 0)
                {
                    // Example: mask 0x8401 ANDed with 0x8000 gives 0x8000, so both this check and
                    // the 0x400 check are true for that mask.
                    cougar = true;
                }
            }
            catch(NumberFormatException nfe)
            {
                // assume no support on format exception
            }
        }
        
        return cougar;
    }
}
