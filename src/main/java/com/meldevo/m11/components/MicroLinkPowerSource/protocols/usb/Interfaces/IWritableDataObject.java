package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataChange;

/**
 <b>USB DataObject interface that provides data via a SET or STAT operation</b>
 */
public interface IWritableDataObject {

	/**
	 Update the device with the value indicated by <code>value</code> with ObjectId <code>oid</code>.
	 Thie method is also used by selected DataObjects which contain computations (e.g. screen DataObjects).

	 @param oid A reference to the OId that uniquely identifies the datum.
	 @param value The new value for the datum.
	 @param setResult Status object to be used within the method. Indicates success/failure.
	 @return an instance of DataChange describing the data written and the source of the change.
	 @throws CommunicationException
	 @throws InvalidValueException
	 @throws InvalidObjectIdException
	 */
	public DataChange setData(ObjectId oid, Object value, SetResult setResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException;
}
