package com.meldevo.m11.components.picard;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for determining the current OS name, version, and description.  
 * The OS description will be a string containing both the OS name and version.  
 * 
 * The source of this data is as follows:
 * - The Java System Properties provide the initial OS name and version.
 * - For Windows, possible updated OS name information is obtained from the Windows 
 *   Registry (CurrentVersion\Product Name key).
 * - For Linux, the description stored in permanent storage is used if available, 
 *   otherwise the stored OS name and version.
 * 
 **/
public class OSDescription implements IDataObject 
{      
    private static Logger    logger                  = LogManager.getLogger(OSDescription.class);
    
    // Java System Properties for OS name and version.
    private final String     kOSNameProperty         = "os.name";
    private final String     kOSVersionProperty      = "os.version";
    
    // Windows Registry details
	private final String     kCurrentVersionKey      = "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
    private final String     kProductNameKey         = "ProductName";
    
    // This is the OS Version associated with this host device (i.e. the PC that's actually running).
    private String           theOSVersion            = null;
    
    // This is the OS Description associated with this host device (i.e. the PC that's actually running).
    private String           theOSDescription        = null;
    
    private IPermanentStorage theStorage;
    private ComponentID       theComponentID;
    private final String kOSName = "OSName"; 
    private final String kOSVersion = "OSVersion";
    private final String kOSDescription = "OSDescription";
    
    
    /**
     * This constructor determines the OS description, reading stored 
     * values from the permanent storage where applicable.
     * @param aStorage
     * @param aComponentId
     */
    OSDescription( IPermanentStorage aStorage, ComponentID aComponentId)
    {
        theStorage = aStorage;
        theComponentID = aComponentId;
        
        // Get OS Description via Java System Properties.
        theOSDescription =   System.getProperty(kOSNameProperty); 
		// Assertions are usually disabled at run time. The explicit null check on the version
		// still matters, while a null os.name would make the later toLowerCase throw.
		assert (theOSDescription != null);

        theOSVersion = System.getProperty(kOSVersionProperty);
        assert (theOSVersion != null);

        if (theOSVersion != null)
        {
        	// Example: name "Linux" with version "5.4" gives "Linux 5.4".
        	theOSDescription += " " + theOSVersion;
        }
        logger.debug("Retrieved OS Description via the Java System Properties: " + theOSDescription);
        
        // Prepare handle to IPCBESettings
        IPCBESettings thePCBESettings =  DataModelRegistry.getDataModel(IPCBESettings.class); 
        assert thePCBESettings != null;
        
        // Special handling for Windows OS since we can dig deeper into the registry of the 
        // Windows OS to get more details.
        if (theOSDescription.toLowerCase().contains("win"))
        {        		        
        	// Access the Windows Registry to get an updated OS name.  
           	logger.debug("Searching Windows Registry to get updated OS Description information.");        	
        	String updatedOSDescription = null;       	
        	// Throws a NullPointerException if the IPCBESettings model is absent, since the assert
        	// above is normally off.
        	updatedOSDescription = thePCBESettings.readWindowsRegistry(kCurrentVersionKey, kProductNameKey);
        	logger.debug("Retrieved Windows Registry: Product Name: " + updatedOSDescription);
    		// A null registry value leaves the "name version" description from system properties.
    		if (updatedOSDescription != null)
    		{
    			theOSDescription = updatedOSDescription;
    		}        	
        	logger.debug("Updated OS Description based on Windows Registry (Product Name): " + theOSDescription);
        }
        else if (theOSDescription.toLowerCase().contains("linux"))
        {
        	//Get Descriptions from permanent storage
        	// if available
        	String oldOSDescription = "";
        	
        	try
        	{
        		oldOSDescription = (String)theStorage.readData(theComponentID, kOSDescription);
        	}
        	catch( Exception e )
        	{
        		logger.info("unable to retrieve OS Description from PS");        			
        	}
        	// A stored description is preferred. The stored name and version are used only when it
        	// is null or empty, and both must be present.
        	if ((oldOSDescription == null)||(oldOSDescription.length() == 0)) 
        	{
               	try
            	{
            		String oldOSName = (String)theStorage.readData(theComponentID, kOSName);
            		String oldOSVersion = (String)theStorage.readData(theComponentID, kOSVersion);
            		if ((oldOSName != null)&&(oldOSVersion != null))
            		{
            			oldOSDescription = oldOSName + " " + oldOSVersion;
            		}
            	}
            	catch( Exception e )
            	{
            		logger.info("unable to retrieve OS Name/Version from PS");     		            		
            	}
        	}
    		// The stored value replaces the system property value only when non-empty. Otherwise
    		// "name version" from system properties remains.
    		if ((oldOSDescription != null)&&(oldOSDescription.length() > 0)) 
    		{
    			logger.debug("Updated OS Description based on m11 cfg values: " + oldOSDescription);
    			theOSDescription = oldOSDescription;    			
    		}
    	}
    	
    } 
    

    
    /**
     * Provide the implementation of this method to satisfy the interface.
     */    
    public Object getValue(ObjectId attributeId) throws CommunicationException 
    {
        // The description is computed once in the constructor, so later changes to the stored
        // values are not picked up.
        return theOSDescription;
    }


    /**
     * Provide the implementation of this method to satisfy the interface.
     */    
    public Object getValue(ObjectId attributeId, Object helpData) throws CommunicationException 
    {
        return getValue(attributeId);
    }


    /**
     * The exception is thrown because the OS description can only be read, not set.
     */    
    public void setValue(ObjectId attributeId, Object value, SetResult result) throws InvalidValueException, CommunicationException 
    {
        throw new InvalidValueException();
    }


    /**
     * Provide the implementation of this method to satisfy the interface.
     */    
    public IAvailability getAvailability(ObjectId attributeId) 
    {
        return new Availability( true );
    }


    /**
     * Provide the implementation of this method to satisfy the interface.
     */    
    public IAllowedValues getAllowedValues(ObjectId attributeId) 
    {
        return null;
    }


    /**
     * Provide the implementation of this method to satisfy the interface.
     */    
    public IFormatter getFormatter(ObjectId attributeId) 
    {
        return null;
    }
}
