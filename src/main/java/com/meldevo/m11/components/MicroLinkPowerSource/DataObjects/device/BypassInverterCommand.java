/*
 * Sends bypass commands to the device for two oids and reports the outcome through the caller's
 * SetResult rather than by throwing. For the put-in-bypass oid it writes 16, reads the status
 * register, and counts the write as failed if the online bit is still set. For the
 * return-from-bypass oid it writes 32 with no follow-up check. Only an unsupported oid or a null
 * SetResult makes setData throw.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;
import com.meldevo.m11.ds.powersource.state.StatusRegister;

/**
 * Writes the put-in-bypass and return-from-bypass commands to the device
 *
 */
public class BypassInverterCommand extends BaseDataObject implements
        IWritableDataObject {

    private IDeviceTranslator theDeviceTranslator;

    private static final String kDataObjectName = "BypassInverterCommand";
    private static final ObjectId kObjectId = PutInBypass.kOid;
    private static final ObjectId kReturnBypass = ReturnFromBypass.kOid;
    private static final String kStatusRegisterID = StatusRegister.kOid.toString();
    /**
     * Command value written for the put-in-bypass oid; 32 below is written for the return oid.
     */
    private static final Integer kPutInBypassCMd = 16;  //0x0010
    private static final Integer kReturnFromBypassCmd = 32; //0x0020
    /**
     * Mask tested against the status register. Example: a status of 6 (binary 110) & 2 = 2 still
     * counts as online, so the write fails; a status of 4 & 2 = 0 counts as a switch to bypass.
     */
    public static final int kMLIndexStateOnline = 2;

    /**
     * Create new BypassInverterCommand
     *
     * @param pDeviceTranslator - device translator
     */
    public BypassInverterCommand(IDeviceTranslator pDeviceTranslator) {

        theDeviceTranslator = pDeviceTranslator;

        // Setup object
        setDataObjectName(kDataObjectName);
        setDynamic(false);

        addSupportedOid(kObjectId);
        addSupportedOid(kReturnBypass);
    }

    /**
     * Sets data
     */
    public DataChange setData(ObjectId pOid, Object pNewValue, SetResult pSetResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (!supportsOid(pOid)) {
            if (M11Debug.Development) {
                M11Debug.log(kDataObjectName + " invalid oid exception");
            }
            throw new InvalidObjectIdException();
        }
        // The SetResult is required because success and failure are reported only through it.
        if (null == pSetResult) {
            throw new InvalidValueException();
        }

        DataChange dataChange = null;
        // Every exception raised in this block is caught, including translator failures and the
        // deliberate still-online exception. Each one turns into setSuccessful(false) and a null
        // return, so no CommunicationException leaves this block.
        try {

            if (pOid.equals(kObjectId)) {
                // Put in bypass
                theDeviceTranslator.writeToDevice(pOid.toString(), kPutInBypassCMd);

                // Get status register
                int swStat = theDeviceTranslator.queryDevice(kStatusRegisterID).toInteger();

                if (M11Debug.Development) {
                    M11Debug.log("UPSStatus_BF: " + swStat + " Status online: "
                            + kMLIndexStateOnline);
                }

                // Still online means the device did not switch to bypass
                if ((swStat & kMLIndexStateOnline) == kMLIndexStateOnline) {
                    throw new InvalidValueException("UPSStatus_BF not changed"
                            + " to in Bypass");
                }
            } else if (pOid.equals(kReturnBypass)) {
                // Return from bypass
                theDeviceTranslator.writeToDevice(pOid.toString(), kReturnFromBypassCmd);
            }
            // The DataChange always carries the put-in-bypass oid and the caller's value,
            // including after a return-from-bypass write.
            dataChange = new DataChange(kObjectId, pNewValue);
            pSetResult.setSuccessful(true);

        } catch (Exception exc) {
            if (M11Debug.Development) {
                M11Debug.log(exc);
            }
            pSetResult.setSuccessful(false);
        }
        // Returns null when the command failed and a DataChange when it succeeded.
        return dataChange;
    }
}
