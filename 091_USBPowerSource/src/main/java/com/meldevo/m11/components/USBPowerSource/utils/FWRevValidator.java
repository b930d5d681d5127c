package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.components.USBPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;

/**
 Validates the FW revision levels for the system, subsystem, communication, and serial number versions.
 */
public class FWRevValidator
extends BaseValidator
implements IValidator
{
	private int theNumberOfSegments = 0;
	
/**
	Main constructor; requires the member to specify the number of segments to check
 */
public FWRevValidator(int inSegments){
	
	theNumberOfSegments = inSegments;
	
}
/**
 * Returns whether the supplied value is an acceptable value within the domain of this specific property
 */
public boolean validateValue(Object inValue){
	
	boolean returnValue = true;	
	
	if (inValue == null || !(inValue instanceof String))
		return false;

	String theFWRev = (String)inValue;
	
	int period = -1;
	int nextPeriod = -1;
	int lastPosition = 0;
	
	int segments = 0;

	// Segments are the text between periods, each of which must be alphanumeric; "1.2.3" has three
	// segments.
	period = theFWRev.indexOf('.');
		
	while(period != -1 && returnValue){
	
		if (!DataObjectUtils.isAlphaNumericString(theFWRev.substring(lastPosition, period)))
			returnValue = false;
			
		else{
			segments++;

			lastPosition = period + 1;

			// The search starts one past the segment start, so a one-character segment ending at
			// that position is skipped over.
			nextPeriod = theFWRev.indexOf('.', lastPosition + 1);
			period = nextPeriod;
				
		}
	
	}
	
	if (returnValue){
	
		// The text after the last period, or the whole string when there is no period, counts as
		// the final segment.
		if (!DataObjectUtils.isAlphaNumericString(theFWRev.substring(lastPosition)))
			returnValue = false;

		else
			segments++;		
		
		// The count must match exactly; "1.2" fails a validator built for three segments.
		if (segments != theNumberOfSegments)
			returnValue = false;
	
	}

	
	return returnValue;	
}
}
