package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;

/**
 * The class <code>StringValidator</code> validate whether a value
 * contains a 'legal' string value
 */
public class StringValidator extends BaseValidator implements IValidator
{
	/**
	 * Static Bits to be used to indicate desired validation
	 */
    public static final int kLength = 0x01;        /* Check min and max length */
    public static final int kIgnoreCase = 0x02;    /* Compare string with IGNORE case */
    public static final int kEquals = 0x04;        /* String must EQUAL the specified value */
    public static final int kStartsWith = 0x08;    /* String must START WITH the specified value */
    public static final int kContains = 0x10;      /* String must CONTAIN the specified value */
    public static final int kEndsWith = 0x20;      /* String must END WITH specified value */
    public static final int kIsAlpha = 0x40;       /* String must contain alpha characters */
    public static final int kIsHex = 0x80;         /* String must be hexidecimal */
    public static final int kIsNumeric = 0x100;    /* String must be Numeric */
    public static final int kIsAlphaNumeric = 0x200;  /* String must be Alphanumeric */
    public static final int kIsDecimal = 0x400;  	  /* String must be Decimal */
    
    /**
     * Masks that group the bit flags, so each group of tests runs only when one of its flags is
     * set.
     */
    private static final int kCompTest = kEquals | kStartsWith | kEndsWith | kContains;
    private static final int kClassTest = kIsAlpha | kIsDecimal | kIsHex | kIsNumeric | kIsAlphaNumeric;
    
    /**
     * Instance Data Section
     */
    private int theOptMask = 0;
    private int theMaxLength = 0;
    private int theMinLength = 0;
    private String theTestValue = null;

    /**
    * Constructor for the class
    *
    */
    public StringValidator(int inOptMask,
						   int inMaxLength,
						   int inMinLength,
						   String inTestValue)
    {
    	theOptMask = inOptMask;
    	theMaxLength = inMaxLength;
    	theMinLength = inMinLength;
    	theTestValue = inTestValue;
    }

	/* (non-Javadoc)
	 * @see com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IValidator#validateValue(java.lang.Object)
	 */
    public boolean validateValue(Object inValue)
    {
		// Null or non-String input always fails, whatever flags are set.
		if ( (inValue != null) &&
			 (inValue instanceof String) )
		{
			String strValue = (String)inValue;
			
			// Check length if necessary
			if  ((theOptMask & kLength) != 0)
			{
				// Bounds are inclusive; both come from the constructor and only apply when kLength
				// is set.
				if ( (strValue.length() < theMinLength) ||
					 (strValue.length() > theMaxLength) )
				{
					return false;
				}
			}

			if  ((theOptMask & kCompTest) != 0)
			{
				String compVal = null;
				String compTestVal = null;
				
				// The test value is read only when a comparison flag is set, so it must be
				// non-null in that case.
				if  ((theOptMask & kIgnoreCase) != 0)
				{
					// kIgnoreCase lowers both sides with the default locale; on its own it
					// triggers no test.
					compVal = strValue.toLowerCase();
					compTestVal = theTestValue.toLowerCase();
				}
				else
				{
					compVal = strValue;
					compTestVal = theTestValue;					
				}
				
				// Equals Test
				if  ((theOptMask & kEquals) != 0)
				{
					// Comparison flags combine with AND: every selected test must pass, and the
					// first failure returns at once.
					if ( compVal.equals(compTestVal) == false )
					{
						return false;
					}
				}

				// StartsWith Test
				if  ((theOptMask & kStartsWith) != 0)
				{
					if ( compVal.startsWith(compTestVal) == false )
					{
						return false;
					}
				}

				// EndsWith Test
				if  ((theOptMask & kEndsWith) != 0)
				{
					if ( compVal.endsWith(compTestVal) == false )
					{
						return false;
					}
				}

				// Contains Test
				if  ((theOptMask & kContains) != 0)
				{
					if ( compVal.indexOf(compTestVal) == -1 )
					{
						return false;
					}
				}
			}

			// Character class tests always run on the original string, never on the lowercased
			// copy.
			if  ((theOptMask & kClassTest) != 0)
			{
				// IsAlpha Test
				if  ((theOptMask & kIsAlpha) != 0)
				{
					if ( !DataObjectUtils.isAlphaString(strValue) )
					{
						return false;
					}
				}
				
		        // IsNumeric test
				if  ((theOptMask & kIsNumeric) != 0)
				{
					if (!DataObjectUtils.isNumericString(strValue))
					{
						return false;
					}
				}

		        // IsAlphaNumeric check
				if  ((theOptMask & kIsAlphaNumeric) != 0)
				{
					if (!DataObjectUtils.isAlphaNumericString(strValue))
					{
						return false;
					}
				}

		        // IsHex check
				if  ((theOptMask & kIsHex) != 0)
				{
					if (!DataObjectUtils.isHexString(strValue))
					{
						return false;
					}
				}
				
		        // IsDecimal check
				if  ((theOptMask & kIsDecimal) != 0)
				{
					if (!DataObjectUtils.isDecimalString(strValue))
					{
						return false;
					}
				}
			}
		}	
		else
		{
			return false;
		}  

		return true;
	}
}
