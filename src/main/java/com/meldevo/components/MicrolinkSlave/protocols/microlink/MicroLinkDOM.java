package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptorFactory;
import com.meldevo.lib.microlink.Blob;
import com.meldevo.lib.microlink.DeviceDescriptorParser;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.lib.microlink.UsageNameDictionary;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The MicroLinkDOM contains a Master Dictionary of Microlink Usages, from which
 * the MicroLinkProtocolTranslator can create Usage Descriptors to be populated with 
 * data read from the UPS.
 * <p>
 * The MicroLinkDOM builds the uL Master Dictionary from the device descriptor blob
 * and transforms it into an XML DOM, which is easily searchable using XPath queries.
 *
 * @see com.meldevo.components.MicrolinkSlave.protocols.microlink.MicroLinkProtocolTranslator
 */
public class MicroLinkDOM {

	/**
	 * Define logger in the usual manner.
	 */
	private static final Logger theLogger = Logger.getLogger(MicroLinkDOM.class);
	
	/*
	 * The DOM created from the uL Master Dictionary.
	 */
	private Document theMicroLinkDOM;
	
    /*
     * Object used for generating usage descriptors from FQUN's 
     */
    private IUsageDescriptorFactory theUsageDescriptorFactory;
    
    /*
     * Key = FQUN, Data  = Usage.
     */
    private UsageNameDictionary theUsageNameDictionary;
    
    /*
     * maps FQUNs to UsageDescriptors
     */
	private HashMap<String,IUsageDescriptor> theUsageDescriptorMap;
  	
  	/*
  	 * Map of FQUN to Usage - separate from theUsageNameDictionary as ULManager treats them as proprietary
  	 * and ulupdated usages should not be visible to the outside world.
  	 */
    private Map<String,Usage> theUsages = new LinkedHashMap<String,Usage>();
    
    /*
     * Sentinel value for special case lynx handling
     */
    private boolean theIsLynxDSP = false;
    
    /**
     * theSeriesID and theSeriesDataVersion are copied from the most recent blob passed to
     * populate; they stay 0 until then.
     */
    private int theSeriesID;

    private int theSeriesDataVersion;

	/**
	 * Creates the MicroLinkDOM with an initialized usageNameDictioary
	 */
	public MicroLinkDOM(IUsageDescriptorFactory pUsageDescriptorFactory)
	{
		theUsageDescriptorFactory = pUsageDescriptorFactory;
		if (theUsageDescriptorFactory == null)
		{
			theUsageNameDictionary = new UsageNameDictionary(null);
		}
		else
		{
			theUsageNameDictionary = new UsageNameDictionary(theUsageDescriptorFactory.getUsageNamemap());
		}
		
        // The new document has no root element. The first populate call skips the reset below and
        // parses into this empty document.
        theMicroLinkDOM = DocumentHelper.createDocument();
	}
    
    /**
     * Populate the DOM with the Microlink Data (MasterDictionary) downloaded from the UPS. The microlink data 
     * (blob) is taken from the provided update.
     * 
     * After the document is populated, usage descriptors are created for every usage found, and the DOM
     * can be queried to obtain FQUN information.
     *  
     * @param pMicrolinkUpdate
     */
    public synchronized void populate(IMicrolinkUpdate pMicrolinkUpdate)
    {
    	// A null update or a null blob leaves every earlier result in place, including the series
    	// values, usages and descriptors.
    	if (pMicrolinkUpdate == null) 
    	{
    		theLogger.debug("populate() - called with null IMicrolinkUpdate");
    		return;
    	}
    	
    	Blob aResults = pMicrolinkUpdate.getBlob();
    	if (aResults == null) 
    	{
    		theLogger.debug("populate() - IMicrolinkUpdate contian null Blob");
    		return;
    	}

    	// The series values are stored before parsing, so they are updated even if the parse that
    	// follows throws.
    	theSeriesID = aResults.getSeriesID();
        theSeriesDataVersion = aResults.getSeriesDataVersion();
        
    	// On a repeat populate the old tree is discarded and a fresh document with a "Root"
    	// element is made, so results from two blobs never mix.
    	if (theMicroLinkDOM.getRootElement() != null)
    	{
    		theMicroLinkDOM = DocumentHelper.createDocument();
    		theMicroLinkDOM.addElement("Root");
    	}

    	// The parser returns a new usage map that replaces theUsages entirely. It must run before
    	// lynxDSPCheck, which queries the DOM this call fills.
    	theUsages = new DeviceDescriptorParser().parse(pMicrolinkUpdate.getBlob(), theUsageNameDictionary, theMicroLinkDOM);
    	lynxDSPCheck();
    	
    	// The override map is always null at present, so every descriptor is created with a null
    	// override map.
    	HashMap<String, ArrayList<char[]>> aMap = createMinMaxOverrideList();
    	
        /* Create our usage descriptor list */
        theUsageDescriptorMap = new HashMap();
        
        /* Get the collection of usages from the dictionary */
        Collection aUsages = theUsages.values();
    	// The descriptor map is rebuilt from scratch. Usages that are null are skipped (all of them
    	// when there is no factory), and a repeated FQUN keeps only its last descriptor.
    	if (theLogger.isDebugEnabled()) theLogger.debug("populating theUsageDescriptorMap from the uL MasterDictionary stored in PS");
        for (Iterator i = aUsages.iterator(); i.hasNext(); /*empty*/)
        {
            Usage aUsage = (Usage) i.next();
            if (aUsage == null || theUsageDescriptorFactory == null) continue;
            
            /* Get the fqun for the usage */
            String aFQUN = aUsage.getFQUN();

            /* Update dictionary */
            IUsageDescriptor aDescriptor = theUsageDescriptorFactory.createUsageDescriptor(aUsage, aMap); 
            theUsageDescriptorMap.put(aFQUN,aDescriptor);
        }
    	
    }

    /**
     * There is special case handling that is required for Lynx UPS's, so that we do not try and obtain 
     * values for Usages that they do not support.
     * 
     * We determine if we have a Lynx DSP by checking for the system power devices OutletCommand_BF Usage.
     */
	private void lynxDSPCheck() {
//		 ugly fqun lookup
		String[] aFQUNs = getFQUN("//collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun");
		// No match is treated as a Lynx DSP. This includes a failed or malformed query, because
		// getFQUN returns an empty array in that case.
		if (aFQUNs.length > 0)
		{	
			theIsLynxDSP = false;
			if (theLogger.isDebugEnabled()) theLogger.debug("Found an OutletCommand_BF, UPS is NOT a Lynx DSP");
		}
		else
		{
			theIsLynxDSP = true;
			if (theLogger.isDebugEnabled()) theLogger.debug("Did not find OutletCommand_BF, UPS is a Lynx DSP");
		} 
	}
	
	/**
	 * Generate the list of overriding minmax values. No overrides are currently defined.
	 * @return always null
	 */
	private HashMap<String, ArrayList<char[]>> createMinMaxOverrideList(){
		// Callers pass this null straight to the factory.
		return null;
	}

	
	/**
	 * Print the XML obtained from the uL MasterDictionary.
	 */
	@SuppressWarnings("unused")
	private void printXML()
	{
		System.out.println("=============================== START of DOM XML =============================================\n\n");
	
        // Output goes to System.out, not to theLogger.
        try
        {
        	System.out.println("Pretty Print\n\n");
        	OutputFormat aFormat = OutputFormat.createPrettyPrint();
        	XMLWriter aWriter = new XMLWriter( System.out, aFormat );
        	aWriter.write(theMicroLinkDOM);
        }
        catch (IOException e)
        {
            System.out.println("printXML() -  write failed: " + e);
        }
        System.out.println("\n\n=============================== END of DOM XML =============================================");		
	}
    
	
	/**
	 * XPaths
	 * E.G. -  //collection[@name='BatterySystem1']/usage[@name='BatteryStatus']/fqun
	 * E.G. - //collection[@name='BatterySystem1']/usage[@name='BatteryStatus']
	 * 
	 * @param pXPATH
	 * @return String[] if not found, return is zero length, or if null is passed, returned length is zero.
	 */
	public synchronized String[] getFQUN(String pXPATH)
	{
		// A bad XPath is logged at debug level and gives an empty array. It is not thrown to the
		// caller.
		String[] rc = null;
		
		if (pXPATH == null)
		{
			rc =  new String[0];
		}
		else
		{
			List  aNodes = null;
			try
			{
				aNodes = theMicroLinkDOM.selectNodes(pXPATH);
			}
			catch (Exception e)
			{
				theLogger.debug("DOM query failed, no FQUN retrieved.");
			}
			
			if (aNodes == null)
			{
				return new String[0];
			}
			
			rc =  new String[aNodes.size()];
			for (int i = 0; i < aNodes.size(); i++)
			{
				Object aElement = aNodes.get(i);
				// Matched nodes that are not elements, such as attributes or text nodes, give ""
				// at the same index, so the result length always equals the number of matches.
				if (aElement instanceof Element)
				{
					rc[i] = ((Element)aElement).getText();
				}
				else
				{
					rc[i] = "";
				}
			}
		}
		return rc;
	}
	
	/**
	 * Get the usage descriptor for a FQUN
	 * @param pFQUN
	 * @return Usage Descriptor or null if there is none that is unique
	 */
	public synchronized IUsageDescriptor getUsageDescriptor(String pFQUN)
	{
		if (pFQUN == null)
		{			
			if (theLogger.isDebugEnabled()) theLogger.debug("Null passed in, returning null");
			return null;
		}
		
		// The map is null until the first populate that gets a non-null blob.
		if (theUsageDescriptorMap == null)
		{			
			if (theLogger.isDebugEnabled()) theLogger.debug("theUsageDescriptorMap is null, returning null");
			return null;
		}
		return theUsageDescriptorMap.get(pFQUN);
	}
	
    
    /**
     * Get an array containing all of the FQUNs from UL MasterDictionarys's usage list.
     * @return String[] - Array of FQUNs. Will be empty if no USages are found.
     */
    public synchronized String[] getAllUsageFQUNs()
    {
    	String[] rc = new String[0];
    	
    	if (theUsages != null)
    	{
	    	Set aKeys = theUsages.keySet();
	    	if (aKeys != null)
	    	{
	    		// The keys come from a LinkedHashMap, so the array keeps the parser's insertion
	    		// order.
	    		rc = (String[])aKeys.toArray(new String[theUsages.size()]);
	    	}
    	}
    	return rc;
    }
    
    /**
     * Get the UL Usage from the theUsages hashmap
     * @return Usage.
     */
    public synchronized Usage getUsage(String pFQUN)
    {
    	Usage rc = null;
    	if (theUsages != null)
    	{
    		rc = theUsages.get(pFQUN);
    	}
    	return rc;
    }

    /**
     * Get the Lynx status flag.
     * @return true if the UPS is a Lynx DSP
     */
    public boolean getIsLynxDSP()
    {
    	return theIsLynxDSP;
    }
	
    /**
     * Returns 0 until populate has read a blob.
     */
    public int getMicrolinkSeriesID() {
		return theSeriesID;
	}

	public int getMicrolinkSeriesDataVersion() {
		return theSeriesDataVersion;
	}
}
