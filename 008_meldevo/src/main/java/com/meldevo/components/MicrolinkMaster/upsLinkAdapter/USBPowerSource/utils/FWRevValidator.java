package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;

/**
 * The class <code>FWRevValidator</code> validate whether a String input contains
 * alphanumeric codes separated by a point.  This class is used to validate FW Revison numbers.
 */
public class FWRevValidator extends BaseValidator implements IValidator
{
	/**
	 * Instance Data Section
	 */
	private int theNumberOfSegments = 0;

	/**
	 * Constructor for the class
	 * 
	 * @param inNumberOfSegments - the number of segments the fw revision must have to pass the validation
	 */
	public FWRevValidator(int inNumberOfSegments)
	{
		// No check is made here; a count of zero or less can never be matched, since a string that
		// passes always yields at least one segment.
		theNumberOfSegments = inNumberOfSegments;
	}

	/* (non-Javadoc)
	 * @see com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IValidator#validateValue(java.lang.Object)
	 */
	public boolean validateValue(Object inValue)
	{
		boolean result = true;

		// The null test on the right is redundant with the first clause; any non-String input
		// fails.
		if ( (inValue == null) ||
			 !((inValue != null) && (inValue instanceof String)) )
		{
			result = false;
		}
		else
		{
			String fwRevision = (String)inValue;
			int index = 0;
			int startIndex = 0;
			String value = null;
			int nm = 0;

			// Each segment before a period must be alphanumeric; the loop stops at the first
			// failing segment.
			index = fwRevision.indexOf('.');
			while ( (index != -1) && result )
			{
				value = fwRevision.substring(startIndex, index);
				if (!DataObjectUtils.isAlphaNumericString(value))
				{
					result = false;
				}
				else
				{
					nm++;
				}

				startIndex = index+1;
				// The search restarts one past startIndex, so a period directly after another is
				// not found as a separator; for "1..2" the middle text ".2" is checked as one
				// segment.
				index = fwRevision.indexOf('.', startIndex+1);
			}

			if (result)
			{
				// The text after the last period, or the whole string when there is no period, is
				// always the final segment.
				value = fwRevision.substring(startIndex);
				if (!DataObjectUtils.isAlphaNumericString(value))
				{
					result = false;
				}
				else
				{
					nm++;
					// The segment count must match exactly; "01.q01.001" counts 3 segments.
					if (nm != theNumberOfSegments)
					{
						result = false;
					}
				}
			}
		}

		return result;
	}
}
