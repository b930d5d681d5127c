/*
 * Holds the stay-off delay in the adapter's permanent storage instead of on the UPS; none of the
 * methods reads from or writes to the UPS. Writes store the payload value under
 * STAY_OFF_DELAY_KEY. Reads return the stored value as an unsigned 4-byte binary point integer
 * with no fraction, or null. The constructor seeds MIN_VALUE when nothing is stored. If the
 * storage handle is null when a read or write runs, it is fetched again from the factory; a read
 * then repeats the seeding.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StayOffDelaySettingTranslator implements IFQUIDDataTranslator {
	private final static Logger theLogger = LogManager.getLogger(StayOffDelaySettingTranslator.class);

	protected String theuLUsage;
	protected String theUSBUsage;
	private final static String STAY_OFF_DELAY_KEY = "UPSLinkStayOffDelay";
	private final static int MIN_VALUE = 4;
	
	/**
	 * Obtained from UpslinkAdapterPermanentStorageFactory and fetched again lazily whenever it is
	 * found null.
	 */
	private IPermanentStorage thePermanentStorage;

	/**
	 * These formatting values are passed unchanged to MicroLinkBinaryPointInteger in readData.
	 */
	private int theSize = 4;
	private boolean theSigned = false;
	private int theBPlocation = 0;
	private int theDDPlocation = 0;

	public StayOffDelaySettingTranslator(String uLUsage, String USBUsage) {
		theuLUsage = uLUsage;
		theUSBUsage = USBUsage;
		
		//get or create permanent storage
		if(null== thePermanentStorage)
		{
			theLogger.info("getting permanent storage");
			thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();		
			
		}
		
		try {
			// The stored delay is set to MIN_VALUE (4) only when none has been stored before.
			storeMinValueIfUnset();
		} catch (Exception e) {
			// A failure here, including a NullPointerException when the factory returned null, is
			// only logged, so construction always completes.
			theLogger.warn("Could not write to the permanent storage: ", e);
		}
	}

	@Override
	public IMicroLinkDataType readData(IUsbUps anUPS) {
		theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})",
				theUSBUsage, theuLUsage);

		MicroLinkBinaryPointInteger microLinkN = null;
		Object x = null;
		
		//get or create permanent storage
		if(null== thePermanentStorage)
		{
			theLogger.warn("Getting permanent storage again");
			thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();	
			// the translators are made before the agent's settings are registered: the delay the
			// constructor could not store then starts at MIN_VALUE now, unless one is stored
			try {
				storeMinValueIfUnset();
			} catch (Exception e) {
				theLogger.warn("Could not write to the permanent storage: ", e);
			}
		}
		
		try {
			// A failed read is logged and leaves x null, so this method returns null instead of
			// throwing.
			x = thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, STAY_OFF_DELAY_KEY);
		} catch (Exception e) {
			theLogger.error("readData() - problem getting stay off delay from storage: " + e);
		}
		
		// A stored value of 4 becomes the string "4" and a binary point integer of 4 with the
		// binary point at 0; a missing or non-Integer entry returns null.
		if (x instanceof Integer) {
			theLogger.debug("Stay Off Delay: " + x);

			try {
				microLinkN = new MicroLinkBinaryPointInteger(theSize, theSigned);
				microLinkN.setBinaryPointInformation(theBPlocation, theDDPlocation);
				microLinkN.setBPIFromDecimalString(x.toString());
				
			} catch (Exception e) {
				theLogger.error("Problem creating microlink datatype, returning null: " + e);
			}
		}

		return microLinkN;
	}

	@Override
	public boolean writeData(IUsbUps anUPS, char[] thePayload) {
		theLogger.traceEntry();
		boolean result = false;

		Integer theDecimalValue = Utils.convertCharArrayToInteger(thePayload);
		theLogger.debug("About to write stay off delay: " + theDecimalValue);
		
		//get or create permanent storage
		if(null== thePermanentStorage)
		{
			theLogger.error("Getting permanent storage again");
			thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();	
		}
		
		//write to it
		try {
			// result becomes true only when the storage write returns without throwing; the
			// converted value is stored as it is.
			thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, STAY_OFF_DELAY_KEY, theDecimalValue);
			result = true;
		} catch (Exception e) {
			theLogger.info("Could not write to the permanent storage: ", e);
		}

		return result;
	}

	/**
	 * A StorageEntryException on the read is taken to mean no entry. Any stored value that is not
	 * an Integer, including null, is replaced with 4. A failed write propagates to the callers,
	 * which log it.
	 */
	private void storeMinValueIfUnset() throws StorageEntryException {
		Object stored = null;
		try {
			stored = thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, STAY_OFF_DELAY_KEY);
		} catch (StorageEntryException e) {
			// none stored yet
		}
		if (!(stored instanceof Integer)) {
			thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, STAY_OFF_DELAY_KEY, MIN_VALUE);
		}
	}

	@Override
	public Integer[] getRange(IUsbUps anUPS) {
		// The range is always null, because the value lives in storage rather than on the UPS.
		theLogger.traceEntry();
		// for this implementation, we're not getting range from UPS
		return theLogger.traceExit("{}", (Integer[]) null);
	}
}
