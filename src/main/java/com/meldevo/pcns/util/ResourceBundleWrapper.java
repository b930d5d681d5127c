package com.meldevo.pcns.util;

import java.util.ResourceBundle;

/**
 *  This is a simple object useful for providing a unique name to each resource bundle that is located.
 *
 */
public class ResourceBundleWrapper
{
	private String theName;
	private ResourceBundle theBundle;
	
	/**
	 * Argument order is bundle then name, the reverse of the getters.
	 */
	public ResourceBundleWrapper(ResourceBundle bundle, String name)
	{
		theName = name;
		theBundle = bundle;
	}
	
	public String getName()
	{
		return theName;
	}
	
	public ResourceBundle getResourceBundle()
	{
		return theBundle;
	}
	

}
