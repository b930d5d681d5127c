package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;

import org.snmp4j.smi.Integer32;

/**
 * Sets a value for the calibration asked for in snmp
 *
 */
public class M11CalibrationSet implements IUpdateMethod
{
	/**
	 * Reference to the data source that provides access to the m11
	 */
	private static IDataSource theDataSource;
	/**
	 * Static updater instance. Use this as a generic retriever because of the 
	 * state-less nature of retrievers. 
	 */
	public static M11CalibrationSet updater = new M11CalibrationSet();

	/**
	 * The default constructor
	 */
	public M11CalibrationSet()
	{
		
	}

	@Override
	public boolean update(ObjectId snmpIndex, Object newValue, Class snmpType) 
	{
		boolean success = false;
		
		// The check needs an Integer32 in both the type and the value; a null newValue throws
		// before the try.
		if((snmpType==Integer32.class)&&(newValue.getClass()==Integer32.class))
		{
			int calibrationCmd = ((Integer32)newValue).getValue();
			
			ObjectId setOid = null;
			
			// 2 starts a calibration and 3 cancels one; other values send nothing and return
			// false.
			if(2==calibrationCmd)
			{
				setOid = PerformCalibration.kOid;
			}
			else if(3==calibrationCmd)
			{
				setOid = CancelCalibration.kOid;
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
		M11CalibrationSet.theDataSource = theDataSource;
	}

}
