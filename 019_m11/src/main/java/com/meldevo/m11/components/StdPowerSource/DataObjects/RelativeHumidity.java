package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.FloatFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * RelativeHumidity class.
 * 
 * 
 */
public class RelativeHumidity implements IDataObject
{
    /** Number of decimal digits to be applied */
    private static final int kNumberOfDecimalDigits = 2;

    /** The data store object where the values will come from. Each IOD instance has one. */
    private DataStore theDataStore;

    /**
     * The reading is expected to hold the humidity before the first comma.
     */
    private static String kSeparator = ",";

    /**
     * Class constructor. 
     * 
     * @param theDataStore the DataStore object for the RelativeHumidity object
     */
    public RelativeHumidity(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
	}
		
    /**
     * This method is used to obtain the RelativeHumidity value from the
     * connected UPS.
     * 
     * @return A Float object.
     * @exception CommunicationException
     *                thrown on error occurred obtaining data from data store.
     */
    public Object getValue() throws CommunicationException
    {
        // Object to return from the method. This object will
        // be of type Float so it can then be formatted.
        Object value = null;

        // Both checks must pass before the store is read; a null store or a link that is not up
        // fails with code 1.
        if ((theDataStore != null) && this.isCommEstablished())
        {
            try
            {
                // Query the data store to get the value
                String stateRegisterFlags = theDataStore.readValue(UPSLink.kExtRelativeHumidity);
                // A null reading means the store has no humidity value.
                if (stateRegisterFlags != null)
                {
                    try
                    {
                        // The value is the part of the string before the
                        // first separator
                        value = new Float(stateRegisterFlags.substring(0, stateRegisterFlags.indexOf(kSeparator)));
                    }
                    catch (NumberFormatException ex)
                    {
                        DEBUG.Log("StdPowerSource", ex.toString());
                        // This code 1 is thrown inside the outer try, so the outer catch rethrows
                        // it as code 3.
                        throw new CommunicationException(1);
                    }
                }
                // Something went wrong getting the property. Indicate this as a
                // failure
                else
                {
                    throw new CommunicationException(1);
                }
            } // End-try query the data store for the value.
            catch (Exception ex)
            {
                DEBUG.Log("StdPowerSource", ex.toString());
                // Every failure inside the try, including the code 1 cases above, reaches the
                // caller as code 3.
                throw new CommunicationException(3);
            }
        } // End-if query the data store.

        // If communication is not established or no DAta Store object exists
        // its a problem
        else
        {
            // Reached when there is no data store or the UPS link is not up.
            throw new CommunicationException(1);
        }

        return value;
	}
			
    /**
     * This method would be used to set a value of the data object. Since the
     * relative humidity is read only, this method throws an
     * InvalidValueException to indicate the operation is not allowed.
	 *
     * @exception InvalidValueException
     *                always thrown to indicate an illegal operation was
     *                configured.
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        // Let the caller know that the operation is not allowed.
        result.setSuccessful(false);
        // The result is marked unsuccessful before the throw, so both ways of checking see the
        // failure.
        throw new InvalidValueException(3);
    }

    /**
     * Used to determine if the IOD is currently available, that i.e. if it can
     * retrieve the information it represent in its entirety.
     * If the data members of the IOD cant be obtained then it is not available.
     * 
     * @return false if the data members are not available.
     *         true if all data members are available.
     */
    public IAvailability getAvailability()
    {
        // An object that will be returned to indicate this IOD's availability
        // status
        IAvailability availability = null;

        Object value = null;

        if ((theDataStore != null) && this.isCommEstablished())
        {
            try
            {
                // Query the data store to get the value
                String stateRegisterFlags = theDataStore.readValue(UPSLink.kExtRelativeHumidity);
                // Availability only needs a non-null reading; a value without a comma still counts
                // as available, but getValue fails on it.
                if (stateRegisterFlags != null)
                {
                    // Set the availability object to true to indicate success.
                    // The data itself is not checked here.
                    availability = new Availability(true);
                }
                else
                    // Set the availability to false indicate associated value not
                    // available
                    availability = new Availability(false);
            } // End-try query the data store for the value.
            catch (Exception ex)
            {
                // Set the availability to false indicate an exception occurred
                // obtaining data
                availability = new Availability(false);
            }
        } // End-if make query
        else
            // Set the availability to false indicate associated data object not
            // available
            availability = new Availability(false);

        return availability;
    }

    /**
     * Used to determine if the there are any allowed values for this data object.
     * Allo9wed values indicate that the value of the data object is used to
     * determine the values of other data objects in its group. As such the
     * allowed values for this data object are null.
     * 
     * @return Always returns null.
     */
    public IAllowedValues getAllowedValues()
    {
		// These is no allowed values for RelativeHumidity. Return null
        return null;
    }

    /**
     * Used to determine if there is a formatter for this data object. A
     * formatter is required because the value returned from calling getValue
     * does not return a basic object.
     * 
     * @return the FloatFormatter to be used for formmting the return result of
     *         getValue.
     */
    public IFormatter getFormatter()
    {
		// A Float formatter is required
        FloatFormatter formatter = new FloatFormatter(kNumberOfDecimalDigits);
        // The formatter shows the Float from getValue with kNumberOfDecimalDigits (2) places.
        return formatter;
    }

    /**
     * Check if UPS Communications is established.
     * 
     * @return true if communications is established. false otherwise.
     */
    protected boolean isCommEstablished()
    {
        // Starts false, so any path that does not set it reports no communication.
        boolean commEstablished = false;

        // Set communication not established
        try
        {
            // Read the communication status
            String commStatus = (String) theDataStore.readValue(UPSLink.kUpsCommStatus);
            // If it's not null and contains UpsCommStatus.kCommEstablished,
            // then
            // we are connected
            commEstablished = (commStatus != null) && commStatus.equalsIgnoreCase(UpsCommStatus.kCommEstablished);
        }
        // Cath excpetions and indicate communication not establiched
        catch (CommunicationException ex)
        {
			// A failed status read is treated as no link and is not passed on.
			commEstablished = false;
        }
        // Cath excpetions and indicate no data
        catch (InvalidDataIdentifierException ex)
        {
            commEstablished = false;
        }
        return commEstablished;
    }
}
