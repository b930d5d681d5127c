package com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

import java.util.Vector;

/**
 * A filter module that takes over reads, descriptors or writes for the OIDs it claims.
 */
public interface IModule
{
  // Returns true if this module supports the specified OID.
  public boolean isSupported( String anOid );

  // Returns a Vector of OIDs that the module supports.
  public Vector<String> getSupportedOids();

  // Called by the associated Usage in the MicroLinkPowerSource component to obtain UsageData
  public IUsageData delegateGetData( String anOid )
	  throws InvalidObjectIdException,
	    CommunicationException,
	    DelegationNotSupportedException;

  // Called by the associated Usage in the MicroLinkPowerSource component to obtain the UsageDescriptor
  public IUsageDescriptor delegateGetDescriptor( String anOid )
	  throws InvalidObjectIdException,
	    CommunicationException,
	    DelegationNotSupportedException;

  // Assigns a new value to the attribute specified from the object containing the data processing module.
  public void delegateSet( String anOid, Object data )
	  throws InvalidObjectIdException,
	    InvalidValueException,
	    MicroLinkWriteException,
	    CommunicationException,
	    TimeoutException,
	    DelegationNotSupportedException;
}
