/*
 * Sends a fixed test command to the power source when a set request arrives for its one oid. The
 * constructor registers kObjectId and marks the object dynamic. setData checks the oid and the
 * result holder, writes kShortTest through the device translator under the oid's string form, and
 * marks the result successful. Nothing is cached, and no data change is reported.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;

public class LightsTest extends BaseDataObject implements IWritableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
	
	private static final String kDataObjectName = "LightsTest";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.LightsTest.kOid;
	/**
	 * Every accepted set writes this value, the int 1, whatever aValue the caller passes.
	 */
	private static final int kShortTest = Integer.valueOf(1);

	public LightsTest(IDeviceTranslator theDeviceTranslator)
	{
		super();
		this.theDeviceTranslator = theDeviceTranslator;
			
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		
		this.addSupportedOid(kObjectId);
		
		
	}

	public DataChange setData(ObjectId aOid, Object aValue, SetResult aResult) 
	throws InvalidObjectIdException,CommunicationException,	InvalidValueException
	{
		DataChange aDataChange = null;

		// The oid check runs before the null check on aResult, so an unknown oid with a null
		// result is reported as InvalidObjectIdException.
		if (!supportsOid(aOid))
			{
				DEBUG.Trace("LightsTest invalid oid exception");
				throw new InvalidObjectIdException ();
			}
			
		if (null == aResult)
			{
				DEBUG.Trace("LightsTest invalid value exception");
				throw new InvalidValueException ();
			}
			
		 
		try {
			theDeviceTranslator.writeToDevice(kObjectId.toString(), kShortTest);
 
		} catch (Exception anException)
		  {
			 // InvalidObjectIdException and InvalidValueException from the device keep their type,
			 // wrapped with the original as cause; any other exception, unchecked ones included,
			 // becomes a CommunicationException.
			 if (anException instanceof InvalidObjectIdException)
			  { throw new InvalidObjectIdException(anException); }
			 else if (anException instanceof InvalidValueException)
			 { throw new InvalidValueException(anException); }
			 else
			 { throw new CommunicationException(anException); }
		  }
		 
		// This line is reached only when the write returned normally, so a failed write never
		// marks the result successful.
		aResult.setSuccessful(true);

		return aDataChange;

	}

	
}
