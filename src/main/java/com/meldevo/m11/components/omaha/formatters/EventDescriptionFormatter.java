package com.meldevo.m11.components.omaha.formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

/**
 * The formatter for event description for the specificied locale.
 */
public class EventDescriptionFormatter
	implements IFormatter
{
	private final static long serialVersionUID = -1458405392896550416L;

	private String theEventDescriptionId;

	/**
	 * Create a formatter instance for given event description id.
	 * 
	 * @param theEventDescriptionId
	 *           - event description id
	 */
	public EventDescriptionFormatter(String theEventDescriptionId)
	{
		this.theEventDescriptionId = theEventDescriptionId;
	}

	/**
	 * This method is used to format an instance of an object in an application using the default locale.
	 * 
	 * @param inputObj
	 *           - Object reference to format.
	 * @return The returned formatted string.
	 * @exception FormatterException
	 *               - General error formatting the object.
	 * @exception UnsupportedLocaleException
	 *               - The default locale is not supported.
	 */
	public String format(Object inputObj)
		throws FormatterException, UnsupportedLocaleException
	{
		// The input object is passed through but never read, so the result depends only on the
		// stored id and the locale.
		return format(inputObj, Locale.getDefault());
	}

	/**
	 * This method is used to format an instance of an object in an application using the specified locale.
	 * 
	 * @param inputObj
	 *           - Object to format
	 * @param locale
	 *           - The specified locale.
	 * @return The formatted data object in localized format.
	 * @exception FormatterException
	 *               - General error formatting the object.
	 * @exception UnsupportedLocaleException
	 *               - The specified locale is not supported.
	 */
	public String format(Object inputObj, Locale locale)
		throws FormatterException, UnsupportedLocaleException
	{
		String str = null;

		ResourceBundleWrapper resources = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.omaha.i18n.OmahaEventDescriptions",
			locale);

		// A missing bundle leaves str null, which falls through to the exception below instead of
		// failing here.
		if (resources != null)
		{
			str = Utils.getResourceString(resources, theEventDescriptionId);
		}

		// Both a null result and the placeholder text are treated as a missing key, so callers
		// never get the placeholder shown to the user.
		if (str == null || "MISSING RESOURCE STRING!".equals(str))
		{
			// Every lookup failure, whether of bundle or key, raises the same error code, so
			// callers cannot tell them apart.
			throw new FormatterException(1);
		}

		return str;
	}
}
