/*
 * Restores application settings to their defaults whenever a value is written. setValue runs three
 * steps in a fixed order against the data source from the container saved at construction: it
 * registers six shutdown triggers, sets the runtime verification frequency and adds eight notifier
 * rules. It then marks the result successful. Each step catches and logs exceptions raised inside
 * its try block, so such a failure does not stop the steps after it and does not change the
 * reported success. Reads return null, and the object always reports itself available.
 */
package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RuleObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class  ResetApplicationToDefaults
        implements IDataObject
{
   //  Private Members
    private final int kShutdownDelayTime10Sec = 10;

    /************************************************************************************************************
     *                      Private Class Variables
     ************************************************************************************************************/
    private static final Logger logger = LogManager.getLogger(ResetApplicationToDefaults.class);

    /************************************************************************************************************
     *                      Private Instance Variables
     ************************************************************************************************************/
    private IDataSourceContainer theDataSourceContainer;

   //  Constructors
    /****************************************************************************
     *                      Constructor
     *
     * @param aDataSourceContainer the data source container with access to the data source
     ****************************************************************************/
    ResetApplicationToDefaults(IDataSourceContainer aDataSourceContainer)
   {
        //
        // Save the dataSourceContainer
        //
        theDataSourceContainer = aDataSourceContainer;


   }

    /**
     * Constructor
     *
     * @param aDataSourceContainer the data source container with access to the data source
     * @param aGroupNumber ignored
     */
    ResetApplicationToDefaults(IDataSourceContainer aDataSourceContainer,
                             int aGroupNumber) {
        //
        // Save the dataSourceContainer
        //
        theDataSourceContainer = aDataSourceContainer;
    }

    /************************************************************************************************************
     *                      IDataObject Methods
     ************************************************************************************************************/
    public Object getValue()
            throws CommunicationException {
        // Nothing is readable here; the object only serves as a write trigger, so reads yield
        // null.
        return null;
    }

    public IAllowedValues getAllowedValues() {
        return null;
    }

    public IAvailability getAvailability() {
        return Availability.AVAILABLE;
    }

    public IFormatter getFormatter() {
        return null;
    }

    /**
     * When data written, set everything to system defaults
     * @param aValue Ignored;
     * @param aResult Success
     *
     */

    public void setValue(Object aValue, SetResult aResult)
            throws InvalidValueException, CommunicationException {
        // Shutdown triggers are written first, then the verifier frequency, then the notifier
        // rules; each call below returns normally unless something escapes its helper.
        setShutdownDefaults();
        setRunTimeVerifierDefaults();
        setNotifierDefaults();
        // Success is set to true however the steps fared, because rejected trigger adds and caught
        // exceptions are only logged.
        aResult.setSuccessful(true);
    }

    /**
     * Resets the shutdown triggers to the defaults i.e.
     * PowerSourceTurnOffInitiated, LowBattery, MultipleCriticalEvent, CriticalEvent,
     * UPSMainOutletTurnOffInitiated, UPSOutletTurnOffInitiated
     */
    private void setShutdownDefaults(){
        logger.debug("Resetting application to defaults");
        // Zero delay applies to the power-source turn-off, low-battery and both outlet turn-off
        // triggers; the two critical-event triggers use kShutdownDelayTime10Sec instead.
        final int kImmediateShutdownDelayTime = 0;
        try {
            IDataSource dataSource = theDataSourceContainer.getDataSource();
            // Each trigger is a VariableBinding pairing an event's object id with its delay,
            // written to the AddShutdownTrigger object. A rejected write is logged at info level
            // and the sequence moves on to the next trigger.
            VariableBinding varBind = new VariableBinding(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(),
                    kImmediateShutdownDelayTime);
            SetResult result = dataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(),varBind);
            if (!result.wasSuccessful()) {
                logger.info( "Unable to add ShutdownTrigger for PowerSourceTurnOffInitiated Event");
            }
            varBind = new VariableBinding(Battery.LowBattery.getObjectId(),
                    kImmediateShutdownDelayTime);
            result = dataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(),varBind);
            if (!result.wasSuccessful()) {
                logger.info( "Unable to add ShutdownTrigger for LowBattery Event");
            }
            // Multiple critical events and single critical events both wait the 10 delay before
            // shutdown rather than acting immediately.
            varBind = new VariableBinding(MultipleEvent.MultipleCriticalEvent.getObjectId(),
                    kShutdownDelayTime10Sec);
            result = dataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(),varBind);
            if (!result.wasSuccessful()) {
                logger.info( "Unable to add ShutdownTrigger for Multiple Critical Event");
            }
            varBind = new VariableBinding(MultipleEvent.CriticalEvent.getObjectId(),
                    kShutdownDelayTime10Sec);
            result = dataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(),varBind);
            if (!result.wasSuccessful()) {
                logger.info( "Unable to add ShutdownTrigger for Critical Event in Cluster");
            }
            varBind = new VariableBinding(ShutdownEvents.UPSMainOutletTurnOffInitiated.getObjectId(),
                    kImmediateShutdownDelayTime);
            result = dataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(),varBind);
            if (!result.wasSuccessful()) {
                logger.info( "Unable to add ShutdownTrigger for UPSMainOutletTurnOffInitiated Event");
            }
            varBind = new VariableBinding(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(),
                    kImmediateShutdownDelayTime);
            result = dataSource.set(ShutdownGroup.AddShutdownTrigger.getObjectId(), varBind);
            if (!result.wasSuccessful()) {
                logger.info( "Unable to add ShutdownTrigger for UPSOutletTurnOffInitiated Event");
            }

        }
         catch (Exception e) {
            logger.error("[setShutdownDefaults] " + e.toString(), e);
        }

    }
    /**
     * Resets the run time verification frequency to its default.
     */
    private void setRunTimeVerifierDefaults() {
        // Default value written to the verification frequency object as a plain int.
        final int kDefaultRunTimeVerificationFrequency = 30;

        try {
            IDataSource dataSource = theDataSourceContainer.getDataSource();

            // The returned SetResult is not examined here, so only an exception from this write is
            // logged.
            dataSource.set(RuntimeVerificationGroup.VerificationFrequency.getObjectId(),
                    kDefaultRunTimeVerificationFrequency);
        } catch (Exception e) {
            logger.error("[setRunTimeVerifierDefaults] " + e.toString(), e);

        }
    }

    /**
     * Adds eight notifier rules, each built from two event ids. In every pair the first argument
     * is the normal or cleared event and the second is the matching fault event, for example
     * PowerRestored with PowerFailed. getDataSource is called before the try, so an exception from
     * it is not caught in this method.
     */
    private void setNotifierDefaults(){
        IDataSource dataSource = theDataSourceContainer.getDataSource();
        try
        {   RuleObject rule = new
                    RuleObject(UtilityLineStatus.PowerRestored.getObjectId(),
                    UtilityLineStatus.PowerFailed.getObjectId());
            // Every rule goes to AddRule.kOid, and the set results are discarded. An exception
            // from any write skips all rules after it.
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(  Temperature.MaxInternalTempInRange.getObjectId(),
                    Temperature.MaxInternalTempExceeded.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(  Battery.BatteryChargeInRange.getObjectId(),
                    Battery.BatteryDischarged.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(  UtilityLineStatus.OverloadSolved.getObjectId(),
                    UtilityLineStatus.Overload.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(  Redundancy.MinRedundancyRegained.getObjectId(),
                    Redundancy.MinRedundancyLost.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(  LoadCapability.MinLoadCapabilityRegained.getObjectId(),
                    LoadCapability.MinLoadCapabilityLost.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(  RuntimeVerifierEvents.RunTimeWithinRange.getObjectId(),
                    RuntimeVerifierEvents.RunTimeExceeded.getObjectId());
            dataSource.set(AddRule.kOid, rule);
            rule = new
                    RuleObject(  ShutdownEvents.ShutdownCanceled.getObjectId(),
                    ShutdownEvents.ShutdownStarting.getObjectId());
            // Shutdown canceled is paired with shutdown starting, the last of the eight rules.
            dataSource.set(AddRule.kOid, rule);
        }
        catch (Exception e){
            logger.error ("[enableLogginForAllEvents] " + e.toString(),e);
        }

    }
}
