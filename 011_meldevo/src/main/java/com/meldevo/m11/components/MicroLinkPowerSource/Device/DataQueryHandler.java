/*
 * Translates object ids into MicroLink data addresses and uses them to read values, read usage
 * descriptors and write values on the slave device. At construction a classpath properties file
 * beside the class is parsed into a map from each OID to an ordered set of XPath queries. On each
 * request every XPath for the OID is resolved to FQUNs through the slave, and the read or write is
 * then applied to each FQUN in order. Two resolvers differ only in what they return when nothing
 * resolves: one yields a single empty string, the other null, and isOidMappedToFQUNInDOM builds on
 * the latter. Any OID absent from the file raises InvalidObjectIdException.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class handles the mapping of OIDs to FQUNs.
 * It queries the slave to get data and usage descriptors.
 */
public class DataQueryHandler implements IDataQueryHandler 
{	
    private static final Logger theLogger = Logger.getLogger(DataQueryHandler.class);
    
    private static final String OID_TO_XPATH_PROPS = "oid2xpath.properties";
    
    /**
     * Map from an OID to a list of Xpaths.
     */
    private final Map<String, Set<String>> theOidToXPath             = new LinkedHashMap<String, Set<String>>(); 
    private final IMicroLinkSlave theMicroLinkClient;

    
    /**
     * Constructor.
     * 
     * @param aMicroLinkClient
     * 		The microlink client for this component.
     */
    public DataQueryHandler(IMicroLinkSlave aMicroLinkClient) 
    {
        this.theMicroLinkClient = aMicroLinkClient;
        
        // Load the OID to xpath mapping.
        try 
        {
            final InputStream resource = getClass().getResourceAsStream(OID_TO_XPATH_PROPS);
            if (resource == null) {
                theLogger.info("Resource was not found, can not create M11OID to Xpath map: " + OID_TO_XPATH_PROPS);
                // A missing mapping file makes construction fail outright rather than leaving an
                // empty map.
                throw new RuntimeException("Resource was not found, can not create M11OID to Xpath map: " + OID_TO_XPATH_PROPS);
            } else {
                theLogger.debug(OID_TO_XPATH_PROPS + " Loaded.");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(resource));
            
            while (reader.ready()) 
            {
                String aStringLine = reader.readLine().trim();
                
                // Lines are trimmed before the test, so indented comment lines are skipped too;
                // lines without "=" are ignored.
                if (aStringLine.startsWith("#")) {
                    continue;
                }
                if (aStringLine.contains("=")) {
                    // The split is at the first "=", so the XPath may itself contain "=", e.g.
                    // "a.b = /x[@y='1']" gives OID "a.b" and XPath "/x[@y='1']".
                    int index = aStringLine.indexOf("=");
                    String oid = aStringLine.substring(0, index).trim();
                    if (oid.contains("[") || oid.contains("]") || oid.contains("/") | oid.contains("'") || oid.contains("\"")) {
                        throw new RuntimeException("Illegal character in OID: " + oid);
                    }
                    String xpath = aStringLine.substring(index + 1).trim();
                    // Repeated OID lines add to one set, so an OID can map to several XPaths; the
                    // linked set keeps file order and drops exact duplicates.
                    if (!theOidToXPath.containsKey(oid)) {
                        theOidToXPath.put(oid, new LinkedHashSet<String>());
                    }
                    theOidToXPath.get(oid).add(xpath);
                }
            }
        } 
        catch (IOException e) 
        {
            throw new RuntimeException("Error reading " + OID_TO_XPATH_PROPS + " resource.", e);
        }
        theLogger.debug("DataQueryHandler constructed");
    }

    /**
     * Returns data for specified OID
     */
    public IUsageData[] getData(String oid)throws InvalidObjectIdException, CommunicationException
    {   
    	String[] fquns = oidToFqun(oid);
    	// The result has one slot per FQUN; for the single empty-string entry produced when
    	// nothing maps, the slot stays null and no slave read is made.
    	IUsageData [] returnData = new IUsageData[fquns.length];
    	for(int index = 0 ; index < fquns.length; index++)
    	{
    		try 
			  {
    			if(fquns[index] != "")
    			{
    				
	    		    returnData[index] = theMicroLinkClient.getData(fquns[index]);
    			}
    			else
    			{
    				theLogger.debug(String.format("FQUNs[%d] == \"\", returning empty usagedata object",index));
    			}
			  } 
			  catch (Exception e) 
			  {
				  // The first failing read aborts the whole call, and the message names both the
				  // OID and the FQUN that failed.
				  throw new CommunicationException("Error retrieving data with with OID: " + oid + " FQUN: " + fquns[index], e);
			  }
    	}
    	return returnData;
    }

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler#isOidMappedToFQUNInDOM(java.lang.String)
	 */
	public boolean isOidMappedToFQUNInDOM(String oid) throws InvalidObjectIdException, CommunicationException {
		String [] fquns = oidToFqunReturningNull(oid);
    	return (fquns != null);
	}    
    
    /**
     * returns the descriptor for a given usage
     * 
     * @param oid the oid
     * @return the usage descriptors
     * @throws InvalidObjectIdException
     * @throws CommunicationException 
     */
    public IUsageDescriptor[] getUsageDescriptors(String oid)throws InvalidObjectIdException, CommunicationException{
    	String [] fquns = oidToFqun(oid);
    	IUsageDescriptor [] returnDescriptor = new IUsageDescriptor[fquns.length];
    	for(int index = 0 ; index < fquns.length; index++)
    	{
    		try 
			  {

				  // Unlike getData, there is no empty-string check, so a descriptor is requested
				  // for every entry, including the fallback empty one.
				  returnDescriptor[index] = theMicroLinkClient.getUsageDescriptor(fquns[index] );

			  } 
			  catch (Exception e) 
			  {
				  throw new CommunicationException("Error retrieving descriptor with with OID: " + oid, e);
			  }
    	}
    	return returnDescriptor;
    }
        
    /**
     * Set the specified OID with the value
     */
    public void set(String oid, Object value) throws InvalidObjectIdException, CommunicationException, TimeoutException, MicroLinkWriteException
    {  
    	String [] fquns = oidToFqun(oid);
    	try 
		  {
    		// The same value is written to every FQUN in order; a failure stops the loop, leaving
    		// earlier writes in place.
    		for(int index = 0 ; index < fquns.length; index++)
        	{
    			theMicroLinkClient.setData(fquns[index], value);
        	}
		  }
    	catch (MicroLinkWriteException e)
		  {
			throw e;
		  }
		  catch (Exception e) 
		  {
			  throw new CommunicationException("Error writing value with OID:" + oid, e);
		  }
    }  

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler#xpathToFQUN(java.lang.String)
	 */
	public String [] xpathToFQUN(String xpath) 
	{			
		String [] fqun = null;
		  try 
		  {
			  fqun = this.theMicroLinkClient.getFQUN(xpath);
		  } 
		  catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
		  {
			  // A slave communication failure is only logged at debug level and then treated like
			  // a query that matched nothing.
			  if(theLogger.isDebugEnabled())
			  {
				  theLogger.debug("failed to get FQUN using query: " + xpath + " due to :" + e);
			  }
		  }
		  // Null and empty arrays both become null, so callers need to test for null only.
		  if(fqun == null || fqun.length == 0)
		  {
			  return null;
		  }
		  else
		  {
			  return fqun;
		  }
	}
	
    /**
     * This method queries the MicroLink client to translate the Xpaths
     * mapped to the OID into FQUNs.
     * 
     * @param oid
     *      OID to be queried
     *      
     * @return 
     *      an array of FQUNs mapped to the OID, or an array holding a
     *      single empty string if none could be mapped.
     *      
     * @throws InvalidObjectIdException
     * @throws CommunicationException
     *  
     */
    public String [] oidToFqun (String oid) throws InvalidObjectIdException, CommunicationException 
    {
        String[] results = null;  
        
        // Find the list of Xpaths for the OID.
        final Set<String> xpaths = theOidToXPath.get(oid);
        
        // An unknown OID raises InvalidObjectIdException.
        if (xpaths == null || xpaths.isEmpty()) {
            theLogger.debug("Can not translate OID to XPATH: " + oid);
            throw new InvalidObjectIdException("Can not translate OID to XPATH: " + oid);
        }
        
        // Translate each xpath into FQUNs.
        String[] lookupFQUNResults = null;
         List<String> resultFqunList = new ArrayList<String>();
    	// FQUNs from all XPaths are concatenated in XPath order, skipping null and empty entries
    	// but not duplicates. Example: XPath A gives {f1,f2}, B gives nothing, so the result is
    	// [f1,f2]; if neither resolves the result is [""].
    	for (String s : xpaths) {
			lookupFQUNResults = xpathToFQUN(s);
            if (null != lookupFQUNResults) {
                for (String fqun : lookupFQUNResults) {
                    if (fqun != null && !fqun.equals("")) {
                        resultFqunList.add(fqun);
                    }
                }               
            }       			
		}
    	if (resultFqunList.size() == 0) {
    	    if (theLogger.isDebugEnabled()) {
                theLogger.debug("Can not map any of XPaths to FQUN: " + xpaths.toString());
            }
    	    results = new String[]{""};
    	} else {
    	    results = resultFqunList.toArray(new String[] {});
    	    
    	}
      return results;
    }
    
	public String[] oidToFqunReturningNull(String oid)
			throws InvalidObjectIdException, CommunicationException {
		String[] results = null;

		// Find the list of Xpaths for the OID.
		final Set<String> xpaths = theOidToXPath.get(oid);

		if (xpaths == null || xpaths.isEmpty()) {
			throw new InvalidObjectIdException("Can not translate OID to XPATH: " + oid);
		}

		// Translate each xpath into FQUNs.
		String[] lookupFQUNResults = null;
		List<String> resultFqunList = new ArrayList<String>();
		for (String s : xpaths) {
			lookupFQUNResults = xpathToFQUN(s);
			if (null != lookupFQUNResults) {
				for (String fqun : lookupFQUNResults) {
					if (fqun != null && !fqun.equals("")) {
						resultFqunList.add(fqun);
					}
				}
			}
		}
		if (resultFqunList.size() == 0) {
			if (theLogger.isDebugEnabled()) {
				theLogger.debug("Can not map any of XPaths to FQUN: "
						+ xpaths.toString());
			}
			// Where oidToFqun substitutes a single empty string, this variant returns null, which
			// lets callers tell an unmapped OID from a mapped one.
			results = null;
		} else {
			results = resultFqunList.toArray(new String[] {});

		}
		return results;
	}    
}
