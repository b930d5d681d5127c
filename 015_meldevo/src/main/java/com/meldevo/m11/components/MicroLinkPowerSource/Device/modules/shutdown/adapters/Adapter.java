/*
 * Base for the shutdown adapters: holds the device link, the permanent storage and the component
 * ID given at construction, and gives subclasses a device write that is tried twice plus storage
 * reads and writes keyed by that component ID. Storage failures are logged only in development
 * builds, so callers get null from a failed read and no signal from a failed write.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.debug.M11Debug;

public abstract class Adapter implements IAdapter {

	protected IMicroLinkSlave theMicroLinkSlave;
	protected IPermanentStorage thePermanentStorage;
	protected ComponentID theComponentID;

	public Adapter(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentID) {
		this.theMicroLinkSlave = theMicroLinkSlave;
		this.thePermanentStorage = thePermanentStorage;
		this.theComponentID = theComponentID;
	}

        /**
         * Any exception from the first setData call, checked or not, triggers exactly one more
         * identical call; an exception from that second call propagates to the caller.
         */
        protected void writeAndRetry(String usageFQUN, Object value) throws MicroLinkWriteException, TimeoutException, CommunicationException {

                try {

                        theMicroLinkSlave.setData(usageFQUN, value);

                } catch (Exception e) {

                        theMicroLinkSlave.setData(usageFQUN, value);

                }

        }

	/**
	 * Returns whatever storage returns, or null when the read throws StorageEntryException, so
	 * callers test the type before unboxing.
	 */
	protected Object readData (String name) {
		Object value = null;
		try {
			value = thePermanentStorage.readData(theComponentID, name);
		} catch (StorageEntryException e) {
			if (M11Debug.Development) {
				M11Debug.log("Could not read data from the permanent storage: " + e);
			}
		}
		return value;
	}

	protected void writeData (String name, Object value) {
		try {
			// A null name is skipped without touching storage.
			if (name != null) {
				thePermanentStorage.writeData(theComponentID, name, value);
			}
		} catch (StorageEntryException e) {
			if (M11Debug.Development) {
				M11Debug.log("Could not write to the permanent storage: " + e);
			}
		}
	}

}
