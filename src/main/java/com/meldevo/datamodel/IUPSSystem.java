package com.meldevo.datamodel;

/**
 * The UPS system data model of the UPS link, as the web pages read it. Its callers:
 * the help about page shows the UPS's name; the UPS power settings page changes it, within its maximum length.
 */
public interface IUPSSystem
{
	String getName();
	/**
	 * Callers of setName keep the name within this many characters.
	 */
	int getNameMax();
	void setName(String aName);
}
