package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * A formatter that always returns the fixed String it was created with,
 * whatever the argument and locale.
 * 
 */
public class RawFormatter implements IFormatter{

	/**
	 * The same String is returned for every call, whatever argument and locale are passed; a null
	 * here makes every call return null.
	 */
	String theString = null;
	
	public RawFormatter(String str)
	{
		theString = str;
	}
	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format(Object argument) throws FormatterException,
			UnsupportedLocaleException {
		return theString;
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object, java.util.Locale)
	 */
	public String format(Object argument, Locale locale) throws FormatterException,
			UnsupportedLocaleException {
		return theString;
	}

}
