package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gets a snmp value from the nmc interface
 *
 */
public class M11Get<T> implements IRetrievalMethod
{
	/**
	 * Static logger instance. Used for debug and error messages
	 */
	private static final Logger theLogger = LogManager.getLogger(M11Get.class);
	
	
	/**
	 * A default value to return if the m11 get fails or the retrieved
	 * value is not of the requested type.
	 *
	 * Note: the default value is not necessarily of the same type as the Oid
	 * SNMP value. The translation method should take care any translation
	 * needed.
	 */
	Object theDefaultValue = null;
	
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	
	
	/**
	 * Static retriever instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11Get retriever = new M11Get(null);
	
	
	/**
	 * Creates a retriever which returns the given default value on failure
	 * 
	 */
	public M11Get(Object theDefaultValue)
	{
		this.theDefaultValue = theDefaultValue;
	}
	
	
	@Override
	public Object retrieve(ObjectId snmpIndex, Class snmpType) 
	{
		Object value = null;
		
		try 
		{
			//get the value
			GetResult result = theDataSource.get(snmpIndex);
			
			//verify the types
			if(result.getValue().getClass()==snmpType)
			{
				//right type
				value = result.getValue();
			}
			else
			{
				//wrong type
				value = theDefaultValue;
			}
		} 
		
		catch(Exception e) 
		{
		   //we failed
		   theLogger.debug("Unable to retreive value from m11 using default value for:"+snmpIndex);
			
		   //return the default value
		   value = theDefaultValue;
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
		M11Get.theDataSource = theDataSource;
	}

}
