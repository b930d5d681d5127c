/*
 * Serves bypass-related OIDs only while the attached UPS is identified as a LynxDSP; otherwise it
 * advertises no OIDs and refuses delegation. The theIsLynxDSP flag is set at construction and
 * updated through IDetectCallback. A put-in-bypass write is forwarded through the data query
 * handler, the status register is polled until bit 8 appears, and then the command is persisted. A
 * return-from-bypass write is forwarded and persisted, followed by a five-second pause. Status
 * register reads combine the live register with the persisted command to build a bit-field value.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.state.StatusRegister;

import java.util.Vector;

public class LynxDSPFilterModule implements IModule, IDetectCallback
{
  private static final String kDeviceID = DeviceID.kOid.toString();
  private static final String kPutInBypassID = PutInBypass.kOid.toString();
  private static final String kReturnBypassID = ReturnFromBypass.kOid.toString();
  private static final String kStatusRegisterID = StatusRegister.kOid.toString();

  private Vector<String> theSupportedOids = new Vector<String>();

  private IMicroLinkSlave theMicroLinkSlave;
  private IDataQueryHandler theDataQueryHandler;
  private IPermanentStorage thePermanentStorage;
  private ComponentID theComponentId;
  /**
   * Stays false if the constructor's isLynxDSP query fails, until deviceDetected succeeds. The
   * detection callbacks write it outside any lock.
   */
  private boolean theIsLynxDSP = false;
  private static final String kDeviceNameConfigurationKey = "LynxDSPDeviceName";
  /**
   * Permanent storage key that holds the last accepted bypass command: 0x10 after a confirmed
   * put-in-bypass, 0x20 after a return. delegateGetData reads it to choose the reported status.
   */
  private static final String kBypassCommandedKey = "LynxDSPBypassCommanded";
  /**
   * The only values that trigger action for the put-in and return-from bypass OIDs. Any other
   * Integer is logged and ignored without an exception.
   */
  private static final Integer kPutInBypassCMd = (Integer) 0x10;
  private static final Integer kReturnFromBypassCmd = (Integer) 0x20;

  IStringDescriptor theNameStrDescriptor;

  // Some logic here relies on the put in bypass status commanded being written to Permanant Storage.
  // After commanding bypass, the status register is polled up to kNumberOfPollingAttempts times,
  // kPollingDelay ms apart, waiting for the UPS to update UPSStatus_BF.
  private static final int kNumberOfPollingAttempts = 5;
  /**
   * A failed confirmation costs five status reads and five 100 ms sleeps, about 500 ms, because
   * the loop also sleeps after the last attempt.
   */
  private static final int kPollingDelay = 100;

  public LynxDSPFilterModule(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage,
	  ComponentID theComponentId, IDataQueryHandler theDataQueryHandler)
  {
	this.theMicroLinkSlave = theMicroLinkSlave;
	this.thePermanentStorage = thePermanentStorage;
	this.theComponentId = theComponentId;
	this.theDataQueryHandler = theDataQueryHandler;

	try
	{
	  // On a CommunicationException the flag keeps its false default, so the module stays
	  // inactive.
	  this.theIsLynxDSP = this.theMicroLinkSlave.isLynxDSP();
	}
	catch (CommunicationException e)
	{
	  if (M11Debug.Development)
		M11Debug.log("Could not establish whether the UPS is a LynxDSP");
	}

	// All four OIDs are always registered. Whether they are exposed depends only on theIsLynxDSP
	// at the time of the call.
	theSupportedOids.add( kDeviceID );
	theSupportedOids.add( kPutInBypassID );
	theSupportedOids.add( kReturnBypassID );
	theSupportedOids.add( kStatusRegisterID );

  }

  @Override
  public Vector<String> getSupportedOids()
  {
	if (theIsLynxDSP == false)
	{
	  // A new empty vector each time, so callers cannot alter the stored list through it while the
	  // module is inactive.
	  return new Vector<String>();
	}
	return theSupportedOids;
  }

  @Override
  public boolean isSupported( String anOid )
  {
	if (theIsLynxDSP == false)
	{
	  return false;
	}
	return theSupportedOids.contains( anOid );
  }

  @Override
  public IUsageData delegateGetData( String anOid )
	  throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException,
	    DelegationNotSupportedException
  {
	IUsageData theData = null;

	// Delegation is refused outright while the UPS is not known to be a LynxDSP, even for
	// supported OIDs.
	if (theIsLynxDSP != true)
	{
	  throw new DelegationNotSupportedException();
	}

	if (anOid.equals( kDeviceID ))
	{
	  // deviceID no longer supported, but keeping for backwards compatibility
	  throw new DelegationNotSupportedException(
		  "kDeviceID is no longer supported, use MicrolinkUPSSystem.getName() instead");
	}
	else if (anOid.equals( kStatusRegisterID ))
	{
	  // Get the status register value.
	  IUsageData pcbeUsageData = theDataQueryHandler.getData( kStatusRegisterID )[0];

	  // Check for the in-bypass bit
	  if ((pcbeUsageData.toInteger() & 8) != 8)
	  {
		// A synthesized value is produced only when the live register has bit value 8 set.
		// Otherwise this method declines with DelegationNotSupportedException.
		throw new DelegationNotSupportedException();
	  }

	  // Cast to IBitFieldDescriptor below; a descriptor of another kind would cause a
	  // ClassCastException.
	  IUsageDescriptor usageDescriptor = theDataQueryHandler.getUsageDescriptors(
		  kStatusRegisterID )[0];

	  // Remains null when no entry exists or the storage read throws, so the register-based
	  // branches decide.
	  Integer bypassStatusEnabled = null;

	  try
	  {
		bypassStatusEnabled = (Integer) thePermanentStorage.readData( theComponentId, kBypassCommandedKey );
	  }
	  catch (StorageEntryException e)
	  {
		if (M11Debug.Development)
		  M11Debug.log("Bypass status could NOT be read from permanent storage");
	  }

	  // Check whether bypass was commanded
	  if (bypassStatusEnabled != null && LynxDSPFilterModule.kPutInBypassCMd.intValue() == bypassStatusEnabled.intValue())
	  {
		// A stored 0x10 takes precedence over the live register bits. Otherwise, for example, a
		// register of 0x2C gives 0x2C & 0x28 = 0x28, which is 40, and a register of 0x0C gives
		// 0x08, which falls to the 2056 branch.
		theData = new MicroLinkBitFieldUsageData( 1032, //
		    (IBitFieldDescriptor) usageDescriptor );
	  }
	  else if ((pcbeUsageData.toInteger() & 0x28) == 40)
	  {

		theData = new MicroLinkBitFieldUsageData( 40, //
		    (IBitFieldDescriptor) usageDescriptor );
	  }
	  else
	  {
		theData = new MicroLinkBitFieldUsageData( 2056, //
		    (IBitFieldDescriptor) usageDescriptor );
	  }
	}

	// For the put-in and return-from bypass OIDs no branch above matches, so null is returned.
	return theData;

  }

  @Override
  public IUsageDescriptor delegateGetDescriptor( String anOid )
	  throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException,
	    DelegationNotSupportedException
  {
	// Descriptors are never supplied by this module, whatever the OID or detection state.
	throw new DelegationNotSupportedException();
  }

  @Override
  public void delegateSet( String anOid, Object aData )
	  throws InvalidObjectIdException,
	    InvalidValueException,
	    MicroLinkWriteException,
	    com.meldevo.m11.arch.CommunicationException,
	    TimeoutException,
	    DelegationNotSupportedException
  {
	// Writes are refused while the UPS is not known to be a LynxDSP.
	if (theIsLynxDSP != true)
	{
	  throw new DelegationNotSupportedException();
	}

	// On the write path the device ID OID is rejected with InvalidValueException, whereas the read
	// path uses DelegationNotSupportedException.
	if (anOid.equals( kDeviceID ))
	{
	  // deviceID no longer supported, but keeping for backwards compatibility
	  throw new InvalidValueException(
		  "delegateset(com.meldevo.m11.ds.powersource.identification.DeviceID.kOid) - NOT SUPPORTED)");
	}
	else if (anOid.equals( kPutInBypassID ))
	{

	  // A null aData fails the instanceof test and is reported here, with "null" in the message.
	  if ((aData instanceof Integer) != true)
		throw new InvalidValueException("value passed in is not Integer: " + aData);

	  if (LynxDSPFilterModule.kPutInBypassCMd.intValue() == ((Integer) aData).intValue())
	  {
		try
		{
		  // The command is forwarded unchanged under its own OID. The polling below runs only
		  // after this write succeeds.
		  theDataQueryHandler.set( anOid, aData );
		}
		catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e)
		{
		  throw new MicroLinkWriteException( e );
		}

		boolean bChanged = false;

		// The lock is taken only around polling, not around the writes. A put-in-bypass poll
		// therefore waits while another thread holds the same monitor during the
		// return-from-bypass pause.
		synchronized (this)
		{
		  for (int i = 0; i < LynxDSPFilterModule.kNumberOfPollingAttempts; i++)
		  {
			// Each attempt reads the live register fresh through the handler and uses its first
			// element.
			IUsageData usageData = theDataQueryHandler.getData( LynxDSPFilterModule.kStatusRegisterID )[0];

			if (M11Debug.Development)
			{
			  M11Debug.log("Checking bypass status has been updated, status: " + usageData.toInteger()
				  + " bypass status should be: 8");
			}

			if ((usageData.toInteger() & 8) == 8)
			{
			  bChanged = true;
			  break;
			}

			try
			{
			  // Interruption is swallowed and polling continues, so the thread's interrupt status
			  // is cleared.
			  Thread.sleep( LynxDSPFilterModule.kPollingDelay );
			}
			catch (Exception e)
			{
			}
		  }
		}

		if (bChanged == false)
		{
		  // The command has already been sent at this point, but storage is not updated, so reads
		  // keep reporting from the register bits alone.
		  throw new InvalidValueException("UPSStatus_BF not changed to in Bypass");
		}

		try
		{
		  // Persisting 0x10 makes delegateGetData report 1032 for as long as the register has bit
		  // 8 set.
		  thePermanentStorage.writeData( theComponentId, kBypassCommandedKey, aData );
		}
		catch (StorageEntryException e)
		{
		  if (M11Debug.Development)
			M11Debug.log("Bypass status: '" + aData + "' could NOT be written to permanent storage");
		}
		if (M11Debug.Development)
		{
		  M11Debug.log("Bypass status: '" + aData + "' written to permanent storage");
		}
	  }
	  else
	  {
		if (M11Debug.Development)
		  M11Debug.log("Invalid Bypass status: '" + aData + "' when commanded to put unit in bypass");
	  }

	}
	else if (anOid.equals( kReturnBypassID ))
	{

	  if ((aData instanceof Integer) != true)
		throw new InvalidValueException("value passed in is not Integer: " + aData);

	  if (LynxDSPFilterModule.kReturnFromBypassCmd.intValue() == ((Integer) aData).intValue())
	  {
		try
		{
		  // Storage is written only after the device write succeeds. A storage failure is logged,
		  // and the method still continues to the pause.
		  theDataQueryHandler.set( anOid, aData );
		  // Overwriting the key with 0x20 stops delegateGetData from taking the 1032 branch.
		  thePermanentStorage.writeData( theComponentId, kBypassCommandedKey, aData );
		}
		catch (StorageEntryException e)
		{
		  if (M11Debug.Development)
			M11Debug.log("Bypass status: '" + aData + "' could NOT be written to permanent storage");
		}
		catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e)
		{
		  throw new MicroLinkWriteException( e );
		}

		if (M11Debug.Development)
		{
		  M11Debug.log("Bypass status: '" + aData + "' written to permanent storage");
		}

		synchronized (this)
		{
		  try
		  {
			// The monitor is held for the full five seconds, blocking any concurrent put-in-bypass
			// poll on this instance.
			Thread.sleep( 5000 );
		  }
		  catch (Exception e)
		  {
		  }
		}
	  }
	  else
	  {
		if (M11Debug.Development)
		  M11Debug.log("Invalid Bypass status: '" + aData + "' when commanded to return the unit from bypass");
	  }

	}

  }

  public void deviceCommsLost( String deviceId, String deviceType )
  {
	// Clearing the flag makes the module advertise nothing and refuse every delegation until
	// deviceDetected confirms the device again.
	theIsLynxDSP = false;
  }

  @Override
  public void deviceDetected( String deviceId, String deviceType, boolean isMultiSlave )
  {
	try
	{
	  // The parameters are not used; the slave is queried again. If the query fails the flag keeps
	  // its current value, which stays false after a lost connection.
	  theIsLynxDSP = theMicroLinkSlave.isLynxDSP();
	}
	catch (CommunicationException e)
	{
	  if (M11Debug.Development)
		M11Debug.log("Could not establish whether the UPS is a LynxDSP");
	}
  }
}
