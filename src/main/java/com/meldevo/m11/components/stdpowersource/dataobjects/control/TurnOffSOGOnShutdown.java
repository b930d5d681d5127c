/*
 * Exposes the component's SOG shutdown flag as a readable and writable data object, mirroring the
 * power source flag object. getValue reads the flag from the power source component and raises a
 * CommunicationException when the component returns null. setValue takes only a Boolean, writes it
 * to the component, and when true is written successfully it also clears the component's UPS flag.
 * Failures mark the SetResult unsuccessful before throwing.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.control;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOffSOGOnShutdown implements IDataObject {

  private static final Logger logger = LogManager.getLogger(TurnOffSOGOnShutdown.class);
  /**
   * All reads and writes are delegated to this component; no value is cached here.
   */
  private PowerSourceComponent thePowerSourceComponent;

  public TurnOffSOGOnShutdown(PowerSourceComponent thePowerSourceComponent) {
    this.thePowerSourceComponent = thePowerSourceComponent;
  }

@Override
public Object getValue() throws CommunicationException {
    Boolean TurnOffSOGOnShutdownFlag = null;

    // A null reply is the component's only sign of a failed read.
    TurnOffSOGOnShutdownFlag = thePowerSourceComponent.getTurnOffSOGFlag();
    if (TurnOffSOGOnShutdownFlag == null) {
        logger.info("Error obtaining PS TurnOffSOGFlag");
        throw new CommunicationException();
    }
    return (TurnOffSOGOnShutdownFlag);
}


@Override
public void setValue(Object value, SetResult theResult) throws InvalidValueException,
    CommunicationException 
{
    // Null and non-Boolean values both fall through to the else branch and are rejected.
    if (value instanceof Boolean) {
        Boolean TurnOffSOGOnShutdownFlag = (Boolean) value;

        // If the component refuses the write, the UPS flag is not touched and the caller gets
        // InvalidValueException.
        if (!thePowerSourceComponent.setTurnOffSOGFlag(TurnOffSOGOnShutdownFlag)) {
            logger.info("Error setting PS TurnOffUPSFlag");
            theResult.setSuccessful(false);
            throw new InvalidValueException();
        }
        // turning off SOG and turning off the UPS are mutually exclusive
        if( TurnOffSOGOnShutdownFlag )
       	thePowerSourceComponent.setTurnOffUpsFlag(false);
        // Success is recorded only after the flag write, and for true the UPS flag clear, has run.
        theResult.setSuccessful(true);
    } else {
        logger.info("Invalid Object specified");
        theResult.setSuccessful(false);
        throw new InvalidValueException();
    }
}

  @Override
public IAvailability getAvailability() {
    return Availability.AVAILABLE;
}
  @Override
public IAllowedValues getAllowedValues() {
    // Returns no allowed-values set; only the instanceof check restricts input.
    return null;
}
  @Override
public IFormatter getFormatter() {
    return new IntegerFormatter();
  }
}
