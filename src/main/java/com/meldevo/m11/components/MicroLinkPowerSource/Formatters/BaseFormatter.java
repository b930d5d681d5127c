package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
*
* Base resource formatter to handle translations.
*
*/
public 	class BaseFormatter 
{
	private static final Logger theLogger = LogManager.getLogger(BaseFormatter.class);
	/**
	 * The default template is a single tag, so it yields just the first replacement value.
	 */
	private static final String kDefaultTemplate = "##";
	private static final String theTranslationTag = "##";
	private String theResourceBundle = null;
	private String theResourceRoot  = null;

	/**
	 * Must provide a simple constructor to allow for resource bundle initialization at runtime-
	 **/	
	public BaseFormatter()
	{	
	
	}

	/**
	 * Sets the resource bundle used for lookups.	
	 * 
	 * @param aResourceBundle The default resource bundle key 
	 **/	
	public void setResourceBundle( String aResourceBundle )
	{
		if( theLogger.isDebugEnabled())
			theLogger.debug( "Looking for Resource Bundle: " + aResourceBundle );
		theResourceBundle = aResourceBundle;
	}
	
	/**
	 * Sets the current root for resource handling.	
	 * 
	 * @param aResourceRoot The default resource root key 
	 **/		
	public void setResourceRoot( String aResourceRoot )
	{
		if( theLogger.isDebugEnabled())
			theLogger.debug( "Setting Resource Bundle Root: " + aResourceRoot );
		theResourceRoot = aResourceRoot;
	}
	
	/**
	 * Formatted an object based on the template name.	
	 * 
	 * @param aTemplateName The template name
	 * @param aValueReplaceList The vector of object that will be placed inside the template definition
	 * @param aLocale The locale object to translate for.
	 * 
	 * @return The template formatted object
	 **/	
		 public String getFormattedString( String aTemplateName, Vector aValueReplaceList, Locale aLocale )
	 {
		return templateReplace( getTemplate( getTemplate( aLocale ), aTemplateName, aLocale ), aValueReplaceList );

	 }
	/**
	 * Formatted an object based on the default template.	
	 * 
	 * @param aValueReplaceList The vector of object that will be placed inside the template definition
	 * @param aLocale The locale object to translate for.
	 * 
	 * @return The template formatted object
	 **/	
	 public String getFormattedString( Vector aValueReplaceList, Locale aLocale )
	 {
		return templateReplace( getTemplate( aLocale ), aValueReplaceList );
	 }

	 	/**
		 * Returns the current template with the current locale.	
	     * 
	     * @param aLocale The locale object to translate for.
	     * 
	     * @return The template string for the locale.
	     **/	
		 public String getTemplate( Locale aLocale )
	 {
		// Falls back to the one-tag default when no "template" key is found for the locale.
		return getTemplate( kDefaultTemplate, aLocale );
	 }
	 
	/**
	 * Returns the current template with the current locale and default.	
	 * 
	 * @param aDefaultTemplate The default template to use if template is invalid
	 * @param aLocale The locale object to translate for.
	 * 
	 * @return The template string for the default and locale.
	 **/	
		 public String getTemplate( String aDefaultTemplate, Locale aLocale )
	 {
		String strTemplate = lookupValue( "template", aLocale);
		if ( null == strTemplate || strTemplate.equals("") )
			strTemplate = aDefaultTemplate;
		return strTemplate;
	 }
	 
	 /**
	  * Returns the current template name with the current locale and default.	
	  * 
	  * @param aDefaultTemplate The default template to use if template is invalid.
	  * @param aTemplateName The referenced template name.
	  * @param aLocale The default locate to search for the template with (also used for properties search previously)
	  * 
	  * @return The template string for the name and default and locale.
	  **/	
		 public String getTemplate( String aDefaultTemplate, String aTemplateName, Locale aLocale )
	 {
		String strTemplate = lookupValue( aTemplateName, aLocale);
		// An empty lookup result also selects the default, since lookupValue returns "" on any
		// failure.
		if ( null == strTemplate || strTemplate.equals("") )
			strTemplate = aDefaultTemplate;
		return strTemplate;
	 }

	 
	  /**
	   * Replaces each translation tag in the template, in order, with the next value from the list.	
	   * 
	   * @param aTemplateString The template to format against
	   * @param aValueReplaceList The values to place into the template
		*  
	   * @return The template with its tags replaced.
	   **/	
	 public String templateReplace( String aTemplateString, Vector aValueReplaceList  )
	 {
		// Each value replaces the first remaining "##", e.g. "## of ##" with ["3","5"] gives "3 of
		// 5".
		String strTempString = aTemplateString;
		Enumeration aEnum = aValueReplaceList.elements();

		while( aEnum.hasMoreElements() )
		{ 
			// Values must be Strings; any other element type throws ClassCastException.
			String strValueReplace =  (String)aEnum.nextElement(); 

			// Search restarts at the start, so a "##" inside an inserted value is taken by the
			// next value.
			int sOffset = strTempString.indexOf( theTranslationTag );
			// Values left over once no tag remains are dropped.
			if( sOffset == -1 )
				break;
			String strFirstStr = strTempString.substring( 0, sOffset );
			String strSecondStr =  strTempString.substring( sOffset + theTranslationTag.length() );

			strTempString = strFirstStr + strValueReplace +  strSecondStr;  
		}
		return strTempString;
	 }

 
 	/**
	 *  Looks up the key value in the set resource bundle using the provided locale
	 *  
	 *  @param aKey The string key to look up.
	 *  @param aLocale The local desired {english, spanish, etc} 
	 * <p>
	 * @return The property value at the key and empty string if no property is set.
	 */
	public String lookupValue( String aKey, Locale aLocale )
	{		
		String value = "";
		try
		{
			// No-fallback control: a missing bundle for aLocale does not fall back to the JVM
			// default locale.
			ResourceBundle resources = ResourceBundle.getBundle(theResourceBundle, aLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES ));	
			// Key is "<root>.<key>"; with no root set it becomes "null.<key>".
			value = resources.getString( new String( theResourceRoot + "." + aKey ) );
		} 
		catch ( Exception aex )
		{
			// Any failure, missing bundle or key included, is logged at debug only and yields "".
			theLogger.debug( String.format("lookupValue(%s, %s) - Exception: %s", aKey, aLocale, aex ) );	
		}

		return value;		
	}
	
	/**
	 *  Looks up the key in the resource bundle and formats it with the given arguments.
	 *  
	 * @param aKey The string key to look up within the resource default string.
	 * @param aLocale The locale object to translate for.
	 * @param aValueReplaceList Array of message format arguments
	 * <p>
	 * @return The template formatted string.
	 */
	
	public String lookupValue( String aKey, Locale aLocale, Object [] aValueReplaceList )
	{
		// Use Java's builtin formating as this provides ability to place params in order.
		String value = "";
		try
		{
			ResourceBundle resources = ResourceBundle.getBundle(theResourceBundle, aLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES ));
			value = resources.getString( new String( theResourceRoot + "." + aKey ) );
			// MessageFormat allows arguments to be placed by index, unlike the "##" tags of
			// templateReplace.
			value = MessageFormat.format( value, aValueReplaceList );
		} 
		catch ( Exception aex )
		{		
			theLogger.debug( String.format("lookupValue(%s, %s, aValueReplaceList) - Exception: %s", aKey, aLocale, aex ) );
		}
		return value;		
	}

}
