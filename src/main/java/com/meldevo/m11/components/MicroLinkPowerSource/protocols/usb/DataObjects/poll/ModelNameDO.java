/*
 * Defines a poll data object for the model name identification value. It binds a fixed object id
 * and name to the given device translator through the PollDataObject constructor.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.poll;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.ds;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.PollDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;

public class ModelNameDO extends PollDataObject {

    /**
     * Static and shared, so all instances use one object id.
     */
    private static final ObjectId kObjectId = ds.identification.ModelName.kOid;
    private static final String kDataObjectName = "ModelName";

    /**
     Construct an instance of the Model Name DataObject
     */
    public ModelNameDO(IUSBDeviceTranslator translator) {
        // The same false flag as the other identification objects is passed through to
        // PollDataObject.
        super(kDataObjectName, kObjectId, translator, false);
    }
}
