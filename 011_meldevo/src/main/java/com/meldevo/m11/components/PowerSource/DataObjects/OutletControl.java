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
 * Class OutletControl sends outlet on, off and reboot commands to the device.
 *
 */
public class OutletControl extends BaseDataObject implements IDataObject
{
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	
    /**
     * These fixed characters are sent as the first three fields of the double-byte write.
     */
    private static final char kDeviceId = '\u0082';
    private static final char kFunctionId = '\u00d4';
    private static final char kActionOn = '\u00ca';
    private static final char kActionOff = '\u00cb';
    private static final char kActionReboot = '\u00cc';
    
    // Name of the data object.
	private static final String kDataObjectName = "OutletControl";
    
    // Response which should be received when Outlet Control command is successful.
    private static final String kExpectedResponse = "OK";
    
    // Object Id for this data object.
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletControl.kOid;
    
	/**
	 * Constructor
	 */
    public OutletControl( IStateMonitor     anIStateMonitor,
	                             IDeviceTranslator anIDeviceTranslator )
    {
		// Save away the device translator.
		theDeviceTranslator = anIDeviceTranslator;		

		// Save away the state monitor.
		theStateMonitor = anIStateMonitor;
        
        // Set the data object name.
        setDataObjectName (kDataObjectName);
        
		// Record the Object Ids supported by this data object.
        addSupportedOid(kObjectId);
    }	
	
    public void setData(ObjectId anOId,Object aValue, SetResult aSetResult)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
        // Set success is true only if the device replies exactly "OK" after cleanResponse.
        String result = null;
        boolean successful = false;
        
        // Check the object id.
		if ( anOId == null || !(anOId.equals(kObjectId)))
            throw new InvalidObjectIdException();
        
        // Check the input value.
        if(!(aValue instanceof OutletCommand))
            throw new InvalidValueException();
        
        // This is the actual outlet command value to send to the UPS. We will attempt
        // to write that value below.
        int outletCommand;
        
        // Process the outlet operation
        OutletCommand outletInfo = (OutletCommand)aValue;
        // The request codes 1, 0 and 2 map to on, off and reboot; any other code throws
        // InvalidValueException before anything is sent.
        outletCommand = outletInfo.getCommand();
        
        switch(outletCommand)
        {
            case 1:
                outletCommand = kActionOn;
                break;
            case 0:
                outletCommand = kActionOff;
                break;
            case 2:
                outletCommand = kActionReboot;
                break;
             default:
                throw new InvalidValueException();
        }
        
        /**
         * Send command to UPS.
         */
        result =  DoubleByteDataObject.write(theDeviceTranslator,
                             String.valueOf(kDeviceId),
                             String.valueOf(kFunctionId),
                             String.valueOf((char)outletCommand),
                             String.valueOf(outletInfo.getOutletId()));
                               
        /**
         * Store the result of the operation.
         */
        result = cleanResponse(result);
        // A reply other than "OK" marks the set as failed, but no exception is thrown.
        successful = validateResponse(result);
        aSetResult.setSuccessful(successful);
	}
	
	/**
	 * validateResponse()
	 *
	 * Compares the result with the expected values. If a match is found,
	 * true is returned. Otherwise, false is returned.
	 */
	private boolean validateResponse(String aResponse)
	{
		boolean valid = true;
		if(aResponse == null || !aResponse.equals(kExpectedResponse))
        {
            // An unexpected reply is logged only when OEM debugging is on.
            if(OEMDebug.OEM)
                OEMDebug.log("OutletControl unknown response " + aResponse);
            valid = false;
        } 		
		return valid;
	}
    
}
