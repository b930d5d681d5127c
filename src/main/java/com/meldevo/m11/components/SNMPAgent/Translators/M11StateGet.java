package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

import java.util.Vector;

import org.snmp4j.smi.Integer32;

/**
 * The state generally is a direct read of the states from the m11
 * but when the m11 is in bypass we give it special treatment.
 * 
 *
 */
@SuppressWarnings("unchecked")
public class M11StateGet implements IRetrievalMethod
{
	/**
	 * Reference to the bypass indication oid
	 */
	ObjectId theBypassOid = null;
	
	/**
	 * Reference to the bypass reason oid
	 */
	ObjectId theBypassReasonOid = null;
	
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	
	
	

	/**
	 * Create an m11 state retriever which uses the bypass state and reason
	 * 
	 */
	public M11StateGet(ObjectId theBypassOid,ObjectId theBypassReasonOid)
	{
		this.theBypassOid = theBypassOid;
		this.theBypassReasonOid = theBypassReasonOid;
	}
	
	
	@Override
	public Object retrieve(ObjectId snmpIndex, Class snmpType) 
	{
		Integer32 state = null;
		
		
		try 
		{
			//get the bypass state
			GetResult bypassRtr = null;
			
			// A failed bypass read is swallowed on its own so the normal state path below still
			// runs.
			try
			{
				 bypassRtr = theDataSource.get(this.theBypassOid);
			}
			
			catch(Exception e)
			{
				//bypass oid is not enabled
			}
						
			//see if we are in bypass
			if((bypassRtr!=null)&&(3==((Integer)bypassRtr.getValue()).intValue()))
			{
					//see what the cause is
					GetResult result = theDataSource.get(this.theBypassReasonOid);
					
					//see what the reason value is
					int reason = ((Integer)result.getValue()).intValue();
					
					//map bypass reason to a state value
					switch(reason)
					{
						case 1: //m11  - bypass
							// Reason 1, like unknown reasons, leaves state null so the generic
							// state list decides.
							state = null; 
							break;
						
						case 2: //runtime expired
							state = new Integer32(10); 
							break;
							
						case 3: //internal fail - mapped to off!
							//we dont have a specific value 
							state = new Integer32(9);
							break;
							
						case 4: //manual
							//this is the default
							state = new Integer32(6); 
							break;
							
						default:
							//we have no idea
							state = null;
							break;
					}					
			} 
			
			// Reached both when not in bypass and when the bypass reason gave no mapping.
			if(state==null)
			{
				

				//get all of the available states the system can be in
				GetResult result = theDataSource.get(snmpIndex);
				 
				// The value must be a Vector of Integers; the contains checks box their literals
				// as Integer.
				Vector<Integer> states = (Vector<Integer>)result.getValue();
				
				//determine the state unit is in based on conditions in the m11
				if(states.contains(7))
				{
					state = new Integer32(4); //fault
				}
				else if(states.contains(8))
				{
					state = new Integer32(12); //battery test
				}
				else if(states.contains(0))
				{
					state = new Integer32(5); //normal
				}
				else if(states.contains(2))
				{
					state = new Integer32(3); //battery
				}
				else if(states.contains(1))
				{
					state = new Integer32(2); //inverting
				}
				else if(states.contains(10))
				{
					//we are not ready yet
					state = new Integer32(2);  //not defined
				}
				else
				{
					//we are not ready yet!
					state = new Integer32(1);  //not defined
				}
			}
		} 
		
		catch(Exception e) 
		{
		   //we failed
		   state = new Integer32(1); 
		}
		
		return state;
	}
	
	


	/**
	 * Called by the app at startup
	 * 
	 * @param theDataSource
	 */
	public static void setDataSource(IDataSource theDataSource) 
	{
		//save the datasource
		M11StateGet.theDataSource = theDataSource;
	}

}
