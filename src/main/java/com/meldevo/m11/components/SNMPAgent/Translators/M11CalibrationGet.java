package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

import org.snmp4j.smi.Integer32;

/**
 * Gets a calibration state back from the m11 based on the m11 calibration state
 *
 */
public class M11CalibrationGet implements IRetrievalMethod
{



	/**
	 * Reference to the index that tells if a calibration is in progress
	 */
	ObjectId theCalibratingOid = null;
	
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	
	
	

	/**
	 * Create and m11 value retriever will use the m11 calibration enable
	 * 
	 * @param theCalibratingOid
	 */
	public M11CalibrationGet(ObjectId theCalibratingOid)
	{
		this.theCalibratingOid = theCalibratingOid;

	}
	
	
	@Override
	public Object retrieve(ObjectId snmpIndex, Class snmpType) 
	{
		Integer32 value = null;
		
		
		try 
		{
			//see if we are calibrating
			GetResult result = theDataSource.get(this.theCalibratingOid);
			
			// The calibrating flag must come back as a Boolean; any other type throws into the
			// catch and reports 2.
			boolean calibrating = ((Boolean)result.getValue()).booleanValue();					
						
			//see if we are calibrating
			if(calibrating)
			{
				//we are in progress
				value = new Integer32(3); 
			}
			else
			{
				//not calibrating
				
				//see what the calibration status is 
				result = theDataSource.get(snmpIndex);
				int calResult = ((Integer)result.getValue()).intValue();					
					
				//map calibration states to snmp states
				switch(calResult)
				{
					case 1: //succeeded
						value = new Integer32(2);
						break;
					
					case 2: //failed
						value = new Integer32(1);
						break;
					
					case 3: //complete
						value = new Integer32(2);
						break;
				}							
			}
			
			
			

			
			
		} 
		
		catch(Exception e) 
		{
		   //we failed
		   value = new Integer32(2);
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
		M11CalibrationGet.theDataSource = theDataSource;
	}

}
