package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkBitFieldUsageData;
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

/**
 * Filters device ID, bypass commands and the status register for LynxDSP units, and persists the
 * last bypass command so the reported status can reflect it.
 */
public class LynxDSPFilterModule implements IModule, IDetectCallback
{

	// Object ID to be filtered
	private static final String kDeviceID = DeviceID.kOid.toString();
	private static final String kPutInBypassID = PutInBypass.kOid.toString();
	private static final String kReturnBypassID = ReturnFromBypass.kOid.toString();
	private static final String kStatusRegisterID = StatusRegister.kOid.toString();
	

	// Member variables
	private Vector<String> theSupportedOids = new Vector<String>();
	private IMicroLinkSlave theMicroLinkSlave;
	private IDataQueryHandler theDataQueryHandler;
	private IPermanentStorage thePermanentStorage;
	/**
	 * Stays false when detection fails, so the module then declines every OID.
	 */
	private boolean theIsLynxDSP = false;
	private ComponentID theComponentId;
	private static final String kDeviceNameConfigurationKey = "LynxDSPDeviceName";
	/**
	 * Permanent-storage key holding the last bypass command value (0x0010 or 0x0020), stored under
	 * theComponentId.
	 */
	private static final String kBypassCommandedKey = "LynxDSPBypassCommanded";
	private static final Integer kPutInBypassCMd  = new Integer( (int)0x0010 );
	private static final Integer kReturnFromBypassCmd  = new Integer( (int) 0x0020 );
	IStringDescriptor theNameStrDescriptor;
	/**
	 * Polling gives the UPS at most 5 x 100 ms, about 500 ms, to report bypass after the
	 * put-in-bypass command.
	 */
	private static final int kNumberOfPollingAttempts = 5;
	private static final int kPollingDelay = 100;
		

	/**
	 * Constructs a LynxDSPFilter module with the given references.
	 * @param theMicroLinkSlave 
	 * 				the micro link slave this device will talk on 
	 * @param thePermanentStorage 
	 * 				the permanent storage used to persist the bypass command.
	 * @param theComponentId
	 * 				the component Id is required when interacting with the permanent storage.  The component id is passed to 
	 * the permanent storage as part of a fully qualified OID.
	 * @param theDataQueryHandler
	 * 				The reference to get update data
	 */
	public LynxDSPFilterModule(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentId, IDataQueryHandler theDataQueryHandler)
	{
		this.theMicroLinkSlave = theMicroLinkSlave;
		this.thePermanentStorage = thePermanentStorage;
		this.theComponentId = theComponentId;
		this.theDataQueryHandler = theDataQueryHandler;
		try
		{
			// Detection failure is only logged; deviceDetected repeats this check later.
			this.theIsLynxDSP = theMicroLinkSlave.isLynxDSP();
		}
		catch( CommunicationException e )
		{
			if( M11Debug.Development ) 
			{
				M11Debug.log("Could not establish whether the UPS is a LynxDSP");
			}
		}
		this.theSupportedOids.add(kDeviceID);
		this.theSupportedOids.add(kPutInBypassID);
		this.theSupportedOids.add(kReturnBypassID);
		// All four OIDs are listed, but getSupportedOids and isSupported expose them only while
		// theIsLynxDSP is true.
		this.theSupportedOids.add( kStatusRegisterID );
		
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateGetData(java.lang.String)
	 */
	@Override
	public IUsageData delegateGetData(String oid) throws InvalidObjectIdException,
			com.meldevo.m11.arch.CommunicationException, DelegationNotSupportedException
	{
		MicroLinkBitFieldUsageData microLinkBitFieldUsageData = null;
		
			// Non-LynxDSP units always get DelegationNotSupportedException, leaving the caller to
			// use the default path.
			if( theIsLynxDSP )
			{
				if( oid.equals(kDeviceID) ) //we are no longer interested in this
				{
					throw new DelegationNotSupportedException("kDeviceID is no longer supported, use MicrolinkUPSSystem.getName() instead");
				}
				// For any supported OID other than the status register, null is returned.
				if( oid.equals( kStatusRegisterID ) )
				{
					Integer theBypassStatusCmd = null;
					// obtain the 'StatusRegister_BF' IUsageData and its descriptor
					IUsageData usageData = theDataQueryHandler.getData(kStatusRegisterID)[0];
									
					// Bit 0x0008 must already be set in the status register; otherwise this
					// override is declined.
					if( (usageData.toInteger().intValue() & 0x0008) != 0x0008  )
					{
						//abort if we do not support this feature
						throw new DelegationNotSupportedException();
					}
						
					IUsageDescriptor ud = theDataQueryHandler.getUsageDescriptors(kStatusRegisterID)[0];
					try
					{
						// A missing or unreadable storage entry leaves the command null, which
						// falls through to the not-commanded branch.
						theBypassStatusCmd  = (Integer)thePermanentStorage.readData( theComponentId, kBypassCommandedKey);
					}
					catch (StorageEntryException e)
					{
						if (M11Debug.Development)
							M11Debug.log("Bypass status could NOT be read from permanent storage" );
					}
					// check if the permanent storage contains the bypass command
					if( (theBypassStatusCmd != null) && (kPutInBypassCMd.intValue() == theBypassStatusCmd.intValue()) )
					{
						//inject UPSStatus_BF to place the unit into bypass
						microLinkBitFieldUsageData = new MicroLinkBitFieldUsageData( new Integer( 0x0408 ), (IBitFieldDescriptor)ud );
					}
					else
					{
						// Masking with 0x0028 and comparing to 40 (0x28) requires both bits 0x0020
						// and 0x0008 to be set.
						if((usageData.toInteger().intValue() & 0x0028) == 40)
						{
							// leave UPSStatus_BF as is if UPS is set to Bypass. 
							microLinkBitFieldUsageData = new MicroLinkBitFieldUsageData( new Integer( 0x0028 ), (IBitFieldDescriptor)ud);
						}
						else
						{
							// inject UPSStatus_BF to return the unit from bypass
							microLinkBitFieldUsageData = new MicroLinkBitFieldUsageData( new Integer( 0x0808 ), (IBitFieldDescriptor)ud );
						}//else not bypass
					}//else not put in bypass
				}//if kStatusRegisterID
				// Returns null when the OID is neither device ID nor status register.
				return(microLinkBitFieldUsageData);
			}//if LynxDSP
			else
			{
				throw new DelegationNotSupportedException();
			}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateGetDescriptor(java.lang.String)
	 */
	@Override
	public IUsageDescriptor delegateGetDescriptor(String oid) throws InvalidObjectIdException,
			com.meldevo.m11.arch.CommunicationException, DelegationNotSupportedException
	{
		IUsageDescriptor descriptor = null;
		// Descriptors are never overridden by this module.
		throw new DelegationNotSupportedException();
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateSet(java.lang.String, java.lang.Object)
	 */
	@Override
	public void delegateSet(String oid, Object value) throws InvalidObjectIdException,
			InvalidValueException, MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException, DelegationNotSupportedException
	{
		if( theIsLynxDSP )
		{
			if( oid.equals( kDeviceID ) ) 
			{
				// Device ID writes are rejected with an exception rather than delegated.
				throw new InvalidValueException("delegateset(com.meldevo.m11.ds.powersource.identification.DeviceID.kOid) - NOT SUPPORTED)");				
			}
			else if( oid.equals(kPutInBypassID) ) 
			{
				if( !( value instanceof Integer ) )
					throw new InvalidValueException( "value passed in is not Integer: "+ value );
				
				// Values other than 0x0010 are only logged; nothing is sent and no exception is
				// thrown.
				if( kPutInBypassCMd.intValue() == ((Integer)value).intValue() )
				{
					boolean theOmical = false;
					try
					{
						// Send the put in bypass command
						theDataQueryHandler.set( oid, value );
					}
					catch( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException mle )
			    	{
			    		 throw new MicroLinkWriteException( mle );
		    		}	
					
					// Holding the monitor serialises polling with the wait in the
					// return-from-bypass path.
					synchronized (this) {
						// poll the UPS status until it reports bypass
						IUsageData usageData;
						for( int theLoop = 0; theLoop < kNumberOfPollingAttempts; theLoop++ )
						{
							// get the 'StatusRegister_BF' IUsageData
							usageData = theDataQueryHandler.getData(kStatusRegisterID)[0];
							// if theUPSStatus & Bit3 == Bit3, set theOmical to True
							
					    	if( M11Debug.Development ) 
					    	{
						    	M11Debug.log("Checking bypass status has been updated, status: "+ usageData.toInteger() + " bypass status should be: "+ (0x0008) );
					    	}	
			
					    	// Confirmation checks only bit 0x0008 of the status register.
					    	if((usageData.toInteger().intValue() & 0x0008) == 0x0008)
					    	{
					    		theOmical = true;
					    		break;
					    	}
					    	// wait for UPS Status to update.
					    	try{
					    		Thread.sleep(kPollingDelay);
					    	}
					    	catch(Exception e){}
						} //for loop to confirm UPS is in bypass
						
						// Failing to confirm bypass throws before storage is written, so the
						// persisted state does not record an unconfirmed bypass.
						if (theOmical == false)
						{
							throw new InvalidValueException( "UPSStatus_BF not changed to in Bypass" );
						}
						
					}
					
					// The UPS is in bypass, write the command to permanent storage.
					try
					{
						// Storage is written only after the UPS has confirmed; later status reads
						// inject bypass from this value.
						thePermanentStorage.writeData( theComponentId, kBypassCommandedKey, value );
					}
					catch( StorageEntryException e )
					{
						if (M11Debug.Development)
							M11Debug.log("Bypass status: '"+ value + "' could NOT be written to permanent storage" );
					}
	
			    	if( M11Debug.Development ) 
			    	{
				    	M11Debug.log("Bypass status: '"+ value + "' written to permanent storage" );
			    	}						
				}// found put in bypass command
				else
			    	if( M11Debug.Development ) 
			    	{
				    	M11Debug.log("Invalid Bypass status: '"+ value + "' when commanded to put unit in bypass" );
			    	}
				}// if put in bypass
			else if(oid.equals(kReturnBypassID))
			{
				// if it is a return from bypass command
				if( !( value instanceof Integer ) )
					throw new InvalidValueException( "value passed in is not Integer: "+ value );
	
				// As with put-in-bypass, other values are only logged.
				if( kReturnFromBypassCmd.intValue() == ((Integer)value).intValue() )
				{
					try
					{
						// Send the return from bypass command
						theDataQueryHandler.set( oid, value );
					
						// Stored without polling, so the persisted value changes even if the UPS
						// has not yet left bypass.
						thePermanentStorage.writeData( theComponentId, kBypassCommandedKey, value );
					}
					catch( StorageEntryException e )
					{
						if (M11Debug.Development)
							M11Debug.log("Bypass status: '"+ value + "' could NOT be written to permanent storage" );
					}
					catch( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException mle )
			    	{
			    		 throw new MicroLinkWriteException( mle );
		    		}	
		    	
			    	if( M11Debug.Development ) 
			    	{
				    	M11Debug.log("Bypass status: '"+ value + "' written to permanent storage" );
			    	}
			    	synchronized (this) {
						try{
							// Blocks the caller for 5 s while holding this object's monitor.
							Thread.sleep(5000);
						}
						catch(Exception e){
							
						}			    		
			    	}
				}
				else
			    	if( M11Debug.Development ) 
			    	{
				    	M11Debug.log("Invalid Bypass status: '"+ value + "' when commanded to return the unit from bypass" );
			    	}
				}// end else if  return from bypass (kReturnBypassID)
			}// if LynxDSP
			else
			{
				throw new DelegationNotSupportedException();
			}
			}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#getSupportedOids()
	 */
	@Override
	public Vector<String> getSupportedOids()
	{
		// Returns an empty vector for non-LynxDSP units so no OIDs are routed here.
		if( theIsLynxDSP == false )
		{
			return( new Vector<String>() );
		}
		else
			return( theSupportedOids );
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#isSupported(java.lang.String)
	 */
	@Override
	public boolean isSupported( String oid )
	{
		if( theIsLynxDSP == false )
		{
			return( false );
		}
		else
			return( theSupportedOids.contains( oid ) );
	}

	/* (non-Javadoc)
	 * @see com.meldevo.interfaces.IDetectCallback#deviceCommsLost(java.lang.String, java.lang.String)
	 */
	public void deviceCommsLost(String arg0, String arg1)
	{
		// Disables the filter until deviceDetected re-checks the unit type.
		this.theIsLynxDSP = false;
		
	}

	/* (non-Javadoc)
	 * @see com.meldevo.interfaces.IDetectCallback#deviceDetected(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void deviceDetected(String arg0, String arg1, boolean arg2)
	{
		try
		{
			// If the check fails, the previous flag value is kept.
			this.theIsLynxDSP = theMicroLinkSlave.isLynxDSP();
		}
		catch( CommunicationException e )
		{
			if( M11Debug.Development ) 
			{
				M11Debug.log("Could not establish whether the UPS is a LynxDSP");
			}
		}
	}
}
