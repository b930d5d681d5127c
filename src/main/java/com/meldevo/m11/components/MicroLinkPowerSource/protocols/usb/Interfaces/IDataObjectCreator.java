package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

/**
 <b>Interface to classes which create DataObjects.</b>
 */
public interface IDataObjectCreator {

	/**
	 Method used to install permanent DataObjects to be attached to the UPS driver. The DataObjects
	 installed with this method must be permanently installed. I.e. more can not be dynamically added.
	 */
	public boolean installPersistentDataObjects();

	/**
	 Method used to create transient DataObjects. I.e., their installation is based on when the provided value
	 within the UPS data matches the UPS Model Name or Serial Number.
	 */
	public boolean createTransientDataObjects(String modelName, String mfrDate);

	/**
	 Method used to create DataObjects not specific to a UPS model. These are the same for any
	 UPS product supported by USB.
	 */
	public boolean createEnvironmentDataObjects();
}
