/*
 * Variant of the shutdown handler that runs on the shutdown-on-battery event and writes the
 * turn-off time to the on-battery turn-off object. It keeps the whole inherited decision flow and
 * changes only the trigger id and the two writes.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownOnBatteryEventHandler extends ShutdownEventHandler {
    private static final Logger logger = LogManager.getLogger(ShutdownOnBatteryEventHandler.class);
    /**
     * Hides the parent's private field so the overriding getTriggerObjectId returns the on-battery
     * event.
     */
    private ObjectId theTriggerObjectId;
    
    public ShutdownOnBatteryEventHandler(PowerSourceComponent component, DataConsumerAdapter adapter, DataSourceAdapter sourceAdapter, @NonNull ServiceManager sm) {
        super(component,adapter, sourceAdapter, sm);
        if(sm==null) throw new IllegalArgumentException("sm is marked non-null but is null");
        theTriggerObjectId = ShutdownEvents.ShutdownOnBattery.getObjectId();
    }

    /**
     * In advanced mode the minutes are wrapped with the NMC address in a SinglePSSetValue;
     * otherwise the bare string is sent. A null or empty address makes SinglePSSetValue throw
     * IllegalArgumentException, which the caller logs.
     */
    @Override
    public void setTurnOffValue(Integer turnOffTime) throws InvalidValueException, InvalidObjectIdException, CommunicationException, ConversionException {
        logger.debug("setTurnOffValue");

        Object newValue;
        if(thePowerSourceComponent.isAdvancedMode()){
            newValue = new SinglePSSetValue( turnOffTime.toString(), thePowerSourceComponent.getNMCAddressStr() );
        }
        else{
            newValue = turnOffTime.toString();
        }
        IDataSource source = (IDataSource) thePowerSourceComponent.getInterface(DataSource.kOid);
        if ( source != null ) {
            logger.info("ShutdownEventhandler OnlyOnBattery = true");
            source.set(OperatingStatus.PowerSourceTurnOffOnBattery.getObjectId(), newValue);
            logger.info("DONE ShutdownEventhandler OnlyOnBattery = true");
        }
    }

    /**
     * Left empty, so when a turn-off is already pending this handler sends no longer delay.
     */
    @Override
    protected void setPowerSourceShutdownDelayValue(String newValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {

    }

    @Override
    public ObjectId getTriggerObjectId() {
        return theTriggerObjectId;
    }
}
