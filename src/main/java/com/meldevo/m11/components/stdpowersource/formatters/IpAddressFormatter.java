/*
 * Renders an InetAddress as its numeric address text, such as dotted decimal for IPv4; the locale
 * plays no part.
 */
package com.meldevo.m11.components.stdpowersource.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.net.InetAddress;
import java.util.Locale;

/**
 * This formatter is used to display ip addresses.
 */
public class IpAddressFormatter implements IFormatter {

	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = -6716770777970825322L;

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object)
	 */
	public String format(Object data) throws FormatterException, UnsupportedLocaleException {
		return format(data, Locale.getDefault());
	}

	/**
	 * @see com.meldevo.m11.arch.IFormatter#format(java.lang.Object, java.util.Locale)
	 */
	public String format(Object theDataObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		// Null or anything that is not an InetAddress, such as an address held as a String, throws
		// FormatterException(1).
		if ( theDataObject instanceof InetAddress ) {
			// getHostAddress returns the literal address and does no name lookup, so this call
			// does not wait on DNS.
			return ((InetAddress)theDataObject).getHostAddress();
		} else {
			throw new FormatterException(1);
		}
	}
}
