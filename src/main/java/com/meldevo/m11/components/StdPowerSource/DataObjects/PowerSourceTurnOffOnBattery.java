package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.debug.M11Debug;

/**
 *  The TurnOffOnBattery data object can only be written if the ups is on battery
 *  and works just like the TurnOffTime data object when it can be written.
 */
public class PowerSourceTurnOffOnBattery extends PowerSourceTurnOffTime
{
	private IDataSource theDataSource;
	
	public PowerSourceTurnOffOnBattery(DataStore theDataStore, IDataSource theDataSource)
	{
		super(theDataStore, theDataSource);
		this.theDataSource = theDataSource;
	}

	/**  Set the value of the shutdown/turn off timer   */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Just call the inherited function if we are on battery.
		try
		{
			// A null or non-Boolean state throws and lands in the catch, so the write is skipped.
			if( true == ((Boolean)theDataSource.get(com.meldevo.m11.ds.powersource.output.SinglePowerFailedState.kOid).getValue()).booleanValue())
			{
				super.setValue(value, result);
				if(M11Debug.Development)
				{
					M11Debug.log("PowerSourceTurnOffOnBattery - On battery");
				}
			}
			else
			{
				if(M11Debug.Development)
				{
					M11Debug.log("PowerSourceTurnOffOnBattery - not on battery");
				}
			}
		}
		catch(Exception exception)
		{
			M11Debug.log(exception);
		}
	}


}
