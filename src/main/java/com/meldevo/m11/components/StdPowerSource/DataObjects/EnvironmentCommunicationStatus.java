package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.debug.M11Debug;

/**
 * Read-only data object mapping the "MV" version and the "MC" value to a status code 1 to 4, or
 * null.
 */
public class EnvironmentCommunicationStatus implements IDataObject
{
	private DataStore theDataStore;//data source passed to this class by the parent

	//Minor-version and major-version offsets in MV response
        private static final int kMajorVersionOffset = 1;
        /**
         * Single digits at index 1 (major) and index 3 (minor); for "v1.6" these give major 1 and
         * minor 6, and an "MV" shorter than 4 characters makes substring throw.
         */
        private static final int kMinorVersionOffset = 3;
	
	public EnvironmentCommunicationStatus(DataStore theDataStore)
	{
		//save the data source for later use
		this.theDataStore = theDataStore;
	}

	/**
	 * Gated only on the network link flag, not on "MC" or "UC", since "MC" is itself the value
	 * being reported.
	 */
	public Object getValue() throws CommunicationException
	{
		String dataValue;
		Integer Current = null;
			
		//if comms are not established throw an exception
		if((theDataStore == null) || (!isNetworkCommEstablished()))
			throw new  CommunicationException(1);			
		
		try
		{
                        //Pick the version only for the major and minor version
			dataValue = theDataStore.readValue("MV");
                        // A null "MV" is not checked first; it throws NullPointerException here,
                        // which the catch turns into CommunicationException(3).
                        int majorVer = Integer.parseInt(dataValue.substring(kMajorVersionOffset, kMajorVersionOffset+1));
                        int minorVer = Integer.parseInt(dataValue.substring(kMinorVersionOffset, kMinorVersionOffset+1));
                        
                        //Versions 1.6 and above report their status in MC
			if((majorVer > 1) || ((majorVer == 1) && (minorVer >= 6)))
                        {
                            //read the database value
                            dataValue = theDataStore.readValue("MC");
                            //throw exception if it is null
                            if( dataValue == null )
                                    throw new  CommunicationException(1);            	

                            // Mapping: MC 0 gives 1, MC 1 gives 2 when "76" is non-null and 4
                            // otherwise, MC 2 gives 3; any other value leaves Current null and
                            // null is returned without an exception.
                            Integer Quality = Integer.valueOf(dataValue);
                            //map the MC value to the reported status; other values give null
                            if(Quality.intValue()==0)
                                    Current = new Integer(1);
                            else if(Quality.intValue()==1)
                            {
                                    // Only non-null is tested here; the content of "76" is not
                                    // looked at.
                                    if(theDataStore.readValue("76") != null)
                                            Current = new Integer(2);
                                    else
                                            Current = new Integer(4);
                            }
                            else if(Quality.intValue()==2)
                                    Current = new Integer(3);
                            
                        }
                        //MV response version below 1.6
                        else
                        {
                            // For version 1.5 the status is always 1, whatever "MC" holds.
                            Current = new Integer(1);
                        }
                }
		catch(Exception e)
		{
			if(M11Debug.Development)
				M11Debug.log(e.toString());
	           // Every failure in the block, including the null check's own
	           // CommunicationException(1), comes out as CommunicationException(3).
	           throw new CommunicationException(3);
		}	
		return Current;
	}

	public void setValue(Object value, SetResult result) throws InvalidValueException
	{
            // Marks the result as failed before throwing, so a caller holding the SetResult sees
            // failure even if it ignores the exception.
            result.setSuccessful(false);
            //this is considered a read only value we do not allow writing
            throw new InvalidValueException(3);
	}

	public IAvailability getAvailability() 
	{
            Object value = null;
            Availability Current = null;
            
            if((theDataStore == null) || !isNetworkCommEstablished())
            {
                    Current = new Availability(false);//if data store is bad return not available
            }
            else
            {
                    try
                    {
                            // Availability follows "MC" even though below version 1.6 getValue
                            // never reads it, so old versions can report not available while
                            // getValue would return 1.
                            value = theDataStore.readValue("MC"); //try and read the value to see if it exists

                            if(value != null)
                                    Current = new Availability(true); //if we can read it return available
                            else
                                    Current = new Availability(false);
                    }
                    catch(Exception e)
                    {
                            Current = new Availability(false);//return not available on exceptions
                    } 
            }

            return Current;
	}

	public IAllowedValues getAllowedValues()
	{
            //there are no allowed values for this type
            return null;
	}
	
	public IFormatter getFormatter()
	{
		return new IntegerFormatter();
	}
	
	/**
	 * Null-safe: a missing data store gives false instead of throwing.
	 */
	protected boolean isNetworkCommEstablished()
	{
            boolean result = false;

            if(theDataStore != null)
            {
                result = theDataStore.isNetworkCommEstablished();
            }

            return result;		
	}
}
