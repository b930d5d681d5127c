package com.meldevo.m11.components.eventlogger.logger.commands.ilogger;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.eventlogger.logger.commands.ICommand;

/**
 * Carries a set request: the target ObjectId, the value to write, and the holder for the outcome.
 */
public class SetCommand implements ICommand
{

    /** This is the ObjectId of the object that is being set. */
    private ObjectId theObjectId;
    /** This holds the result of the set operation. */
    private SetResult theSetResult;
    /** This is the value that is being set. */
    private Object theValue;

    /**
     * Constructor SetCommand
     * 
     * @param anObjectId a reference to the ObjectId that is being
     * acessed.
     * @param aValue the value to write to the ObjectId.
     * @param aSetResult the SetResult object that will contain the
     * result of this request.
     * @throws NullPointerException if anObjectId, aSetResult or
     * aValue is null;
     */
    public SetCommand(ObjectId anObjectId, Object aValue, SetResult aSetResult)
    {
        // A null value is rejected here as well, so getValue never returns null.
        if (anObjectId == null || aSetResult == null || aValue == null)
            throw new NullPointerException();

        theObjectId = anObjectId;
        theValue = aValue;
        theSetResult = aSetResult;
    }

    /**
     * Method getObjectId.
     * 
     * @return ObjectId the reference to the ObjectId.
     */
    public ObjectId getObjectId()
    {
        return theObjectId;
    }

    /**
     * Method getValue.
     * 
     * @return Object the value to write.
     */

    public Object getValue()
    {
        return theValue;
    }

    /**
     * Method getResult.
     * 
     * @return SetResult the reference to the SetResult object where
     * the results of this set operation will be stored.
     */

    public SetResult getResult()
    {
        return theSetResult;
    }

    /**
     * The flag is ignored. Any call marks the set as unsuccessful.
     */
    @Override
    public void setErrorResult(boolean aResult)
    {
        theSetResult.setSuccessful(false);
    }
}
