/*
 * Accepts a revision string only if it splits on dots into exactly the configured number of
 * segments and every segment passes DataObjectUtils.isAlphaNumericString. With 3 segments
 * configured, "1.2.3" is valid and "1.2" is not; null and non-String values are rejected.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;

public class FWRevValidator extends BaseValidator implements IValidator
{
	private int theNumberOfSegments = 0;
	
	public FWRevValidator(int numberOfSegments)
	{
		theNumberOfSegments = numberOfSegments;
	} // FWRevValidator(int)
	
    public boolean validateValue(Object anObject)
    {
  		boolean valid = true;
    	if((anObject != null) && (anObject instanceof String)) // if value is passed and it is a string
    	{
    		String stringValue = (String)anObject;
    		int numberOfSegments = 0;
    		int currentSegmentIndex = 0, nextSegmentIndex;
    		String currentSegmentString = null;
    		nextSegmentIndex = stringValue.indexOf('.');
    		while((nextSegmentIndex != -1) && (valid))
    		{
    			currentSegmentString = stringValue.substring(currentSegmentIndex, nextSegmentIndex);
    			if(DataObjectUtils.isAlphaNumericString(currentSegmentString))
    			{
    				numberOfSegments++;
    				currentSegmentIndex = nextSegmentIndex + 1;
					// Searching from one past the segment start means a dot that opens a segment
					// is not taken as its end and stays inside that segment's text.
					nextSegmentIndex = stringValue.indexOf('.', currentSegmentIndex + 1);
    			}
    			else
    				valid = false;
    		} // segments separated by a dot
    		if(valid)
    		{
   				// The text after the last dot, or the whole string when it has no dot, is the
   				// final segment and is counted here.
   				currentSegmentString = stringValue.substring(currentSegmentIndex);
   				if(DataObjectUtils.isAlphaNumericString(currentSegmentString))
    			{
    				numberOfSegments++;
    				if(numberOfSegments != theNumberOfSegments)
						valid = false;
    			}    		
    			else
    				valid = false;    		
    		}	
    	} 
    	else
    		valid = false;
    	return valid;     
    }
}
