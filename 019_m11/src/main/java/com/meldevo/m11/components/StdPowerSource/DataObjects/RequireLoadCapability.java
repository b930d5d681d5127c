package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * RequireLoadCapability class.
 * 
 * 
 */
public class RequireLoadCapability implements IDataObject
{
    /** Defines the character positions in the module count and status value that are the required load capability*/
    private static final int kRequiredLoadCapabilityFieldStart = 15;
    /**
     * substring treats this end index as exclusive, so characters 15 to 18 are read, four digits
     * in all.
     */
    private static final int kRequiredLoadCapabilityFieldEnd = 19;

    /** The data store object where the values will come from. Each IOD instance has one. */
    private DataStore theDataStore;

    /**
     * Class constructor. 
     * 
     * @param theDataStore the DataStore object for the RequireLoadCapability object
     */
    public RequireLoadCapability(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
	}
		
    /**
     * This method is used to obtain the RequireLoadCapability value from the
     * connected UPS.
     * 
     * The module count and status value is queried and the characters that
     * denote the load capability are returned as an integer.
     * 
     * @return an Integer with the required load capability
     * @exception CommunicationException
     *                thrown on error occurred obtaining data from data store.
     */
    public Object getValue() throws CommunicationException
    {
        // Object to return from the method. It will be an Integer.
        Object value = null;

        // Both checks must pass before the store is read; a null store or a link that is not up
        // fails with code 1.
        if ((theDataStore != null) && this.isCommEstablished())
        {
            try
            {
                // Query the data store to get the value
                String stateRegisterFlags = theDataStore.readValue(UPSLink.kModuleCountAndStatus);
                // A null reading means the store holds no module count and status value.
                if (stateRegisterFlags != null)
                {
                    try
                    {
                        // The characters between the start and end fields are
                        // converted to a decimal integer
                        value = new Integer(stateRegisterFlags.substring(kRequiredLoadCapabilityFieldStart, kRequiredLoadCapabilityFieldEnd));
                    }
                    catch (NumberFormatException ex)
                    {
                        DEBUG.Log("StdPowerSource", ex.toString());
                        // This code 1 is thrown inside the outer try, so the caller receives code
                        // 3 from the outer catch.
                        throw new CommunicationException(1);
                    }
                }
                // Something went wrong getting the property. Indicate this as a
                // failure
                else
                {
                    throw new CommunicationException(1);
                }
            }// End-try
            // catch generic exceptions and wrap them into a CommunicationException
            catch (Exception ex)
            {
                DEBUG.Log("StdPowerSource", ex.toString());
                // Every failure inside the try, including the parse failure above, reaches the
                // caller as code 3.
                throw new CommunicationException(3);
            }
        } // End-if query the data store.
        // If communication is not established or no Data Store object exists
        // its a problem
        else
        {
            // Reached when there is no data store or the UPS link is not up.
            throw new CommunicationException(1);
        }

        return value;
	}
			
    /**
     * This method would be used to set a value of the data object. The value
     * is read only. Its needed to implement the IDataObject interface.
     * 
     * Throws an InvalidValueException to indicte the operation is not allowed.
	 *
     * @exception InvalidValueException
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        // Let the caller know that the operation is not allowed.
        result.setSuccessful(false);
        // The result is marked unsuccessful before the throw, so the write is rejected both ways.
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
                String stateRegisterFlags = theDataStore.readValue(UPSLink.kModuleCountAndStatus);
                // Only the presence of the value is checked, not its length, so getValue can still
                // fail after this reports true.
                if (stateRegisterFlags != null)
                    // Set the availability to true to indicate success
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
            // This means no data store was specified or communication is not
            // established.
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
		// These is no allowed values for RequireLoadCapability. Return null
        return null;
    }

    /**
     * Used to determine if there is a formatter for this data object. A
     * formatter is required because the value returned from calling getValue
     * does not return a basic object.
     * 
     * @return the IntegerFormatter to be used for formmting the return result
     *         of getValue.
     */
    public IFormatter getFormatter()
    {
        // The IntegerFormatter shows the Integer that getValue returns.
        return new IntegerFormatter();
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
