package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

/**
*
* Event Formatter resource bundle holder
*
*/
public class BaseEventFormatter extends BaseFormatter {
	
	/**
	 * Properties bundle looked up by BaseFormatter for event text.
	 */
	private static final String kResourceBundle = "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceEvents";

	/**
	 * Provide a simple constructor to get the resource bundle set.	
	 **/	
	public BaseEventFormatter () 
	{
		// Sets only the bundle; the resource root must still be set before lookups.
		setResourceBundle( kResourceBundle ); 
	}
}
