/*
 * Defines a poll data object for the firmware revision identification value. It pairs one fixed
 * object id and name with the caller's device translator, and hands all three to the
 * PollDataObject constructor.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.poll;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.ds;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.PollDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;

public class FirmwareRevisionDO extends PollDataObject {

    /**
     * Static, so every instance reports the same object id.
     */
    private static final ObjectId kObjectId = ds.identification.FirmwareRevision.kOid;
    private static final String kDataObjectName = "FirmwareRevision";

    /**
     Construct an instance of the Firmware Revision DataObject
     */
    public FirmwareRevisionDO(IUSBDeviceTranslator translator) {
        // The trailing false flag is passed through unchanged; PollDataObject decides what it
        // controls.
        super(kDataObjectName, kObjectId, translator, false);
    }
}
