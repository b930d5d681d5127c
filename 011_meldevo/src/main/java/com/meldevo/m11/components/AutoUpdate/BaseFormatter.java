package com.meldevo.m11.components.AutoUpdate;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Description:  This class contains the logic that can be used 
 * by any class that implements the IFormatter interface.  It also holds
 * a default template used by all resources in a class if no template
 * has been explicitly defined.
 **/

public class BaseFormatter
{
	/**
	 * Marks one slot in a template; each value replaces the next "##" from left to right.
	 */
	private static final String kTranslationTag = "##";
	/**
	 * With no template in the bundle, the output is just the first value.
	 */
	private static final String kDefaultTemplate = kTranslationTag;

	private String theResourceBundle = null;
	private String theResourceRoot = null;

	/**
	 * Set the bundle file.  This string will be used as the first
	 * argument to ResourceBundle#getBundle().
	 * @param _bundle The bundle file to use when looking up
	 * key values.
	 **/
	public void setResourceBundle(String _bundle)
	{
		theResourceBundle = _bundle;
	}

	/**
	 * Set the root string to be prepended to resource values.
	 * Subclasses of BaseFormatter must call this method to
	 * ensure that the proper hierarchy in the bundle file
	 * is being tested.
	 * @param _root The root string to be prepended to resource values.
	 **/
	public void setResourceRoot(String _root)
	{
		theResourceRoot = _root;
	}

	/**
	 * Get a formatted string using the given values.  Looks for the
	 * template in the bundle file, and uses it if found.  Otherwise, it
	 * uses the default template.  Finally, returns the resulting template
	 * using the given values.
	 * @param _defaultTemplate The default template to be used if
	 * none is explicitly named.
	 * @param _values The collection of values to fill into the translation
	 * slots.
	 * @param _locale The Locale for which this translation is applicable.
	 **/
	public String getFormattedString(String _defaultTemplate, Vector _values, Locale _locale)
	{
		return this.templateReplace(this.getTemplate(_defaultTemplate, _locale), _values);
	}

	/**
	 * Get a formatted string using the given values and the default template.
	 * Look in the bundle file for the specified template.  If found, it is used.
	 * If not found, the default template is used.
	 * @param _values The values to be substitued into the template.
	 * @param _locale The Locale for which this translation is applicable.
	 * @return The formatted string.
	 **/
	public String getFormattedString(Vector _values, Locale _locale)
	{
		return this.templateReplace(this.getTemplate(_locale), _values);
	}

	/**
	 * Get the template associated with this class.
	 * @param _locale The Locale for which this translation is applicable.
	 * @return The template, or the default template if none found.
	 **/
	public String getTemplate(Locale _locale)
	{
		return this.getTemplate(kDefaultTemplate, _locale);
	}

	/**
	 * Get the template string from the bundle.
	 * Query the bundle and check for a value associated with
	 * the "template" key.  If found, return that value.  Otherwise, return
	 * the _defaultTemplate.
	 * @param _defaultTemplate The String to return if the named
	 * template is not found.
	 * @param _locale The Locale for which this translation is applicable.
	 * @return The template string.
	 **/
	public String getTemplate(String _defaultTemplate, Locale _locale)
	{
		//---------- Get The Label ----------
		String template = this.lookupValue("template",_locale);
	
		//---------- Look For Default Label If Not Found ----------
		if( template == null || template.equals("") )
		{
			// An empty string from lookupValue means not found, so it is treated like null here.
			template = _defaultTemplate;
		}

		return template;
	}

	/**
	 * Given a template, replace the values using the ordered list
	 * of global values.
	 * @param _template The template to be used when formatting the message.
	 * @param _values The collection of values to use when performing
	 * translation replacement.  Values are applied is they occur in the
	 * Vector.
	 * @return The populated template.
	 **/
	public String templateReplace(String _template, Vector _values)
	{
		//---------- Translate The Message ----------
		String translation = _template;
		int location = 0;
		String value = null;
		// Values beyond the number of slots are dropped, and slots beyond the number of values
		// stay as "##". Example: template "## is ##" with values a, b, c gives "a is b".
		for(Enumeration e = _values.elements(); e.hasMoreElements(); )
		{
			//---------- Get The Value ----------
			value = (String)e.nextElement();

			//---------- Find The Next Slot ----------
			location = translation.indexOf(kTranslationTag);

			//---------- If Another Slot Not Found, Stop Translation ----------
			if( location == -1 )
			{
				break;
			}

			//---------- Replace Value Into Template ----------
			translation = translation.substring(0,location) + value + translation.substring(location+kTranslationTag.length());
		}

		return translation;
	}

	/**
	 * Fetch the value based on the passed key string.
	 * This method will add the key to the resource root
	 * @param _identifier - The string to use as the identifier.
	 * @param _locale The Locale for which this translation is applicable.
	 * @return The String associated with the passed identifier hierarchy
	 **/
	public String lookupValue(String _identifier, Locale _locale)
	{
		String theResult = "";

		//---------- Query The Bundle With Full Identifier ----------
		try
		{
			ResourceBundle bundle = ResourceBundle.getBundle(theResourceBundle, _locale);
			// The key is root, a dot, then the identifier, so setResourceRoot must be called
			// before lookups or the key starts with "null.".
			theResult = (String)bundle.getString(new String(theResourceRoot+"."+_identifier));
		}
		catch(Exception e)	// Don't do anything.  Should return empty string if not found
		{

		}

		// Any failure, including a missing bundle or key, returns an empty string, never null.
		return theResult;
	}
}
