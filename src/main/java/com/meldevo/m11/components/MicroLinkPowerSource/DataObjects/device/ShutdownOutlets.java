/*
 * Provides a read-only, uncached text list of the outlet groups that are shutdown targets, rebuilt
 * from the outlet-system data model on every read. Both getData overloads check the OID and return
 * the same string whatever index or key is passed. getNonCachedData delegates to getData with
 * index 0.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObjectParam;
import com.meldevo.m11.debug.DEBUG;

import java.util.ArrayList;
import java.util.Iterator;

public class ShutdownOutlets extends BaseDataObject implements IReadableDataObjectParam
{

	private static final String    kDataObjectName = "ShutdownOutlets";
	private static final ObjectId  kObjectId       = com.meldevo.m11.ds.powersource.microlink.ShutdownOutlets.kOid;

	public ShutdownOutlets()
	{
		setDataObjectName(kDataObjectName);
		this.setDynamic(true);
		this.addSupportedOid(kObjectId);
	}
	
	public GetResult getData(ObjectId oid, Object what) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult toReturn;

		// The keyed overload also requires the key to be a String, and anything else is reported
		// as an invalid OID. The content of the key is never used.
		if (!supportsOid(oid) || !(what instanceof String))
		{
			DEBUG.Trace("ShutdownOutlets invalid oid exception");
			throw new InvalidObjectIdException();
		}

		toReturn = new GetResult();
		
		toReturn.setValue(getTargetedOutlets());
		
		return toReturn;
	}

	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult toReturn;

		if (!supportsOid(oid))
		{
			DEBUG.Trace("ShutdownOutlets invalid oid exception");
			throw new InvalidObjectIdException();
		}

		toReturn = new GetResult();
		
		toReturn.setValue(getTargetedOutlets());
		
		return toReturn;
	}

	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		try
		{
			return getData(oid, 0);
		}
		catch (NotInitializedException nie)
		{
			// NotInitializedException is raised again as InvalidObjectIdException so the method
			// keeps its declared exceptions.
			throw new InvalidObjectIdException(nie);
		}
	}
		
	private String getTargetedOutlets()
	{
		// The fallback text stays if the outlet system is absent or returns no groups, because it
		// is cleared only when the first group is visited.
		String			outletList = "Unable to retrieve outlet information";
		
		// get the Outlet System
		IOutletSystem outletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
		if (null != outletSystem)
		{
			Iterator iter;
			int idx;
			
			// get the Shutdown Outlet Groups
			ArrayList groupList = outletSystem.getTargetOutletGroups();
			
			for (iter = groupList.iterator(), idx = 0 ; iter.hasNext(); idx++)
			{
				ISwitchedOutletGroup thisGroup = (ISwitchedOutletGroup)iter.next();
				
				// A separator goes before every group except the first, so the names "A" and "B"
				// become "A, B".
				if (idx == 0)
					outletList = "";
				else
					outletList = outletList + ", ";
					
				String outletName = thisGroup.getOutletName();
				// A null or empty name falls back to the group's label. A group with name "" and
				// label "L2" contributes "L2".
				if (null == outletName || outletName.equals(""))
				{
					outletName = thisGroup.getOutletLabel();
				}
								
				outletList = outletList + outletName;
			}
		}
				
		return outletList;
}
	
}
