package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

import org.snmp4j.smi.Integer32;

/**
 * Gets a snmp value from the nmc interface
 *
 */
public class M11ContactGet implements IRetrievalMethod
{
	/**
	 * Reference to the index that determines if the contacts are enable
	 */
	ObjectId theContactEnableOid = null;
	
	/**
	 * Reference to the data source that provides access to the nmc
	 */
	private static IDataSource theDataSource;
	
	
	
	/**
	 * Create an m11 value retriever which will use the nmc contact enable
	 * 
	 * @param theContactEnableOid
	 */
	public M11ContactGet(ObjectId theContactEnableOid)
	{
		this.theContactEnableOid = theContactEnableOid;
	}
	
	
	@Override
	public Object retrieve(ObjectId snmpIndex, Class snmpType) 
	{
		Object value = null;
		
		try
		{
			//see if this would cause a contact to be active

			//get the enable
			GetResult enableResult = theDataSource.get(theContactEnableOid);
								
			//see if the contact is enabled			
			boolean enabled = ((Boolean)enableResult.getValue()).booleanValue();
			
			boolean contactEnabled = false;
			
			if(enabled)
			{
				//state determines contact state
				GetResult stateResult = theDataSource.get(snmpIndex);
				
				//see if the state means we should enable a contact
				int state = ((Integer)stateResult.getValue()).intValue();
				
				//only state 1 activates the contact
				contactEnabled = (state==1);
			}
			
			
			//convert the bool to old enum type
			if(contactEnabled)
			{
				// 3 means active and 2 inactive; 1 is kept for any failure, including wrong value
				// types.
				value = new Integer32(3);
			}
			else
			{
				value = new Integer32(2);
			}
		}
		
		catch(Exception e)
		{
			//dang something failed
			value = new Integer32(1);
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
		M11ContactGet.theDataSource = theDataSource;
	}

}
