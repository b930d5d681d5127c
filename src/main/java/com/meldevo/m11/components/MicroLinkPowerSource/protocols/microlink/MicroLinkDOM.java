/*
 * Holds a parsed view of one MicroLink device descriptor. populate parses an update's blob into a
 * dom4j document and a map of usages keyed by FQUN, decides whether the device is a Lynx DSP, and
 * creates one usage descriptor per usage through the factory. Callers then query the document by
 * XPath, look up usages and descriptors by FQUN, and read the Lynx DSP flag and series ID. Each
 * populate call replaces all of this state. Because the synchronized accessors share the object's
 * monitor with populate, they see either the old set or the new one, not a mix.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.lib.microlink.Blob;
import com.meldevo.lib.microlink.DeviceDescriptorParser;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.lib.microlink.UsageNameDictionary;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptorFactory;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class MicroLinkDOM
{
	/**
	 * Replaced by populate. Before the first populate it is an empty document with no root
	 * element, so XPath queries match nothing.
	 */
	private Document theMicroLinkDOM;
	private IUsageDescriptorFactory theUsageDescriptorFactory;
	private UsageNameDictionary theUsageNameDictionary;
	/**
	 * Null until the first populate, so descriptor lookups return null until then.
	 */
	private HashMap<String, IUsageDescriptor> theUsageDescriptorMap;
    /**
     * Starts empty so getAllUsageFQUNs and getUsage work before populate. populate replaces it
     * with the parser's result.
     */
    private Map<String, Usage> theUsages = new LinkedHashMap<String, Usage>();
    /**
     * Set only by createMinMaxOverrideList during populate.
     */
    private boolean theIsLynxDSP = false;
    /**
     * Copied from the blob at the start of populate. It must be set before
     * createMinMaxOverrideList reads it.
     */
    private int theSeriesID;
    
	/**
	 * Both bounds are exclusive, so only series IDs 5 through 14 get overrides; 4 and 15 do not.
	 */
	private static final int kUnionSeriesIdentifierUpperBoundary = 15;
	private static final int kUnionSeriesIdentifierLowerBoundary = 4;

    
	MicroLinkDOM (IUsageDescriptorFactory theUsageDescriptorFactory)
	{
		this.theUsageDescriptorFactory = theUsageDescriptorFactory;
		// With no factory, the dictionary gets no name map and populate creates no descriptors, so
		// getUsageDescriptor then returns null.
		if (this.theUsageDescriptorFactory == null)
			theUsageNameDictionary = new UsageNameDictionary (null);
		else
			theUsageNameDictionary = new UsageNameDictionary (this.theUsageDescriptorFactory.getUsageNamemap ());
		theMicroLinkDOM = DocumentHelper.createDocument ();
	}

	public synchronized void populate (IMicrolinkUpdate theUpdate)
	{
		// A null update or a null blob leaves all earlier state untouched.
		if (theUpdate == null)
		{
			M11Debug.log ("populate() - called with null IMicrolinkUpdate");
			return;
		}
		final Blob theBlob = theUpdate.getBlob ();
		if (theBlob == null)
		{
			M11Debug.log ("populate() - IMicrolinkUpdate contian null Blob");
			return;
		}
        theSeriesID = theBlob.getSeriesID ();

        // We will create a new dom object if the root element already exists
		if (theMicroLinkDOM.getRootElement () != null)
		{
            theMicroLinkDOM = DocumentHelper.createDocument ();    
            theMicroLinkDOM.addElement ("Root");        
		}

	    DeviceDescriptorParser deviceDescriptorParser = new DeviceDescriptorParser ();
	    // The parser fills the document that createMinMaxOverrideList searches next, so parsing
	    // must come first.
	    theUsages = deviceDescriptorParser.parse (theUpdate.getBlob (), theUsageNameDictionary, theMicroLinkDOM);

        // Built before the loop because every descriptor is created with this map. It is null when
        // no override applies.
        HashMap<String, ArrayList<char[]>> theUsageNameToMinMaxOverrideMap = createMinMaxOverrideList ();
   
	    theUsageDescriptorMap = new HashMap<String, IUsageDescriptor> ();
	    
	    // Populate the descriptor map using the FQUN from the Master Dictionary
        Collection<Usage> theUsageValues = theUsages.values ();
        if (M11Debug.Development) M11Debug.log ("populating theUsageDescriptorMap from the uL MasterDictionary stored in PS");
        for (Iterator<Usage> theIterator = theUsageValues.iterator (); null != theIterator && theIterator.hasNext (); )
        {
            Usage theCurrentUsage = theIterator.next ();
            if ((null != theCurrentUsage) && (null != theUsageDescriptorFactory))
            {
	            String theCurrentFQUN = theCurrentUsage.getFQUN ();
	            IUsageDescriptor theUsageDescriptor = theUsageDescriptorFactory.createUsageDescriptor (theCurrentUsage, theUsageNameToMinMaxOverrideMap);
	            theUsageDescriptorMap.put (theCurrentFQUN, theUsageDescriptor);
            }
        }
	}
	
    /**
     * Decides Lynx DSP by absence. If the XPath finds any OutletCommand_BF fqun under the
     * UPSSystem collection, the device is not one and null is returned. Otherwise the flag becomes
     * true, and overrides are returned only for series IDs strictly between the bounds: series 7
     * gets a map, series 15 gets null.
     */
    private HashMap<String, ArrayList<char[]>> createMinMaxOverrideList ()
    {
    	String[] theDeviceSerialNumberString = getFQUN ("//collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun");
        if (theDeviceSerialNumberString.length > 0)
        {
	        if (M11Debug.Development) M11Debug.log ("Found an OutletCommand_BF, UPS is NOT a Lynx DSP");
            theIsLynxDSP = false;
	        return null;
        }
    	if (M11Debug.Development) M11Debug.log ("Did not find OutletCommand_BF, UPS is a Lynx DSP");
    	theIsLynxDSP = true;
    	
    	if ( ((theSeriesID) > kUnionSeriesIdentifierLowerBoundary) && (theSeriesID  < kUnionSeriesIdentifierUpperBoundary))
        {
            if (M11Debug.Development) M11Debug.log ("This is a Lynx DSP unit, overriding the min/max values");
        	// Create a HashMap to return with the overriding Minimum and Maximum values
            HashMap<String, ArrayList<char[]>> theOverridingMap = new HashMap<String, ArrayList<char[]>> ();
        	ArrayList<char[]> theMinMaxValues;
            theMinMaxValues = new ArrayList<char[]> (2);
            theMinMaxValues.add (0, new char[] {});
            theMinMaxValues.add (1, new char[] {});
            theOverridingMap.put ("", theMinMaxValues);
            theMinMaxValues = new ArrayList<char[]> (2);
            theMinMaxValues.add (0, new char[] {});
            theMinMaxValues.add (1, new char[] {});
            theOverridingMap.put ("", theMinMaxValues);
            return theOverridingMap;
        }
	    if (M11Debug.Development) M11Debug.log ("This is a 'new' Lynx DSP based unit which does not require the min/max values to be overriden!");
        return null;
    }

	/**
	 * Writes the current document to standard output. A write failure is printed, not thrown.
	 */
	private void printXML ()
	{
		System.out.println ("=============================== START of DOM XML =============================================\n\n");
		try
		{
			System.out.println ("Pretty Print\n\n");
			OutputFormat format = OutputFormat.createPrettyPrint ();
			XMLWriter writer;
			writer = new XMLWriter (System.out, format);
			writer.write (theMicroLinkDOM);
		}
		catch (IOException e)
		{
			System.out.println ("printXML() -  write failed: " + e);
		}
		System.out.println ("\n\n=============================== END of DOM XML =============================================");
	}

	/**
	 * Returns the text of each selected node in selection order. Non-element nodes such as
	 * attributes give "", so the array length always equals the match count. A null XPath gives an
	 * empty array.
	 */
	public synchronized String[] getFQUN (String theXPath)
	{
		String[] returnValues;
		if (theXPath == null)
			returnValues = new String[0];
		else
		{
			List theList = theMicroLinkDOM.selectNodes (theXPath);
			returnValues = new String[theList.size ()];
			for (int i =0; i < theList.size (); i++)
			{
				Object theObj = theList.get (i);
				if (theObj instanceof Element)
					returnValues[i] = ((Element) theObj).getText ();
				else
					returnValues[i] = "";
			}
		}
		return returnValues;
	}
	
	/**
	 * Returns null for a null FQUN, before the first populate, and for any name not in the map.
	 */
	public synchronized IUsageDescriptor getUsageDescriptor (String theFQUN)
	{
		if (theFQUN == null)
		{
			if (M11Debug.Development) M11Debug.log ("Null passed in, returning null");
			return null;
		}
		if (theUsageDescriptorMap == null)
		{
			if (M11Debug.Development) M11Debug.log ("theUsageDescriptorMap is null, returning null");
			return null;
		}
		return theUsageDescriptorMap.get (theFQUN);
	}
	
    /**
     * Before populate this gives an empty array. The result is a new array, so changing it does
     * not alter the stored usages.
     */
    public synchronized String[] getAllUsageFQUNs ()
    {
        String[] theFQUNs = new String[0];
        
        if (theUsages != null)
        {
            final Set theKeys = theUsages.keySet ();
            if (theKeys != null)
                theFQUNs = (String[]) theKeys.toArray (new String[theUsages.size ()]);
        }
        return theFQUNs;
    }
    
    /**
     * Returns null when the FQUN is unknown.
     */
    public synchronized Usage getUsage (String theFQUN)
    {
        Usage theUsage = null;
        if (theUsages != null)
        {
            theUsage = theUsages.get (theFQUN);
        }
        return theUsage;
    }

    /**
     * Stays false until populate has run the override-list check.
     */
    public boolean getIsLynxDSP ()
    {
        return theIsLynxDSP;
    }
    
    /**
     * Zero until a populate call has read a blob.
     */
    public int getMicrolinkSeriesID ()
    {
        return theSeriesID;
    }

}
