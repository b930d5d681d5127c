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

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Silicon Output Status class.
 * 
 * 
 */
public class SilconOutputStatus implements IDataObject
{
    /** The data store object where the values will come from. Each IOD instance has one. */
    private DataStore theDataStore;

    /**
     * Class constructor. 
     * 
     * @param theDataStore the DataStore object for the SilconOutputStatus object
     */
    public SilconOutputStatus(DataStore theDataStore)
    {
        this.theDataStore = theDataStore;
	}
		
    /**
     * This method is used to obtain the SilconOutputStatus value from the
     * connected UPS.
     * 
     * @return an Integer parsed from the second ':' separated part of the
     *         parallel unit info value.
     * @exception CommunicationException
     *                thrown on error occurred obtaining data from data store.
     */
    public Object getValue() throws CommunicationException
    {
        // Object to return from the method. It will be an Integer.
        Object value = null;
        Integer integerVal = null;

        // Both checks must pass before the store is read; a null store or a link that is not up
        // fails with code 1.
        if ((theDataStore != null) && this.isCommEstablished())
        {
            try
            {
                // Query the data source to get the value
                String silconOutputStatus = theDataStore.readValue(UPSLink.kParallelUnitInfo);
                if (silconOutputStatus != null)
                {
                    try
                    {
						// The reading is split on ':'. For "3:12:…" the first token is skipped and
						// 12 is returned.
						StringTokenizer tokenParser = new StringTokenizer(silconOutputStatus, ":");
                        // A reading with fewer than two tokens makes nextToken throw
                        // NoSuchElementException.
                        tokenParser.nextToken(); //ignore first part
                        String value1 = tokenParser.nextToken();
                        integerVal = new Integer(value1);
                    }
                    catch (NoSuchElementException ex)
                    {
                        DEBUG.Log("StdPowerSource", ex.toString());
                        // The code 1 thrown from these handlers is inside the outer try, so the
                        // caller receives code 3.
                        throw new CommunicationException(1);
                    }
                    catch (NumberFormatException ex)
                    {
                        DEBUG.Log("StdPowerSource", ex.toString());
                        throw new CommunicationException(1);
                    }
                    // Set only after both tokens have been read and parsed.
                    value = integerVal;
                }
                // Something went wrong getting the property. Indicate this as a
                // failure
                else
                {
                    throw new CommunicationException(1);
                }
            }// End-try query the data store for the value.
            // catch generic exceptions and wrap them into a CommunicationException
            catch (Exception ex)
            {
                DEBUG.Log("StdPowerSource", ex.toString());
                // Every failure inside the try, including the token and parse failures, reaches
                // the caller as code 3.
                throw new CommunicationException(3);
            }
        } // End-try query the data store.
        else
        {
            // Throw a CommunicationException to let the caller know that we failed
            // to obtain the requested value
            throw new CommunicationException(1);
        }
        return value;
	}
			
    /**
     * This method would be used to set a value of the data object. Since the
     * SilconOutputStatus is read only, this method throws an
     * InvalidValueException to indicate the operation is not allowed.
	 *
     * @exception InvalidValueException
     */
    public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException
    {
        // Let the caller know that the operation is not allowed.
        result.setSuccessful(false);
        // The result is marked unsuccessful before the throw.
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
                String silconOutputStatus = theDataStore.readValue(UPSLink.kParallelUnitInfo);
                // Only the presence of the value is checked; a reading without a second ':' part
                // still counts as available.
                if (silconOutputStatus != null)
                {
                    // Set the availability to true user can query for value and get
                    // it
                    availability = new Availability(true);
                }
                else
                    // Set the availability to false to indicate associated data
                    // object not available
                    availability = new Availability(false);
            } // End-try query the data store for the value.
            // This means there was a problen obtaining the value,
            // set the availability to false
            catch (Exception ex)
            {
                // Set the availability to false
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
     * Allo9wed values indicate that the value of the data object is used to
     * determine the values of other data objects in its group. As such the
     * allowed values for this data object are null.
     * 
     * @return Always returns null.
     */
    public IAllowedValues getAllowedValues()
    {
		// These is no allowed values for SilconOutputStatus. Return null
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
