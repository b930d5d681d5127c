package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.debug.M11Debug;

/**
 * Read-only view of the battery system collection; every usage is addressed as collection name
 * plus usage.
 */
public class MicroLinkBatterySystem implements IBatterySystem
{
	private IMicroLinkSlave theMicroLinkSlave = null;
	private String theBatterySystemFQUN = null;

	private static final String kBatterySystemTemplate 
											 = "%s.%s";

    public MicroLinkBatterySystem(IMicroLinkSlave aMicroLinkSlave) 
    {
    	theMicroLinkSlave = aMicroLinkSlave;

    	try
    	{
    		// If the query fails the name stays null and every later lookup is formatted with
    		// "null" as the collection.
    		theBatterySystemFQUN = theMicroLinkSlave.getFQUN("//collection[@name='BatterySystem']/fqun")[0];
    	} 
    	catch(Exception e)  
    	{
    		M11Debug.log("There was an error while querying the device for FQUNs: "+e);
    	}

    }

	/*
	 * @see com.meldevo.datamodel.IBatterySystem#getReplaceBatteryTestStatus()
	 */
	public int getReplaceBatteryTestStatus()
	{
		// getData throws IllegalStateException on a communication error.
		return getData("11").toInteger();
	}
	
	/**
	 * getData
	 * This method takes a usage name and returns the usage's data.
	 * @return The data contained within this usage.
	 * @param anUsage Name of the usage
	 */
	private IUsageData getData(String anUsage)
	{
		IUsageData data = null;
		
		if(anUsage != null)
		{
			try
			{
				// Get the collection-qualified usage name.
				String fullFQUN = getFullFQUN(anUsage);
				// Retrieve the data from the device.
				data = theMicroLinkSlave.getData(fullFQUN);
			}
			catch (CommunicationException e) 
			{
				//Problem fetching data so report it with the cause.
				throw new IllegalStateException("Problem fetching data for usage " + anUsage, e);
			}
		}
		else
		{
			if(M11Debug.Development)
			{
				M11Debug.log("getData() - null usage passed in");
			}
		}
		return data;
	}
	
	/**
	 * getFullFQUN
	 * Returns the fully qualified usage name to be used to retrieve
	 *  data from the device.
	 * @param anUsage
	 * @return The fully qualified usage name.
	 */
	private String getFullFQUN(String anUsage)
	{
		
	    // For example collection "B" and usage "11" give "B.11".
	    return String.format(kBatterySystemTemplate, new Object[] { theBatterySystemFQUN, anUsage });
	}
}
