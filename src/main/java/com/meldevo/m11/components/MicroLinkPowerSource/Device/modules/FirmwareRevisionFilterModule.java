/*
 * Registers three firmware revision OID strings in a Vector at construction, and both
 * getSupportedOids and isSupported answer from that Vector. Each delegate call for one of those
 * OIDs then ends in an exception. Reads and writes throw InvalidObjectIdException with the OID in
 * the message, and descriptor requests throw DelegationNotSupportedException. The handler and
 * slave passed in are kept in fields, but none of the shown methods reads them.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;

import java.util.Vector;

/**
 * Claims three firmware revision OIDs but delegates none of them: every delegate call throws.
 */
public class FirmwareRevisionFilterModule implements IModule
{
  /**
   * The OIDs are held in their toString form, so callers must pass exactly that text for
   * isSupported to match.
   */
  private static final String kFirmwareRevision = FirmwareRevision.kOid.toString();
  private static final String kUSBFirmwareRevision = USBFirmwareRevision.kOid.toString();
  private static final String kEnvironmentFirmwareRevision = EnvironmentFirmwareRevision.kOid.toString();

  /**
   * Declared but not read by any code in this class.
   */
  private static final int kNoOfFWVersionUsages = 4;
  private static final String kFWRevisionsSeparatorString = " / ";
  /**
   * As a regex this matches one literal slash, so splitting a string joined with
   * kFWRevisionsSeparatorString leaves the surrounding spaces on each part.
   */
  private static final String kFWRevisionsSeparatorRegex = "\\/";

  private Vector<String> theSupportedOids = new Vector<String>();
  private IDataQueryHandler theDataQueryHandler;
  private IMicroLinkSlave theMicroLinkSlave;

  public FirmwareRevisionFilterModule(IDataQueryHandler aDataQueryHandler, IMicroLinkSlave aMicroLinkSlave)
  {
	theDataQueryHandler = aDataQueryHandler;
	theMicroLinkSlave = aMicroLinkSlave;

	// Add supported OIDs into the Vector
	theSupportedOids.add( kFirmwareRevision );
	theSupportedOids.add( kUSBFirmwareRevision );
	theSupportedOids.add( kEnvironmentFirmwareRevision );
  }

  @Override
  public Vector<String> getSupportedOids()
  {
	// The internal Vector itself is returned, so a caller that changes it also changes what
	// isSupported reports.
	return theSupportedOids;
  }

  @Override
  public boolean isSupported( String anOid )
  {
	// Vector.contains compares with equals, so matching is exact and case-sensitive, and a null
	// anOid gives false.
	return theSupportedOids.contains( anOid );
  }

  @Override
  public IUsageData delegateGetData( String anOid )
	  throws InvalidObjectIdException, CommunicationException
  {
	// Reads are refused with InvalidObjectIdException rather than DelegationNotSupportedException.
	throw new InvalidObjectIdException(
		String.format("delegateGetData(%s) - Oid not supported by this filter module.", anOid));
  }

  @Override
  public IUsageDescriptor delegateGetDescriptor( String anOid )
	  throws InvalidObjectIdException, CommunicationException,
	    DelegationNotSupportedException
  {
	// anOid is not checked, so the same exception is thrown for any OID passed in.
	throw new DelegationNotSupportedException();
  }

  @Override
  public void delegateSet( String anOid, Object aData )
	  throws InvalidObjectIdException,
	    InvalidValueException,
	    MicroLinkWriteException,
	    CommunicationException,
	    TimeoutException,
	    DelegationNotSupportedException
  {
	// The message names delegateGetData even though this is the write path.
	throw new InvalidObjectIdException(
		String.format("delegateGetData(%s) - Oid not supported by this filter module.", anOid));
  }
}
