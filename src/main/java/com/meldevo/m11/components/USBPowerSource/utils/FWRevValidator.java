package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;

/**
 * Checks that a firmware revision string has exactly the given number of dot-separated
 * alphanumeric segments.
 */
public class FWRevValidator
  extends BaseValidator
  implements IValidator
{
  private int theNumberOfSegments = 0;
  
  public FWRevValidator(int aNumberOfSegments)
  {
    theNumberOfSegments = aNumberOfSegments;
  }
  
  /**
   * Returns Validation status.  Pass in a value, get back a true or false
   * indicating whether it's ok.
   * This returns true if the number of segments are the required number.
   */
  public boolean validateValue(Object aValue)
  {
    if(aValue == null
    || !(aValue instanceof String)
    )
    {
      return false;
    }
          
    String theFWRev = (String)aValue;
    
    int theSegCount = 0;
    int thePrecSep = 0;
    String theSegment = null;
    boolean isGood = true;
    // Each pass checks the text before a dot, then starts the next segment just past it.
    int thePos = theFWRev.indexOf('.');
    while((thePos != -1) && isGood)
    {
      theSegment = theFWRev.substring(thePrecSep,thePos);
      if(!DataObjectUtils.isAlphaNumericString(theSegment))
      {
        isGood = false;
      }
      else
      {
        ++theSegCount;
        thePrecSep = thePos+1;
        // The search begins one character past the new segment start, so a dot right after another
        // dot is skipped, and the next segment then contains that dot.
        thePos = theFWRev.indexOf('.',thePrecSep+1);
      }
    }
    //Look for the rest of the string, if it's good it counts as a segment.
    
    if(isGood)
    {
      // The text after the last dot, or the whole string if it has no dot, counts as the final
      // segment.
      theSegment = theFWRev.substring(thePrecSep);
      if(!DataObjectUtils.isAlphaNumericString(theSegment))
      {
        isGood = false;
      }
      else
      {
        ++theSegCount;
        // The count is checked only once all segments are alphanumeric. Example: "1.2.3" gives 3.
        if(theSegCount != theNumberOfSegments)
        {
          isGood = false;
        }
      }
    }

    return isGood;

  }
}
