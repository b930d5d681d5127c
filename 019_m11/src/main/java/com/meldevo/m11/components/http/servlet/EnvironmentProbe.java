/*
 * Serves a settings page for the high and low temperature and humidity thresholds of two
 * environment probes, and stores the values posted back from it. A GET writes an HTML form with
 * one drop-down per threshold: whole degrees from 0 to 60 for temperature and 0 to 90 percent for
 * humidity, shown only for a probe whose temperature reading is present. A POST parses each
 * submitted threshold and stores it only if it stays on the correct side of that probe's opposite
 * threshold as currently stored. Each rejection is recorded in a static flag, and the POST then
 * redirects back to this page with the session id. The GET that follows prints an error under each
 * rejected field and clears its flag; being static, the flags are shared by every instance and
 * request of this servlet.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe1;
import com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe2;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe1;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe1;
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe1;
import com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnvironmentProbe extends M11Servlet {
/**
 * Base name of the localized resource bundle that resolves the keys listed in theResourceKeys; it
 * is handed to the base class through getResourceFilename.
 */
private final String theResourceFile =
	"com.meldevo.m11.components.http.servlet.I18N.EnvironmentProbe";

/**
 * Keys looked up through LocaleData.getProperty for page text, units, help text, the character set
 * and the four rejection messages.
 */
private static final String kTitleOfPage						   = "TitleOfPage";
private static final String kEnvironmentalCardProbeSettingsHeader  = "EnvironmentalCardProbeSettingsHeader";
private static final String kConfigureProbe1TempSubHeader      = "ConfigureProbe1TempSubHeader";
private static final String kConfigureProbe2TempSubHeader       = "ConfigureProbe2TempSubHeader";
private static final String kHighTemp                                        = "HighTemp";
private static final String kHighTempHelp                                  = "HighTemp.help";
private static final String kLowTemp                                        = "LowTemp";
private static final String kLowTempHelp                                   = "LowTemp.help";
private static final String kConfigureProbe1HumiditySubHeader = "ConfigureProbe1HumiditySubHeader";
private static final String kConfigureProbe2HumiditySubHeader = "ConfigureProbe2HumiditySubHeader";
private static final String kHighHumidity                                = "HighHumidity";
private static final String kHighHumidityHelp                      	= "HighHumidity.help";
private static final String kLowHumidity                               = "LowHumidity";
private static final String kLowHumidityHelp                       = "LowHumidity.help";
private static final String kDegreesC                              = "DegreesC";
private static final String kDegreesF                              = "DegreesF";
private static final String kPercent                               = "Percent";
private static final String kValueNotFound                         = "ValueNotFound";
private static final String kApplyButton                           = "ApplyButton";
private static final String kCharSet                               = "CharacterSet";
private static final String kBadHiTemp                             = "BadHiTemp";
private static final String kBadLowTemp                            = "BadLowTemp";
private static final String kBadHiHumidity				 = "BadHiHumidity";
private static final String kBadLowHumidity				 = "BadLowHumidity";


/**
 * Error flags, one per threshold and probe, set by doPost when a submitted value is rejected and
 * read and cleared by printProbe1 and printProbe2 on the next GET.
 */
private static boolean theBadHiTemp1                               = false;
private static boolean theBadHiTemp2                               = false;
private static boolean theBadLowTemp1                              = false;
private static boolean theBadLowTemp2                              = false;
private static boolean theBadHiHumidity1                           = false;
private static boolean theBadHiHumidity2                           = false;
private static boolean theBadLowHumidity1                          = false;
private static boolean theBadLowHumidity2                          = false;

/**
 * Every key this page reads from its resource bundle, returned by getResourceKeys.
 */
private static final String[] theResourceKeys = {
	kTitleOfPage,
	kEnvironmentalCardProbeSettingsHeader,
	kConfigureProbe1TempSubHeader,
	kConfigureProbe2TempSubHeader,
	kHighTemp,
	kHighTempHelp,
	kLowTemp,
	kLowTempHelp,
	kConfigureProbe1HumiditySubHeader,
	kConfigureProbe2HumiditySubHeader,
	kHighHumidity,
	kHighHumidityHelp,
	kLowHumidity,
	kLowHumidityHelp,
	kDegreesC,
	kDegreesF,
	kPercent,
	kValueNotFound,
	kApplyButton,
	kCharSet,
	kBadHiTemp,
	kBadLowTemp,
	kBadHiHumidity,
	kBadLowHumidity

};

//***********************************************************************************
//***********************************************************************************
public
EnvironmentProbe( ) {
	super( );

	setServletSecurityType( 2 );
}







//*********************************************************************************
//*********************************************************************************
protected void
doGet( HttpServletRequest sReq, HttpServletResponse sRsp,
	Hashtable props, LocaleData theLocaleData)	throws ServletException, IOException	{

	// Decides once per request whether the inline help text passed to every control is shown.
	boolean inContextHelp = parameterHelp( );

	// The same localized character set is used both to encode the response bytes and to declare
	// the page encoding in WebSpec.Generator, so the two agree.
	String characterSet = theLocaleData.getProperty( kCharSet );
	PrintWriter 	out	= new PrintWriter( new OutputStreamWriter( sRsp.getOutputStream( ), characterSet ));
	out.print( "<html lang=\"" );
	out.print( theLocaleData.getLocale().toString() );
	out.println( "\">" );
	// Writes the page head with the localized title before any body content.
	WebSpec.Generator( theLocaleData.getProperty(kTitleOfPage), out, characterSet );
	// The secure page header is looked up per session, so the markup it returns is tied to the
	// current session id.
	out.println( (String)get(SecurePageHeader.kOid, getSessionID() ));

	// action field of the html form is set to the current url so the doPost and doGet methods
	// of this servlet are called by the sendReq.
	String actionField = sReq.getServletPath();
	// The form header is built around the servlet path, so the Apply button posts back to this
	// same servlet.
	out.println( (String)get( SecureFormHeader.kOid, actionField ));

	// The header bar links to the ProbeSettings section of the environment help page.
	WebSpec.HeaderBar( theLocaleData.getProperty( kEnvironmentalCardProbeSettingsHeader ), "/contexthelp?page=Environment.htm#ProbeSettings", out );

	////////////////// Configure probe1 started.
	printProbe1(out, theLocaleData, inContextHelp);
	/////////////////////// Configure probe2 started.
	printProbe2(out, theLocaleData, inContextHelp);
	// A single Apply button submits the fields of both probe sections together.
	WebSpec.ApplyButton( theLocaleData.getProperty( kApplyButton ), out );
	WebSpec.BlankRow( out );
	WebSpec.BlankRow( out );

	// Closes the table, form, body and html elements that the preceding helper output leaves open.
	out.println( "</table>" );
	out.println( "</form>" );
	out.println( "</body>" );
	out.println( "</html>" );
	// Closing the writer flushes the buffered characters through the encoding writer to the
	// response stream; without it the page may arrive incomplete.
	out.close( );
}

protected String[] getResourceKeys()
{
    // Returns the shared static array itself, not a copy.
    return theResourceKeys;
}

protected String getResourceFilename()
{
    // Names the bundle from which the keys above are resolved.
    return theResourceFile;
}

//*********************************************************************************
//*********************************************************************************
protected void
doPost( HttpServletRequest sReq, HttpServletResponse sRsp,
	Hashtable props, LocaleData theLocaleData )	throws ServletException, IOException	{

	// Clears every flag first, so the next page shows only errors from this submission and none
	// left over from an earlier one.
	initToFalse();	
	// Order matters: each threshold is checked against the stored value of its opposite, and a
	// value accepted earlier in this sequence is already stored when a later one is checked. With
	// a stored low of 10 and high of 40, posting high 8 and low 5 rejects the high (8 is not above
	// 10) and then accepts the low (5 is below 40).
	if ( !processQueryDataAsInteger( props, HiTempThresholdProbe1.kOid ) ) {
		theBadHiTemp1 = true;
	}

	if ( !processQueryDataAsInteger( props, LowTempThresholdProbe1.kOid ) ) {
		theBadLowTemp1 = true;
	}

	if ( !processQueryDataAsInteger( props, HiHumidityThresholdProbe1.kOid ) ) {
		theBadHiHumidity1 = true;
	}

	if ( !processQueryDataAsInteger( props, LowHumidityThresholdProbe1.kOid ) ) {
		theBadLowHumidity1 = true;
	}
		
	// Probe 2 goes through the same high-then-low order, first for temperature and then for
	// humidity.
	if ( !processQueryDataAsInteger( props, HiTempThresholdProbe2.kOid ) ) {
		theBadHiTemp2 = true;
	}

	if ( !processQueryDataAsInteger( props, LowTempThresholdProbe2.kOid ) ) {
		theBadLowTemp2 = true;
	}

	if ( !processQueryDataAsInteger( props, HiHumidityThresholdProbe2.kOid ) ) {
		theBadHiHumidity2 = true;
	}

	if ( !processQueryDataAsInteger( props, LowHumidityThresholdProbe2.kOid ) ) {
		theBadLowHumidity2 = true;
	}	

	// The redirect query names the authentication field and gives the session id as its value, so
	// the follow-up GET is made under the same session.
	String authenticationFieldName =
		(String)get( AuthenticationFieldName.kOid );
	String queryString =
		authenticationFieldName +"="+ getSessionID();
	// Redirects instead of rendering here, so the browser reloads the page with a GET that shows
	// the stored values and any error flags set above.
	sRsp.sendRedirect( "/environmentprobe?" +queryString );
}


//*********************************************************************************
//*********************************************************************************
private void
initToFalse( ) {
	// Resets the error flag of every threshold on both probes.
	theBadHiTemp1 = false;
	theBadHiTemp2 = false;
	theBadLowTemp1 = false;
	theBadLowTemp2 = false;
	theBadHiHumidity1 = false;
	theBadHiHumidity2 = false;
	theBadLowHumidity1 = false;
	theBadLowHumidity2 = false;
}


//***********************************************************************************
//***********************************************************************************
private void
makeLabelAndRangeControl( String theLabel, String theUnits, ObjectId theHighOid,
	int theLowEnd, int theHighEnd, String theHelpText, boolean context_help, LocaleData theLocaleData, PrintWriter theWriter ) {
	// Get the data value from M11.

	Object highValue = get( theHighOid );

	// A null reading means the card has no such threshold, and a read-only "value not found" row
	// is shown instead of a drop-down.
	if ( null != highValue ) {
		if ( highValue instanceof Float ) {
			// Float readings such as temperatures are truncated to a whole number for matching, so
			// 25.7 selects the entry 25.
			highValue = new Integer( ((Float)highValue).intValue() );
		}
		// Converts the reading, whether it arrived as an Integer or was truncated from a Float, to
		// a plain int through its string form.
		int highIntValue = Integer.parseInt( highValue.toString() );
		int Index = -1;
		int id = 0;
		// Builds one Integer option per whole value from theLowEnd through theHighEnd inclusive,
		// so 0 to 60 gives 61 options.
		Vector nameVector = new Vector( theHighEnd -theLowEnd +1 );
		for( int i = theLowEnd;	i <= theHighEnd; ++i ) {
			nameVector.addElement( new Integer( i ));
			// Index holds the position of the option equal to the current value. Since id counts
			// from 0, for the range 0 to 60 a value of 25 gives Index 25, and a value outside the
			// range leaves Index at -1.
			if( highIntValue == i ){
				Index = id;
			}
			++id;
		}
		// The same vector is passed as both the displayed names and the submitted values, and the
		// field is named by the OID string that doPost looks up.
		WebSpec.MakeLabelAndControl( theLabel, theUnits,
			nameVector, nameVector, Index, theHighOid.toString(), theHelpText, context_help, theWriter );
	} else {
		// Some cards don't have certain types of probes installed.
		WebSpec.MakeLabelAndValue( 
			theLabel, theLocaleData.getProperty( kValueNotFound ), null, theHelpText, context_help, theWriter );
	}
	// Every row, whether a drop-down or a "not found" row, is followed by a blank row.
	WebSpec.BlankRow( theWriter );
}


// *****************************************************************************
// *****************************************************************************
private void
printProbe1( PrintWriter theWriter, LocaleData theLocaleData, boolean context_help )
{
	////////////////////Maximum threshold values.
	if ( null != get( TempProbe1.kOid ) ) {	
		// The temperature and humidity sections of probe 1 are both written only when its
		// temperature reading exists; otherwise the probe is left out of the page.
		WebSpec.SubHeaderBar( theLocaleData.getProperty( kConfigureProbe1TempSubHeader ), theWriter );		
		WebSpec.BlankRow( theWriter );
		ObjectId highTempThreshold  = HiTempThresholdProbe1.kOid;
		// High and low temperature both offer whole degrees Celsius from 0 to 60.
		makeLabelAndRangeControl( theLocaleData.getProperty(kHighTemp), theLocaleData.getProperty(kDegreesC),
			 highTempThreshold, 0, 60, theLocaleData.getProperty(kHighTempHelp), context_help, theLocaleData, theWriter ); 
		// Shows the rejection message set by the last doPost under this field, then clears the
		// flag so a reload does not repeat it.
		if ( theBadHiTemp1 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadHiTemp ), theWriter ); 
			theBadHiTemp1 = false; 
			/* It stays false after an error is displayed */
		}
		// The shorter blank row separates this threshold from the next one.
		WebSpec.ShorterBlankRow( theWriter );
	
		////////////////////Minimum threshold values.
		ObjectId lowTempThreshold  = LowTempThresholdProbe1.kOid;
		makeLabelAndRangeControl( theLocaleData.getProperty(kLowTemp), theLocaleData.getProperty(kDegreesC),
			lowTempThreshold,   0, 60,  theLocaleData.getProperty(kLowTempHelp), context_help, theLocaleData, theWriter );
		if( theBadLowTemp1 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadLowTemp ), theWriter );
			theBadLowTemp1 = false; 
			/* It stays false after an error is displayed */
		}
		WebSpec.ShorterBlankRow( theWriter );
	
		////////////////////Temperatures end.

		////////////////////Humidity starts.
		WebSpec.SubHeaderBar( theLocaleData.getProperty( kConfigureProbe1HumiditySubHeader ), theWriter );
		WebSpec.BlankRow( theWriter );
	
		////////////////////Maximum threshold values.
		ObjectId highHumidityThreshold  = HiHumidityThresholdProbe1.kOid;
		// High and low humidity both offer whole percent from 0 to 90.
		makeLabelAndRangeControl( theLocaleData.getProperty(kHighHumidity), theLocaleData.getProperty(kPercent),
			 highHumidityThreshold, 0, 90, theLocaleData.getProperty(kHighHumidityHelp), context_help, theLocaleData, theWriter ); 
		if ( theBadHiHumidity1 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadHiHumidity ), theWriter ); 
			theBadHiHumidity1 = false; 
			/* It stays false after an error is displayed */
		}
		WebSpec.ShorterBlankRow( theWriter );
	
		////////////////////Minimum threshold values.
		ObjectId lowHumidityThreshold  = LowHumidityThresholdProbe1.kOid;
		makeLabelAndRangeControl( theLocaleData.getProperty(kLowHumidity), theLocaleData.getProperty(kPercent),
			lowHumidityThreshold,   0, 90,  theLocaleData.getProperty(kLowHumidityHelp), context_help, theLocaleData, theWriter );
		if( theBadLowHumidity1 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadLowHumidity ), theWriter );
			theBadLowHumidity1 = false; 
			/* It stays false after an error is displayed */
		}
		WebSpec.ShorterBlankRow( theWriter );	
	}	
}

// *****************************************************************************
// *****************************************************************************
private void
printProbe2( PrintWriter theWriter, LocaleData theLocaleData, boolean context_help )
{
	////////////////////Maximum threshold values.
	if ( null != get( TempProbe2.kOid ) ) {	
		// Same layout, ranges and flag handling as printProbe1, gated on the presence of probe 2's
		// temperature reading.
		WebSpec.SubHeaderBar( theLocaleData.getProperty( kConfigureProbe2TempSubHeader ), theWriter );		
		WebSpec.BlankRow( theWriter );
		ObjectId highTempThreshold  = HiTempThresholdProbe2.kOid;
		// Uses probe 2's threshold OIDs and error flags; the labels, help text and units are
		// shared with probe 1.
		makeLabelAndRangeControl( theLocaleData.getProperty(kHighTemp), theLocaleData.getProperty(kDegreesC),
			 highTempThreshold, 0, 60, theLocaleData.getProperty(kHighTempHelp), context_help, theLocaleData, theWriter ); 
		if ( theBadHiTemp2 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadHiTemp ), theWriter ); 
			theBadHiTemp2 = false; 
			/* It stays false after an error is displayed */
		}
		WebSpec.ShorterBlankRow( theWriter );
	
		////////////////////Minimum threshold values.
		ObjectId lowTempThreshold  = LowTempThresholdProbe2.kOid;
		makeLabelAndRangeControl( theLocaleData.getProperty(kLowTemp), theLocaleData.getProperty(kDegreesC),
			lowTempThreshold,   0, 60,  theLocaleData.getProperty(kLowTempHelp), context_help, theLocaleData, theWriter );
		if( theBadLowTemp2 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadLowTemp ), theWriter );
			theBadLowTemp2 = false; 
			/* It stays false after an error is displayed */
		}
		WebSpec.ShorterBlankRow( theWriter );	
		////////////////////Temperatures end.

		////////////////////Humidity starts.
		WebSpec.SubHeaderBar( theLocaleData.getProperty( kConfigureProbe2HumiditySubHeader ), theWriter );
		WebSpec.BlankRow( theWriter );
	
		////////////////////Maximum threshold values.
		ObjectId highHumidityThreshold  = HiHumidityThresholdProbe2.kOid;
		makeLabelAndRangeControl( theLocaleData.getProperty(kHighHumidity), theLocaleData.getProperty(kPercent),
			 highHumidityThreshold, 0, 90, theLocaleData.getProperty(kHighHumidityHelp), context_help, theLocaleData, theWriter ); 
		if ( theBadHiHumidity2 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadHiHumidity ), theWriter ); 
			theBadHiHumidity2 = false; 
			/* It stays false after an error is displayed */
		}
		WebSpec.ShorterBlankRow( theWriter );
	
		////////////////////Minimum threshold values.
		ObjectId lowHumidityThreshold  = LowHumidityThresholdProbe2.kOid;
		makeLabelAndRangeControl( theLocaleData.getProperty(kLowHumidity), theLocaleData.getProperty(kPercent),
			lowHumidityThreshold,   0, 90,  theLocaleData.getProperty(kLowHumidityHelp), context_help, theLocaleData, theWriter );
		if( theBadLowHumidity2 ) {
			WebSpec.makeErrorMsg( theLocaleData.getProperty( kBadLowHumidity ), theWriter );
			theBadLowHumidity2 = false; 
			/* It stays false after an error is displayed */
		}
		WebSpec.ShorterBlankRow( theWriter );
	}	
}

private boolean
processQueryDataAsInteger( Hashtable props, ObjectId theOid ) {	
	// A field that was not submitted counts as valid, so it sets no error flag and stores nothing.
	boolean validData = true;
	
	// Looks up the submitted value by the OID string that makeLabelAndRangeControl used as the
	// field name.
	String scratchString = WebSpec.getNewValue( props, theOid.toString() );

	// Only a submitted value is validated and stored.
	if( null!= scratchString ) {
		Object scratchObject = null;
		Number scratchNumber;
		// The four temperature thresholds are parsed as Float and checked by validFloatData; all
		// others, the humidity thresholds, are parsed as Integer and checked by validIntData.
		if ( theOid.equals(HiTempThresholdProbe1.kOid) || theOid.equals(LowTempThresholdProbe1.kOid) ||
			     theOid.equals(HiTempThresholdProbe2.kOid) || theOid.equals(LowTempThresholdProbe2.kOid) ) {
			// The string is parsed here, so a value that cannot be read as a number throws before
			// either check runs.
			scratchNumber = new Float( scratchString );
			validData = validFloatData( theOid, (Float)scratchNumber );
		} else {
			// Humidity values must be whole numbers for Integer parsing.
			scratchNumber = new Integer( scratchString );
			validData = validIntData( theOid, (Integer)scratchNumber );
		}
		// Only a value that passed its check is written; a rejected one leaves the stored
		// threshold unchanged.
		if ( validData )  {
			set( theOid, scratchNumber );
		}
	}		
	return validData;
}


//******************************************************************************************
// Validate inputs of Float - Hi/Low Temperatures.
//******************************************************************************************
private boolean
validFloatData( ObjectId theOid, Float theNumber) {
	// Starts false, so an OID that matches none of the four branches is rejected.
	boolean validData = false;
	Float   cardFloat; 
	try {
		// A high threshold must be strictly greater than the stored low of the same probe. With a
		// stored low of 10, a high of 10 is rejected and 11 is accepted.
		if ( theOid.equals( HiTempThresholdProbe1.kOid ) ) {
			cardFloat = ((Float)(get( LowTempThresholdProbe1.kOid )));
			// The Float objects are unboxed, so the comparison is numeric.
			if( theNumber > cardFloat ) {
				validData = true;
			}
		}else if ( theOid.equals(LowTempThresholdProbe1.kOid) ) {
			// A low threshold must be strictly less than the stored high of the same probe.
			cardFloat = ((Float)(get( HiTempThresholdProbe1.kOid )));
			if( theNumber < cardFloat ) {
				validData = true;
			}
		}else if ( theOid.equals( HiTempThresholdProbe2.kOid ) ) {
			cardFloat = ((Float)(get( LowTempThresholdProbe2.kOid )));
			if( theNumber > cardFloat ) {
				validData = true;
			}
		}else if ( theOid.equals(LowTempThresholdProbe2.kOid) ) {
			cardFloat = ((Float)(get( HiTempThresholdProbe2.kOid )));
			if( theNumber < cardFloat ) {
				validData = true;
			}
		}
	} catch( NumberFormatException e ) {
		return false;
	}
	// True only when the submitted value was strictly on the correct side of the stored opposite
	// threshold.
	return validData;
}

//******************************************************************************************
// Validate inputs of Int - Hi/Low Humidity.
//******************************************************************************************
private boolean
validIntData( ObjectId theOid, Integer theNumber) {
	// Starts false, so an OID that matches none of the four humidity branches is rejected.
	boolean validData = false;
	Integer   cardFloat; 
	try {
		// Same strict rule as for temperature, compared as ints. With a stored low of 30, a high
		// of 30 is rejected and 31 is accepted.
		if ( theOid.equals( HiHumidityThresholdProbe1.kOid ) ) {
			cardFloat = ((Integer)(get( LowHumidityThresholdProbe1.kOid )));
			// The stored opposite value is read as an Integer, matching the Integer parsing in
			// processQueryDataAsInteger.
			if( theNumber.intValue() > cardFloat.intValue() ) {
				validData = true;
			}
		}else if ( theOid.equals(LowHumidityThresholdProbe1.kOid) ) {
			cardFloat = ((Integer)(get( HiHumidityThresholdProbe1.kOid )));
			if( theNumber.intValue() < cardFloat.intValue() ) {
				validData = true;
			}
		}else if ( theOid.equals( HiHumidityThresholdProbe2.kOid ) ) {
			cardFloat = ((Integer)(get( LowHumidityThresholdProbe2.kOid )));
			if( theNumber.intValue() > cardFloat.intValue() ) {
				validData = true;
			}
		}else if ( theOid.equals(LowHumidityThresholdProbe2.kOid) ) {
			cardFloat = ((Integer)(get( HiHumidityThresholdProbe2.kOid )));
			if( theNumber.intValue() < cardFloat.intValue() ) {
				validData = true;
			}
		}
	} catch( NumberFormatException e ) {
		return false;
	}
	
	// True only when the submitted humidity was strictly on the correct side of the stored
	// opposite threshold.
	return validData;
}
}
