/*
 * Declares OID-keyed operations for reading slave data and descriptors, writing values and
 * resolving FQUN names, which filter modules call to reach the device.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces;

import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;

public interface IDataQueryHandler
{
  /**
   * Returns an array of results. LynxDSPFilterModule reads only element 0 for the status register
   * OID, so an empty array would fail there.
   */
  public IUsageData[] getData( String theOid )
	  throws InvalidObjectIdException, CommunicationException;

  public boolean isOidMappedToFQUNInDOM( String theOid )
	  throws InvalidObjectIdException, CommunicationException;

  public IUsageDescriptor[] getUsageDescriptors( String theOid )
	  throws InvalidObjectIdException, CommunicationException;

  /**
   * The MicroLinkWriteException thrown here comes from the slave library. LynxDSPFilterModule
   * catches it and rewraps it into the component's own MicroLinkWriteException, while
   * TimeoutException passes through unchanged.
   */
  public void set( String theOid, Object theData )
	  throws InvalidObjectIdException,
	    CommunicationException,
	    TimeoutException,
	    MicroLinkWriteException;

  public String[] xpathToFQUN( String theXpathId );

  // given a PCBE Oid, return an array of MicrolinkSlave Fqun strings
  public String[] oidToFqun( String theOid )
	  throws InvalidObjectIdException, CommunicationException;

}
