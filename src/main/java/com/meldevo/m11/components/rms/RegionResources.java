package com.meldevo.m11.components.rms;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/*
 * Return the strings for the regions from the regions resource bundle.
 */
public class RegionResources {
    private static final String kResourceBundle = "com.meldevo.m11.components.rms.Resources.regions";
    private static ResourceBundle theResources = null;
    static {
        // If the bundle fails to load, theResources stays null and getResource returns null for
        // every key.
        try {
            theResources = ResourceBundle.getBundle(kResourceBundle);
        } catch (Exception aException) {
        }
    }

    /*
     * 	Return the string for the given key, or null if it is missing.
     */
    public static String getResource(String aKey) {
    	String returnVal = null;
        if (aKey != null && theResources != null) {
            try {
            	// A missing key throws, and the catch turns that into null.
            	returnVal = theResources.getString(aKey); 
            } catch (Exception anException) {
                returnVal = null;
            }
        }
        return returnVal;
    }

	/*
	 * 	Return the hashtable key/mapping that exists for regions.
	 */
	public static Hashtable getRegions() {
    	Hashtable regions = new Hashtable();

    	// This uses theResources directly, with no null check.
    	Enumeration keys = theResources.getKeys();
    	
    	while (keys.hasMoreElements()) {
    		String tempKey = (String)keys.nextElement();
    		// Values come from getResource, so a key whose lookup fails maps to null.
    		regions.put(tempKey, getResource(tempKey));
    	}
    	
    	return regions;
	}
}
