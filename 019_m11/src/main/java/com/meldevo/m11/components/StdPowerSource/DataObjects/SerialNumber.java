package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.StringFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * SerialNumber Class.
 * 
 * 
 */
public class SerialNumber implements IDataObject
{

    /** The data store object where the values will come from. Each IOD instance has one. */
    private DataStore theDataStore;

    /**
     * Class constructor. 
     * 
     * @param theDataStore the DataStore object for the SerialNumber object
     */
    public SerialNumber(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
	}
		
    /**
     * This method is used to obtain the SerialNumber value from the connected
     * UPS.
     * 
     * @return String as read from the data store
     * @exception CommunicationException
     *                thrown on error occurred obtaining data from data store.
     */
    public Object getValue() throws CommunicationException
    {
        // Object to return from the method. This object will
        // be of type String. It will not be wrapped.
        Object value = null;

        // Both checks must pass before the store is read; a null store or a link that is not up
        // fails with code 1.
        if ((theDataStore != null) && this.isCommEstablished())
        {
            try
            {
                // Query the data store to get the value
                String serialNum = theDataStore.readValue(UPSLink.kSerialNumber);
                // The serial number is returned just as it is stored, with no trimming or parsing.
                if (serialNum != null)
                    value = serialNum;

                // Something went wrong getting the property. Indicate this as a
                // failure
                else
                {
                    // This code 1 is thrown inside the try, so the caller receives code 3 from the
                    // catch below.
                    throw new CommunicationException(1);
                }
            } // End-try query the data source
            // catch generic exceptions and wrap them into a CommunicationException
            catch (Exception ex)
            {
                DEBUG.Log("StdPowerSource", ex.toString());
                // Every failure inside the try reaches the caller as code 3.
                throw new CommunicationException(3);
            }
        } // End-if query the data store.
        // If there was a problem obtaining the value, throw a CommunionExpeption
        else
        {
            // Reached when there is no data store or the UPS link is not up.
            throw new CommunicationException(1);
        }

        return value;
	}
			
    /**
     * This method would be used to set a value of the data object. Since the
     * serial number is read only, this method throws an InvalidValueException
     * to indicate the operation is not allowed.
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        // Let the caller know that the operation is not allowed.
        result.setSuccessful(false);
        // Unlike the other read-only objects, this throw carries no code argument.
        throw new InvalidValueException();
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
                String serialNum = theDataStore.readValue(UPSLink.kSerialNumber);
                // A non-null reading makes this report available, matching the only check getValue
                // makes on the value.
                if (serialNum != null)
                    availability = new Availability(true);
                else
                    // Set the availability to false indicate associated value not
                    // available
                    availability = new Availability(false);
            }
            // This means there was a problen obtaining the value,
            // set the availability to false
            catch (Exception ex)
            {
                availability = new Availability(false);
            }
        } // End-if query the data store.
        else
            // Set the availability to false indicate associated data object not
            // available
            availability = new Availability(false);

        return availability;
    }

    /**
     * Used to determine if the there are any allowed values for this data object.
     * Allowed values indicate that the value of the data object is used to
     * determine the values of other data objects in its group. As such the
     * allowed values for this data object are null.
     * 
     * @return Always returns null.
     */
    public IAllowedValues getAllowedValues()
    {
		// These is no allowed values for SerialNumber. Return null
        return null;
    }

    /**
     * Used to determine if there is a formatter for this data object.
     * 
     * @return the StringFormatter to be used for formmting the return result of
     *         getValue.
     */
    public IFormatter getFormatter()
    {
		// A String formatter is required. Return an instance of one.
        return new StringFormatter();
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
