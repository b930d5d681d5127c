package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;

import org.snmp4j.smi.Integer32;

/**
 * Send the correct command to the m11 to update the bypass state via
 * snmp.
 * 
 *
 */
public class M11BypassSet implements IUpdateMethod
{

	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	/**
	 * Static updater instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11BypassSet updater = new M11BypassSet();


	/**
	 * Create an m11 bypass updater
	 * 
	 */
	public M11BypassSet()
	{
	}

	@Override
	public boolean update(ObjectId snmpIndex, Object newValue, Class snmpType) 
	{
		boolean success = false;
		
		// A non-Integer32 value returns false without touching the m11; a null newValue throws
		// here, outside the try.
		if((snmpType==Integer32.class)&&(newValue.getClass()==Integer32.class))
		{
			int bypassValue = ((Integer32)newValue).getValue();
			
			ObjectId setOid = null;
			
			// Only 2 selects the enter command and 3 selects the return command; any other value
			// is left unsent and reports failure.
			if(2==bypassValue)
			{
				setOid = PutInBypass.kOid;
			}
			else if(3==bypassValue)
			{
				setOid = ReturnFromBypass.kOid;
			}
			
			if(setOid!=null)
			{
				try 
				{
					//update the value
					SetResult result = theDataSource.set(setOid , newValue);
					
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
		M11BypassSet.theDataSource = theDataSource;
	}
}
