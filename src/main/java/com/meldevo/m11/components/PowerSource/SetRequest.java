/*
 * Holds one set operation: the target object id, the new value, the SetResult to report into and
 * the data object that handles it, exposed through package-private getters.
 */
package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;

public class SetRequest
{
	ObjectId			theObjectId;
	Object				theValue;
	SetResult			theResult;
	IDataObject			theDataObject;

	SetRequest(ObjectId pObjectId, Object pValue, SetResult pResult, IDataObject pDataObject)
	{
		theObjectId = pObjectId;
		theValue = pValue;
		theResult = pResult;
		theDataObject = pDataObject;
	}
	
	ObjectId getObjectId()
	{
		return(theObjectId);
	}

	Object getValue()
	{
		return(theValue);
	}

	SetResult getResult()
	{
		return(theResult);
	}
	
	IDataObject getDataObject()
	{
		return(theDataObject);
	}
}
