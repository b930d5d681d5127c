/*
 * Keeps the stay-off delay in permanent storage under a fixed component ID and key instead of on
 * the UPS, so neither readData nor writeData sends anything to the device. The constructor fetches
 * the storage from UpslinkAdapterPermanentStorageFactory and seeds the key with 4 when no Integer
 * is stored yet. readData turns the stored Integer into a MicroLinkBinaryPointInteger using the
 * size, sign and binary-point settings held by FloatTranslator, and writeData stores the converted
 * integer. getRange reports 4 to 300.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the stay off delay in permanent storage instead of on the UPS.
 */
public class StayOffDelayTranslator extends FloatTranslator
{
    private static final Logger theLogger = LogManager.getLogger(StayOffDelayTranslator.class);


    /**
     * Component ID and key together address the single stored value, and the constructor, readData
     * and writeData all use this same pair.
     */
    private static final ComponentID MICROLINKPOWERSOURCE_COMPONENT_ID = new ComponentID
        ("MicroLinkPowerSource");
    private static final String STAY_OFF_DELAY_KEY = "UPSLinkStayOffDelay";

    /**
     * Each method that finds this null fetches it again from the factory before use.
     */
    private IPermanentStorage thePermanentStorage;

    // min and max values of the stay off delay
    private static final int MIN_VALUE = 4;
    private static final int MAX_VALUE = 300;
    private Integer[] minMax;

    public StayOffDelayTranslator(String aUpslinkCommand)
    {

        super(aUpslinkCommand);

        if(null == thePermanentStorage)
        {
            theLogger.info("getting permanent storage");
            thePermanentStorage = UpslinkAdapterPermanentStorageFactory
                .INSTANCE.get();
        }

        try
        {
            // The stored delay is set to MIN_VALUE only when no valid value has been
            // persisted before.
            Object stored = null;
            try
            {
                // A StorageEntryException is taken to mean nothing is stored yet, and it leaves
                // stored null.
                stored = thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID,
                                                      STAY_OFF_DELAY_KEY);
            } catch (StorageEntryException ex)
            {
                // none persisted yet
            }
            // Null or any non-Integer value is overwritten with 4. An Integer already stored is
            // kept, so constructing a new translator does not reset a saved delay.
            if(!(stored instanceof Integer))
            {
                thePermanentStorage
                    .writeData(MICROLINKPOWERSOURCE_COMPONENT_ID,
                               STAY_OFF_DELAY_KEY,
                               Integer.valueOf(MIN_VALUE));
            }
        } catch (Exception ex) {
            // Any other storage failure is only logged, so construction still completes, and
            // readData later returns null if no Integer can be read.
            theLogger.info("setDelayBeforeOSShutdown() - Could not write to "
                + "the permanent storage: ", ex);
        }

        // Assigned after the super call, so this is the size passed to MicroLinkBinaryPointInteger
        // in readData.
        theSize = 4; // size of the field

    }

    @Override
    public IMicroLinkDataType readData(ISerialUPS aUpslinkDevice)
    {
        theLogger.debug("readData()");
        MicroLinkBinaryPointInteger integer = null;
        Object stored = null;

        if(null == thePermanentStorage)
        {
            theLogger.error("readData() - getting permanent storage");
            thePermanentStorage = UpslinkAdapterPermanentStorageFactory
                .INSTANCE.get();
        }

        try
        {
            // Read failures are logged and leave stored null, which makes readData return null.
            stored = thePermanentStorage
                .readData(MICROLINKPOWERSOURCE_COMPONENT_ID,
                          STAY_OFF_DELAY_KEY);
        } catch (Exception ex)
        {
            theLogger.error("readData() - problem getting stay off "
                + "delay from storage: " + ex);
        }

        // instanceof already rejects null. A stored 120, for example, is passed on as the decimal
        // string 120 and placed according to the inherited binary-point settings.
        if((null != stored) && (stored instanceof Integer))
        {// No need to query. Just return the last value.
            Integer storedDelay = (Integer)stored;
            theLogger.debug("readData() - Stay Off Delay: " + storedDelay);

            try
            {
                // Convert data here
                // MicroLink integer
                integer = new MicroLinkBinaryPointInteger(theSize,
                                                          theSigned);

                // Binary point info
                integer.setBinaryPointInformation(theBPlocation,
                                                  theDDPlocation);
                // Set integer type
                integer.setBPIFromDecimalString(storedDelay.toString());
            }
            catch (Exception e)
            {
                theLogger
                    .error("Problem creating microlink datatype, "
                        + "returning null: " + e);
            }
        }
        return integer;
    }

    @Override
    public boolean writeData(ISerialUPS aUpslinkDevice, char[] aData)
    {

        theLogger.debug("writeData()");
        boolean success = false;
        // The converted value is written as is, and success only means the storage call did not
        // throw.
        Integer delay = Utils.convertCharArrayToInteger(aData);

        theLogger.debug("writeData() - about to write stay off delay: "
            + delay);

        if (null == thePermanentStorage)
        {
            theLogger.error("readData() - getting permanent storage again");
            thePermanentStorage =
                UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        }

        try
        {
            thePermanentStorage
                .writeData(MICROLINKPOWERSOURCE_COMPONENT_ID,
                           STAY_OFF_DELAY_KEY, delay);
            success = true;
        } catch (Exception ex)
        {
            theLogger.info("setDelayBeforeOSShutdown() - Could not write to "
                + "the permanent storage: ", ex);
        }

        return success;
    }

    @Override
    public Integer[] getRange(ISerialUPS ups)
    {
        theLogger.debug("getRange() for stay off delay countdown setting");
        // Created on the first call and cached, so the same array holding 4 and 300 is returned
        // each time.
        if(minMax == null){
            minMax = new Integer[] { Integer.valueOf(MIN_VALUE),
                Integer.valueOf(MAX_VALUE)};
        }
        theLogger.debug("getRange() - return value: " + minMax);

        return minMax ;
    }

}
