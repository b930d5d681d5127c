package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

/**
 * Gets a snmp value from the datasource interface
 *
 */
public class M11AvailableValues implements IRetrievalMethod
{
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	
	

	/**
	 * Static retriever instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11AvailableValues retriever = new M11AvailableValues();
	
	
	
	/**
	 * Create an m11 available values retriever
	 */
	public M11AvailableValues()
	{

	}
	
	
	@Override
	public Object retrieve(ObjectId snmpIndex, Class snmpType) 
	{
		Object value = null;		
		
		// Any failure, including a data source never set, returns null.
		try 
		{
			//get the value
			GetResult result = theDataSource.get(snmpIndex, 2);
			
			//verify the types
			if(result.getValue().getClass()==snmpType)
			{
				//right type
				value = result.getValue();
			}
			else
			{
				//wrong type
				value = snmpType.getDeclaredConstructor().newInstance();
			}
		} 
		
		catch(Exception e) 
		{
		   //we failed
		}
		
		return value;
	}


	/**
	 * Called by the app at startup
	 * 
	 * @param theDataSource
	 */
	public static void setDataSource(IDataSource theDataSource) 
	{
		//save the datasource
		M11AvailableValues.theDataSource = theDataSource;
	}

}
