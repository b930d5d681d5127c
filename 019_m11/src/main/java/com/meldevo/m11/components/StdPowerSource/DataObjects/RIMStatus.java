package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * RIMSatus class.
 * 
 * 
 */
public class RIMStatus implements IDataObject
{
    /** Defines the character position in the module count and status value that is the RIM status*/
    private static final int kRIMStatusFieldStart = 20;
    private static final int kRIMStatusFieldEnd = kRIMStatusFieldStart + 1;

	/** Defines the values returned by UPSLink indicating installed or not installed*/
    private static final String kRIMInstalled = "Y";
    private static final String kRIMNotInstalled = "N";

    /** The data store object where the values will come from. Each IOD instance has one. */
    private DataStore theDataStore;

    /**
     * Class constructor. 
     * 
     * @param theDataStore the DataStore object for the RIMStatus object
     */
    public RIMStatus(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
	}
		
    /**
     * This method is used to obtain the RIM status value from the connected
     * UPS.
     * 
     * The module count and status value is queried and the character that
     * denotes the presence of a RIM is checked.
     * 
     * @return 1 (Integer) if the RIM flag is set, 0 otherwise
     * @exception CommunicationException
     *                thrown on error occurred obtaining data from data store.
     */
    public Object getValue() throws CommunicationException
    {
        // Object to return from the method. It will be an Integer.
        Object value = null;

        // Both checks must pass before the store is read; a null store or a link that is not up
        // fails straight away with code 1.
        if ((theDataStore != null) && this.isCommEstablished())
        {
            // Any exception from the read, including the CommunicationException thrown just below,
            // ends up in the catch and is rethrown with code 3.
            try
            {
                // Query the data store to get the value
                String stateRegisterFlags = theDataStore.readValue(UPSLink.kModuleCountAndStatus);
                // A null reading means the store holds no module count and status value yet.
                if (stateRegisterFlags != null)
                {
                    value = new Integer((stateRegisterFlags.substring(kRIMStatusFieldStart, kRIMStatusFieldEnd)).equalsIgnoreCase(kRIMInstalled) ? 1: 0);
                }
                // Something went wrong getting the property. Indicate this as a
                // failure
                else
                {
                    throw new CommunicationException(1);
                }
            }
            // catch generic exceptions and wrap them into a CommunicationException
            catch (Exception ex)
            {
                // The original exception is only logged, because callers get a new
                // CommunicationException without the cause.
                DEBUG.Log("StdPowerSource", ex.toString());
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
     * This method would be used to set a value of the data object. The RIM
     * status is read only. Its needed to implement the IDataObject interface.
     * 
     * Throws an InvalidValueException to indicte the operation is not allowed.
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        // Let the caller know that the operation is not allowed.
        result.setSuccessful(false);
        // The result is marked unsuccessful before the throw, so a caller that only checks the
        // result still sees the failure.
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

        // Availability uses the same precondition as getValue, so a value reported as available
        // passes that first check.
        if ((theDataStore != null) && this.isCommEstablished())
        {
            try
            {
                // Query the data store to get the value
                String stateRegisterFlags = theDataStore.readValue(UPSLink.kModuleCountAndStatus);
                // Only the presence of the value is checked; its length and content are not, so
                // getValue can still fail after this reports true.
                if (stateRegisterFlags != null)
                {
                    // Set the availability object to true to i
                    // indicate success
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
     * Allowed values indicate that the value of the data object is used to
     * determine the values of other data objects in its group. As such the
     * allowed values for this data object are null.
     * 
     * @return Always returns null.
     */
    public IAllowedValues getAllowedValues()
    {
		// These is no allowed values for RIMStatus. Return null
        return null;
    }

    /**
     * Used to determine if there is a formatter for this data object.
     * 
     * @return null.
     */
    public IFormatter getFormatter()
    {
        // No formatting is required
        return null;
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
			// A failed read of the status is treated as no link rather than passed on, so callers
			// see a plain false.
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
