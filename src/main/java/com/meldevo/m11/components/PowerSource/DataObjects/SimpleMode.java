package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 *  The SimpleMode class is intended to make it easy and safe for the
 *  public classes of the Power Source component to send the SimpleMode
 *  command to the UPS
 */

public class SimpleMode extends BaseDataObject implements IDataObject
{
	// Instance Variables
	/**
	 *  Device Translator to communicate with the device
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * State Monitor used to notify of events, data change, etc
	 */
	private IStateMonitor theStateMonitor;

	/**
	 * The command that gets sent to the UPS
	 */
	private static final String kUPSLinkCommand = "R";

	/**
	 * ObjectId
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.SimpleMode.kOid;

	/**
	 * DataObject name
	 */
	private static final String kDataObjectName = "SimpleMode";

	/**
	 * The expected response from the UPS
	 */
	private static final String kExpectedResponse = "BYE";

	/**
	 * Constructor
	 * @param aStateMonitor		State monitor to notify of events and data changes
	 * @param aDeviceTranslator	Device Translator to communicate with the device
	 */
	public SimpleMode( IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator )
	{
		theDeviceTranslator = aDeviceTranslator;
		theStateMonitor = aStateMonitor;
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	/**
	 * Send the SimpleMode command through the control data object and
	 * check the response
	 * @param aObjectId		ObjectId to set
	 * @param aNewValue		New value to set
	 * @param aSetResult	Set Result to describe results of the set
	 */
	@Override
	public void setData( ObjectId aObjectId, Object aNewValue, SetResult aSetResult )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if( aObjectId != null && aObjectId.equals( kObjectId ) )
		{
			String theResponse = null;

			try
			{
				// aNewValue is ignored; only the "R" command is sent.
				theResponse = ControlDataObject.controlObjectSet( theDeviceTranslator, kUPSLinkCommand );
				theResponse = cleanResponse( theResponse );
				if( OEMDebug.OEM ) { OEMDebug.log( theResponse ); }
			}
			catch( CommunicationException comException )
			{
				// report the device as disconnected
				theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
			}

			aSetResult.setSuccessful( validateResponse( theResponse ) );
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	  /**
	   * Set command response validator
	   */
	  private boolean validateResponse( String aValue )
	  {
		  boolean valid = false;

		  // A match anywhere is enough, so "BYE" surrounded by other text still counts as success.
		  if (aValue != null && aValue.indexOf( kExpectedResponse ) != -1 )
		  {
			  valid = true;
		  }
		  else
		  {
			  if( OEMDebug.OEM ) { OEMDebug.log( "SimpleMode unknown response "+ aValue ); }
		  }
		  return valid;
	 }
}
