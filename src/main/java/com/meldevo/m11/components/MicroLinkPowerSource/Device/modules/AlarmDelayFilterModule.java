/*
 * Serves the single AlarmDelay OID by forwarding it to two slave usages. Reads and descriptor
 * requests go to UserInterfaceSetting_BF. A write first translates the PCBE integer through
 * UICommandMap and sends the result to UserInterfaceCommand_BF, then stores the untranslated value
 * in UserInterfaceSetting_BF. Each call resolves its FQUN afresh with an XPath lookup on the slave
 * and uses the first returned name. The slave library's communication and write exceptions are
 * rewrapped into the component's own exception types.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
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

/*
 * This module is designed to read/write the AlarmDelay Pcbe Oid by delegating function to the various
 * microlink Oids that map to the same functionality.
 * 
 * Note that there is a mapping between values of the AlarmDelay Pcbe Oid and the corresponding microlink
 * Oid. The mapping is contained in the UICommandMap hashmap.
 */

public class AlarmDelayFilterModule implements IModule
{
  /**
   * The only OID placed in theSupportedOids, so isSupported is true for this exact string alone.
   */
  private static final String kAlarmDelay = AlarmDelay.kOid.toString();
  /**
   * Each getFQUN result is indexed here, so only the first FQUN of any lookup is ever used.
   */
  private static final int kIndexForAlarmDelayUsage = 0;

  private Vector<String> theSupportedOids = new Vector<String>();
  private IMicroLinkSlave theMicroLinkSlave;
  /**
   * Keys are PCBE AlarmDelay values and values are the codes written to UserInterfaceCommand_BF.
   * With just two entries, any other PCBE value makes delegateSet throw InvalidValueException.
   */
  private HashMap<Integer, Integer> UICommandMap = new HashMap<Integer, Integer>();

  // AlarmDelay Uint values mapped to MicroLink Uint values.
  private static final int kAlarmAudibleNever = 2;
  private static final int kAlarmAudibleOnBattery = 1;

  public AlarmDelayFilterModule(IMicroLinkSlave aMicroLinkSlave)
  {
	theMicroLinkSlave = aMicroLinkSlave;
	theSupportedOids.add( kAlarmDelay );

	// map ALARM_DELAY_NEVER to Battery Operation Alarm
	UICommandMap.put( kAlarmAudibleNever, 0x04 );

	// map ALARM_DELAY_ONBAT to Battery Operation Alarm
	UICommandMap.put( kAlarmAudibleOnBattery, 0x08 );
  }

  @Override
  public Vector<String> getSupportedOids()
  {
	// Returns the live vector rather than a copy, so a caller that changes it also changes what
	// isSupported reports.
	return theSupportedOids;
  }

  @Override
  public boolean isSupported( String anOid )
  {
	return theSupportedOids.contains( anOid );
  }

  @Override
  public IUsageData delegateGetData( String anOid )
	  throws InvalidObjectIdException, CommunicationException
  {
	IUsageData usageData = null;
	try
	{
	  // anOid is not consulted; every read resolves the UserInterfaceSetting_BF usage.
	  String[] fquns = theMicroLinkSlave
		  .getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun");
	  // An empty FQUN array from getFQUN would raise an unchecked ArrayIndexOutOfBoundsException
	  // here, not one of the declared exceptions.
	  usageData = theMicroLinkSlave.getData( fquns[kIndexForAlarmDelayUsage] );
	}
	catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
	{
	  // Converts the slave library's CommunicationException into the arch CommunicationException
	  // that the IModule signature declares.
	  throw new CommunicationException( e );
	}

	return usageData;
  }

  @Override
  public IUsageDescriptor delegateGetDescriptor( String anOid )
	  throws InvalidObjectIdException, CommunicationException, DelegationNotSupportedException
  {
	IUsageDescriptor usageDescriptor = null;
	try
	{
	  String[] fquns = theMicroLinkSlave
		  .getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun");
	  // The descriptor comes from the same usage that delegateGetData reads, so data and
	  // descriptor stay paired.
	  usageDescriptor = theMicroLinkSlave.getUsageDescriptor( fquns[kIndexForAlarmDelayUsage] );
	}
	catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
	{
	  throw new CommunicationException( e );
	}

	return usageDescriptor;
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

	String[] fqunArray;
	try
	{
	  // The command usage is resolved before aData is checked, so a communication failure is
	  // reported even when the value itself would have been rejected.
	  fqunArray = theMicroLinkSlave
		  .getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceCommand_BF']/fqun");
	}
	catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
	{
	  throw new CommunicationException( e );
	}

	if (aData instanceof Integer)
	{

	  // From PCBE AlarmDelay Set_Request get data from UponBatteryCommand map
	  // objectvalue (Integer) to a UserInterfaceCommand_BFvalue.
	  Integer pcbeValue = (Integer) aData;

	  // Example: a pcbeValue of 2 maps to 0x04 and 1 maps to 0x08. A value of 0 finds no entry,
	  // yields null, and triggers the exception below.
	  Integer microLinkValue = UICommandMap.get( pcbeValue );

	  if (microLinkValue == null)
	  {
		throw new InvalidValueException("Could not translate PCBE value " + aData
		    + " into UserInterfaceCommand_BF value");
	  }

	  String microLinkIdString = fqunArray[kIndexForAlarmDelayUsage];

	  try
	  {
		// Set the new UserInterfaceCommand_BF value with corresponding
		// microlink uint
		theMicroLinkSlave.setData( microLinkIdString, microLinkValue );
	  }
	  catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException mwe)
	  {
		// The command write failed, so the setting usage below is never written.
		throw new MicroLinkWriteException( mwe );
	  }
	  catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
	  {
		throw new CommunicationException( e );
	  }

	  // Write the PCBE value to the UserInterfaceSetting_BF
	  try
	  {
		// After the command succeeds, the original PCBE value (not the translated code) goes into
		// UserInterfaceSetting_BF. That is the usage delegateGetData reads, so a later read
		// returns the same value that was set.
		fqunArray = theMicroLinkSlave
			.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceSetting_BF']/fqun");
		microLinkIdString = fqunArray[kIndexForAlarmDelayUsage];

		theMicroLinkSlave.setData( microLinkIdString, aData );
	  }
	  catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e)
	  {
		throw new CommunicationException( e );
	  }
	  catch (com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e)
	  {
		// A write failure at this second step is only printed. The method returns normally, and
		// the command sent above remains in effect.
		e.printStackTrace();
	  }
	}
	else
	{
	  // A null aData also reaches this branch, because instanceof is false for null;
	  // aData.getClass() then throws NullPointerException instead of this exception.
	  throw new InvalidValueException("Expecting an Integer, received a " + aData.getClass());
	}
  }
}
