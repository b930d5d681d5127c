package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A formatter class to handle the generation of String description for a
 * flex event, with the host name substituted for the message's variable part.
 * 
 */
public class SinglePowerFormatter implements IFormatter {

	private String theEventMessageId;
	private String theHostName;

	/**
	 * Constructor for SinglePowerFormatter.
	 */
	public SinglePowerFormatter(String anEventMessageId, String aHostName) {
		theEventMessageId = anEventMessageId;
		theHostName = aHostName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format(Object argument) throws FormatterException,
			UnsupportedLocaleException {

		return format(argument, Locale.getDefault());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object,
	 *      java.util.Locale)
	 */
	public String format(Object argument, Locale locale)
			throws FormatterException, UnsupportedLocaleException {
		Object[] objects = null;

		// Throws MissingResourceException if the bundle or message id is missing for this locale.
		String aDescription = ResourceBundle.getBundle(
				"com.meldevo.m11.components.PowerSourceAggregator.I18n.PowerSourceAggregator",
				locale).getString(theEventMessageId);

		final int aThreshold = 123; // '{'
		final int aUpperLimit = 125; // '}'

		// Only the first {...} placeholder is replaced; any later placeholders stay in the text.
		int aVariableStartIndex = aDescription.indexOf(aThreshold, 0);
		// If there is no '{', the start index is -1 and replace throws
		// StringIndexOutOfBoundsException, so each message must contain a placeholder.
		int aVariableEndIndex = aDescription.indexOf(aUpperLimit,
				aVariableStartIndex);

		// Now replace the variable portion with the corresponding value.
		StringBuffer buffer = new StringBuffer(aDescription);
		// The end is inclusive of '}'; with "Host {0} down" the span 5..7 becomes the host name.
		buffer.replace(aVariableStartIndex, aVariableEndIndex + 1, theHostName);

		return buffer.toString();

	}

}
