package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;

import java.util.Vector;

/**
 <b>USB DataObject interface that provides data asynchronously from a value read/write</b>
 */
public interface IUpdatableDataObject {

    /**
     Direct DataObject to update it's Cache with the appropriate values.
     */
    public Vector updateData()
      throws InvalidValueException, CommunicationException;

    /**
     Return whether or not this DataObject is dynamic. A dynamic DataObject can be installed or removed durring runtime.
     @return <code>true</code> if <code>this</code> object is dynamic
     
     */
    public boolean isDynamic();
}
