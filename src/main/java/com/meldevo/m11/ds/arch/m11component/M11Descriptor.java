/*
 * Holds a component's name and version string. Both are set once in the constructor, and no
 * setters exist, so they are only read afterwards.
 */
package com.meldevo.m11.ds.arch.m11component;

public class M11Descriptor
{
	private String	theComponentName;
	private String	theComponentVersion;

	public M11Descriptor(String aName, String aVersionString)
	{
		theComponentName = aName;
		theComponentVersion = aVersionString;
	}
	
	public String getComponentName()
	{
		return theComponentName;
	}
	
	public String getComponentVersion()
	{
		return theComponentVersion;
	}
}
