package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;

import java.util.Vector;

/**
 * Handler for discovered events from the environment board.
 */
public class EnvironmentStatusHandler extends BaseDataObject implements IDataObject, IStateDataObject
{
	private IStateMonitor theStateMonitor;
	private boolean theConfirmedFlag;

	private static final int kComEstablished = 2;
	private static final int kComNotEstablished = 3;
	private static final int kComUnknown = 0;
	private static final String kDataObjectName = "EnvironmentStatusHandler";
	private static final ObjectId kObjectId = ConfirmEnvironmentCommLost.kOid;


	/**
	 * Creates a handler for the Environment Communications Status discovery data source.
	 *
	 * @param theStateMonitor the state monitor
	 */
	public EnvironmentStatusHandler(IStateMonitor theStateMonitor)
	{
		this.theStateMonitor = theStateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Sets the confirm variable to indicate that a message from the EMM has been received
	 * that confirms the loss of communication.
	 * 
	 * @param oid 		the declared data source
	 * @param value 	the value to set
	 * @param result 	result of the set
	 * @exception 		InvalidObjectIdException, if oid is not supported or the loss was already confirmed
	 * @exception 		CommunicationException, if communication with the device fails
	 * @exception 		InvalidValueException, if invalid value for data source
	 */
	public void setData(ObjectId oid, Object value, SetResult result)
	throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		// A second confirmation is rejected with InvalidObjectIdException until the flag is reset
		// by a "not established" report (see dataChangeNotify), so a later loss can be confirmed.
		if(oid == null || !oid.equals(kObjectId) || theConfirmedFlag)
		{
			throw new InvalidObjectIdException();
		}
		
		theConfirmedFlag = true;		//so generate the lost event here.
		// The state monitor passes this on to the communication status object, which turns a
		// pending "not established" state into a confirmed loss.
		theStateMonitor.dataChangeNotify(kObjectId, new Boolean(true));
		result.setSuccessful(true);
	}

	/**
	 * Resets the confirm flag when the loss of communication is reported again, so that
	 * the EMM can confirm each loss.
	 *
	 * @param oid 		the changed data source
	 * @param value 	its new value
	 * @return 			no events
	 */
	public Vector dataChangeNotify(ObjectId oid, Object value)
	{
		if(EnvironmentCommunicationStatus.kOid.equals(oid) && new Integer(kComNotEstablished).equals(value))
		{
			theConfirmedFlag = false;
		}
		return new Vector();
	}

}
