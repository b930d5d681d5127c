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
 * The purpose of this class is to take set requests for the Reset EEPROM 
 * OID for the UPS.  This causes the UPS to reset its EEPROM configuration.
 */
public class ResetEEPROM extends BaseDataObject implements IDataObject
{

    /**
     * The format of a command to access this device.
     */
    private static final String kUPSLinkCommand = "";

    /**
     * The name of this data object.
     */
    private static final String kDataObjectName = "ResetEEPROM";

    /**
     * The response expected from the device after a successful writing of the OID.
     */
    private static final String kExpectedResponse = "CLEAR";

    /**
     * The ID of this data object's OID.
     */
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ResetEEPROM.kOid;

    private IDeviceTranslator theDeviceTranslator = null;

    private IStateMonitor theStateMonitor;

    /**
     * Constructor.
     * @param theStateMonitor a reference to the parent state machine aggregator
     * @param theDeviceTranslator a reference to the device translating agent, 
     * to produce the commands for the device
     */
    public ResetEEPROM(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
    {
        super();
        this.theDeviceTranslator = theDeviceTranslator;
        this.theStateMonitor = theStateMonitor;
        setDataObjectName(kDataObjectName);
        // add our supported OIDs
        this.addSupportedOid(kObjectId);
    }

    /**
     * This method sends the reset EEPROM command. After issuing the command 
     * this method cleans the response and verifies it before letting the 
     * member data manager know what happened.
     * 
     * @param id the OID of the desired object
     * @param data not used
     * @param result a reference back to the caller
     * @exception InvalidObjectIdException if the OID is not supported
     */
    public void setData(ObjectId id, Object data, SetResult result)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
        if ((id != null) && id.equals(kObjectId))
        {
            String response = null;
            response = ControlDataObject.controlObjectSet(theDeviceTranslator,
                                                          kUPSLinkCommand);
            response = cleanResponse(response);

            boolean valid = validateResponse(response);
            result.setSuccessful(valid);
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    }

    private boolean validateResponse(String response)
    {
        boolean result = true;

        if ((response == null) || !response.equals(kExpectedResponse))
        {
            if (OEMDebug.OEM) OEMDebug.log(kDataObjectName + " unknown response " + response);
            result = false;
        }
        return (result);
    }

}
