package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.IpAddressFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.debug.DEBUG;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Read-only list of InetAddress built from config item "CL", a comma-separated list of 8-hex-digit
 * addresses.
 */
public class ListOfDependentDevices implements IDataObject
{

//**********************************************************************************************
//*** Private Constants
//**********************************************************************************************
	private static final String kDeviceSeparator = ",";


//**********************************************************************************************
//*** Private Methods
//**********************************************************************************************
	
	/**
	 * Constructs and returns an InetAddress object representing the specified IP address.
	 * @param ipAddress the IP address in the format 'abcdefgh' (each character pair is the
	 * hex value of one address byte).
	 * @return the InetAddress object; null if ipAddress is not 8 characters long or cannot be resolved
	 */
	private InetAddress get_inet_address(String ipAddress)
	{
		// Entries of any other length, including empty ones from ",," or a trailing comma, are
		// dropped silently.
		if (ipAddress.length() == 8)
		{
			// Parse IP in format 'abcdefgh' into 4 hex values
			String s1 = ipAddress.substring(0,2);
			String s2 = ipAddress.substring(2,4);
			String s3 = ipAddress.substring(4,6);
			String s4 = ipAddress.substring(6,8);

			// Convert hex values into decimal formatted dotted IP address format	
			String stringAddress = String.valueOf(Integer.valueOf(s1, 16)) + "." +
								   String.valueOf(Integer.valueOf(s2, 16)) + "." +
								   String.valueOf(Integer.valueOf(s3, 16)) + "." +
								   String.valueOf(Integer.valueOf(s4, 16));
			try
			{
				// A dotted numeric literal is parsed without a name lookup, so
				// UnknownHostException is rare here.
				InetAddress myAddress = InetAddress.getByName(stringAddress);
				return myAddress;
			}
			catch (UnknownHostException e)
			{
				return null;
			}
		}

		return null;
	}


//**********************************************************************************************
//*** Data Members
//**********************************************************************************************

	private DataStore theDataStore = null;

	
//**********************************************************************************************
//*** Public Methods
//**********************************************************************************************

	public ListOfDependentDevices(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}


	public Object getValue()
			throws CommunicationException
	{
		Vector values = new Vector();

		// This object does not check communication status because it reads configuration rather
		// than live values.
		if(theDataStore != null )
		{
			try
			{
				String str = theDataStore.readConfigItem("CL");

				if(str != null)
				{
					try
					{
						int offset = 0, position = 0;
						InetAddress address;
						
						// Grab each IP address in the comma separated list
						while ((position=str.indexOf(kDeviceSeparator, position)+1) > 0)
						{
							address=get_inet_address(str.substring(offset,position-1));
							if(address != null)
							{
								values.addElement(address);
							}
							offset = position;
						}
						// Grab last or only IP from list
						address=get_inet_address(str.substring(offset,str.length()));
						if(address != null)
						{
							values.addElement(address);
						}

					}
					catch(NumberFormatException e)
					{
						DEBUG.Log("StdPowerSource", e.toString());
						throw new CommunicationException(1);
					}
				}
				else
				{
					throw new CommunicationException(1);
				}
			}
			catch(Exception e)
			{
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}
		else
		{
			throw new CommunicationException(1);
		}

		// The Vector may be empty when every entry was malformed.
		return values;
	}

	public void setValue(Object value, SetResult result)
			throws InvalidValueException, CommunicationException
	{
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		// Always reports available, even when "CL" cannot be read.
		return new Availability(true);
	}

	public IAllowedValues getAllowedValues()
	{
		return null;
	}

	public IFormatter getFormatter()
	{
		return new IpAddressFormatter();
	}
}
