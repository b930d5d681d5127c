package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets a value back through the data source interface to the m11.
 * 
 *
 */
public class M11Set implements IUpdateMethod
{		
	/**
	 * Static logger instance. Used for debug and error messages
	 */
	private static final Logger theLogger = LogManager.getLogger(M11Set.class);
	
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	/**
	 * Static updater instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11Set updater = new M11Set();
	
	
	/**
	 * The default constructor
	 */
	public M11Set()
	{

		
	}

	@Override
	public boolean update(ObjectId snmpIndex, Object newValue, Class snmpType) 
	{
		boolean success = false;
		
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
			theLogger.debug("Unable to set value for:"+snmpIndex);
			
		   //we failed
		   success = false;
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
		M11Set.theDataSource = theDataSource;
	}

}
