package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

/**
*
* Base resource formatter to handle translations.
*
*/
public 	class BaseResourceFormatter extends BaseFormatter {

	
	/**
	 * Properties bundle for general resource text, separate from the event bundle.
	 */
	private static final String kResourceBundle = "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources";

	public BaseResourceFormatter()
	{
		// Use default constructor to initialze the default bundle.
		setResourceBundle( kResourceBundle ); 
	}

}
