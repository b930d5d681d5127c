/*
 * Exposes a boolean shutdown flag held by the power source component as a readable and writable
 * data object, with no data store of its own. getValue reads the flag from the component and turns
 * a null reply into a CommunicationException. setValue accepts only Boolean input, passes it to
 * the component, and after a successful write of true also clears the component's SOG flag. The
 * SetResult is marked before every exception so the caller sees the outcome either way.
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

public class TurnOffPowerSourceOnShutdown implements IDataObject {

  private static final Logger logger = LogManager.getLogger(TurnOffPowerSourceOnShutdown.class);
  /**
   * Set once in the constructor; every read and write goes through this component.
   */
  private PowerSourceComponent thePowerSourceComponent;

  public TurnOffPowerSourceOnShutdown(PowerSourceComponent thePowerSourceComponent) {
    this.thePowerSourceComponent = thePowerSourceComponent;
  }

@Override
public Object getValue() throws CommunicationException {
    Boolean TurnOffPowerSourceOnShutdownFlag = null;

    // The component reports a failed read as null, so null is the only failure signal checked
    // here.
    TurnOffPowerSourceOnShutdownFlag = thePowerSourceComponent.getTurnOffUpsFlag();
    if (TurnOffPowerSourceOnShutdownFlag == null) {
        logger.info("Error obtaining PS TurnOffUpsFlag");
        throw new CommunicationException();
    }
    return (TurnOffPowerSourceOnShutdownFlag);
}


@Override
public void setValue(Object value, SetResult theResult) throws InvalidValueException,
    CommunicationException 
{
    // A null value fails instanceof as well, so it takes the invalid-object branch below.
    if (value instanceof Boolean) {
        Boolean TurnOffPowerSourceOnShutdownFlag = (Boolean) value;

        // A false return from the component is treated as a rejected value
        // (InvalidValueException), not a communication failure, and the SOG flag is left
        // untouched.
        if (!thePowerSourceComponent.setTurnOffUpsFlag(TurnOffPowerSourceOnShutdownFlag)) {
            logger.info("Error setting PS TurnOffUpsFlag");
            theResult.setSuccessful(false);
            throw new InvalidValueException();
        }
        
        // turning off the UPS and turning off SOG are mutually exclusive
        if( TurnOffPowerSourceOnShutdownFlag )
        	thePowerSourceComponent.setTurnOffSOGFlag(false);
        // Reached only after the component accepted the write; a false value does not change the
        // SOG flag.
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
    // No allowed-values set is offered; the Boolean type check in setValue is the only validation.
    return null;
}
  @Override
public IFormatter getFormatter() {
    return new IntegerFormatter();
  }
}
