/*
 * Sends a turn-off command to the power source device when the TurnOff object is written, but only
 * if the ShareUpsMode setting read from the data source is "Yes". The constructor registers
 * TurnOff as the only supported oid. setData reads ShareUpsMode first, then locks the device
 * translator, writes the command and unlocks it, and reports the outcome through the SetResult.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.debug.M11Debug;

public class SimpleTurnOff extends BaseDataObject implements IDataObject {

	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;
        /**
         * Data source queried on each TurnOff write for the ShareUpsMode setting, before any
         * device access.
         */
        private IPowerSourceDataSource theDataSource;
	
	private static final String kDataObjectName = "SimpleTurnOffTurnOff";

	public SimpleTurnOff ( IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator,  IPowerSourceDataSource dataSource) {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}
		theDeviceTranslator = aDeviceTranslator;
		theStateMonitor = aStateMonitor;
                theDataSource = dataSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid (com.meldevo.m11.ds.powersource.control.TurnOff.kOid);
		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	public void setData(ObjectId oid, Object value, SetResult result)
		throws InvalidObjectIdException, CommunicationException, 
			   InvalidValueException {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}
		if (oid.equals(com.meldevo.m11.ds.powersource.control.TurnOff.kOid)){
                    //check shareUpsMode
                    GetResult getResult = theDataSource.get(com.meldevo.m11.ds.powersource.configuration.ShareUpsMode.kOid);
                    // If the ShareUpsMode read fails, the set is marked unsuccessful and rejected
                    // with InvalidValueException, so no command reaches the device.
                    if(getResult.hasError() ){
                        result.setSuccessful(false);
                        throw new InvalidValueException();
                    }
                    // Any value other than "Yes" skips the device entirely and leaves result
                    // untouched, and setData then returns normally. The cast expects the setting
                    // to be held as a String.
                    if(((String)getResult.getValue()).equals("Yes")){
                        try{
                            // Lock, write and unlock run in this order, and success is recorded
                            // only after unlockDevice returns. A failure at any of the three steps
                            // lands in a catch below, which sets the result to false.
                            theDeviceTranslator.lockDevice();
                            theDeviceTranslator.writeToDevice("TurnOff");
                            theDeviceTranslator.unlockDevice();
                            result.setSuccessful(true);
                        }catch( DeviceClosedException dce ){
                            if ( M11Debug.Development ) 
                                    M11Debug.log( "SimpleTurnOffTurnOff dev closed" );
                                theDeviceTranslator.unlockDevice();
                            result.setSuccessful(false);
                        }catch ( InterruptException ie ){
                            if ( M11Debug.Development ) 
                                M11Debug.log( "SimpleTurnOffTurnOff Interrupted" );
                            theDeviceTranslator.unlockDevice();
                            result.setSuccessful(false);
                        }catch( DeviceLockException deile ){
                            if ( M11Debug.Development ) 
                                M11Debug.log( "SimpleTurnOffTurnOff dev not locked" );
                            result.setSuccessful(false);
                        }	
                       
                    }
		}else{
			// Any oid other than TurnOff is rejected before the data source or the device is
			// touched.
			throw new InvalidObjectIdException();
		}
		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}
}
