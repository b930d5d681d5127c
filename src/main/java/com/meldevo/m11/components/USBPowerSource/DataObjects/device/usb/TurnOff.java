package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;

/**
 * <P>Title: M11 USB Support</P>
 * <P>Description: This implementation of the TurnOff command first
 * sets the DelayBeforeStartup to -1 so the device never turns on.  Then it
 * sets the DelayBeforeShutdown to the current ShutdownDelay value.</P>
 */

public class TurnOff
    extends BaseDataObject
    implements IWritableDataObject
{

// Private Data
	private IPowerSourceDataSource thePowerSource;
	
	private static final String kDataObjectName = "TurnOff";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.TurnOff.kOid;
	private static final ObjectId kShutdownDelay = ShutdownDelay.kOid;
	private static final ObjectId kTurnOnDelay = TurnOnDelay.kOid;
	private static final ObjectId kDelayB4Startup = com.meldevo.m11.ds.powersource.configuration.DelayBeforeStartup.kOid;
	private static final ObjectId kDelayB4Shutdown = com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown.kOid;
	private static final Integer kStayTurnedOff = new Integer(-1);


/**
 * Constructor
 * @param aDataSource IPowerSourceDataSource
 */
public TurnOff(IPowerSourceDataSource aDataSource)
{
	thePowerSource = aDataSource;
	setDataObjectName(kDataObjectName);
	addSupportedOid(kObjectId);        
}   

/**
 * setData
 * @param aId ObjectId
 * @param aValue Object
 * @param aResult SetResult
 * @throws InvalidObjectIdException
 * @throws CommunicationException
 * @throws InvalidValueException
 * @return DataChange
 */
public DataChange setData (ObjectId aId, Object aValue, SetResult aResult)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException {

    // If invalid ObjectId throw an InvalidObjectIdException
    if (!supportsOid(aId)) {
        DEBUG.Trace("TurnOff invalid oid exception");
        throw new InvalidObjectIdException();
    }

    // A result holder is required
    if (null == aResult) throw new InvalidValueException();

    Integer shutdown = null;

    try {
        GetResult aShutdownDelay = thePowerSource.get(kShutdownDelay);        
        // The shutdown delay is read as a String and parsed; a non-numeric value throws and ends
        // as an unsuccessful result.
        shutdown = new Integer ((String)aShutdownDelay.getValue());
        // Startup is set to stay off first; the shutdown delay is written only if that set
        // succeeded, so the device is not shut down with a pending restart.
        if (thePowerSource.set(kDelayB4Startup, kStayTurnedOff).wasSuccessful()) {
            aResult.setSuccessful(thePowerSource.set(kDelayB4Shutdown, shutdown).wasSuccessful());
        } else {
            aResult.setSuccessful(false);
        }
    } catch (Exception ex) {
        // Every failure is folded into aResult instead of being thrown.
        if (M11Debug.Critical) M11Debug.log(ex);
        aResult.setSuccessful(false);
    }

    // TurnOff never reports a data change.
    return null;
}
}
