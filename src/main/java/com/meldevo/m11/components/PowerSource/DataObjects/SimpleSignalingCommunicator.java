package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This class provides the methods for receiving data about
 * the state of the communications between the SMT device and M11.
 *
 */
public class SimpleSignalingCommunicator
	extends BaseDataObject
	implements IDataObject, IUpdatable
{

	/**
	 * A reference to the device interface code.
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * A reference to the state monitor.
	 */
	private IStateMonitor theStateMonitor;

	/**
	 * Constant reference to the OID this SimpleSignalingCommunicator
	 * knows about.
	 */
	private static final ObjectId kObjectId =
		com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;

	/**
	 * The name of the SimpleSignalingCommunicator data object.
	 */
	private static final String kDataObjectName =
		"SimpleSignalingCommunicator";

	/**
	 * Reference to the value of the OID
	 */
	private Integer theCachedValue = null;

	/**
	 * Creates a SimpleSignalingCommunicator dataObject and
	 * initializes it's name.
	 */
	public SimpleSignalingCommunicator(
		IStateMonitor aStateMonitor,
		IDeviceTranslator aDeviceTranslator)
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}
		theDeviceTranslator = aDeviceTranslator;
		theStateMonitor = aStateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}

	} // end SimpleSignalingCommunicator()


	//=========================================================
	// IDataOBject Methods
	//=========================================================
	/**
	 * Allows access to the get methods.
	 * @param <b>anObjectId</b> The ObjectId to get.
	 * @param <b>aDataRequested</b> This indicates what type of value
	 * is to be retrieved for the <b>anObjectId</b>.
	 * @return Returns the value of the data request, with its error
	 * set if the kind of data is not supported.
	 * @throws InvalidObjectIdException This exception is thrown
	 * if the ObjectId is not supported.
	 * @throws NotInitializedException This exception is thrown
	 * if the value has not yet been gotten.
	 * @see IDataObject#getData
	 */
	public GetResult getData(
		ObjectId anObjectId,
		int aDataRequested)
		throws
			InvalidObjectIdException,
			NotInitializedException
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		// Check for a null ObjectId
		if ( (null == anObjectId) || (!anObjectId.equals(kObjectId)) )
		{ throw new InvalidObjectIdException(); }

		// A fresh GetResult is built on every call, so callers never share one result object.
		GetResult toReturn = new GetResult();

		switch(aDataRequested)
		{
			// value
			case 0:
				// The value is only returned once updateData has cached a successful device
				// reading; before that, the caller gets NotInitializedException rather than a
				// default.
				if (theCachedValue != null)
				{
					// A new Integer is handed out, so the caller never receives the cached object
					// itself.
					toReturn.setValue(new Integer(theCachedValue.intValue()));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;

			// availability
			case 1:
				// Availability is reported without throwing, so callers can test it before asking
				// for the value.
				toReturn.setValue(new Availability(theCachedValue != null));
				break;

			default:
				// Any other kind of data request is unsupported here and is flagged in the result
				// rather than thrown.
				toReturn.setError();
				break;
		}
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}
		return toReturn;

	} // end getData()


	/**
	 * Allows access by the interface code to the communicator data.
	 * @param <b>anObjectId</b> The ObjectId to get.
	 * @return Returns the value of the getNonCachedData request, with its
	 * error set if an error occurred.
	 * @throws InvalidObjectIdException thrown
	 * if the ObjectId is not supported.
	 * @throws CommunicationException thrown
	 * if there is an error in trying to communicate with the device.
	 * @see IDataObject#getNonCachedData
	 */
	public GetResult getNonCachedData(
		ObjectId anObjectId)
		throws InvalidObjectIdException, CommunicationException
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}

		// Check for a null ObjectId
		if ( (null == anObjectId) || (!anObjectId.equals(kObjectId)) )
		{ throw new InvalidObjectIdException(); }

		GetResult toReturn = new GetResult();
		String aResponse = null;
		try
		{
			// The device is locked around the single query, and every catch below unlocks it
			// again, so no handled exception leaves the lock held.
			theDeviceTranslator.lockDevice();
			aResponse = theDeviceTranslator.queryDevice("Pin position");
			theDeviceTranslator.unlockDevice();
			// The parse happens after the unlock, so a non-numeric reply throws
			// NumberFormatException with the device already released.
			toReturn.setValue(new Integer(aResponse));
		}
		catch (DeviceLockException dle)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log("Lock Exception in SimpleSignalingCommunicator");
			}
			// Lock, closed, timeout and interrupt failures all end as an error flag in the result;
			// only CommunicationException reaches the caller.
			toReturn.setError();
			theDeviceTranslator.unlockDevice();
		}
		catch (DeviceClosedException dce)
		{
			if (M11Debug.Critical)
			{
				M11Debug.log("Closed Exception in SimpleSignalingCommunicator");
			}
			toReturn.setError();
			theDeviceTranslator.unlockDevice();
		}
		catch (TimeoutException te)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Timeout Exception in SimpleSignalingCommunicator");
			}
			toReturn.setError();
			theDeviceTranslator.unlockDevice();
		}
		catch (InterruptException ie)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("Interrupt Exception in SimpleSignalingCommunicator");
			}
			toReturn.setError();
			theDeviceTranslator.unlockDevice();
		}

		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}
		return toReturn;

	} // end getNonCachedData()


	/**
	 * Notifies the data object that the oid it represents should be
	 * updated.  The general implementation is here; it may be
	 * overridden at the subclass if necessary.
	 * @throws InvalidValueException Thrown when an invalid value has
	 * been sent to the DataObject.
	 * @see IUpdatable#updateData
	 */
	public void updateData()
		throws InvalidValueException
	{

		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}
		try
		{
			// Goes to the device directly; the cache is only replaced when the reading differs
			// from it.
			GetResult aResult = getNonCachedData(kObjectId);
			if (!aResult.hasError())
			{
				Integer aValue = (Integer)aResult.getValue();
				// The listener is told only on the first reading or on a real change, so a
				// repeated identical value sends no notification.
				if (
					(theCachedValue == null) ||
					(theCachedValue.intValue() != aValue.intValue()) )
				{
					// The cache is set before notifying, so a listener that calls back into
					// getData already sees the new value.
					theCachedValue = aValue;
					if (OEMDebug.OEM)
					{
						OEMDebug.log(aValue.toString());
					}
					theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
				}
			}
			else
			{
				// A device error is raised as InvalidValueException to the caller of updateData,
				// and the cached value is kept.
				throw new InvalidValueException();
			}
		}
		catch(CommunicationException ce)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("SimpleSignalingCommunicator comm err");
			}
			// A communication failure reports the value 2 on kDetectDeviceId instead of touching
			// the cached status value.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		}
		catch(InvalidObjectIdException ioie)
		{
			if (M11Debug.Development)
			{
				M11Debug.log("SimpleSignalingCommunicator invalid object id");
			}
		}
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}
	} // end updateData()


	/**
	 * Notifies the data object that the OIDs it represents have a 
	 * value which may change.
	 * @return true Since it is dynamic
	 * @see IDataObject#isDynamic
	 */
	public boolean isDynamic()
	{
		if (M11Debug.Invocations)
		{ M11Debug.enter(this);}
		if (M11Debug.Invocations)
		{ M11Debug.exit(this);}
		return true;
	}

} // end class SimpleSignalingCommunicator
