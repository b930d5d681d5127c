package com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;

import java.util.Vector;

/**
 * A module that handles a subset of OIDs on behalf of the device. isSupported should be checked
 * before any of the delegate calls are made.
 */
public interface IModule
{
	
	/**
	 * Returns whether or not a module supports a namespace usage OID
	 * 
	 * @returns whether or not a module supports a namespace usage OID
	 */
	public abstract boolean isSupported(String oid);
	
	/**
	 * Returns all oids supported by the module
	 * @returns a Vector with all oids supported by the module
	 */
	public abstract Vector<String> getSupportedOids();
			
	/**
	 * Throws DelegationNotSupportedException when this module does not perform the operation, so
	 * callers can fall back to another path.
	 */
	public abstract void delegateSet(String oid, Object descr)
	throws InvalidObjectIdException, InvalidValueException, 
	MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException;
	
	public IUsageData delegateGetData(String oid)
	throws InvalidObjectIdException, CommunicationException, 
	DelegationNotSupportedException;

	public IUsageDescriptor delegateGetDescriptor(String oid)
	throws InvalidObjectIdException, CommunicationException, DelegationNotSupportedException;

}
