/*
 * Caches the pages that a transport adapter parses from the power source and answers key lookups
 * from them. refreshStatusPage and refreshConfigPage replace the cached status and configuration
 * tables from raw bytes. readValue, readObject and readConfigItem look keys up in those tables,
 * and invalidateData drops the status table. Control items are fetched from the transport on each
 * read, and writes go straight to the transport. Reading a table before its refresh has succeeded
 * throws CommunicationException(1).
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.DEBUG;

import java.util.Hashtable;

public class DataStore
{
	DataStore(ITransportAdapter aTransportAdapter)
	{
		theTransportAdapter = aTransportAdapter;
		// There is no status page yet, so reads fail and isNetworkCommEstablished returns false
		// until refreshStatusPage succeeds.
		theDataSet = null;
	}

	public String readValue(String key)	throws CommunicationException, InvalidDataIdentifierException
	{
		String aString = null;

		if( theTransportAdapter != null )
		{
			if( theDataSet != null )
			{
				// A key that is absent from the page returns null rather than throwing.
				aString = (String)theDataSet.get(key);
			}
			else
			{
				throw new CommunicationException(1);
			}
		}
		else
		{
			throw new CommunicationException();
		}

		return aString;
	}

	public Object readObject(String key) throws CommunicationException, InvalidDataIdentifierException
	{
		Object aObject = null;

		if( theTransportAdapter != null )
		{
			if( theDataSet != null )
			{
				// This returns the stored object without the String cast that readValue applies.
				aObject = theDataSet.get(key);
			}
			else
			{
				throw new CommunicationException(1);
			}
		}
		else
		{
			throw new CommunicationException();
		}

		return	aObject;
	}

	public String readControlItem(String key) throws CommunicationException, InvalidDataIdentifierException
	{
		String aString = null;

		if( theTransportAdapter != null )
		{
			try
			{
				// The control set is fetched again on every call and kept in theControlSet. A null
				// set makes the method return null.
				theControlSet = theTransportAdapter.getControlSet();
				if (theControlSet != null)
				{
					aString = (String)theControlSet.get(key);
				}
			}
			catch( TransportCommException tce )
			{
				throw new CommunicationException(1);
			}

		}
		else
		{
			throw new CommunicationException();
		}

		return aString;
	}

	public String readConfigItem(String key) throws CommunicationException, InvalidDataIdentifierException
	{
		Object aObject = null;

		if( theTransportAdapter != null )
		{
			if( theConfigurationSet != null )
			{
				// This reads the table stored by the last successful refreshConfigPage.
				aObject = theConfigurationSet.get(key);
			}
			else
			{
				throw new CommunicationException(1);
			}
		}
		else
		{
			throw new CommunicationException();
		}

		return (String)aObject;
	}

        /**
         * Sends a control value to the transport; a failure is passed on as CommunicationException.
         */

	public void writeValue(String key, String value) throws CommunicationException
	{
            try
            {
                // Any exception, including a null transport adapter, is passed on as
                // CommunicationException(1), so callers learn that the write failed.
                theTransportAdapter.setControlData(key, value);
            } catch (Exception e)
            {
               throw new CommunicationException(CommunicationException.kCommunicationsLost, e);
            }
	}

	public boolean refreshStatusPage(byte[] inputStream)
	{
		boolean retval = false;

		try
		{
			Hashtable pageData = null;
			// If parsing throws, the assignment below is skipped and the previous status page
			// stays in place.
			pageData = theTransportAdapter.getDataSet(inputStream);

			// Replace registered reference to the data set
			theDataSet = pageData;
			retval = true;
			pageData = null;
			// Trace a few status values from the new page
			Object obj = null;

			// Each trace is wrapped on its own, so a failed read of one key does not stop the
			// others or change the return value.
			try
			{
				obj = readObject("SD");
				if (obj != null)
				{
					DEBUG.Trace("*** SD = " + obj.toString());
				}
			}
			catch (Exception e)
			{}


			try
			{
				obj = readObject("ST");
				if (obj != null)
				{
					DEBUG.Trace("*** ST = " + obj.toString());
				}
				else
				{
					DEBUG.Trace("*** ST = <null>");
				}
			}
			catch (Exception e)
			{}
			try
			{
				obj = readObject("SM");
				if (obj != null)
				{
					DEBUG.Trace("*** SM = " + obj.toString());
				}
			}
			catch (Exception e)
			{}

		}
		catch (TransportCommException e)
		{
			DEBUG.Log("StdPowerSource", "TransportCommException: " + e);
			retval = false;
		}

		return retval;
	}

	public boolean refreshConfigPage(byte[] inputStream)
	{
		boolean retval = false;

		try
		{
			// On failure, the earlier configuration table is kept.
			theConfigurationSet = theTransportAdapter.getConfigurationSet(inputStream);
			retval = true;
		}
		catch (TransportCommException e)
		{
			DEBUG.Log("StdPowerSource", "TransportCommException: " + e);
			retval = false;
		}

		return retval;
	}

	/**
	 * Drops the current status page; data reads fail until the next refreshStatusPage.
	 */

	public void invalidateData()
	{
		theDataSet = null;
	}

	public boolean isNetworkCommEstablished()
	{
		boolean commEstablished  = false;
		// This is true whenever a status page is held, so it becomes false after invalidateData.
		if( theDataSet != null )
		{
			commEstablished = true;
		}
		return commEstablished;
	}

	private M11ComponentSynchronizer theSynchronizer;
	private ITransportAdapter theTransportAdapter;
	private Hashtable theDataSet;
	private Hashtable theControlSet;
	private Hashtable theConfigurationSet;

}
