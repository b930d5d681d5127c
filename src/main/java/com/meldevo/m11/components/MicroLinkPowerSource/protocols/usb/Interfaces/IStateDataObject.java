package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.ObjectId;

import java.util.Vector;

/**
 <b>Interface used for receiving data change updates.</b>
 */
public interface IStateDataObject {

	/**
	 * Receives a changed value for an oid and returns a Vector, so one change can produce
	 * follow-on results for the caller to handle.
	 */
	public Vector dataChangeNotify(ObjectId oid, Object result);
}
