/*
 * Collects the names of outlets 0 to 3 into a new Map keyed by outlet number, read-only. getValue
 * walks the four indexes, reading each name entry and substituting "Outlet " plus the index for a
 * null or empty name. getAvailability checks only the single outlet held in the outlet field,
 * which getValue overwrites as it loops. The two methods share that field, so the result of
 * getAvailability depends on earlier getValue calls.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This outletname dataobject will return the name of all the four outlets
 * present on the UPS.
 * Outlets without a configured name are given the name 
 * Outlet followed by the outlet number
 * 
 *
 */
public class OutletNameForMultipleOutlets extends AbstractDataObject
{
		private static final Logger logger = LogManager.getLogger(OutletNameForMultipleOutlets.class);

		/**
		 * Defaults to 0 and is rewritten by each getValue pass. After a complete pass it holds 3;
		 * after a failed read it holds the index that failed.
		 */
		private int outlet;
		
		/**
		 * Constructor
		 * @param datastore UPSDataStore used to gather data for this data object.
		 */
		public OutletNameForMultipleOutlets(DataStore datastore) 
		{
			super(datastore);
		}

		@Override
		public IAllowedValues getAllowedValues() 
		{
			return null;
		}

		@Override
		public IAvailability getAvailability() 
		{
			IAvailability result = null;
			if ((getDataStore() != null) && isCommEstablished())
			{
				try 
				{
					// Before any getValue call this checks outlet 0. Afterwards it checks
					// whichever index getValue last reached.
					String outletName = getDataStore().readValue(UPSLink.getOutletGroupNameKey(outlet));
					if(outletName != null && !outletName.isEmpty())
					{
						result = Availability.AVAILABLE;
					}
					else 
					{
						result = Availability.UNAVAILABLE;
					}
				} 
				catch ( CommunicationException e) 
				{
					result = Availability.UNAVAILABLE;
				} 
				catch (InvalidDataIdentifierException e) 
				{
					result = Availability.UNAVAILABLE;
				}
			}
			else
			{
				result = Availability.UNAVAILABLE;
			}
			return result;
		}

		@Override
		public IFormatter getFormatter() 
		{
			return null;
		}

		@Override
		public Object getValue() throws CommunicationException, InvalidValueException 
		{
			// A fresh HashMap is built per call, so callers never share a map, and its iteration
			// order is not guaranteed.
			Map<Integer,String> OutletName=new HashMap<Integer,String>();
			if ((getDataStore() != null) && isCommEstablished())
			{
				try 
				{
					for(int i=0;i<4;i++)
					{
						outlet = Integer.valueOf(i);	
						// A CommunicationException here escapes the loop uncaught, and the names
						// gathered so far are discarded.
						String outletName = getDataStore().readValue(UPSLink.getOutletGroupNameKey(outlet));
						if(outletName == null || outletName.isEmpty())
						{
							// For example, index 0 with an empty name is stored as "Outlet 0".
							outletName="Outlet " + outlet;
						}
						OutletName.put(outlet,outletName);
					}
				} 
				catch (InvalidDataIdentifierException e) 
				{	
					logger.error(e);
					throw new CommunicationException(3);
				}
			}
			else
			{
				throw new CommunicationException(1);	// Comm Link is broken
			}
			
			return OutletName;
		}
		
		@Override
		public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException 
		{
			// aResult is marked failed before the throw so it matches the refused write.
			aResult.setSuccessful(false);
			throw new InvalidValueException(3);	// Read only value
		}
}
