/*
 * Wraps the parent's turn-off set so it is forwarded only when the Output data source reports
 * SinglePowerFailedState as true. When it is false, the request is only logged and nothing is
 * written. Reads and availability are inherited unchanged from PowerSourceTurnOffTime.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turn-off command that is forwarded only while the Output data source reports the on-battery
 * state.
 */
public class PowerSourceTurnOffOnBattery extends PowerSourceTurnOffTime
{
    private static final Logger logger = LogManager.getLogger (PowerSourceTurnOffOnBattery.class);
    /**
     * The same source passed to the parent, kept here because the parent's field is private.
     */
    private IDataSource theDataSource;

    public PowerSourceTurnOffOnBattery (PowerSourceComponent theComponent, DataStore theDataStore, IDataSource source, Integer theOutlet, ServiceManager theSrvMgr)
    {
        super(theComponent, theDataStore, source, theOutlet, theSrvMgr);
        this.theDataSource = source;
    }

    @Override
    public void setValue (Object value, SetResult rc) throws InvalidValueException, CommunicationException
    {
        try
        {
            //only allow shutting down upses on battery!!
            if ((Boolean)theDataSource.get (Output.SinglePowerFailedState.getObjectId ()).getValue())      // Get On Battery Status from the Output Data Source
            {
                // The parent still applies its own checks (output state, register 47, address
                // match) before writing anything.
                super.setValue (value, rc);
                logger.info ("PowerSourceTurnOffOnBattery - On battery");
            }
            else
            {
                // The SetResult is not marked unsuccessful on this path, so rc alone does not show
                // that the set was skipped.
                logger.info ("PowerSourceTurnOffOnBattery - not on battery");
            }
        }
        catch(Exception e)
        {
            logger.error (e);
            // Exceptions the method declares are rethrown unchanged, as are unchecked ones such as
            // a ClassCastException or NullPointerException from the Boolean cast.
            if (e instanceof InvalidValueException)
                throw (InvalidValueException) e;
            if (e instanceof CommunicationException)
                throw (CommunicationException) e;
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            // Any other checked exception is wrapped so that it fits the declared throws clause.
            throw new RuntimeException (e);
        }
    }
}
