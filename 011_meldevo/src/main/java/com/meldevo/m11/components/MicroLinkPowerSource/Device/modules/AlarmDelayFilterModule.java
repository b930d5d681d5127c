package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.ds.powersource.configuration.AlarmDelay;

import java.util.HashMap;
import java.util.Vector;

/**
 * Filters the alarm-delay OID: reads come from UserInterfaceSetting_BF, writes go to
 * UserInterfaceCommand_BF and are then mirrored into UserInterfaceSetting_BF.
 */
public class AlarmDelayFilterModule implements IModule
{
	// Object ID to be filtered
	private static final String kAlarmDelay = AlarmDelay.kOid.toString();
	/**
	 * Only the first FQUN returned for the UserInterfaceSetting_BF XPath is used; an empty result
	 * array makes the index throw ArrayIndexOutOfBoundsException.
	 */
	private static final int kIndexForAlarmDelayUsage = 0;

	// Member variables
	private Vector<String> theSupportedOids = new Vector<String>();
	private IMicroLinkSlave theMicroLinkSlave;
	// Map to convert PCBE int to UserInterfaceCommand_BF int
		private HashMap<Integer,Integer> UICommandMap = new HashMap<Integer,Integer>();
		// ----- PCBE Constants for UserInterfaceCommand_BF values -----
		private static final int kAlarmAudibleNever = 2; 					// 0x04 
		/**
		 * Only these two PCBE values have a command translation; any other value is rejected by
		 * delegateSet before anything is written.
		 */
		private static final int kAlarmAudibleOnBattery = 1;				// 0x08
	
	/**
	 * Constructs a Alarm Delay Filter module with the given reference to a
	 * microLinkSlave.
	 * 
	 * @param 	theMicroLinkSlave
	 * 				reference to the micro link slave
	 */
	public AlarmDelayFilterModule(IMicroLinkSlave theMicroLinkSlave)
	{
		this.theMicroLinkSlave = theMicroLinkSlave;
		// The single OID this module answers for; isSupported and getSupportedOids both rely on
		// this list.
		this.theSupportedOids.add( kAlarmDelay );
		// Initialise the Map to PCBE to UserInterfaceCommand_BF conversion
		UICommandMap.put( kAlarmAudibleNever, new Integer (4) );
		// PCBE 2 maps to command 4 and PCBE 1 maps to command 8, so setting the value 1 sends 8 to
		// UserInterfaceCommand_BF.
		UICommandMap.put( kAlarmAudibleOnBattery, new Integer (8) );
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateGetData(java.lang.String)
	 */
	@Override
	public IUsageData delegateGetData( String oid ) throws InvalidObjectIdException,
			CommunicationException
	{
		IUsageData usageData = null;
		try 
		{
			// The oid argument is not consulted, because the only supported OID always resolves to
			// the same usage.
			String[] fqun1;
			// Convert the PCBE OID to the Legacy equivalent
			fqun1 = theMicroLinkSlave.getFQUN("//collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun");
			// The setting value is returned as the device reports it, with no translation back
			// through the command map.
			IUsageData msdata1 = theMicroLinkSlave.getData( fqun1[ kIndexForAlarmDelayUsage ] );
			return ( msdata1 );

		} 
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e ) 
		{
			// Wraps the MicroLink slave exception in the arch-level type this interface declares.
			throw new CommunicationException( e );
		}     
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateGetDescriptor(java.lang.String)
	 */
	@Override
	public IUsageDescriptor delegateGetDescriptor( String oid ) throws InvalidObjectIdException,
			CommunicationException, DelegationNotSupportedException
	{
		IUsageDescriptor descriptor = null;
		try 
		{
			String[] fqun1;
			// Convert the PCBE OID to the Legacy equivalent
			fqun1 = theMicroLinkSlave.getFQUN("//collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun");
			// Get the descriptor
			IUsageDescriptor descriptor1 = theMicroLinkSlave.getUsageDescriptor( fqun1[ kIndexForAlarmDelayUsage ] );
			// The descriptor of the setting usage also describes the value that delegateSet writes
			// back into it.
			return ( descriptor1 );
		} 
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e ) 
		{
			throw new CommunicationException( e );
		}      
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#delegateSet(java.lang.String, java.lang.Object)
	 */
	@Override
	public void delegateSet( String oid, Object value )	throws InvalidObjectIdException, InvalidValueException,
			MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException
	{
		try 
		{
			String[] fqun;
			// Convert the PCBE OID to the Legacy equivalent
			fqun = theMicroLinkSlave.getFQUN("//collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceCommand_BF']/fqun");
			// Ensure the object reference is an Integer
			if ( value instanceof Integer )
			{
			    // Get the UserInterfaceCommand_BF value from the map
				Integer UICommand = UICommandMap.get( (Integer)value );

				// A missing map entry (unmapped integer) is reported as an invalid value, and the
				// UPS is never written.
				if( UICommand != null )
				{
					// The command must reach the UPS before the setting is mirrored; a failure
					// here aborts before the mirror write.
					try
					{
						// send the UserInterfaceCommand_BF value integer to the UPS 					
						theMicroLinkSlave.setData( fqun[ 0 ], UICommand );
					}
					catch  ( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e1 )
					{
						throw new MicroLinkWriteException( e1 );
					} 
					catch ( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e1 )
					{
						throw new CommunicationException( e1 );
					}
			}
				else
				{
					throw new InvalidValueException("Could not translate PCBE value " + value + " into UserInterfaceCommand_BF value");
				}
				// Write the PCBE value to UserInterfaceSetting_BF to keep in sync with the UPS
				try 
				{
					String[] fqun1;
					// Convert the PCBE OID to the Legacy equivalent
					fqun1 = theMicroLinkSlave.getFQUN("//collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun");
					// The untranslated PCBE value is stored, so the next read returns the same
					// number the caller set.
					theMicroLinkSlave.setData( fqun1[kIndexForAlarmDelayUsage] , value );
				} 
				catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e1) 
				{
					throw new CommunicationException( e1 );

				} catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e) {
					// A write failure on the mirror is only printed, so delegateSet still returns
					// normally after the command was sent.
					e.printStackTrace();
				}
				
			}
			else
			{
				// The object  is not an Integer
				throw new InvalidValueException("Expecting a String, received a " + value.getClass() );
			}
		}
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e1 )
		{
			// Catches the communication failure thrown by the first getFQUN lookup.
			throw new CommunicationException( e1 );
		}			
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#getSupportedOids()
	 */
	@Override
	public Vector<String> getSupportedOids()
	{
		// Returns the live internal vector rather than a copy.
		return ( theSupportedOids );
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule#isSupported(java.lang.String)
	 */
	@Override
	public boolean isSupported( String oid )
	{
		return ( theSupportedOids.contains( oid ) );
	}
	
}
