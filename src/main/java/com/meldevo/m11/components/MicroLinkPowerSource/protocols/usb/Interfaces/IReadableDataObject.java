package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.NotInitializedException;

/**
 <b>USB DataObject interface that provides data via a GET or QUERY operation</b>
 */
public interface IReadableDataObject extends IDataObject {

	/**
	 Fetch the data referenced by <code>oid</code>. This method resolves all repsonsibilities unique to a
	 USB transaction. I.e., it supervises the dialog between the operating system and the USB device.
	 The GetResult object returned to the caller contains a USB error code (if applied), a value,
	 and other notes.
	 */
	public GetResult getData(ObjectId oid, int timeout) throws InvalidObjectIdException, NotInitializedException;

	/**
	 Fetch a non-cached instance of the data requested. This may be returned to the underlying code
	 or used internally.

	 @param oid the object identifier of interest
	 @returns a <code>GetResult</code> object containing the status of the operation and the possible return value

	 @throws CommunicationException
	 @throws InvalidValueException
	 @throws InvalidObjectIdException
	 */
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException;
}
