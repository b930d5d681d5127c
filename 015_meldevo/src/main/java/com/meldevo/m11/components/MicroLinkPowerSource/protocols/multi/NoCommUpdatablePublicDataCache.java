/*
 * Stands in as a data cache and device identity when no device can be reached, and exposes exactly
 * one value: the communication state, always set to the no-device code with a caller-supplied
 * error flag. Every getter answers only for the communication state object id and returns null or
 * false for any other id. The setters ignore their input, so an instance never changes after
 * construction. A follow-up instance is built from the previous one, keeping its comm parameters
 * and formatter and swapping in a new error flag.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.multi;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IAllowedValues;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReasonStateValue;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatablePublicDataCache;
import com.meldevo.m11.components.MicroLinkPowerSource.ds;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.AllowedValuesList;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.ReasonStateValue;

// Data cache reporting a "no device" communication state when
// communication with a device could not be established.
//
public class NoCommUpdatablePublicDataCache implements IUpdatablePublicDataCache
{

	/**
	 * Allowed values reported for the communication state; each constructor uses kNoDevice as the
	 * state, so the other two appear only in this list.
	 */
	protected static final Integer kDetectionOk = new Integer(0);
	protected static final Integer kDetectionUnknown = new Integer(1);
	protected static final Integer kNoDevice = new Integer(2);
	
	protected static final Object [] kCommStateAllowedValues = new Object [] {
																			  kDetectionOk,
																			  kDetectionUnknown,
																			  kNoDevice
																			  };
		
	
	/**
	 * isUPSChanged returns this flag: true for an instance built from comm parameters, false for
	 * one built from a previous instance, so only the first report in a chain is flagged as
	 * changed.
	 */
	private boolean theDeviceChangedFlag = true;
	private ICommParameters theCommParameters;
	private IReasonStateValue theCommStateValue = null;
	private IFormatter theCommStateFormatter = null;
	
	@Override
	public void setValue (ObjectId id, Object value)
	{
		// NoCommPDC values are HARDCODED and set in Constructor
	}

	@Override
	public void setAllowedValues (ObjectId id, IAllowedValues value)
	{
		// NoCommPDC values are HARDCODED and set in Constructor
	}

	@Override
	public void setAccessMask (ObjectId id, Integer mask)
	{
		// NoCommPDC values are HARDCODED and set in Constructor
	}

	@Override
	public void setValueFormatter (ObjectId id, IFormatter theValueFormatter)
	{
		// NoCommPDC values are HARDCODED and set in Constructor
	}

	// Constructors
	//
	public NoCommUpdatablePublicDataCache( ICommParameters commParameters,
										   Integer errorFlag )
	{
		theCommParameters = commParameters;
		// The error flag is passed through unchecked and may be null.
		theCommStateValue = new ReasonStateValue( kNoDevice,
												  errorFlag );
	}	

	public NoCommUpdatablePublicDataCache( ICommParameters commParameters,
										   Integer errorFlag,
										   IFormatter theValueFormatter  )
	{
		theCommParameters = commParameters;
		theCommStateValue = new ReasonStateValue( kNoDevice,
												  errorFlag );
		theCommStateFormatter = theValueFormatter;
	}

	/**
	 * Chains from an earlier instance: a first report built from parameters says changed, each
	 * report built from it says unchanged. A null previous instance throws NullPointerException on
	 * the next line.
	 */
	public NoCommUpdatablePublicDataCache(
											NoCommUpdatablePublicDataCache thePreviousNoCommUp,
											Integer errorFlag )
	{
		theDeviceChangedFlag = false;
		theCommParameters = thePreviousNoCommUp.theCommParameters;	
		theCommStateValue = new ReasonStateValue( kNoDevice,
												  errorFlag );
		theCommStateFormatter = thePreviousNoCommUp.theCommStateFormatter;
	}	

	// Data Cache Methods
	//
	@Override
	public IDeviceIdentity getDeviceIdentity()
	{
		// The cache serves as its own device identity, which compiles only because the implemented
		// interface is also an IDeviceIdentity.
		return this;
	}
	
	@Override
	public boolean isUPSChanged()
	{
		return theDeviceChangedFlag;	
	}
	
	@Override
	public boolean isEMUPSChanged()
	{
		return false;
	}
	
	@Override
	public boolean isEMUPSSubDeviceChanged()
	{
		return false;
	}

	@Override
	public Object getValue (ObjectId id)
	{
		Object theValue = null;

		// The id is the receiver of equals, so a null id throws NullPointerException here and in
		// the other per-id getters.
		if (id.equals (ds.communication.CommunicationState.kOid))
		{
			theValue = theCommStateValue;
		}

		return theValue;
	}

	@Override
	public IAllowedValues getAllowedValues (ObjectId id)
	{
		AllowedValuesList theAllowedValues = null;

		if (id.equals (ds.communication.CommunicationState.kOid))
		{
			// A fresh list is built on each call, so callers never share one list object.
			theAllowedValues = new AllowedValuesList();
			theAllowedValues.setList( kCommStateAllowedValues );
		}

		return theAllowedValues;
	}

	@Override
	public Integer getAccessMask (ObjectId id)
	{
		Integer accessMask = null;

		if (id.equals (ds.communication.CommunicationState.kOid))
		{
			accessMask = IUpdatablePublicDataCache.kAccessReadOnly;
		}

		return accessMask;
	}

	@Override
	public IFormatter getValueFormatter (ObjectId id)
	{
		IFormatter theValueFormatter = null;

		if (id.equals (ds.communication.CommunicationState.kOid))
		{
			// Stays null unless the three-argument constructor, or a chain started from it,
			// supplied a formatter.
			theValueFormatter = theCommStateFormatter;
		}

		return theValueFormatter;
	}

	// Device ID Methods
	// 
	@Override
	public boolean isUPSPresent()
	{	
		return false;
	}

	@Override
	public boolean isEMUPSPresent()
	{	
		return false;
	}

	@Override
	public boolean isDevicePresent(ObjectId oid)
	{
	    return false;
	}

	// Communication parameters
	//
	@Override
	public ICommParameters getCommParameters()
	{
		return theCommParameters;
	}

	@Override
	public String getUPSSerialNumber()
	{
		return null;
	}

	@Override
	public String getUPSModelName()
	{
		return null;
	}

	@Override
	public boolean isValueSupported(ObjectId id)
	{
	    return id.equals (ds.communication.CommunicationState.kOid);
	}

	@Override
	public long getUPSIdentityUID()
	{
		// Zero is returned for both identity UIDs, with a null serial number and model name.
		return 0;
	}

	@Override
	public long getEMUPSIdentityUID()
	{
		return 0;
	}
	
	@Override
	public String toString()
	{	
		return 	"NoCommUpdatablePublicDataCache: " +
			"CommStateValue=" +
				theCommStateValue;
	}
}
