/*
 * Answers the power-source identification oid with a fixed protocol name, without touching the
 * device. getData returns the name for selector 0 and availability true for selector 1.
 * getNonCachedData returns the same constant directly. Any other oid is logged in development
 * builds and then rejected with InvalidObjectIdException.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;

public class PowerSouceName extends BaseDataObject implements IDataObject
{
	/**
	 * Returned unchanged by both read methods, so cached and uncached reads always agree.
	 */
	private static final String kProtocol = "UPSLink";
	private static final String kDataObjectName = "PowerSouceName";
	private static final ObjectId kObjectId = 
		com.meldevo.m11.ds.powersource.identification.PowerSourceID.kOid;

	public PowerSouceName()
	{
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
		if (M11Debug.Development)
		{
			M11Debug.log("Created PowerSouceName for PowerSource (serial), protocol= "+kProtocol);
		}
	}
	public GetResult getData(ObjectId oid, int data) throws InvalidObjectIdException, NotInitializedException
	{
		if ((oid != null) && oid.equals(kObjectId))
	    {
            GetResult result = new GetResult();
	    	// Only selectors 0 and 1 have meaning here; there is no list of values or formatter.
	    	switch(data)
	    	{
				case 0:
					result.setValue(kProtocol);
					break;
				case 1:
					result.setValue(new Availability(true));
					break;
				// Any other selector gives an error result rather than an exception.
				default:
					result.setError();
					break;
			}
			return result;
	    }
	    else
	    {
			// The rejected oid is logged only when the development flag is on; the exception is
			// thrown either way.
			if (M11Debug.Development)
			{
				M11Debug.log("PowerSouceName invalid oid exception");
			}
	    	throw new InvalidObjectIdException();
	    }
    }
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException
	{
		if ((oid != null) && oid.equals(kObjectId))
	    {
            GetResult result = new GetResult();
			result.setValue(kProtocol);
			return result;
	    }
	    else
	    {
		if (M11Debug.Development)
		{
			M11Debug.log("PowerSouceName invalid oid exception");
		}
	    	throw new InvalidObjectIdException();
	    }
    }
}
