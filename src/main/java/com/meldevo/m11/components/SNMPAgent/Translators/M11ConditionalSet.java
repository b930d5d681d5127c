package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

/**
 * Sets the m11 component if the value is correct
 *
 */
public class M11ConditionalSet implements IUpdateMethod
{

	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	
	
	//the value to compare on
	Object theValue;

	
	/**
	 * Create and m11 value set that will only update the value if it 
	 * matches the given value
	 */
	public M11ConditionalSet(Object theValue)
	{
		//save the value
		this.theValue = theValue;

	}
	
	

	@Override
	public boolean update(ObjectId snmpIndex, Object newValue, Class snmpType) 
	{
		boolean success = false;
		
		// newValue must be non-null or this throws; equality uses the stored value's class rules,
		// so an Integer32 never equals an Integer.
		if(newValue.equals(theValue))
		{
			
			try 
			{
				//update the value
				SetResult result = theDataSource.set(snmpIndex , newValue);
				
				//see if that worked
				if(result.wasSuccessful())
				{					
					//we succeeded
					success = true;
				}
			}
			
			catch(Exception e) 
			{
			   //we failed
			}
		}
		else
		{
			// A non-matching value is ignored but still reported as success, so the SNMP set does
			// not fail.
			success = true;
		}
		
		return success;
	}



	/**
	 * Called by the app at startup
	 * 
	 * @param theDataSource
	 */
	public static void setDataSource(IDataSource theDataSource) 
	{
		//save the datasource
		M11ConditionalSet.theDataSource = theDataSource;
	}

}
