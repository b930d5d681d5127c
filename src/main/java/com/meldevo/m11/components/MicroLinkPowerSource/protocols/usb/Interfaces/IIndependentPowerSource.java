package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;

import java.io.IOException;
import java.util.Vector;

/**
 <b>Interface for managing a USB connection to a UPS</b>
 */
public interface IIndependentPowerSource {

    /**
     Main thread control for the Managed object.
     */
    public void init()
       throws IOException;

    /**
     Main thread control for the Managed object.
     */
    public void startCommunicating(final ICommParameters commParams, final String devSAddress);

    /**
     Main thread control for the Managed object.
     */
    public void stopCommunicating();

    /**
     Execute the supplied command in the Managed class.

     @param command
     The command to be executed.
     */
    public void executeCommand(ICommand command);

    /**
     This method causes the specified DataObjects to be attached
     to the UPS driver. This allows additional data points to be
     added at runtime, so long as they are provided as DataObjects.

     @param dataObjects
     The data object to be attached
     */
    public void addDataObjects(Vector dataObjects);

    /**
     This method causes a manually constructed dataobject to be created and
     attached to the UPS driver.
     */
    public void addSnapshotDataObject();

    /**
     Ojbect interface used for receiving data change updates.
     */
    public void dataChangeNotify(ObjectId oid, Object result);

    /**
     Recipient of detection of a powered device.
     */
    public void deviceDetected();

    /**
     Recipient of unsuccessful detection of a powered device.
     */
    public void deviceNotResponding();

    /**
     Indicates that USB comm state of the managed (UPS) device changed.
     */
    public void upsCommStateChange(int actingCommState);

}
