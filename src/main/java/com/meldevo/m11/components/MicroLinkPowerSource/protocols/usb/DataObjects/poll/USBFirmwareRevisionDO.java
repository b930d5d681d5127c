/*
 * Defines a poll data object for the USB firmware revision identification value. Its object id is
 * separate from the one for the plain firmware revision, and it is paired with the caller's
 * translator in PollDataObject.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.poll;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.ds;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.PollDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;

public class USBFirmwareRevisionDO extends PollDataObject {

    /**
     * One static object id is shared by all instances.
     */
    private static final ObjectId kObjectId = ds.identification.USBFirmwareRevision.kOid;
    private static final String kDataObjectName = "USBFirmwareRevision";

    /**
     Construct an instance of the USB Firmware Revision DataObject
     */
    public USBFirmwareRevisionDO(IUSBDeviceTranslator translator) {
        // Name, id, translator and the false flag go straight to PollDataObject.
        super(kDataObjectName, kObjectId, translator, false);
    }
}
