/*
 * Checks a String against the checks chosen by a bit mask: an inclusive length range, then
 * comparisons with one test string, then character-class tests. It passes only if every chosen
 * check passes.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.DataObjectUtils;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;

public class StringValidator extends BaseValidator implements IValidator
{
	// options
	public static final int kLength = 1;
	public static final int kIgnoreCase = 2;
	public static final int kEquals = 4;
	public static final int kStartsWith = 8;
	public static final int kContains = 16;
	public static final int kEndsWith = 32;
	public static final int kIsAlpha = 64;
	public static final int kIsHex = 128;
	public static final int kIsNumeric = 256;
	public static final int kIsAlphaNumeric = 512;
	public static final int kIsDecimal = 1024;
	/**
	 * These groups let a whole block be skipped when none of its bits are set.
	 */
	private static final int kCompTest = kEquals | kStartsWith | kContains | kEndsWith;
	private static final int kClassTest = kIsAlpha | kIsNumeric | kIsAlphaNumeric | kIsHex | kIsDecimal;
	private int theOptMask = 0;
	/**
	 * The length bounds are used only when kLength is set.
	 */
	private int theMaxLength = 0;
	private int theMinLength = 0;
	private String theTestValue = null;

	public StringValidator(int options, int maxLength, int minLength,
		String testString)
	{
		theOptMask = options;
		theMaxLength = maxLength;
		theMinLength = minLength;
		theTestValue = testString;
	}

	@Override
	public boolean validateValue(Object theValue)
	{
		// Any non-String value, including null, fails.
		if (theValue == null || !(theValue instanceof String))
			return false;
		String aString = (String) theValue;
		String testValue = null;
		String targString = null;

		// test length if specified
		if ((theOptMask & kLength) != 0)
		{
			// Both bounds are inclusive: with min 2 and max 4, "abcd" passes and "abcde" fails.
			if (aString.length() < theMinLength || aString.length() > theMaxLength)
				return false;
		}
		// test per options
		if ((theOptMask & kCompTest) != 0)
		{
			// if ignore case, lowercase all
			if ((theOptMask & kIgnoreCase) != 0)
			{
				targString = aString.toLowerCase();
				testValue = theTestValue.toLowerCase();
			}
			else
			{
				targString = aString;
				testValue = theTestValue;
			}

			// test
			if ((theOptMask & kEquals) != 0)
			{
				// Each chosen comparison must hold, so kStartsWith | kEndsWith with test "x"
				// accepts "xax" but not "xa". The test string must not be null when any comparison
				// bit is set.
				if (!targString.equals(testValue))
					return false;
			}
			if ((theOptMask & kStartsWith) != 0)
			{
				if (!targString.startsWith(testValue))
				{
					return false;
				}
			}
			if ((theOptMask & kEndsWith) != 0)
			{
				if (!targString.endsWith(testValue))
				{
					return false;
				}
			}
			if ((theOptMask & kContains) != 0)
			{
				if (targString.indexOf(testValue) == -1)
				{
					return false;
				}
			}
		}
		// test class options
		if ((theOptMask & kClassTest) != 0)
		{
			// test per options
			if ((theOptMask & kIsAlpha) != 0)
			{
				// Class tests run on the original string, not the lowercased copy, and each chosen
				// one must pass.
				if (!DataObjectUtils.isAlphaString(aString))
				{
					return false;
				}
			}
			if ((theOptMask & kIsNumeric) != 0)
			{
				if (!DataObjectUtils.isNumericString(aString))
				{
					return false;
				}
			}
			if ((theOptMask & kIsAlphaNumeric) != 0)
			{
				if (!DataObjectUtils.isAlphaNumericString(aString))
				{
					return false;
				}
			}
			if ((theOptMask & kIsHex) != 0)
			{
				if (!DataObjectUtils.isHexString(aString))
				{
					return false;
				}
			}
			if ((theOptMask & kIsDecimal) != 0)
			{
				if (!DataObjectUtils.isDecimalString(aString))
				{
					return false;
				}
			}
		}
		// if we make it here we win
		return true;
	}
}
