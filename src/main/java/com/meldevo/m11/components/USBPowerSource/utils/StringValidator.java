/*
 * Checks a String against an option mask: inclusive length bounds, comparisons with one fixed test
 * value, and character-class tests from DataObjectUtils, each run only when its flag is set. Every
 * enabled test must pass; the first failure returns false, and a null or non-String input is
 * rejected up front.
 */
package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;

/**
	This class is responsible for determining if a String is valid, based on a set of rules

 */
public class StringValidator
	extends BaseValidator
	implements IValidator
{
	public static final int kLength          = 0x00000001;
	public static final int kIgnoreCase      = 0x00000002;
	public static final int kEquals          = 0x00000004;
	public static final int kStartsWith      = 0x00000008;
	public static final int kContains        = 0x00000010;
	public static final int kEndsWith        = 0x00000020;
	public static final int kIsAlpha         = 0x00000040;
	public static final int kIsHex           = 0x00000080;
	public static final int kIsNumeric       = 0x00000100;
	public static final int kIsAlphaNumeric  = 0x00000200;
	public static final int kIsDecimal       = 0x00000400;

	/**
	 * The flags are distinct bits, so these sums equal bitwise ORs; each group lets one mask test
	 * skip a whole block, and kIgnoreCase alone never opens the comparison block.
	 */
	private static final int kCompTest = (kEquals + kStartsWith + 
		kContains + kEndsWith);
	private static final int kClassTest = (kIsAlpha + kIsAlphaNumeric +
		kIsNumeric + kIsHex + kIsDecimal);

	private int theOptMask = 0;
	private int theMaxLength = 0;
	private int theMinLength = 0;
	private String theTestValue = null;

/**
	Constructor taking an option field
	@param inOptMask combination of the k* option flags
 */
public StringValidator(int inOptMask, int inMaxLen, int inMinLen, String inTestValue)
{
	theOptMask = inOptMask;
	theMaxLength = inMaxLen;
	theMinLength = inMinLen;
	theTestValue = inTestValue;
}
/**
	Determine if a given value is allowable, given the rules in this validator
	@param inObj the object to test
	@return true if valid for this object
 */
public boolean validateValue(Object inObj){

	if (inObj == null || !(inObj instanceof String))
		return false;

	String testObj = (String)inObj;

	if ((theOptMask & kLength) != 0)
	{
		// Both bounds are inclusive: with min 2 and max 4, "abc" passes and "abcde" fails.
		if (testObj.length() < theMinLength ||
			testObj.length() > theMaxLength)
		{
			return false;
		}
	}

	if ((theOptMask & kCompTest) != 0)
	{
		String testVal = null;
		String testStr = null;
		// Only the comparison operands are lowercased; the class tests below use the original
		// testObj. Any comparison flag needs a non-null theTestValue.
		if ((theOptMask & kIgnoreCase) != 0)
		{
			testVal = testObj.toLowerCase();
			testStr = theTestValue.toLowerCase();
		}
		else
		{
			testVal = testObj;
			testStr = theTestValue;
		}

		// Comparison flags combine with AND: kStartsWith plus kEndsWith with test value "ab"
		// accepts "abxab" but rejects "abx".
		if (((theOptMask & kEquals) != 0) && 
			!testVal.equals(testStr))
		{
			return false;
		}

		if (((theOptMask & kStartsWith) != 0) &&
			!testVal.startsWith(testStr))
			return false;

		if (((theOptMask & kEndsWith) != 0) &&
			!testVal.endsWith(testStr))
			return false;

		if (((theOptMask & kContains) != 0) &&
			(testVal.indexOf(testStr) == -1))
			return false;
	}

	if ((theOptMask & kClassTest) != 0)
	{
		if (((theOptMask & kIsAlpha) != 0) &&
			!DataObjectUtils.isAlphaString(testObj))
			return false;

		if (((theOptMask & kIsNumeric) != 0) &&
			!DataObjectUtils.isNumericString(testObj))
			return false;

		if (((theOptMask & kIsAlphaNumeric) != 0) &&
			!DataObjectUtils.isAlphaNumericString(testObj))
			return false;
					
		if (((theOptMask & kIsHex) != 0) &&
			!DataObjectUtils.isHexString(testObj))
			return false;

		if (((theOptMask & kIsDecimal) != 0) &&
			!DataObjectUtils.isDecimalString(testObj))
			return false;
	}

    // Reached only when no enabled test failed, so a mask of 0 accepts any String.
    return true;
}
}
