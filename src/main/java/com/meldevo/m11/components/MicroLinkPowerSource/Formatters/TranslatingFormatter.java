package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceSourceFormatter;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Description:
 *	This class defines a MicroLink IFormatter interface implementation that translates objects such as Integers, Strings,
 *  etc. to their respective language values using the resource lookup.
 */
public class TranslatingFormatter extends BaseResourceFormatter implements IDeviceSourceFormatter
{
	private String theSubKey;
	/**
	 * Only stored by forceEnglish; the lookups shown never read it.
	 */
	private boolean forceEnglish = false;

	/**
	 * Creates a TranslatingFormatter for the supplied bundleRoot.
	 * @param bundleRoot
	 */
	public TranslatingFormatter(String bundleRoot)
	{
		setResourceRoot(bundleRoot);
	}

	/**
	 * Creates a TranslatingFormatter for the supplied IDataObject.
	 * @param theDataObject
	 */
	public TranslatingFormatter(IDataObject theDataObject)
	{
		setResourceRoot(theDataObject.getDataObjectName());
	}

	/**
	 * Creates a TranslatingFormatter using the supplied theDataObject root and the theSubKey for the template
	 * @param theDataObject
	 */
	public TranslatingFormatter(IDataObject theDataObject, String theSubKey)
	{
		this.setResourceRoot(theDataObject.getDataObjectName());
		this.theSubKey = theSubKey;
	}

	// Trivial format method, requiring no placeholder substitution
	// Values to format may be strings, integers, booleans or Vectors but must match an entry in the resource
	public String format(Object value) throws com.meldevo.m11.arch.FormatterException, UnsupportedLocaleException
	{
		// The locale always comes from the IPCBESettings data model.
		return this.format(value, this.getLocale());
	}

	// Trivial format method, requiring no placeholder substitution
	// Values to format may be strings, integers, booleans or Vectors but must match an entry in the resource
	public String format(Object value, Locale localesd) throws com.meldevo.m11.arch.FormatterException, UnsupportedLocaleException
	{
		// Each translated piece is collected here and joined by getFormattedString.
		Vector strSeq = new Vector();
		if (value instanceof Integer)
		{
			int resKey = ((Integer) value).intValue();
			// Integer values are looked up by their decimal text, e.g. 3 by the key "3", using the
			// settings locale instead of the locale passed in.
			String tmpString = this.lookupValue((new Integer(resKey)).toString(), this.getLocale());
			strSeq.addElement(tmpString);
		}
		else if (value instanceof String)
		{
			String str = (String) value;
            // With a sub key, the key becomes value + subKey + "." + value, e.g. "on" with "state"
            // gives "onstate.on".
            if (this.theSubKey != null && !this.theSubKey.equals(""))
            {
    			str = str + this.theSubKey + "." + str;
            }
			// The key is trimmed and looked up in the caller's locale, unlike the other branches,
			// which use the settings locale.
			strSeq.addElement(this.lookupValue(str.trim(), localesd));
		}
		else if (value instanceof Boolean)
		{
			String tmpString = this.lookupValue(((Boolean) value).toString(), this.getLocale());
			strSeq.addElement(tmpString);
		}
		else if (value instanceof Vector)
		{
			// Every element must be a String, or the cast throws ClassCastException; each element
			// is translated on its own.
			Vector tmpArray = (Vector) value;
			for (Enumeration enumeration =  tmpArray.elements(); enumeration.hasMoreElements();) {
	            String strIn = (String) enumeration.nextElement();
	            String tmpString = this.lookupValue(strIn, this.getLocale());
				strSeq.addElement(tmpString);

			}
		}
		else
			throw new com.meldevo.m11.arch.FormatterException(1);


		return(this.getFormattedString(strSeq, this.getLocale()));
	}

	// Convenience format method for characteristic strings, requiring placeholder substitution
	// Values in characteristic string to format may be strings or Vectors all
	// of strings that must match an entry in the resource
	public String format(Object value, Locale localesd, Object[] args) throws com.meldevo.m11.arch.FormatterException,
																            UnsupportedLocaleException
	{
		String string = "";

		// With no args, or a null value, this falls back to the two-argument format, where a null
		// value throws FormatterException(1).
		if ((null == args) || (null == value))
		{
			string = this.format(value, this.getLocale());
			return string;
		}

		Vector strSeq = new Vector();
		// Vector elements are only translated; args are not substituted into them.
		if (value instanceof Vector)
		{
			Vector tmpArray = (Vector) value;
			for (Enumeration enumeration =  tmpArray.elements(); enumeration.hasMoreElements();) {
	            String strIn = (String) enumeration.nextElement();
	            String tmpString = this.lookupValue(strIn, this.getLocale());
				strSeq.addElement(tmpString);

			}
		}
		else
		{
			// Any value that is not a Vector is cast to String, so other types throw
			// ClassCastException here.
			String str = (String)value;
            if (this.theSubKey != null && !this.theSubKey.equals(""))
            {
    			str = str + this.theSubKey + "." + str;
            }
			// Unlike the two-argument version, the key is not trimmed and args are passed into the
			// lookup for substitution.
			String tmpString = this.lookupValue(str, this.getLocale(), args);
			strSeq.addElement(tmpString);
		}

		string = this.getFormattedString(strSeq, this.getLocale());

		return(string);
	}

	/**
	 * Stores the force-English flag.
	 * @param aValue
	 */
	public void forceEnglish(boolean aValue)
	{
		forceEnglish = aValue;
	}

	private Locale getLocale() {
		return DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();
	}
}
