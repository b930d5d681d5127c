package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;

/**
 <b>USB DataObject interface - provides introspection of DataObjects</b>
 */
public interface IDataObject {

	/**
	 Fetch a Enumeration of this DataObject's contained oids.

	 @returns an <code>Enumeration</code> of this DataObject's oids.
	 */
	public Enumeration getSupportedOids();

	/**
	 Determine if the data referenced by <code>oid</code>
	 is gettable.

	 @param oid The <code>oid</code> of interest.
	 @return <code>true</code> if the data is gettable, <code>false</code> otherwise.
	 @throws CommunicationException
	 */
	public boolean isGettableData(ObjectId oid, int timeout) throws InvalidObjectIdException, CommunicationException;

	/**
	 Determine if the data referenced by <code>oid</code>
	 is settable.

	 @param oid The <code>oid</code> of interest.
	 @return <code>true</code> if the data is settable, <code>false</code> otherwise.
	 @throws CommunicationException
	 */
	public boolean isSettableData(ObjectId oid) throws InvalidObjectIdException, CommunicationException;

	/**
	 Determine if the data referenced by <code>oid</code>
	 is activated.

	 @param oid The <code>oid</code> of interest.
	 @return <code>true</code> if the data is activated, <code>false</code> otherwise.
	 @throws CommunicationException
	 */
	public boolean isActivatedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException;

	/**
	 This method is invoked when the DataObject's provider needs to determine which template works which supplied value.
	 */
	public String getTemplateNameForValue(Object providedValue);

	/**
	 Fetch this DataObject's name.

	 @returns The name of this DataObject as a <code>String</code>.
	 */
	public String getDataObjectName();
}
