/*
 * Reads and writes the power source shutdown delay through a shared DataStore. Reads fetch record
 * "SM" and parse it as a decimal integer. Writes convert the number to hexadecimal and send it
 * under a separate write key. Both directions require the "UC" connection flag first. Availability
 * probes "SM" the same way the value read does.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class PowerSourceShutdownDelay  implements IDataObject
{
	private  DataStore	theDataStore;

	public PowerSourceShutdownDelay(DataStore ds)
	{
	theDataStore = ds;
	}
	public Object getValue() throws CommunicationException
	{
	Object value = null;
		// Without a store or connection this throws code 1. A null read or unparsable text inside
		// the try ends as code 3.
		if(theDataStore != null && isCommEstablished()){
		  try{
		      String DelayStr = theDataStore.readValue("SM");
			  if(DelayStr == null)
			  {
				  throw new CommunicationException
						(1);
			  }
			// Read as base 10: "120" gives Integer 120, while a hex-looking "7A" throws and
			// becomes code 3.
			int DelayInt = Integer.parseInt(DelayStr, 10);
			value = new Integer(DelayInt);
		   }
		   catch(Exception e ){
			   DEBUG.Log("StdPowerSource", "[PowerSourceShutdownDelay.getValue] " + e.toString());
			throw new CommunicationException(3);
		}
	  }else throw new CommunicationException
				(1);

	return value;
	}

	// The delay is sent to the device as a hex string
	public void setValue(Object value, SetResult processResult) throws
		InvalidValueException, CommunicationException
	{
	   Integer val = null;
	   // value.toString() must be a decimal integer: "120" becomes "78". The conversion runs
	   // before the connection check, so non-numeric input throws NumberFormatException even when
	   // offline, and a null value throws NullPointerException.
	   String s_val = Integer.toHexString(new Integer(value.toString()));
	   if(theDataStore != null && isCommEstablished()) {
	     // With no store or no connection nothing is written and the result is simply marked
	     // unsuccessful, with no exception.
	     processResult.setSuccessful(true);
	     theDataStore.writeValue( "macontrol1_maxctrl_shutdown_1=",s_val);
	  }else processResult.setSuccessful(false);

	}

	public IAvailability getAvailability()
	{
		IAvailability availability = null;
		String value = null;
		if (theDataStore != null && isCommEstablished()) {
     try {
		 // Any non-null "SM" string counts as available, whether or not it parses as decimal.
		 value = theDataStore.readValue("SM");
		 if (value != null)
			 availability = new Availability(true);
		 else
			 availability = new Availability(false);
     }catch (Exception e) {
			 availability = new Availability(false);
		 }
		}else {
			 availability = new Availability(false);
		 }
		return availability;
	}

	public IAllowedValues getAllowedValues()
	{
		return null;
	}

	public IFormatter getFormatter()
	{
		return null;
	}

	/**
	 * True only when "UC" reads "1". The two checked read exceptions give false.
	 */
	protected boolean isCommEstablished()
	{
		boolean	commEstablished = false;
		try
		{
			String	comm_state = theDataStore.readValue("UC");
			if (comm_state != null && comm_state.equalsIgnoreCase("1"))
				commEstablished = true;
		}
		catch (CommunicationException ce)
		{
			commEstablished = false;
		}
		catch (InvalidDataIdentifierException idie)
		{
			commEstablished = false;
		}
		return commEstablished;
	}

}
