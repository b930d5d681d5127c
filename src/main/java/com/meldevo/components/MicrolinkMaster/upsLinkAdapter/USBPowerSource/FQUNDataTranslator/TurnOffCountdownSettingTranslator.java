/*
 * Translates the turn-off countdown setting between the UPS and a MicroLink enum. When
 * TranslatorUtils.isBackUPS() is true, the delay is not read from or written to the UPS; it is
 * kept in permanent storage under "BackUPSTurnOffDelay" and mirrored in a cached field, and
 * otherwise reads and writes defer to EnumTranslator. On the BackUPS path, readData first runs
 * initBackUPS, which fixes the range at 60 to 360 and loads or seeds the stored delay. It then
 * runs defineAllowedValues, which publishes the list matching the range maximum to the outlet data
 * model. writeData stores a new delay and updates the cache only when the storage write succeeds.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkEnum;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSLinkConstants;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EnumTranslator
 *
 * If the UPS is not BackUPS, use the EnumTranslator to convert the usage data.
 *
 * If the UPS is BackUPs, we will need to manually save and retrieve the turn off delay to an m11.cfg entry
 * called "BackUPSTurnOffDelay"
 */
public class TurnOffCountdownSettingTranslator extends EnumTranslator
{
    private static final Logger theLogger = LogManager.getLogger(TurnOffCountdownSettingTranslator.class);

    /**
     * Fetched lazily from the factory at the first BackUPS read or write, and fetched again while
     * it is still null.
     */
    private IPermanentStorage thePermanentStorage = null;
    /**
     * Becomes true only once a stored delay has been cached or a default has been written. If
     * storage is null or that write fails, it stays false and the next BackUPS read retries
     * initBackUPS.
     */
    private boolean isInitialised = false;

    /**
     * Last known BackUPS delay in seconds; null until initBackUPS or a successful writeData sets
     * it.
     */
    private Integer cachedBackUPSTOffD = null;

    @Override
    protected void defineAllowedValues()
    {
        theLogger.traceEntry();
        List<Integer> allowableValues = null;
        // The list is chosen by the range maximum in theMinMaxArr[1]. After initBackUPS sets it to
        // 360, the 60-second-step list 60..360 is used; any maximum other than 630, 960 or 360
        // leaves the list null, so nothing is published.
        if ( theMinMaxArr[1].equals( 630 ))
        {
            allowableValues = Arrays.asList(new Integer[]
                { 90 ,180 ,270 ,360 ,450 ,540 ,630 });
        }
        else if ( theMinMaxArr[1].equals( 960 ))
        {
            allowableValues = Arrays.asList(new Integer[]
                { 60 ,120 ,240 ,480 ,720 ,960 });
        }
        else if ( theMinMaxArr[1].equals( 360 ))
        {
            allowableValues = Arrays.asList(new Integer[]
                { 60 ,120 ,180 ,240 ,300 ,360 });
        }

        // If the model or the PCBE outlet group is missing, isAllowedValuesDefined stays false.
        // readData then calls this method again on the next BackUPS read.
        final IOutletSystem model = DataModelRegistry
                .getDataModel(IOutletSystem.class);

        if ( allowableValues != null && model != null )
        {
            final ISwitchedOutletGroup pcbeOutletGroup = model.getPCBEOutletGroup();

            if ( pcbeOutletGroup != null )
            {
                pcbeOutletGroup.setAllowedTurnOffCountdownSettings(allowableValues);
                theLogger.debug( "Successfully defined allowed values");
                // Set only after the outlet group has received the list, so a partial setup is
                // retried.
                isAllowedValuesDefined = true;
            }
        }

        if ( ! isAllowedValuesDefined )
        {
            theLogger.info( "Did not get allowed values, will retry" );
        }
    }

    /**
     * Calls the super method to set up the defaults.
     */
    public TurnOffCountdownSettingTranslator(final String theUSBUsage, final String uLUsage)
    {
        super (theUSBUsage, uLUsage);
        theLogger.traceEntry(uLUsage);
    }

    /**
     *  If the UPS is BackUPS, we will need to manually save and retrieve the turn off delay to an m11.cfg entry
     *  Otherwise call super method
     */
    @Override
    public IMicroLinkDataType readData (final IUsbUps ups) throws DeviceClosedException, UnsupportedUsageException
    {
        theLogger.debug( "-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})", theUSBUsage, theuLUsage);

        IMicroLinkDataType type = null;
        if (TranslatorUtils.isBackUPS ())
        {
            theLogger.debug( "About to read BackUPS turn off delay");
            if(!isInitialised)
            {
                initBackUPS();
            }

            if (!isAllowedValuesDefined)
            {
                defineAllowedValues();
            }

            // The instanceof check is false for null as well, which covers initBackUPS having
            // neither read nor written a value. The default 120 is cached here but not saved to
            // storage.
            if ( ! ( cachedBackUPSTOffD instanceof Integer ) )
            {
                cachedBackUPSTOffD = 120;
                theLogger.warn( "Unable to get BackUPS Turn Off Delay from m11, setting to default.");
            }

            Object readValue = null;
            String value = null;

            // When the cached delay equals the COUNTDOWN_NOT_IN_PROGRESS constant, the enum is set
            // from the string "-1" rather than from the constant's own digits.
            if (IUPSLinkConstants.COUNTDOWN_NOT_IN_PROGRESS.equals(cachedBackUPSTOffD))
            {
                value = "-1";
            }
            else
            {
                value = cachedBackUPSTOffD.toString();
            }

            try
            {
                // Built with the inherited size and the BackUPS range from initBackUPS. Any
                // exception here leaves type null, and null is returned to the caller.
                final MicroLinkEnum lMicroLinkEnum = new MicroLinkEnum(theSize);
                lMicroLinkEnum.addEnumRangeInfo(theMinMaxArr[0].toString(), theMinMaxArr[1].toString(),
                    "EnumTranslator for " + theUSBUsage);
                lMicroLinkEnum.setEnumFromDecimalString(value);

                type = lMicroLinkEnum;
            }
            catch ( Exception lE )
            {
                theLogger.error( "Problem creating microlink datatype, returning null: " + lE );
            }
        }
        else
        {
            theLogger.debug( "UPSLink UPS, checking APCShutdownDelay usage");

            // defer to super method
            type = super.readData(ups);
        }

        return type;
    }

    /**
     *  If the UPS is BackUPS, we will need to manually save and retrieve the turn off delay to an m11.cfg entry
     *  Otherwise call super method
     */
    @Override
    public boolean writeData (final IUsbUps ups, final char[] valueToWrite)
    {
        theLogger.traceEntry();

        boolean isSuccessful = false;
        if (TranslatorUtils.isBackUPS ())
        {
            // The converted delay is stored as given; this path does no check against the allowed
            // list.
            final Integer delay = Utils.convertCharArrayToInteger (valueToWrite);

            theLogger.debug( "About to write BackUPS turn off delay: " + delay);
            // A write can arrive before any read has run initBackUPS, so storage may not have been
            // fetched yet.
            if (null==thePermanentStorage)
            {
                theLogger.error( "Getting permanent storage again" );
                thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
            }

            try
            {
                thePermanentStorage.writeData (MICROLINKPOWERSOURCE_COMPONENT_ID, "BackUPSTurnOffDelay", delay);
                // The cache changes only after the storage write returns. A failed write therefore
                // keeps the old cached value and returns false.
                cachedBackUPSTOffD = delay;
                isSuccessful = true;
            }
            catch ( Exception e )
            {
                theLogger.info ("Could not write to the permanent storage: ", e);
            }
        }
        else
        {
            theLogger.debug( "UPSLink UPS, writing APCShutdownDelay usage");

            // defer to super method
            isSuccessful = super.writeData(ups, valueToWrite);
        }
        theLogger.debug( "Write isSuccessful: {}", isSuccessful );

        return isSuccessful;
    }

    /**
     *  initialise the cached values
     *  @post cached values will be updated from m11.cfg values stored in key BackUPSTurnOffDelay
     *      cachedBackUPSTOffD   If the value does not exists, save the cached values to m11.cfg
     */
    private void initBackUPS ()
    {
        // These bounds overwrite whatever range the superclass set. With a maximum of 360,
        // defineAllowedValues picks the 60-second-step list.
        final Integer minValueBackUPS = 60;
        final Integer maxValueBackUPS = 360;
        theMinMaxArr[0] = minValueBackUPS;
        theMinMaxArr[1] = maxValueBackUPS;

        if (null==thePermanentStorage)
        {
            theLogger.info( "Getting permanent storage" );
            thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        }

        // The factory may return null; in that case nothing is cached and isInitialised stays
        // false.
        if ( null != thePermanentStorage )
        {
            Object savedTOffDelay = null;
            try
            {
                savedTOffDelay = thePermanentStorage.readData (MICROLINKPOWERSOURCE_COMPONENT_ID, "BackUPSTurnOffDelay");
                theLogger.debug( "BackUPS Turn Off Delay from m11: " + savedTOffDelay);
            }
            catch ( Exception e )
            {
                theLogger.info( "No BackUPS Turn Off Delay in m11: " + e);
            }

            // A missing key, a failed read, or a stored value that is not an Integer all lead to
            // writing the default of 120 and caching it.
            if ( ! ( savedTOffDelay instanceof Integer ) )
            {
                try
                {
                    final Integer defaultTOffDelay = 120;

                    thePermanentStorage.writeData (MICROLINKPOWERSOURCE_COMPONENT_ID, "BackUPSTurnOffDelay", defaultTOffDelay);
                    theLogger.debug( "BackUPS Turn Off Delay saved to m11");
                    cachedBackUPSTOffD = defaultTOffDelay;
                    isInitialised = true;

                }
                catch ( Exception e )
                {
                    theLogger.info( "Unable to write BackUPS Turn Off Delay to m11: " + e);
                }
            }
            else
            {
                cachedBackUPSTOffD = (Integer) savedTOffDelay;
                isInitialised = true;
            }
        }
    }
}
