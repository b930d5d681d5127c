package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;

/**
 * This class is used by PowerSource to resolve IDataObjects based
 * on the ObjectId that a client has provided.
 */
public class OidDataObjectMap
{
	private ObjectId				theSupportedOid;
	private IDataObject				theDataObject;

	/**
	 * Pairs one data object with the ObjectId it answers to; note that the constructor takes the
	 * object before the oid.
	 */
	public OidDataObjectMap(IDataObject pObject, ObjectId pOid)
	{
		theDataObject = pObject;
		theSupportedOid = pOid;
	}
	
	public IDataObject getDataObject()
	{
		return(theDataObject);
	}

	public ObjectId getOid()
	{
		return(theSupportedOid);
	}
}
