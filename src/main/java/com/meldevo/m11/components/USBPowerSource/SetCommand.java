package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.Interfaces.ICommand;

/**
 * An immutable request to set one oid to a value, queued by IndependentPowerSource and later
 * carried out through executeCommand.
 */
public class SetCommand implements ICommand {

    private ObjectId theObjectId;
    private SetResult theSetResult;
    private Object theValue;

    /**
     * Contructor 
     * 
     * 
     * @param anOid - the object id to set
     * @param aValue - the value to deposit with the object id
     * @param aResult - the result of the command to eventually be passed up the calling chain
     */
    public SetCommand(ObjectId anOid, Object aValue, SetResult aResult) {
        // All three fields must be non-null, which lets executeCommand and setErrorResult use them
        // without checks.
        if ((anOid == null) || (aResult == null) || (aValue == null)) {
            throw new java.lang.NullPointerException();
        }
        theObjectId = anOid;
        theValue = aValue;
        theSetResult = aResult;
    }
    

    /**
     * getObjectId
     * Returns the current object id for this command
     *
     *
     * @returns Objectid
     */
    public   ObjectId getObjectId() {
        return theObjectId;
    }

    /**
     * getValue
     * Returns the current value for this command
     *
     *
     * @returns Object
     */
    public Object getValue() {
        return theValue;
    }

    /**
     * getResult
     * Returns the current result object for this command
     * so it can be updated
     *
     *
     * @returns SetResult
     */
    public SetResult getResult() {
        return theSetResult;
    }

    /**
     * setErrorResult
     * Marks this command as having resulted in an error
     * and updates the result accordingly
     */
    public void setErrorResult() {
        // Marks failure on the shared result object, so the result the caller got back from set()
        // sees the change.
        theSetResult.setSuccessful(false);
    }
}
