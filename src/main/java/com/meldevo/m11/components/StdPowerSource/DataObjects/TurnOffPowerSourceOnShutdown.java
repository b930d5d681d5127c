package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.debug.DEBUG;

/**
 * TurnOffPowerSourceOnShutdown Class.
 * 
 * 
 */
public class TurnOffPowerSourceOnShutdown implements IDataObject
{

    /** Power source component */
    private PowerSourceComponent thePowerSourceComponent;

    /**
     * Class constructor.
     * 
     * @param thePowerSourceComponent
     *            the PowerSourceComponent object for the
     *            TurnOffPowerSourceOnShutdown object
     */
    public TurnOffPowerSourceOnShutdown(PowerSourceComponent thePowerSourceComponent)
    {
        // Every method that reads or writes the flag calls this component directly, so it must not
        // be null.
        this.thePowerSourceComponent = thePowerSourceComponent;
    }

    /**
     * This method is used to obtain the turnOffUpsFlag status value from a
     * power source component.
     * 
     * @return a true if UPS is to be turned off on shutdown command received,
     *         otherwise false
     * @exception CommunicationException
     *                thrown if the power source component returns no value.
     */
    public Object getValue() throws CommunicationException
    {
        // Object to return from the method
        Object value = null;

        // Get the value from the power source and send it back
        value = this.thePowerSourceComponent.getTurnOffUpsFlag();

        // If there was a problem obtaining the value, throw a CommunionExpeption
        if (value == null)
        {
            // A null flag from the component is reported as a CommunicationException with no code.
            DEBUG.Log("StdPowerSource", "Error obtaining PS TurnOffUpsFlag");
            throw new CommunicationException();
        }

        return value;
    }

    /**
     * This method is used to set the turnOffUpsFlag value on a power source
     * component.
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        // See if the object is the correct type
        if (newValue instanceof Boolean)
        {
            // Set the value on the power source object
            if (!this.thePowerSourceComponent.setTurnOffUpsFlag((Boolean) newValue))
            {
                // Failed to set the value, throw a InvalidValueException
                DEBUG.Log("StdPowerSource", "Error setting PS TurnOffUpsFlag");
                // The result is marked unsuccessful before the throw, so both ways of checking see
                // the failure.
                result.setSuccessful(false);
                throw new InvalidValueException();
            }
            
            // The result is set to successful only after the component has accepted the new value.
            result.setSuccessful(true);
				
        }
        else
        {
            // Object wasn't a Boolean, throw an InvalidValueException
            DEBUG.Log("StdPowerSource", "Invalid Object specified");
            result.setSuccessful(false);
            throw new InvalidValueException();
        }
    }

    /**
     * Used to determine if the IOD is currently available.
     * 
     * @return always available.
     */
    public IAvailability getAvailability()
    {
        // Always reports available, because the flag is held by the component and not read from
        // the UPS.
        return new Availability(true);
    }

    /**
     * Used to determine if the there are any allowed values for this data
     * object. Allo9wed values indicate that the value of the data object is
     * used to determine the values of other data objects in its group. As such
     * the allowed values for this data object are null.
     * 
     * @return Always returns null.
     */
    public IAllowedValues getAllowedValues()
    {
        return null;
    }

    /**
     * Used to determine if there is a formatter for this data object.
     * 
     * @return the IntegerFormatter to be used for formmting the return result
     *         of getValue.
     */
    public IFormatter getFormatter()
    {
        // Return an instance of an Integer formatter.
        return new IntegerFormatter();
    }
}
